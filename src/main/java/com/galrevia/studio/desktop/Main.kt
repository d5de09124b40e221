/*
 * Starts the studio either as a Compose Desktop window or as a console demo, depending on whether
 * a display is available. The console path builds one AiHardwareSandbox and then uses it in order.
 * It first probes the transport adapters, then projects a canonical script into Russian, then
 * lexes, parses and interprets that projected text against the same sandbox. It finishes by
 * printing the interpreter's globals and the sandbox's diagnostic lines.
 */
package com.galrevia.studio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.galrevia.core.CapabilityScope
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.core.ProgramNode
import com.galrevia.core.TransportAdapterInfo
import com.galrevia.studio.editor.CodeProjector
import com.galrevia.studio.sandbox.AiHardwareSandbox
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.launch

/**
 * GalreVia Studio Desktop IDE
 * Multi-platform Native GUI client for Linux & Windows using Compose Desktop.
 */
fun main(args: Array<String>) {
    // Either condition is enough to take the console path, so "--cli" forces it even when a
    // display exists.
    val isHeadless = GraphicsEnvironment.isHeadless() || args.contains("--cli")
    if (isHeadless) {
        runCliDemo()
    } else {
        // application blocks until exitApplication runs, which onCloseRequest wires to closing the
        // window.
        application {
            Window(
                onCloseRequest = ::exitApplication,
                title = "GalreVia Studio Desktop IDE (Linux & Windows)",
                state = rememberWindowState(width = 1200.dp, height = 850.dp)
            ) {
                StudioDesktopApp()
            }
        }
    }
}

/**
 * Fallback CLI demo of Studio Desktop features, used when no display is available or "--cli" is passed
 */
fun runCliDemo() {
    println("================================================================================")
    println("🚀 GalreVia Studio Desktop IDE (Linux / Windows) — v1.1.0 (Core 1.1)")
    println("================================================================================")
    
    // Create an AI Hardware Sandbox to check hardware probing
    val sandbox = AiHardwareSandbox(
        virtualStatusReg = 2828,
        sharedScope = CapabilityScope(
            allowedI2cAddresses = setOf(0x76),
            allowedModbusRegisterRanges = listOf(100..200)
        )
    )
    
    // 1. Probe
    println("🔍 Сканирование аппаратных адаптеров [probe()]:")
    val adapters = sandbox.probe()
    adapters.forEach { a: TransportAdapterInfo ->
        println("   • [${a.type}] ${a.id}: ${a.details} (Available: ${a.available})")
    }
    
    // 2. Projection
    println("\n🌐 Демонстрация проекции кода на родной язык разработчика (RU):")
    val projector = CodeProjector()
    // The chip value 118 equals 0x76, the only address in allowedI2cAddresses, while the register
    // 208 lies above the 100..200 Modbus range, which I2C registers are not checked against.
    val canonicalCode = """
        let chip = 118
        let status = true
        if (status) {
            let data = I2C.read(chip, 208, 1)
        }
    """.trimIndent()
    
    val projectedRu = projector.projectTo(canonicalCode, "ru")
    println(projectedRu)
    
    // 3. Run in sandbox
    println("\n⚡ Выполнение скрипта в безопасной песочнице (AI Sandbox):")
    // The Lexer receives the projected Russian text, not canonicalCode.
    val lexer = Lexer(projectedRu)
    val tokens = lexer.tokenize()
    val parser = Parser(tokens)
    val program = parser.parse()
    
    // The interpreter is given the same sandbox that was probed, so its diagnosticLines reflect
    // both steps.
    val interpreter = Interpreter(sandbox)
    interpreter.execute(program)
    
    println("   • Global vars: ${interpreter.globals}")
    println("   • Diagnostics log: ${sandbox.diagnosticLines}")
    
    println("\n✅ GalreVia Studio Desktop Engine успешно запущен и готов к работе!")
}

// The script the editor starts with.
internal val STUDIO_DEFAULT_SCRIPT = """
language: ru;
// Сценарий автоматизации котла и климат-контроля
пусть chip = 118
пусть boilerTemp = PLC.modbusRead("127.0.0.1", 100)
пусть pumpStatus = PLC.modbusRead("127.0.0.1", 101)

если (boilerTemp > 240) {
    print("Температура в норме, опрос BME280...")
    пусть bmeId = I2C.read(chip, 208, 1)
    print("Chip ID прочитан успешно")
}
""".trimIndent()

