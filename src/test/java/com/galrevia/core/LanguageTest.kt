/* Tests the GalreVia language through Lexer, Parser and Interpreter: keyword languages, lexer rules, parser rules and evaluation. */
package com.galrevia.core

import com.galrevia.core.TokenType.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LanguageTest {
    /**
     * Overrides only print and emergencyStop; every other device call answers with HostSPI's
     * default null.
     */
    private class RecordingHost : HostSPI {
        val printed = mutableListOf<String>()
        var stopped = false
        override fun print(message: String) { printed += message }
        override fun emergencyStop() { stopped = true }
    }

    private fun parse(src: String) = Parser(Lexer(src).tokenize()).parse()

    /**
     * Returns the Interpreter so tests can read its globals after the run.
     */
    private fun run(src: String, host: HostSPI = RecordingHost()) = Interpreter(host).apply { execute(parse(src)) }

    private fun types(src: String) = Lexer(src).tokenize().map { it.type }

    @Test
    fun scriptsRunInEachKeywordLanguage() {
        val ru = RecordingHost()
        // Russian keywords apply after the language directive. An else on the line after a
        // braceless then branch still binds to that if, and print joins its arguments, so "шаг ",
        // 0 prints "шаг 0".
        run("""
            language: ru;
            пусть n = 0
            пока (n < 2) {
                print("шаг ", n)
                n = n + 1
            }
            если (истина) print("да")
            иначе print("нет")
            если (ложь) { print("ложь") } иначе { print("конец") }
        """.trimIndent(), ru)
        assertEquals(listOf("шаг 0", "шаг 1", "да", "конец"), ru.printed)

        val de = RecordingHost()
        // The German loop has a braceless body: x goes 3, 2, 1, then x == 1 holds.
        run("language: de;\nsei x = 3\nsolange (x > 1) x = x - 1\nwenn (wahr && x == 1) { print(\"ja\") } sonst { print(\"nein\") }", de)
        assertEquals(listOf("ja"), de.printed)

        val en = RecordingHost()
        // No directive means English keywords; ';' separates statements on one line, and total = 1
        // + 2 + 3 = 6.
        run("let total = 0\nvar i = 1\nwhile (i <= 3) { total = total + i; i++ }\nif (total == 6) { print(\"sum \", total) } else { print(\"bad\") }", en)
        assertEquals(listOf("sum 6"), en.printed)
    }

    @Test
    fun lexerNumberRules() {
        // 3000000000 is above Int's maximum, so it lexes as LONG. "1.2.3" splits into FLOAT 1.2,
        // DOT and INT 3.
        val tokens = Lexer("1 7L 3000000000 2.5 1.2.3").tokenize()
        assertEquals(listOf(INT, LONG, LONG, FLOAT, FLOAT, DOT, INT, EOF), tokens.map { it.type })
        assertEquals(listOf<Any?>(1, 7L, 3000000000L, 2.5, 1.2, ".", 3, null), tokens.map { it.value })

        // "let x = " is 8 characters long, so each of these malformed literals is reported at
        // column 9, where it begins.
        for (src in listOf("let f = 1.5L", "let h = 99999999999999999999", "let h = 99999999999999999999L")) {
            val e = assertThrows(LexerException::class.java) { Lexer(src).tokenize() }
            assertEquals(1 to 9, e.line to e.col, src)
        }
    }

    @Test
    fun lexerStringEscapesAndErrors() {
        // Index 2 follows print and '('.
        assertEquals("a\nb\tc\"d\\e", Lexer("""print("a\nb\tc\"d\\e")""").tokenize()[2].value)

        val bad = assertThrows(LexerException::class.java) { Lexer("let s = 1\nlet t = \"x\\qy\"").tokenize() }
        assertEquals(2, bad.line)
        assertEquals(13, bad.col)
        assertTrue(bad.message!!.contains("\\q") && bad.message!!.contains("line 2, column 13"), bad.message)

        // An unterminated string is reported where its opening quote stands, at column 9.
        val open = assertThrows(LexerException::class.java) { Lexer("let u = \"abc").tokenize() }
        assertEquals(1 to 9, open.line to open.col)
        assertTrue(open.message!!.contains("Unterminated") && open.message!!.contains("line 1, column 9"), open.message)
    }

    @Test
    fun localizedStringSplitsKeyAndTextAndRefusesConcatenation() {
        // The literal is split at the colon, with the space after it dropped.
        val token = Lexer("L\"greet: Hello, world\"").tokenize()[0]
        assertEquals(LSTRING, token.type)
        assertEquals(LString("greet", "Hello, world"), token.value)

        val host = RecordingHost()
        run("print(L\"k: hi\")", host)
        assertEquals(listOf("hi"), host.printed)

        // Joining an LString with + is expected to fail with code TDS_E105.
        val e = assertThrows(RuntimeException::class.java) { run("print(L\"k: hi\" + \"x\")") }
        assertTrue(e.message!!.contains("TDS_E105"), e.message)
    }

    @Test
    fun newlinesEndStatementsOnlyOutsideOperatorsAndBrackets() {
        // A newline after an operator or inside parentheses or brackets yields no token; inside
        // braces it stays a NEWLINE.
        assertEquals(listOf(IDENTIFIER, PLUS, IDENTIFIER, EOF), types("a +\n b"))
        assertEquals(listOf(LPAREN, IDENTIFIER, PLUS, IDENTIFIER, RPAREN, EOF), types("(a\n+ b)"))
        assertEquals(listOf(IDENTIFIER, LBRACKET, INT, RBRACKET, EOF), types("x[\n0\n]"))
        assertEquals(listOf(LBRACE, IDENTIFIER, NEWLINE, IDENTIFIER, NEWLINE, RBRACE, EOF), types("{ a\n b\n}"))
    }

    @Test
    fun parserPrecedenceAssociativityAndElseOnNextLine() {
        // || binds looser than &&, so b && c is grouped first.
        val grouped = (parse("a || b && c").statements[0] as ExprStmtNode).expr
        val a = IdentifierNode("a")
        val b = IdentifierNode("b")
        val c = IdentifierNode("c")
        assertEquals(BinaryExprNode(a, "||", BinaryExprNode(b, "&&", c)), grouped)

        val host = RecordingHost()
        // 1 + 2 * 3 gives 7. a = b = 5 assigns right to left, setting both. 0 is falsy, so the
        // else on the next line runs.
        val g = run("let p = 1 + 2 * 3\nlet a = 0\nlet b = 0\na = b = 5\nif (0) { print(\"then\") }\nelse print(\"else\")", host).globals
        assertEquals(7, g["p"])
        assertEquals(5, g["a"])
        assertEquals(5, g["b"])
        assertEquals(listOf("else"), host.printed)

        val empty = RecordingHost()
        // A lone ';' is an empty body, including in the last statement.
        run("if (1) ;\nprint(\"after if\")\nwhile (0) ;\nprint(\"after while\")\nwhile (0) ;", empty)
        assertEquals(listOf("after if", "after while"), empty.printed)
    }

    @Test
    fun parserRejectsInvalidTargets() {
        val target = assertThrows(ParseException::class.java) { parse("f() = 1") }
        assertTrue(target.message!!.contains("Invalid assignment target"), target.message)
        val chain = assertThrows(ParseException::class.java) { parse("x++++") }
        assertTrue(chain.message!!.contains("Consecutive postfix"), chain.message)
        val member = assertThrows(ParseException::class.java) { parse("a.b++") }
        assertTrue(member.message!!.contains("Invalid update target"), member.message)
    }

    @Test
    fun arithmeticKeepsOrPromotesNumberTypes() {
        // The raw string is not trimIndent-ed, so leading spaces must be accepted.
        val g = run("""
            let i = 2 + 3
            let big = 2147483647 + 1
            let mixed = 1 + 0.5
            let iz = 7 / 0
            let fz = 7.0 / 0
            let eq = 1 == 1.0
            let fm = 5.5 % 2
            let hm = 7 % 0.5
            let d = 1.5
            d++
        """).globals
        // 2147483647 + 1 overflows Int and is promoted to Long 2147483648. 7 / 0 stores null under
        // its key, while 7.0 / 0 gives Infinity. 5.5 % 2 is 1.5, 7 % 0.5 is 0.0, and d++ on 1.5
        // gives 2.5.
        assertEquals(5, g["i"])
        assertEquals(2147483648L, g["big"])
        assertEquals(1.5, g["mixed"])
        assertTrue(g.containsKey("iz"))
        assertNull(g["iz"])
        assertEquals(Double.POSITIVE_INFINITY, g["fz"])
        assertEquals(true, g["eq"])
        assertEquals(1.5, g["fm"])
        assertEquals(0.0, g["hm"])
        assertEquals(2.5, g["d"])
    }

    @Test
    fun truthinessAndShortCircuit() {
        val host = RecordingHost()
        // 0, "" and null are all falsy. && and || short-circuit, so neither print runs, and the
        // variables hold the booleans false and true.
        val g = run("""
            if (0) print("zero")
            if ("") print("empty")
            if (null) print("null")
            if (1 && "x") print("truthy")
            let and = false && print("and")
            let or = true || print("or")
        """, host).globals
        assertEquals(listOf("truthy"), host.printed)
        assertEquals(false, g["and"])
        assertEquals(true, g["or"])
    }

    @Test
    fun jsonParseAndIndexAndMemberAssignment() {
        val interpreter = Interpreter(RecordingHost())
        // Preset as mutable maps so that cfg.m.k = 7 can change the nested map in place.
        interpreter.globals["cfg"] = mutableMapOf<String, Any?>("m" to mutableMapOf<String, Any?>("k" to 1))
        // o.a[2] = 9 on a two-element list is expected to append, giving [1, 5, 9]. Member and
        // index assignment add new keys. JSON.parse must accept a single-quoted script string and
        // keep commas and brackets that appear inside strings.
        interpreter.execute(parse("""
            let o = JSON.parse("{\"a\": [1, 2], \"n\": 2.5, \"ok\": true}")
            let first = o.a[0]
            o.a[1] = 5
            o.a[2] = 9
            o.x = 3
            o["y"] = 4
            cfg.m.k = 7
            let p = JSON.parse('{"s": "a,b]", "l": [[1, 2], "x,y", {"k": 1}], "m": {"k": 3}}')
            let k = p.m.k
        """))
        val g = interpreter.globals
        assertEquals(1, g["first"])
        assertEquals(mapOf("a" to listOf(1, 5, 9), "n" to 2.5, "ok" to true, "x" to 3, "y" to 4), g["o"])
        assertEquals(mapOf("m" to mapOf("k" to 7)), g["cfg"])
        assertEquals(mapOf("s" to "a,b]", "l" to listOf(listOf(1, 2), "x,y", mapOf("k" to 1)), "m" to mapOf("k" to 3)), g["p"])
        assertEquals(3, g["k"])
    }

    @Test
    fun stepLimitStopsEndlessLoopThroughHost() {
        val host = RecordingHost()
        val e = assertThrows(RuntimeException::class.java) {
            // After 50 steps the endless loop must call the host's emergencyStop and throw an
            // error carrying TDS_E106.
            Interpreter(host, maxSteps = 50).execute(parse("while (true) { }"))
        }
        assertTrue(host.stopped)
        assertTrue(e.message!!.contains("TDS_E106"), e.message)
    }
}
