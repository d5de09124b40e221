/*
 * The agent's loop against a chat endpoint started by the test: generation, a run in the sandbox,
 * and the diagnostic fed back for correction.
 */
package com.galrevia.studio.agent

import com.galrevia.core.CapabilityScope
import com.galrevia.studio.sandbox.AiHardwareSandbox
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiAgentControllerTest {
    /**
     * JUnit 5 creates a new class instance for each test method by default, so every test gets its
     * own sandbox. The scope allows only I2C address 0x76 (118) and Modbus registers 100..200.
     */
    private val sandbox = AiHardwareSandbox(
        virtualStatusReg = 2828,
        sharedScope = CapabilityScope(allowedI2cAddresses = setOf(0x76), allowedModbusRegisterRanges = listOf(100..200))
    )

    /**
     * Builds the controller against the fake server's base URL with the model name "test-model".
     * The first test checks that this name reaches the request body.
     */
    private fun solve(server: FakeLlmServer, task: String, maxIterations: Int = 3) =
        AiAgentController(sandbox, OpenAiCompatibleLlmClient(server.url, "test-model"), maxIterations).solveTask(task)

    @Test
    fun cleanScriptSucceedsAtFirstIteration() {
        // The answer puts prose before a fence labelled galrevia, yet the expected finalCode is
        // only the fenced body. So the controller must pull the code out of the fence.
        FakeLlmServer(listOf("Here:\n```galrevia\nlet t = PLC.modbusRead(\"plc\", 100)\nprint(t)\n```")).use { server ->
            val result = solve(server, "read the boiler")
            assertTrue(result.success)
            assertEquals(1, result.iterations)
            assertEquals("let t = PLC.modbusRead(\"plc\", 100)\nprint(t)", result.finalCode)
            // A single stdout line "245" shows that the script ran once in the shared sandbox and
            // printed register 100.
            assertEquals(listOf("245"), sandbox.stdoutLines)
            assertTrue(server.requests[0].contains("\"model\":\"test-model\"") && server.requests[0].contains("read the boiler"))
        }
    }

    @Test
    fun violationIsFedBackAndCorrected() {
        // The first answer is bare code that reads address 119 (0x77), outside the scope. The
        // second uses an unlabelled fence and the allowed address 118. The fake server hands them
        // out in order, one per request.
        FakeLlmServer(listOf("let id = I2C.read(119, 208, 1)", "```\nlet id = I2C.read(118, 208, 1)\n```")).use { server ->
            val result = solve(server, "read the chip id")
            assertTrue(result.success)
            assertEquals(2, result.iterations)
            assertFalse(result.steps[0].success)
            assertTrue(result.steps[0].errorDiagnostic!!.contains("VIOLATION"))
            assertTrue(result.steps[1].success)
            assertEquals(2, server.requests.size)
            // The second request carries both the VIOLATION diagnostic and the rejected call. That
            // is how the correction loop feeds the failure back to the model.
            assertTrue(server.requests[1].contains("VIOLATION") && server.requests[1].contains("I2C.read(119"))
        }
    }

    @Test
    fun failingEveryIterationEndsUnsuccessfully() {
        // With one answer, the fake server repeats it on every request, so each iteration gets the
        // same parse error. Setting maxIterations to 2 bounds the loop at two steps.
        FakeLlmServer(listOf("let = 5")).use { server ->
            val result = solve(server, "anything", maxIterations = 2)
            assertFalse(result.success)
            assertEquals(2, result.iterations)
            // Running out of iterations is not a transport error, so error stays null. finalCode
            // keeps the last attempted code.
            assertNull(result.error)
            assertEquals("let = 5", result.finalCode)
            assertTrue(result.steps.all { !it.success && it.errorDiagnostic!!.contains("line 1") })
        }
    }

    @Test
    fun unreachableEndpointEndsWithError() {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the client's connection fails.
        val port = ServerSocket(0).use { it.localPort }
        val client = OpenAiCompatibleLlmClient("http://127.0.0.1:$port/v1", "m")
        val result = AiAgentController(sandbox, client, 3).solveTask("task")
        assertFalse(result.success)
        // No step is recorded because generation fails before any sandbox run.
        assertTrue(result.steps.isEmpty())
        // The error names the full endpoint: the base URL with /chat/completions appended by the
        // client.
        assertTrue(result.error!!.contains("http://127.0.0.1:$port/v1/chat/completions"))
    }
}
