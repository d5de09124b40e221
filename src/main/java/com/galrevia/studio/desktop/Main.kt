/*
 * Starts the studio either as a Compose Desktop window or as a console demo, depending on whether
 * a display is available. The console path builds one AiHardwareSandbox and then uses it in order.
 * It first probes the transport adapters, then projects a canonical script into Russian, then
 * lexes, parses and interprets that projected text against the same sandbox. It finishes by
 * printing the interpreter's globals and the sandbox's diagnostic lines.
 */
package com.galrevia.studio.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.galrevia.core.CapabilityScope
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.core.TransportAdapterInfo
import com.galrevia.studio.editor.CodeProjector
import com.galrevia.studio.sandbox.AiHardwareSandbox
import java.awt.GraphicsEnvironment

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
                StudioApp()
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
        initialUnits = 2828,
        initialCapabilities = CapabilityScope(
            allowedAddresses = setOf(0x76),
            safeRanges = listOf(100..200)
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
    // The chip value 118 equals 0x76, the only address in allowedAddresses, while the register 208
    // lies above the 100..200 safe range.
    val canonicalCode = """
        let chip = 118
        let status = true
        if (status) {
            let data = I2C.read(chip, 208, 1)
        }
    """.trimIndent()
    
    val projectedRu = projector.projectForDisplay(canonicalCode, "ru")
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
