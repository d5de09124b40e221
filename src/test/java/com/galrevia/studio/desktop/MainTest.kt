/*
 * The console demo and the studio screen, rendered offscreen in a Compose UI test: run button,
 * error path, language buttons, hardware tab, settings dialog and the agent panel.
 */
package com.galrevia.studio.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.galrevia.studio.agent.FakeLlmServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MainTest {
    @Test
    fun cliDemoProbesProjectsAndRuns() {
        // Captures everything the demo prints. Autoflush and UTF-8 keep the Cyrillic output intact
        // for the string checks.
        val out = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            runCliDemo()
        } finally {
            // Restoring System.out in finally keeps later tests printing normally even if the demo
            // throws.
            System.setOut(original)
        }
        val text = out.toString("UTF-8")
        assertTrue(text.contains("[I2C]") && text.contains("[MODBUS]"))
        // Expects the demo's Russian projection: the header line, then the keywords пусть, истина
        // and если in place of the canonical ones.
        assertTrue(text.contains("language: ru;\nпусть chip = 118\nпусть status = истина\nесли (status) {"))
        assertTrue(text.contains("Global vars: {chip=118, status=true, data=96}"))
        // At least one line must join the diagnostics heading with both a probe entry and an
        // I2C.read entry.
        assertTrue(text.lines().any { it.contains("Diagnostics log:") && it.contains("probe") && it.contains("I2C.read") })
    }

    @Test
    fun runButtonShowsOutputAndErrors() = runComposeUiTest {
        setContent { StudioDesktopApp() }
        // The expected output matches what AiHardwareSandboxTest expects from
        // STUDIO_DEFAULT_SCRIPT.
        onNodeWithText("▶ Запустить").performClick()
        onNodeWithText("Температура в норме, опрос BME280...\nChip ID прочитан успешно\n", substring = true).assertExists()
        // 96 is 0x60, the bmeId value the sandbox test asserts.
        onNodeWithText("bmeId=96", substring = true).assertExists()

        // The first node with a set-text action is taken to be the code editor. "let = 5" fails to
        // parse, which drives the error path.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("let = 5")
        onNodeWithText("▶ Запустить").performClick()
        onNodeWithText("ОШИБКА ВЫПОЛНЕНИЯ", substring = true).assertExists()
    }

    @Test
    fun languageButtonProjectsEditor() = runComposeUiTest {
        setContent { StudioDesktopApp() }
        onNodeWithText("EN").performClick()
        // Only keywords move: the Russian comment text stays as it was after projecting to EN.
        onNodeWithText("language: en;\n// Сценарий", substring = true).assertExists()
        onNodeWithText("let chip = 118", substring = true).assertExists()
        onNodeWithText("Проекция: EN", substring = true).assertExists()
    }

    @Test
    fun hardwareTabListsAdaptersAndRegisters() = runComposeUiTest {
        setContent { StudioDesktopApp() }
        onNodeWithText("Шины I2C / Modbus", substring = true).performClick()
        onNodeWithText("[I2C] i2c-virtual-0", substring = true).assertExists()
        // The hardware tab shows register 100 holding 245, the same value the scripts read.
        onNodeWithText("Reg 100 = 245", substring = true).assertExists()
    }

    @Test
    fun settingsModelShowsInAgentHeader() = runComposeUiTest {
        setContent { StudioDesktopApp() }
        onNodeWithText("Настройки ИИ", substring = true).performClick()
        // The model field is found by its default text "llama3", and the new name must then show
        // up in the agent panel.
        onNode(hasSetTextAction() and hasText("llama3")).performTextReplacement("qwen-test")
        onNodeWithText("Закрыть").performClick()
        onNodeWithText("qwen-test").assertExists()
    }

    /**
     * The fake server wraps the whole UI test, so it closes only after the agent's request has
     * been served.
     */
    @Test
    fun agentButtonSolvesTaskAndAppliesCode() = FakeLlmServer(listOf("```galrevia\nprint(\"from agent\")\n```")).use { server ->
        runComposeUiTest {
            setContent { StudioDesktopApp() }
            onNodeWithText("Настройки ИИ", substring = true).performClick()
            // The endpoint field is found by its default local URL and pointed at the fake server.
            onNode(hasSetTextAction() and hasText("http://127.0.0.1:11434/v1")).performTextReplacement(server.url)
            onNodeWithText("Закрыть").performClick()
            onNodeWithText("Сгенерировать и проверить", substring = true).performClick()
            // The agent runs asynchronously, so the test polls for up to 20 seconds for the
            // success mark rather than asserting at once.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("✅", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // A clean script finishes in one iteration.
            onNodeWithText("Итерация 1: Чистый прогон без ошибок").assertExists()
            onNodeWithText("Применить код агента в редактор", substring = true).performClick()
            // Applying the agent's result replaces the editor text with the fenced code.
            onNode(hasSetTextAction() and hasText("print(\"from agent\")")).assertExists()
        }
    }
}
