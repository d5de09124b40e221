/*
 * Tests CodeProjector: a script projected between languages keeps its text and its behaviour,
 * only keywords change (not strings, comments or words a language lacks), and text the Lexer
 * rejects is returned unchanged.
 */
package com.galrevia.studio.editor

import com.galrevia.core.CapabilityScope
import com.galrevia.core.Interpreter
import com.galrevia.core.Lexer
import com.galrevia.core.Parser
import com.galrevia.studio.desktop.STUDIO_DEFAULT_SCRIPT
import com.galrevia.studio.sandbox.AiHardwareSandbox
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CodeProjectorTest {
    private val projector = CodeProjector()

    /**
     * A fresh sandbox on every call keeps stdoutLines from piling up across projections.
     */
    private fun stdoutOf(code: String): List<String> {
        val box = AiHardwareSandbox(
            virtualStatusReg = 2828,
            sharedScope = CapabilityScope(
                allowedI2cAddresses = setOf(0x76),
                allowedModbusRegisterRanges = listOf(100..200)
            )
        )
        // The same Lexer → Parser → Interpreter path the studio uses. Projected text with its
        // language header must get through it.
        Interpreter(box).execute(Parser(Lexer(code).tokenize()).parse())
        return box.stdoutLines
    }

    @Test
    fun defaultScriptRoundTripsThroughLanguages() {
        val ru = STUDIO_DEFAULT_SCRIPT
        val en = projector.projectTo(ru, "en")
        val de = projector.projectTo(en, "de")
        val back = projector.projectTo(de, "ru")
        // Three hops, ru→en→de→ru, must reproduce the original text exactly.
        assertEquals(ru, back)
        assertTrue(en.startsWith("language: en;") && "if (boilerTemp > 240)" in en)
        assertTrue(de.startsWith("language: de;") && "wenn (boilerTemp > 240)" in de)
        val expected = stdoutOf(ru)
        // Checking for two lines keeps the equality below from passing on empty output.
        assertEquals(2, expected.size)
        // Each projection must print the same lines as the original, so behaviour is kept.
        for (code in listOf(en, de, back)) assertEquals(expected, stdoutOf(code))
    }

    @Test
    fun onlyKeywordsAreProjected() {
        // The canonical text has no header, and projecting it adds "language: ru;" as the first
        // line.
        val canonical = """
            let chip = 118
            let status = true
            if (status) {
                let data = I2C.read(chip, 208, 1)
            }
        """.trimIndent()
        val ru = projector.projectTo(canonical, "ru")
        assertTrue(ru.startsWith("language: ru;"))
        assertTrue("пусть chip = 118" in ru)
        assertTrue("пусть status = истина" in ru)
        assertTrue("если (status)" in ru)

        // Keywords inside the string and after // stay untouched, so the result is just the header
        // plus the same line.
        val quoted = "print(\"if let while\") // if else"
        assertEquals("language: ru;\n$quoted", projector.projectTo(quoted, "ru"))
        // "var" is not a keyword the projection maps, so only the header is added.
        assertEquals("language: de;\nvar n = 1", projector.projectTo("var n = 1", "de"))

        val broken = "let x = \"unterminated"
        // An unterminated string makes the Lexer fail, and the projector then returns the input as
        // is, without a header.
        assertEquals(broken, projector.projectTo(broken, "ru"))
    }
}
