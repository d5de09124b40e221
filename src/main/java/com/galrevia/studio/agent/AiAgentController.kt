/*
 * The agent's closed loop: generation, sandbox, self-correction. For each iteration it asks the
 * model for a script, runs the script in the sandbox as the run button does, and feeds the error or
 * the scope violations back to the model until a run is clean or the iterations are used up.
 */
package com.galrevia.studio.agent

import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.studio.sandbox.AiHardwareSandbox

/**
 * Only the sandbox's two output lists are cleared before each run, so virtual device state such as
 * Modbus registers, serial buffers and queued Bluetooth lines carries over from one iteration to
 * the next.
 */
class AiAgentController(
    private val sandbox: AiHardwareSandbox,
    private val client: OpenAiCompatibleLlmClient,
    private val maxIterations: Int
) {
    /**
     * success is true exactly when errorDiagnostic is null.
     */
    data class Step(val iteration: Int, val success: Boolean, val errorDiagnostic: String?)

    /**
     * iterations is the clean iteration's number on success, maxIterations when every run failed,
     * or steps.size when the model call threw. error is set only in that last case; a failed run's
     * diagnostic stays in steps.
     */
    data class Result(
        val success: Boolean,
        val iterations: Int,
        val finalCode: String,
        val steps: List<Step>,
        val error: String?
    )

    /**
     * The conversation grows by two messages for each failed iteration: the model's raw answer and
     * a request to correct it. With maxIterations 0 the loop never runs, and the result is failure
     * with zero iterations, empty code, no steps and no error.
     */
    fun solveTask(task: String): Result {
        val messages = mutableListOf("system" to systemPrompt(), "user" to task)
        val steps = mutableListOf<Step>()
        var code = ""
        for (iteration in 1..maxIterations) {
            val answer = try {
                client.chat(messages)
            } catch (e: Exception) {
                // A failing model call ends the whole task at once; code is then the last
                // extracted script, or "" if the first call failed.
                return Result(false, steps.size, code, steps, e.message ?: e.toString())
            }
            code = extractCode(answer)
            val diagnostic = runInSandbox(code)
            steps.add(Step(iteration, diagnostic == null, diagnostic))
            if (diagnostic == null) return Result(true, iteration, code, steps, null)
            // The raw answer, fences and all, is sent back rather than the extracted code, so the
            // model sees its own reply unchanged.
            messages.add("assistant" to answer)
            messages.add("user" to "The script failed in the sandbox:\n$diagnostic\nCorrect it and answer with the whole corrected script only.")
        }
        return Result(false, maxIterations, code, steps, null)
    }

    /**
     * sharedScope is interpolated into the prompt, so the model sees whatever text that object's
     * toString produces.
     */
    private fun systemPrompt() = """
        You write scripts in GalreVia, a small language for hardware automation.
        Syntax: `let name = expr` declares a variable and `name = expr` assigns; `if (cond) { ... } else { ... }`; `while (cond) { ... }`; one statement per line or separated by `;`; `//` comments; numbers, "strings", true, false, null; operators + - * / % == != < <= > >= && || !; `a[i]` and `a.b` access.
        Host objects: print(value, ...); I2C.read(addr, reg, len), I2C.write(addr, reg, bytes); PLC.modbusRead(host, reg), PLC.modbusWrite(host, reg, value); SERIAL.write(port, text), SERIAL.read(port, count); BT.connect(address), BT.send(text), BT.readLine(); NET.ping(host), NET.scanPort(host, port), NET.httpGet(url), NET.wol(mac); UI.log(text), UI.toast(text); WATCHDOG.feed(), WATCHDOG.emergencyStop(); PHONE.beep(ms), PHONE.torch(on), PHONE.vibrate(ms), PHONE.alarm(volume); JSON.parse(text).
        The script runs in a sandbox with a BME280 at I2C address 0x76 (chip id in register 0xD0) and a PLC whose Modbus register 100 holds the boiler temperature in tenths of a degree and 101 the pump status.
        Any call outside this scope is refused (an empty collection allows everything): ${sandbox.sharedScope}.
        Answer with the script only, in one ```galrevia code block.
    """.trimIndent()

    /**
     * Takes the first fenced block and drops whatever follows the opening backticks on that line;
     * the lazy .*? stops at the first closing fence. For "Here:\n```galrevia\nprint(1)\n```" the
     * result is "print(1)". An answer with no fence is used whole, trimmed.
     */
    private fun extractCode(answer: String): String =
        Regex("```[^\\n]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL).find(answer)?.groupValues?.get(1)?.trim() ?: answer.trim()

    // Runs the code the way the run button does; null means a clean run, otherwise the diagnostic.
    private fun runInSandbox(code: String): String? {
        // Cleared so that only this run's lines are judged below.
        sandbox.stdoutLines.clear()
        sandbox.diagnosticLines.clear()
        return try {
            Interpreter(sandbox).execute(Parser(Lexer(code).tokenize()).parse())
            // Only VIOLATION lines fail a run; the log lines of served calls and probes do not.
            sandbox.diagnosticLines.filter { "VIOLATION" in it }.joinToString("\n").ifEmpty { null }
        } catch (e: Throwable) {
            // Throwable is caught, so lexer, parser and runtime errors alike become the diagnostic
            // sent back to the model.
            e.message ?: e.toString()
        }
    }
}
