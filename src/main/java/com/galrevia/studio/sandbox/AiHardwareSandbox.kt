/*
 * The studio's virtual hardware bench: the host every script of the studio runs on. It enforces
 * the CapabilityScope it is given and serves I2C, Modbus, serial, Bluetooth, phone and watchdog
 * calls from virtual devices whose state it keeps, so a script can be tried without a board
 * attached. Allowed network calls are done for real through StandardHostSPI. Output goes to
 * stdoutLines; every served call, refusal (marked VIOLATION) and probe is logged in
 * diagnosticLines.
 */
package com.galrevia.studio.sandbox

import com.galrevia.core.CapabilityScope
import com.galrevia.core.HostSPI
import com.galrevia.core.StandardHostSPI
import com.galrevia.core.TransportAdapterInfo
import java.net.URI

/**
 * virtualStatusReg seeds Modbus register 101. sharedScope is checked before each I2C, Modbus and
 * serial call and before ping, port scan and HTTP GET. Bluetooth, phone, watchdog, UI, Wake-on-LAN
 * and AI calls are never checked against it.
 */
class AiHardwareSandbox(
    val virtualStatusReg: Int,
    val sharedScope: CapabilityScope
) : HostSPI {
    /**
     * Holds print output plus the [toast] and [log] lines. Nothing in this class clears it;
     * AiAgentController clears it before each run.
     */
    val stdoutLines = mutableListOf<String>()
    /**
     * Nothing here clears it either, so it grows across runs unless the caller empties it.
     */
    val diagnosticLines = mutableListOf<String>()

    /**
     * The virtual PLC: register 100 is the boiler temperature in tenths of a degree, register 101
     * the pump status. An unset register reads 0.
     */
    val virtualModbusRegisters = mutableMapOf(100 to 245, 101 to virtualStatusReg)

    // Register maps of the virtual I2C devices by address: a BME280 at 0x76 with chip id 0x60.
    private val i2cDevices = mutableMapOf(0x76 to mutableMapOf(0xD0 to 0x60))
    // Each serial port is a loopback: what is written to it is read back.
    private val serialBuffers = mutableMapOf<String, ArrayDeque<Byte>>()
    /**
     * Set by btConnect and never reset; btSend needs it, but btReadLine does not.
     */
    private var btAddress: String? = null
    private val btLines = ArrayDeque<String>()
    /**
     * The JDK-backed host, reached only through net() after the scope check.
     */
    private val network = StandardHostSPI()

    private fun log(line: String) {
        diagnosticLines.add(line)
    }

    /**
     * A refused call hands null to the script, just as an unserved call does under HostSPI's
     * defaults. The "VIOLATION" prefix is what AiAgentController searches for.
     */
    private fun violation(rule: String): Any? {
        log("VIOLATION: $rule")
        return null
    }

    /**
     * Pads to at least two hex digits: 0x76 gives "0x76" and 5 gives "0x05", while 0x1FF prints
     * all three digits.
     */
    private fun hex(value: Int) = "0x%02X".format(value)

    /**
     * The LLM adapter is listed as unavailable, so the log reads "probe: 5 of 6 adapters
     * available". The MODBUS count is the map's current size, which grows when a script writes a
     * new register.
     */
    fun probe(): List<TransportAdapterInfo> {
        val adapters = listOf(
            TransportAdapterInfo("I2C", "i2c-virtual-0", "Virtual bus, BME280 @ 0x76", true),
            TransportAdapterInfo("MODBUS", "modbus-virtual-0", "Virtual PLC, ${virtualModbusRegisters.size} registers set", true),
            TransportAdapterInfo("SERIAL", "serial-loopback", "Virtual loopback ports", true),
            TransportAdapterInfo("BT", "bt-loopback", "Virtual loopback link", true),
            TransportAdapterInfo("NET", "jdk-net", "Ping, port scan and HTTP GET through the JDK", true),
            TransportAdapterInfo("LLM", "none", "No language model inside the sandbox", false)
        )
        log("probe: ${adapters.count { it.available }} of ${adapters.size} adapters available")
        return adapters
    }

    override fun print(message: String) {
        stdoutLines.add(message)
    }

    override fun uiToast(message: String): Any? {
        stdoutLines.add("[toast] $message")
        return true
    }

    override fun uiLog(message: String): Any? {
        stdoutLines.add("[log] $message")
        return true
    }

    /**
     * Only logs; no virtual register, buffer or link is reset.
     */
    override fun emergencyStop() = log("EMERGENCY STOP: all virtual outputs halted")

    override fun watchdogFeed(): Any? {
        log("WATCHDOG.feed: virtual watchdog reset")
        return true
    }

    /**
     * All four phone calls go through phone(), which logs the action and answers true.
     */
    override fun phoneBeep(durationMs: Int): Any? = phone("beep $durationMs ms")
    override fun phoneTorch(on: Boolean): Any? = phone("torch ${if (on) "on" else "off"}")
    override fun phoneVibrate(durationMs: Long): Any? = phone("vibrate $durationMs ms")
    override fun phoneAlarm(volume: Int): Any? = phone("alarm at volume $volume")

    private fun phone(action: String): Any? {
        log("PHONE: virtual phone $action")
        return true
    }

    /**
     * An unknown address returns null with a plain log line rather than a VIOLATION. Registers are
     * read consecutively from register, and unset ones read 0. For example, (0x76, 0xD0, 1) gives
     * the Int 96 (0x60), and (0x76, 0xD0, 2) gives the list [96, 0]. Length 1 returns a bare
     * value; any other length returns a list, which is empty for 0.
     */
    override fun i2cRead(address: Int, register: Int, length: Int): Any? {
        if (!sharedScope.isI2cAddressAllowed(address)) return violation("I2C address ${hex(address)} is not in allowedI2cAddresses")
        val device = i2cDevices[address] ?: return null.also { log("I2C.read ${hex(address)}: no device") }
        val values = (0 until length).map { device[register + it] ?: 0 }
        log("I2C.read ${hex(address)} reg ${hex(register)} len $length -> $values")
        return if (length == 1) values[0] else values
    }

    /**
     * Writing to an unknown address creates the device, so later reads there succeed. Each byte is
     * masked with 0xFF, so the byte -1 is stored as 255.
     */
    override fun i2cWrite(address: Int, register: Int, data: ByteArray): Any? {
        if (!sharedScope.isI2cAddressAllowed(address)) return violation("I2C address ${hex(address)} is not in allowedI2cAddresses")
        val device = i2cDevices.getOrPut(address) { mutableMapOf() }
        data.forEachIndexed { i, b -> device[register + i] = b.toInt() and 0xFF }
        log("I2C.write ${hex(address)} reg ${hex(register)} <- ${data.size} bytes")
        return true
    }

    /**
     * host is only logged; every host shares the one register map.
     */
    override fun plcModbusRead(host: String, register: Int): Any? {
        if (!sharedScope.isModbusRegisterAllowed(register)) return violation("Modbus register $register is outside allowedModbusRegisterRanges")
        val value = virtualModbusRegisters[register] ?: 0
        log("PLC.modbusRead $host reg $register -> $value")
        return value
    }

    override fun plcModbusWrite(host: String, register: Int, value: Int): Any? {
        if (!sharedScope.isModbusRegisterAllowed(register)) return violation("Modbus register $register is outside allowedModbusRegisterRanges")
        virtualModbusRegisters[register] = value
        log("PLC.modbusWrite $host reg $register <- $value")
        return true
    }

    /**
     * Bytes queue per port in write order, and the count written is returned.
     */
    override fun serialWrite(port: String, data: ByteArray): Any? {
        if (!sharedScope.isSerialPortAllowed(port)) return violation("serial port $port is not in allowedSerialPorts")
        serialBuffers.getOrPut(port) { ArrayDeque() }.addAll(data.toList())
        log("SERIAL.write $port <- ${data.size} bytes")
        return data.size
    }

    /**
     * Takes min(count, buffered) bytes in FIFO order. After writing "abc", reading 2 gives "ab"
     * and a following read of 5 gives "c". The bytes are decoded with the platform default
     * charset.
     */
    override fun serialRead(port: String, count: Int): Any? {
        if (!sharedScope.isSerialPortAllowed(port)) return violation("serial port $port is not in allowedSerialPorts")
        val buffer = serialBuffers.getOrPut(port) { ArrayDeque() }
        val bytes = ByteArray(minOf(count, buffer.size)) { buffer.removeFirst() }
        log("SERIAL.read $port -> ${bytes.size} bytes")
        return String(bytes)
    }

    /**
     * Any address is accepted. Reconnecting keeps lines already queued.
     */
    override fun btConnect(address: String): Any? {
        btAddress = address
        log("BT.connect $address: virtual loopback link up")
        return true
    }

    override fun btSend(message: String): Any? {
        // Sending before any connect logs and returns false, without a VIOLATION line.
        val address = btAddress ?: return false.also { log("BT.send failed: not connected") }
        btLines.addLast(message)
        log("BT.send $address <- $message")
        return true
    }

    /**
     * Returns null when the queue is empty; no connection is needed to read.
     */
    override fun btReadLine(): Any? {
        val line = btLines.removeFirstOrNull()
        log("BT.readLine -> $line")
        return line
    }

    /**
     * A String result is logged by its length only, so a "pong" body logs as "4 chars".
     */
    private fun net(call: String, host: String, action: () -> Any?): Any? {
        if (!sharedScope.isNetworkHostAllowed(host)) return violation("network host $host is not in allowedNetworkHosts")
        val result = action()
        log("NET.$call $host -> ${if (result is String) "${result.length} chars" else result}")
        return result
    }

    override fun netPing(host: String): Any? = net("ping", host) { network.netPing(host) }

    override fun netScanPort(host: String, port: Int): Any? = net("scanPort", host) { network.netScanPort(host, port) }

    override fun netHttpGet(url: String): Any? =
        net("httpGet", runCatching { URI.create(url).host }.getOrNull() ?: url) { network.netHttpGet(url) }

    override fun netWol(mac: String): Any? {
        // Requires six hex pairs, with each separator ':' or '-' chosen on its own, so mixed
        // separators also match.
        if (!mac.matches(Regex("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}"))) {
            log("NET.wol: invalid MAC address '$mac'")
            return false
        }
        log("NET.wol: magic packet for $mac logged, not broadcast by the sandbox")
        return true
    }

    /**
     * Logs and answers null.
     */
    override fun aiAsk(prompt: String): Any? {
        log("AI.ask: no language model inside the sandbox, answered null")
        return null
    }
}
