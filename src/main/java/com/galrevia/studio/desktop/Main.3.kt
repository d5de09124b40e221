/*
 * Thin getters and setters read and write Compose MutableState holders that the studio screen
 * passes in, so every change lands in observable state. runCurrentCode uses them to run the editor
 * text through Lexer, Parser and Interpreter against a shared AiHardwareSandbox. It then turns the
 * sandbox's collected stdout and diagnostic lines into the two output panel texts. A failure at
 * any stage is caught instead, and the bottom tab is switched to the diagnostics view.
 */
package com.galrevia.studio.desktop

import androidx.compose.runtime.MutableState
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.core.ProgramNode
import com.galrevia.studio.sandbox.AiHardwareSandbox

// State getters and setters used by the studio screen,
// plus the routine that runs the current script and fills the output panels.

private fun getCodeText(codeText: MutableState<String>) = codeText.value
/**
 * Writing value replaces the held value, and composables that read it are recomposed.
 */
private fun setCodeText(codeText: MutableState<String>, value: String) { codeText.value = value }

private fun getCurrentLang(currentLang: MutableState<String>) = currentLang.value
private fun setCurrentLang(currentLang: MutableState<String>, value: String) { currentLang.value = value }

private fun getStdoutText(stdoutText: MutableState<String>) = stdoutText.value
private fun setStdoutText(stdoutText: MutableState<String>, value: String) { stdoutText.value = value }

private fun getDiagnosticsText(diagnosticsText: MutableState<String>) = diagnosticsText.value
private fun setDiagnosticsText(diagnosticsText: MutableState<String>, value: String) { diagnosticsText.value = value }

private fun getBottomTab(bottomTab: MutableState<String>) = bottomTab.value
private fun setBottomTab(bottomTab: MutableState<String>, value: String) { bottomTab.value = value }

private fun getLlmUrl(llmUrl: MutableState<String>) = llmUrl.value
private fun setLlmUrl(llmUrl: MutableState<String>, value: String) { llmUrl.value = value }

private fun getLlmModel(llmModel: MutableState<String>) = llmModel.value
private fun setLlmModel(llmModel: MutableState<String>, value: String) { llmModel.value = value }

private fun getShowSettingsDialog(showSettingsDialog: MutableState<Boolean>) = showSettingsDialog.value
private fun setShowSettingsDialog(showSettingsDialog: MutableState<Boolean>, value: Boolean) { showSettingsDialog.value = value }

private fun getAgentTask(agentTask: MutableState<String>) = agentTask.value
private fun setAgentTask(agentTask: MutableState<String>, value: String) { agentTask.value = value }

private fun getAgentStatus(agentStatus: MutableState<String>) = agentStatus.value
private fun setAgentStatus(agentStatus: MutableState<String>, value: String) { agentStatus.value = value }

private fun getIsAgentRunning(isAgentRunning: MutableState<Boolean>) = isAgentRunning.value
private fun setIsAgentRunning(isAgentRunning: MutableState<Boolean>, value: Boolean) { isAgentRunning.value = value }

private fun getLastAgentCode(lastAgentCode: MutableState<String>) = lastAgentCode.value
private fun setLastAgentCode(lastAgentCode: MutableState<String>, value: String) { lastAgentCode.value = value }

private fun getAgentStepsSummary(agentStepsSummary: MutableState<String>) = agentStepsSummary.value
private fun setAgentStepsSummary(agentStepsSummary: MutableState<String>, value: String) { agentStepsSummary.value = value }

/**
 * Runs the script in codeText once and leaves results only in stdoutText, diagnosticsText and, on
 * failure, bottomTab.
 */
private fun runCurrentCode(
    sandbox: AiHardwareSandbox,
    codeText: MutableState<String>,
    stdoutText: MutableState<String>,
    diagnosticsText: MutableState<String>,
    bottomTab: MutableState<String>
) {
    // The sandbox lists are read back after execution, so they are emptied first; otherwise lines
    // from an earlier run would show up again.
    sandbox.stdoutLines.clear()
    sandbox.diagnosticLines.clear()
    try {
        // The stages run strictly in order (text to tokens to ProgramNode to execution), and an
        // exception from any stage skips the rest and goes to the catch.
        val lexer = Lexer(getCodeText(codeText))
        val tokens = lexer.tokenize()
        val parser = Parser(tokens)
        val program: ProgramNode = parser.parse()
        val interpreter = Interpreter(sandbox)
        interpreter.execute(program)
        // With output lines "a" and "b" the panel gets "a\nb\n", then a blank line, then the
        // globals line; with no lines a fixed message precedes the globals.
        setStdoutText(
            stdoutText,
            if (sandbox.stdoutLines.isEmpty()) "Скрипт выполнен успешно (нет вывода print).\nГлобальные переменные: ${interpreter.globals}"
            else {
                buildString {
                    sandbox.stdoutLines.forEach { append(it).append("\n") }
                    append("\nГлобальные переменные: ${interpreter.globals}")
                }
            }
        )
        // Lines are joined with newlines and no trailing newline; an empty list yields a fixed
        // all-clear message.
        setDiagnosticsText(
            diagnosticsText,
            if (sandbox.diagnosticLines.isEmpty()) "Диагностический канал чист. Нарушений Scope и прав нет."
            else sandbox.diagnosticLines.joinToString("\n")
        )
    } catch (e: Throwable) {
        // Throwable is caught, so Errors land here too; a null message falls back to toString.
        val msg = e.message ?: e.toString()
        setDiagnosticsText(diagnosticsText, "ОШИБКА ВЫПОЛНЕНИЯ:\n$msg")
        setStdoutText(stdoutText, "Выполнение прервано из-за ошибки.")
        // Only the failure path changes the tab; a successful run leaves whatever tab is selected.
        setBottomTab(bottomTab, "diag")
    }
}
