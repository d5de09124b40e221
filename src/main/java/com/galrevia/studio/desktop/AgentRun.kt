/*
 * Runs one AI agent task against the sandbox and publishes the outcome into Compose state holders.
 * It reads the URL, model and task once, runs solveTask off the caller's thread, then clears the
 * running flag and fills status, final code and a per-iteration summary.
 */
package com.galrevia.studio.desktop

import androidx.compose.runtime.MutableState

import com.galrevia.studio.agent.AiAgentController
import com.galrevia.studio.agent.OpenAiCompatibleLlmClient
import com.galrevia.studio.sandbox.AiHardwareSandbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAgentTask(
    sandbox: AiHardwareSandbox,
    llmUrl: MutableState<String>,
    llmModel: MutableState<String>,
    agentTask: MutableState<String>,
    isAgentRunning: MutableState<Boolean>,
    agentStatus: MutableState<String>,
    lastAgentCode: MutableState<String>,
    agentStepsSummary: MutableState<String>
) {
    // Values are read once here, so edits made during the run do not affect it.
    val client = OpenAiCompatibleLlmClient(llmUrl.value, llmModel.value)
    val controller = AiAgentController(sandbox, client, 3)
    // The IO dispatcher keeps the caller's thread free during solveTask; the state writes below
    // resume on the caller's context.
    val result = withContext(Dispatchers.IO) {
        controller.solveTask(agentTask.value)
    }
    isAgentRunning.value = false
    if (result.success) {
        agentStatus.value = "✅ Успех! Код проверен в песочнице за ${result.iterations} итерации."
        lastAgentCode.value = result.finalCode
        agentStepsSummary.value = result.steps.joinToString("\n") {
            "Итерация ${it.iteration}: ${if (it.success) "Чистый прогон без ошибок" else "Ошибка поймана и передана на исправление"}"
        }
    } else {
        // A non-null result error is shown as is; otherwise the message cites the iteration count.
        agentStatus.value = "❌ Ошибка: ${result.error ?: "Не удалось решить задачу за ${result.iterations} попыток"}"
        lastAgentCode.value = result.finalCode
        agentStepsSummary.value = result.steps.joinToString("\n") { "Итерация ${it.iteration}: ${it.errorDiagnostic ?: "Сбой"}" }
    }
}
