/*
 * The host that serves a script's device calls. The Interpreter hands every print, WATCHDOG,
 * PHONE, BT, NET, I2C, UI, SERIAL, PLC and AI call to it, and what a call returns flows back into
 * the script. A call that a host cannot serve answers null by default.
 */
package com.galrevia.core

interface HostSPI {
    fun print(message: String)
    fun emergencyStop() {}
    fun watchdogFeed(): Any? = null
    fun phoneBeep(durationMs: Int): Any? = null
    fun phoneTorch(on: Boolean): Any? = null
    fun phoneVibrate(durationMs: Long): Any? = null
    fun phoneAlarm(volume: Int): Any? = null
    fun btReadLine(): Any? = null
    fun btSend(message: String): Any? = null
    fun btConnect(address: String): Any? = null
    fun netWol(mac: String): Any? = null
    fun netPing(host: String): Any? = null
    fun netScanPort(host: String, port: Int): Any? = null
    fun netHttpGet(url: String): Any? = null
    fun i2cRead(address: Int, register: Int, length: Int): Any? = null
    fun i2cWrite(address: Int, register: Int, data: ByteArray): Any? = null
    fun uiToast(message: String): Any? = null
    fun uiLog(message: String): Any? = null
    fun serialWrite(port: String, data: ByteArray): Any? = null
    fun serialRead(port: String, count: Int): Any? = null
    fun plcModbusRead(host: String, register: Int): Any? = null
    fun plcModbusWrite(host: String, register: Int, value: Int): Any? = null
    fun aiAsk(prompt: String): Any? = null
}

/**
 * One transport adapter found by a probe.
 */
data class TransportAdapterInfo(val type: String, val id: String, val details: String, val available: Boolean)