/*
 * Builds the whole desktop studio window as one composable: a script editor, a run action that
 * hands the text to a sandbox, an agent panel that asks a language-model client to write and check
 * code, and a tabbed console. All screen state lives in remembered mutable values inside this
 * function, so any click that writes one of them triggers recomposition of the parts that read it.
 * The projector and the sandbox are each created once and shared: the language buttons, the run
 * button, the agent and the hardware tab all use the same instances. Text flows from codeText
 * through projectTo or runCurrentCode into the console strings, and from agentTask through
 * runAgentTask into lastAgentCode, which the apply button copies back into codeText.
 */
/**
 * Takes no parameters and returns nothing. Plain locals are rebuilt on every recomposition, while
 * values wrapped in remember keep their identity for as long as this call stays in the
 * composition.
 */
@Composable
fun StudioDesktopApp() {
    // The scope is bound to this composition, so the agent coroutine launched from the button is
    // cancelled if StudioDesktopApp leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Kept as one instance so every language switch goes through the same projector. Each switch
    // passes the current editor text, not the original script.
    val projector = remember { CodeProjector() }

    // Инициализируем песочницу с разрешением I2C (0x76) и Modbus (адреса 100..200)
    val sandbox = remember {
        // The same sandbox serves the run button, the agent and the hardware tab, so any state it
        // holds is shared by all three. The default script fits this scope: chip = 118 is 0x76,
        // the only allowed I2C address, and its Modbus reads of 100 and 101 fall inside the single
        // allowed range.
        AiHardwareSandbox(
            virtualStatusReg = 2828,
            sharedScope = CapabilityScope(
                allowedI2cAddresses = setOf(0x76),
                allowedModbusRegisterRanges = listOf(100..200)
            )
        )
    }

    // Состояния интерфейса
    val codeText = remember { mutableStateOf(STUDIO_DEFAULT_SCRIPT) }
    // Drives only the highlighted button and the editor header. It is never derived from the text,
    // so typing, pasting or applying agent code leaves it unchanged. It starts as "ru" to match
    // the default script's language line.
    val currentLang = remember { mutableStateOf("ru") }
    // Each run replaces this text wholesale with the joined stdout lines rather than appending, so
    // only the latest run's output is kept.
    val stdoutText = remember { mutableStateOf("Готов к выполнению скриптов...") }
    // Replaced on every run, either with the success message or with the joined diagnostics.
    val diagnosticsText = remember { mutableStateOf("Ошибок не обнаружено. Scope: I2C (0x76), Modbus (100..200)") }
    // The values written here must be exactly "stdout", "diag" or "hardware", because the tab
    // buttons and the content when compare against those literals.
    val bottomTab = remember { mutableStateOf("stdout") }

    // Состояния настроек AI
    val llmUrl = remember { mutableStateOf("http://127.0.0.1:11434/v1") }
    // Read in two places: the agent panel header and the client runAgentTask builds on each launch.
    val llmModel = remember { mutableStateOf("llama3") }
    // Only the toolbar button sets this to true. Both the dismiss callback and the close button
    // set it back to false.
    val showSettingsDialog = remember { mutableStateOf(false) }

    // Состояния Автономного ИИ-Агента
    val agentTask = remember { mutableStateOf("Прочитай температуру с BME280 и статус насоса по Modbus") }
    // Its colour is chosen from its first character, so the leading ✅ or ❌ in the result messages
    // is what turns it green or red.
    val agentStatus = remember { mutableStateOf("Агент готов") }
    // Set to true before the launch and back to false once solveTask returns. While it is true
    // the agent button is disabled, so a second task cannot be started over a running one.
    val isAgentRunning = remember { mutableStateOf(false) }
    // An empty value hides the apply button. Only the agent coroutine writes it.
    val lastAgentCode = remember { mutableStateOf("") }
    // Left blank until the first agent run, which keeps the step log hidden until then.
    val agentStepsSummary = remember { mutableStateOf("") }

    // The toolbar and the 210 dp console have fixed heights, and the work row's weight(1f) gives
    // it whatever height remains between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF181818))
    ) {
        // ---------------------------------------------------------
        // ВЕРХНЯЯ ПАНЕЛЬ УПРАВЛЕНИЯ (TOOLBAR)
        // ---------------------------------------------------------
        TopAppBar(
            title = { },
            backgroundColor = Color(0xFF212121),
            contentColor = Color.White,
            actions = {
                Text("Язык кода:", modifier = Modifier.align(Alignment.CenterVertically), color = Color.LightGray, fontSize = 13.sp)
                Spacer(Modifier.width(6.dp))

                // Кнопки переключения языка
                Button(
                    onClick = {
                        setCurrentLang(currentLang, "ru")
                        setCodeText(codeText, projector.projectTo(getCodeText(codeText), "ru"))
                    },
                    modifier = Modifier.padding(horizontal = 2.dp).height(32.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (getCurrentLang(currentLang) == "ru") Color(0xFF00B0FF) else Color(0xFF333333))
                ) { Text("RU", fontSize = 11.sp) }

                Button(
                    onClick = {
                        setCurrentLang(currentLang, "en")
                        setCodeText(codeText, projector.projectTo(getCodeText(codeText), "en"))
                    },
                    modifier = Modifier.padding(horizontal = 2.dp).height(32.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (getCurrentLang(currentLang) == "en") Color(0xFF00B0FF) else Color(0xFF333333))
                ) { Text("EN", fontSize = 11.sp) }

                Button(
                    onClick = {
                        setCurrentLang(currentLang, "de")
                        setCodeText(codeText, projector.projectTo(getCodeText(codeText), "de"))
                    },
                    modifier = Modifier.padding(horizontal = 2.dp).height(32.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (getCurrentLang(currentLang) == "de") Color(0xFF00B0FF) else Color(0xFF333333))
                ) { Text("DE", fontSize = 11.sp) }

                Spacer(Modifier.width(16.dp))

                // Кнопка запуска скрипта
                Button(
                    onClick = { runCurrentCode(sandbox, codeText, stdoutText, diagnosticsText, bottomTab) },
                    modifier = Modifier.height(34.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF00E676))
                ) { Text("▶ Запустить", fontSize = 12.sp, color = Color.White) }

                Spacer(Modifier.width(8.dp))

                // Кнопка настроек API ИИ
                Button(
                    onClick = { setShowSettingsDialog(showSettingsDialog, true) },
                    modifier = Modifier.height(34.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF424242))
                ) { Text("⚙️ Настройки ИИ", fontSize = 11.sp, color = Color.White) }

                Spacer(Modifier.width(8.dp))
            }
        )

        // ---------------------------------------------------------
        // РАБОЧАЯ ЗОНА (редактор кода и ИИ-агент)
        // ---------------------------------------------------------
        Row(
            modifier = Modifier
                .weight(1.0f)
                .fillMaxWidth()
        ) {
            // Левая рабочая область: редактор кода (60% ширины)
            Column(
                modifier = Modifier
                    .weight(0.6f)
                    .fillMaxHeight()
                    .border(1.dp, Color(0xFF2A2A2A))
                    .padding(8.dp)
            ) {
                // Редактор исходного GalreVia
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shows the tracked language uppercased, for example "de" becomes "DE". It
                    // reflects the last button pressed, not the text itself.
                    Text("📄 Исходный код [Проекция: ${getCurrentLang(currentLang).uppercase()}]", color = Color(0xFF00E676), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // Counts lines with String.lines(), so an empty editor still shows 1, and
                    // "a\nb\n" shows 3 because the trailing newline adds an empty last line.
                    Text("${getCodeText(codeText).lines().size} строк", color = Color.Gray, fontSize = 11.sp)
                }
                // weight(1f) lets this box take all of the column height below the header row, and
                // the text field inside fills it.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Color(0xFF1E1E1E), RoundedCornerShape(4.dp))
                        .padding(8.dp)
                ) {
                    // Every keystroke writes the full string back into codeText. The vertical
                    // scroll state is remembered, so the scroll position survives recomposition.
                    BasicTextField(
                        value = getCodeText(codeText),
                        onValueChange = { setCodeText(codeText, it) },
                        textStyle = TextStyle(
                            color = Color(0xFFD4D4D4),
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 18.sp
                        ),
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    )
                }
            }

            // Правая рабочая область: Панель Автономного ИИ-Агента (40% ширины)
            Column(
                modifier = Modifier
                    .weight(0.4f)
                    .fillMaxHeight()
                    .background(Color(0xFF161616))
                    .border(1.dp, Color(0xFF2A2A2A))
                    .padding(8.dp)
            ) {
                // The model name in this header updates as soon as it is edited in the settings
                // dialog, because both read the same state.
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("🤖 Автономный ИИ-агент", color = Color(0xFF00B0FF), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(getLlmModel(llmModel), color = Color.Gray, fontSize = 11.sp)
                }

                // Fixed label. It does not reflect the agent's progress.
                Text("Замкнутый цикл: Генерация ➔ Песочница ➔ Самоисправление", color = Color.DarkGray, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))

                // Поле ввода ТЗ
                OutlinedTextField(
                    value = getAgentTask(agentTask),
                    onValueChange = { setAgentTask(agentTask, it) },
                    modifier = Modifier.fillMaxWidth().height(85.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
                    label = { Text("Задача для агента", fontSize = 11.sp) },
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        textColor = Color.White,
                        focusedBorderColor = Color(0xFF00B0FF),
                        unfocusedBorderColor = Color(0xFF424242)
                    )
                )
                // Separates the task field from the launch button.
                Spacer(Modifier.height(8.dp))

                // Кнопка вызова ИИ
                Button(
                    onClick = {
                        setIsAgentRunning(isAgentRunning, true)
                        setAgentStatus(agentStatus, "Генерация и аудит в AiHardwareSandbox...")
                        coroutineScope.launch { runAgentTask(sandbox, llmUrl, llmModel, agentTask, isAgentRunning, agentStatus, lastAgentCode, agentStepsSummary) }
                    },
                    modifier = Modifier.fillMaxWidth().height(36.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF00B0FF)),
                    enabled = !getIsAgentRunning(isAgentRunning)
                ) {
                    // The label switches on the same flag that disables the button, so the running
                    // text shows exactly while clicks are blocked.
                    Text(
                        if (getIsAgentRunning(isAgentRunning)) "⏳ Исполнение Agentic Loop..." else "✨ Сгенерировать и проверить",
                        fontSize = 12.sp,
                        color = Color.White
                    )
                }

                // Gap above the status line.
                Spacer(Modifier.height(6.dp))
                // Checks the ✅ prefix first, then ❌. Any other text, such as the initial or
                // in-progress status, stays light grey.
                Text(
                    getAgentStatus(agentStatus),
                    color = if (getAgentStatus(agentStatus).startsWith("✅")) Color(0xFF00E676) else if (getAgentStatus(agentStatus).startsWith("❌")) Color(0xFFFF5252) else Color.LightGray,
                    fontSize = 11.sp
                )

                // Панель вывода шагов рефлексии
                if (getAgentStepsSummary(agentStepsSummary).isNotBlank()) {
                    // Shown only once a run has produced a non-blank summary.
                    Spacer(Modifier.height(4.dp))
                    // Heading for the step log.
                    Text("Журнал шагов автоисправления:", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // Shows the whole joined summary as one text block, with no scrolling of its
                    // own.
                    Text(getAgentStepsSummary(agentStepsSummary), color = Color(0xFFBBBBBB), fontSize = 10.sp, modifier = Modifier.padding(vertical = 2.dp))
                }

                // Кнопка автоматического применения исправленного кода
                if (getLastAgentCode(lastAgentCode).isNotBlank()) {
                    // Only shown while lastAgentCode is not blank.
                    Spacer(Modifier.height(8.dp))
                    // Overwrites the editor text completely and does not touch currentLang, so the
                    // header keeps its previous language label.
                    Button(
                        onClick = { setCodeText(codeText, getLastAgentCode(lastAgentCode)) },
                        modifier = Modifier.fillMaxWidth().height(32.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF333333))
                    ) { Text("📥 Применить код агента в редактор", fontSize = 11.sp, color = Color.White) }
                }
            }
        }

        // ---------------------------------------------------------
        // НИЖНЯЯ КОНСОЛЬ ВЫВОДА И ДИАГНОСТИКИ
        // ---------------------------------------------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .background(Color(0xFF141414))
                .border(1.dp, Color(0xFF2A2A2A))
        ) {
            // Панель вкладок консоли
            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1F1F1F)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Writes the literal that the "stdout" branch below matches.
                TextButton(
                    onClick = { setBottomTab(bottomTab, "stdout") },
                    colors = ButtonDefaults.textButtonColors(contentColor = if (getBottomTab(bottomTab) == "stdout") Color(0xFF00E676) else Color.Gray)
                ) { Text("📟 АРДУИНО СТДАУТ") }

                // Writes the literal that the "diag" branch below matches.
                TextButton(
                    onClick = { setBottomTab(bottomTab, "diag") },
                    colors = ButtonDefaults.textButtonColors(contentColor = if (getBottomTab(bottomTab) == "diag") Color(0xFFFF5252) else Color.Gray)
                ) { Text("⚠️ Диагностика Безопасности") }

                // Writes the literal that the "hardware" branch below matches.
                TextButton(
                    onClick = { setBottomTab(bottomTab, "hardware") },
                    colors = ButtonDefaults.textButtonColors(contentColor = if (getBottomTab(bottomTab) == "hardware") Color(0xFF00B0FF) else Color.Gray)
                ) { Text("🔌 Шины I2C / Modbus") }
            }

            // Контент вкладок
            Box(modifier = Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
                // There is no else branch, so any key other than the three literals renders an
                // empty console.
                when (getBottomTab(bottomTab)) {
                    "stdout" -> {
                        // Monospace keeps the column alignment of the script output.
                        Text(
                            text = getStdoutText(stdoutText),
                            color = Color(0xFFEEEEEE),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    "diag" -> {
                        // Shows either the success message or the joined diagnostics from the last
                        // run.
                        Text(
                            text = getDiagnosticsText(diagnosticsText),
                            color = if (getDiagnosticsText(diagnosticsText).contains("ОШИБКА") || getDiagnosticsText(diagnosticsText).contains("VIOLATION")) Color(0xFFFF5252) else Color(0xFF81C784),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    "hardware" -> {
                        // Mixes live sandbox data (adapters and register values) with fixed
                        // descriptive lines.
                        Column {
                            // Heading for the adapter list.
                            Text("🔍 Доступные шины и адаптеры:", color = Color(0xFF00B0FF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // probe() is called during composition, so it runs again on every
                            // recomposition of this tab rather than once.
                            val adapters = sandbox.probe()
                            // One text line per adapter, in the order probe() returns them.
                            adapters.forEach {
                                // Each adapter's available flag picks between the active and
                                // unavailable wording.
                                Text("   • [${it.type}] ${it.id}: ${it.details} (Статус: ${if (it.available) "Активен" else "Недоступен"})", color = Color.White, fontSize = 11.sp)
                            }
                            // Gap before the register section.
                            Spacer(Modifier.height(6.dp))
                            // Heading for the register section.
                            Text("📊 Состояние виртуальных регистров песочницы:", color = Color(0xFF00E676), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // This line is fixed text. Nothing in it is read from the sandbox.
                            Text("   • Bosch BME280 @ 0x76 (118): Chip ID = 0x60 (в регистре 0xD0), Temp/Pres в 0xF7..0xFE", color = Color.LightGray, fontSize = 11.sp)
                            // Only the two register values are read live from the sandbox. The
                            // temperature and pump notes next to them are fixed text and do not
                            // follow those values.
                            Text("   • Modbus PLC Gateway @ 127.0.0.1:502: Reg 100 = ${sandbox.virtualModbusRegisters[100]} (24.5°C), Reg 101 = ${sandbox.virtualModbusRegisters[101]} (Насос: ВКЛ)", color = Color.LightGray, fontSize = 11.sp)
                            // Fixed text that repeats the scope given to the sandbox above, so it
                            // must be edited by hand if that scope changes.
                            Text("   • Права доступа (CapabilityScope): I2C={0x76}, Modbus={100..200}", color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    // Модальное окно настроек
    if (getShowSettingsDialog(showSettingsDialog)) {
        // There is no cancel action: the fields write their state on every keystroke, so edits are
        // already in effect when the dialog closes by either path.
        AlertDialog(
            onDismissRequest = { setShowSettingsDialog(showSettingsDialog, false) },
            confirmButton = {
                Button(onClick = { setShowSettingsDialog(showSettingsDialog, false) }) {
                    // Closing only hides the dialog. It does not apply or validate the settings.
                    Text("Закрыть", color = Color.White)
                }
            },
            title = { Text("Настройки LLM-провайдера (ИИ Сервис)", fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The entered endpoint is used only as the client's base URL on the next agent
                    // launch.
                    Text("OpenAI-совместимый эндпоинт (Ollama, LM Studio или внешнее API):", color = Color.Gray, fontSize = 11.sp)
                    // Gap between the hint and the URL field.
                    Spacer(Modifier.height(4.dp))
                    // Writes llmUrl through onLlmUrlChange. The next agent client is built with this
                    // value.
                    OutlinedTextField(value = getLlmUrl(llmUrl), onValueChange = onLlmUrlChange(llmUrl), modifier = Modifier.fillMaxWidth(), label = { Text("Base URL") })
                    // Gap between the two fields.
                    Spacer(Modifier.height(8.dp))
                    // Writes llmModel through onLlmModelChange, which also updates the agent panel
                    // header at once.
                    OutlinedTextField(value = getLlmModel(llmModel), onValueChange = onLlmModelChange(llmModel), modifier = Modifier.fillMaxWidth(), label = { Text("Модель") })
                }
            },
            backgroundColor = Color(0xFF252525)
        )
    }
}

/*
 * Thin getters and setters read and write Compose MutableState holders that the studio screen
 * passes in, so every change lands in observable state. runCurrentCode uses them to run the editor
 * text through Lexer, Parser and Interpreter against a shared AiHardwareSandbox. It then turns the
 * sandbox's collected stdout and diagnostic lines into the two output panel texts. A failure at
 * any stage is caught instead, and the bottom tab is switched to the diagnostics view.
 */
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
