/*
 * Tests AiHardwareSandbox as the host of scripts run the studio's way (Lexer -> Parser ->
 * Interpreter): the default script, scope refusals, the virtual I2C, Modbus, serial and Bluetooth
 * devices, probe() and the emergency stop on the interpreter's step limit.
 */
package com.galrevia.studio.sandbox

import com.galrevia.core.CapabilityScope
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.studio.desktop.STUDIO_DEFAULT_SCRIPT
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AiHardwareSandboxTest {
    /**
     * No serial ports are allowed by default, so serial calls are refused unless a test passes its
     * ports.
     */
    private fun sandbox(serialPorts: Set<String> = emptySet()) = AiHardwareSandbox(
        virtualStatusReg = 2828,
        sharedScope = CapabilityScope(
            allowedI2cAddresses = setOf(0x76),
            allowedModbusRegisterRanges = listOf(100..200),
            allowedSerialPorts = serialPorts
        )
    )

    /**
     * Returns the interpreter's globals so tests can assert on script variables. maxSteps bounds
     * the run.
     */
    private fun run(code: String, box: AiHardwareSandbox, maxSteps: Long = 10_000L): Map<String, Any?> {
        val interpreter = Interpreter(box, maxSteps)
        interpreter.execute(Parser(Lexer(code).tokenize()).parse())
        return interpreter.globals
    }

    /**
     * Counts refused calls by the VIOLATION marker in the sandbox log.
     */
    private fun violations(box: AiHardwareSandbox) = box.diagnosticLines.count { "VIOLATION" in it }

    @Test
    fun defaultStudioScriptRuns() {
        val box = sandbox()
        val globals = run(STUDIO_DEFAULT_SCRIPT, box)
        assertEquals(listOf("Температура в норме, опрос BME280...", "Chip ID прочитан успешно"), box.stdoutLines)
        assertEquals(0x60, globals["bmeId"])
        // 2828 is the virtualStatusReg the sandbox was built with.
        assertEquals(2828, globals["pumpStatus"])
        assertEquals(245, globals["boilerTemp"])
        assertEquals(0, violations(box))
    }

    @Test
    fun outOfScopeI2cAndModbusCallsAreRefused() {
        val box = sandbox()
        val globals = run(
            """
            let i2c = I2C.read(119, 208, 1)
            let i2cW = I2C.write(119, 0, 7)
            let reg = PLC.modbusRead("127.0.0.1", 300)
            let regW = PLC.modbusWrite("127.0.0.1", 99, 5)
            """.trimIndent(), box
        )
        // Each refused call evaluates to null, and no other globals appear.
        assertEquals(mapOf("i2c" to null, "i2cW" to null, "reg" to null, "regW" to null), globals)
        assertEquals(4, violations(box))
        // The refused address 119 is logged as 0x77.
        assertTrue(box.diagnosticLines.any { "VIOLATION" in it && "0x77" in it })
        assertTrue(box.diagnosticLines.any { "VIOLATION" in it && "300" in it })
        // A refused write leaves register 99 absent from the virtual registers.
        assertFalse(99 in box.virtualModbusRegisters)
    }

    @Test
    fun serialPortIsALoopbackWithinScope() {
        val box = sandbox(serialPorts = setOf("COM1"))
        val globals = run(
            """
            let sent = SERIAL.write("COM1", "hello")
            let got = SERIAL.read("COM1", 5)
            let rest = SERIAL.read("COM1", 5)
            let other = SERIAL.write("COM2", "x")
            """.trimIndent(), box
        )
        // write returns the character count of "hello". The loopback then gives it back once, and
        // the second read gets "". COM2 is out of scope, which yields null and the only violation.
        assertEquals(5, globals["sent"])
        assertEquals("hello", globals["got"])
        assertEquals("", globals["rest"])
        assertNull(globals["other"])
        assertEquals(1, violations(box))
    }

    @Test
    fun i2cAndModbusWritesAreReadBack() {
        val box = sandbox()
        // "AB" is written at 16 as its character codes 65 and 66, and 200 at 18. Reading four
        // bytes from 16 covers 16..19 and gives [65, 66, 200, 0].
        val globals = run(
            """
            I2C.write(118, 16, "AB")
            I2C.write(118, 18, 200)
            let bytes = I2C.read(118, 16, 4)
            PLC.modbusWrite("127.0.0.1", 150, 42)
            let reg = PLC.modbusRead("127.0.0.1", 150)
            """.trimIndent(), box
        )
        // Bytes read back unsigned, and an unset register reads 0.
        assertEquals(listOf(65, 66, 200, 0), globals["bytes"])
        assertEquals(42, globals["reg"])
        assertEquals(42, box.virtualModbusRegisters[150])
    }

    @Test
    fun bluetoothSendNeedsAConnection() {
        val globals = run(
            """
            let early = BT.send("lost")
            BT.connect("AA:BB:CC:DD:EE:FF")
            let sent = BT.send("ping")
            let line = BT.readLine()
            let empty = BT.readLine()
            """.trimIndent(), sandbox()
        )
        // Before connect, send returns false. After it, the sent line comes back once, and the
        // next readLine gets null.
        assertEquals(false, globals["early"])
        assertEquals(true, globals["sent"])
        assertEquals("ping", globals["line"])
        assertNull(globals["empty"])
    }

    @Test
    fun probeListsAdaptersAndLogsIt() {
        val box = sandbox()
        val adapters = box.probe()
        // probe reports six adapters in this order, and only LLM is unavailable.
        assertEquals(listOf("I2C", "MODBUS", "SERIAL", "BT", "NET", "LLM"), adapters.map { it.type })
        assertEquals(listOf("LLM"), adapters.filter { !it.available }.map { it.type })
        // In a fresh sandbox, probe adds exactly one log line, starting with "probe:".
        assertTrue(box.diagnosticLines.single().startsWith("probe:"))
    }

    @Test
    fun stepLimitTriggersEmergencyStop() {
        val box = sandbox()
        // An endless loop under a 50-step limit throws with STEP_LIMIT in the message, and the
        // sandbox logs an emergency stop.
        val e = assertThrows(RuntimeException::class.java) { run("while (true) { }", box, maxSteps = 50) }
        assertTrue("STEP_LIMIT" in e.message!!)
        assertTrue(box.diagnosticLines.any { "EMERGENCY STOP" in it })
    }
}
