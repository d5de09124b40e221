/*
 * Converts a source string into a list of tokens in one left-to-right pass, each stamped with the
 * 1-based line and column where it began. Construction strips a byte order mark and fixes the
 * keyword language, taken from the constructor or from a language directive on the first line.
 * tokenize then skips that directive and dispatches on the current character to whitespace,
 * comments, newlines, numbers, strings, localized strings, words and operators. Character movement
 * goes through peek, advance and match, which keep pos, line and col in step, while parenDepth
 * tracks open brackets so line breaks inside them are not reported. Errors surface as
 * LexerException carrying a position.
 */
package com.galrevia.core

import java.math.BigInteger

/**
 * Holds mutable cursor state, so one instance lexes one source string; tokenize advances pos,
 * line, col and parenDepth without resetting them, so a second call on the same instance finds pos
 * at the end and returns only EOF.
 */
class Lexer(sourceCode: String, forcedLanguage: String? = null) {
    // A leading byte order mark is dropped
    private val source = if (sourceCode.startsWith("\uFEFF")) sourceCode.substring(1) else sourceCode

    /**
     * Index into source after any byte order mark has been removed, so the first character after
     * the mark is column 1.
     */
    private var pos = 0
    /**
     * line and col are 1-based and describe the next character to be read; advance resets col to 1
     * after each newline.
     */
    private var line = 1
    private var col = 1
    /**
     * Count of currently open ( and [ tokens; closing tokens never take it below zero and bracket
     * kinds are not matched against each other, so "(]" leaves it at zero. Braces are not counted,
     * so the statements of a block stay separated by their line breaks.
     */
    private var parenDepth = 0
    /**
     * Must be declared after source because detectLanguageDirective reads it. A forced value is
     * used exactly as given, without lowercasing, so it has to match the lowercase table keys; an
     * unknown code such as "fr" simply finds no localized table, leaving only the English
     * keywords.
     */
    val activeLanguage: String = forcedLanguage ?: detectLanguageDirective()

    companion object {
        // Extra keywords per language code, consulted only after CANONICAL_KEYWORDS misses, so
        // English keywords work in every language. Keys are lowercase and are looked up with the
        // lowercased word, making "ЕСЛИ" equal to "если". The German and Spanish tables have no
        // VAR entry, and German "null" is already caught by the canonical table.
        internal val LOCALIZED_KEYWORDS = mapOf(
            "ru" to mapOf(
                "если" to TokenType.IF,
                "иначе" to TokenType.ELSE,
                "пока" to TokenType.WHILE,
                "пусть" to TokenType.LET,
                "перем" to TokenType.VAR,
                "истина" to TokenType.BOOLEAN,
                "ложь" to TokenType.BOOLEAN,
                "пусто" to TokenType.NULL
            ),
            "de" to mapOf(
                "wenn" to TokenType.IF,
                "sonst" to TokenType.ELSE,
                "solange" to TokenType.WHILE,
                "sei" to TokenType.LET,
                "wahr" to TokenType.BOOLEAN,
                "falsch" to TokenType.BOOLEAN,
                "null" to TokenType.NULL
            ),
            "es" to mapOf(
                "si" to TokenType.IF,
                "sino" to TokenType.ELSE,
                "mientras" to TokenType.WHILE,
                "sea" to TokenType.LET,
                "verdadero" to TokenType.BOOLEAN,
                "falso" to TokenType.BOOLEAN,
                "nulo" to TokenType.NULL
            )
        )

        // Keywords recognized regardless of the active language and matched case-insensitively, so
        // "True" and "IF" are keywords too.
        internal val CANONICAL_KEYWORDS = mapOf(
            "let" to TokenType.LET,
            "var" to TokenType.VAR,
            "if" to TokenType.IF,
            "else" to TokenType.ELSE,
            "while" to TokenType.WHILE,
            "true" to TokenType.BOOLEAN,
            "false" to TokenType.BOOLEAN,
            "null" to TokenType.NULL
        )
    }

    // Reads a "language: xx;" directive from the first line, defaulting to "en"
    private fun detectLanguageDirective(): String {
        // Only the first line is examined, after trimming, and the directive must start it and end
        // with a semicolon; "language: RU;" yields "ru", while "language ru" or a missing
        // semicolon falls back to "en".
        val firstLine = source.lines().firstOrNull()?.trim() ?: ""
        val regex = "^language:\\s*([a-zA-Z_\\-]+)\\s*;".toRegex()
        val match = regex.find(firstLine)
        return match?.groupValues?.get(1)?.lowercase() ?: "en"
    }

    private fun peek(offset: Int = 0): Char? {
        val idx = pos + offset
        return if (idx < source.length) source[idx] else null
    }

    /**
     * Consumes one character and is the only routine in the main loop that moves pos, so line and
     * col stay consistent; at the end of input it returns null and changes nothing.
     */
    private fun advance(): Char? {
        val ch = peek()
        if (ch != null) {
            pos++
            if (ch == '\n') {
                line++
                col = 1
            } else {
                col++
            }
        }
        return ch
    }

    /**
     * Consumes the next character only when it equals expected; used after advance has taken the
     * first character of a two-character operator such as ==.
     */
    private fun match(expected: Char): Boolean {
        return if (peek() == expected) {
            advance()
            true
        } else {
            false
        }
    }

    /**
     * Produces the whole token list, always ending with one EOF token, or throws LexerException on
     * an invalid escape, an unterminated ordinary string or a character that starts no token.
     */
    @Throws(LexerException::class)
    fun tokenize(): List<Token> {
        val tokens = mutableListOf<Token>()

        // Skip the language directive so it is not tokenized
        val trimmedFromPos = source.substring(pos).trimStart()
        // Leading whitespace, including blank lines, is ignored in this test, and everything up to
        // the first semicolon is dropped; this runs even when the language was forced.
        if (trimmedFromPos.startsWith("language:")) {
            val endIdx = source.indexOf(';', pos)
            if (endIdx != -1) {
                val skipped = source.substring(pos, endIdx + 1)
                // The skipped text bypasses advance, so line and col are counted here by hand to
                // keep later token positions correct.
                skipped.forEach { c ->
                    if (c == '\n') { line++; col = 1 } else { col++ }
                }
                pos = endIdx + 1
            }
        }

        while (pos < source.length) {
            // Start position is captured before anything is consumed so every token reports where
            // it begins.
            val startLine = line
            val startCol = col
            val ch = peek()!!

            // Only space, tab and carriage return count as blank here; other whitespace characters
            // reach the final when and are rejected as unexpected.
            if (ch == ' ' || ch == '\t' || ch == '\r') {
                advance()
                continue
            }

            // Line comments stop before the newline, leaving it for the newline branch so a
            // comment cannot hide a statement break.
            if (ch == '#' || (ch == '/' && peek(1) == '/')) {
                while (peek() != null && peek() != '\n') {
                    advance()
                }
                continue
            }
            if (ch == '/' && peek(1) == '*') {
                advance()
                advance()
                while (peek() != null && !(peek() == '*' && peek(1) == '/')) {
                    advance()
                }
                if (peek() != null) {
                    advance()
                    advance()
                }
                continue
            }

            // Blank lines, a newline at the start and newlines after ; or another NEWLINE add
            // nothing, so runs of line breaks collapse to one token. Example: "a +\n b" gives no
            // NEWLINE because PLUS precedes it, while "a\n b" gives one.
            if (ch == '\n') {
                advance()
                // Newlines inside brackets or after an operator continue the statement
                if (parenDepth == 0 && tokens.isNotEmpty()) {
                    val lastType = tokens.last().type
                    val binaryOps = setOf(
                        TokenType.PLUS, TokenType.MINUS, TokenType.STAR, TokenType.SLASH, TokenType.PERCENT,
                        TokenType.ASSIGN, TokenType.COLON_ASSIGN,
                        TokenType.EQ, TokenType.NEQ, TokenType.LT, TokenType.LTE, TokenType.GT, TokenType.GTE,
                        TokenType.AND, TokenType.OR, TokenType.COMMA, TokenType.DOT
                    )
                    if (lastType !in binaryOps && lastType != TokenType.NEWLINE && lastType != TokenType.SEMICOLON) {
                        tokens.add(Token(TokenType.NEWLINE, "\n", startLine, startCol))
                    }
                }
                continue
            }

            // Digits, at most one dot and an optional L suffix form one literal; a dot counts only
            // when a digit follows, so "1." yields INT 1 then DOT, and "1.2.3" yields FLOAT 1.2,
            // DOT and INT 3.
            if (ch.isDigit()) {
                val sb = StringBuilder()
                var isFloat = false
                while (peek() != null) {
                    val c = peek()!!
                    if (c.isDigit() || c == '.' || c == 'L' || c == 'l') {
                        if (c == '.') {
                            if (isFloat) break
                            val next = peek(1)
                            if (next != null && next.isDigit()) {
                                isFloat = true
                                sb.append(advance()!!)
                            } else {
                                break
                            }
                        } else if (c == 'L' || c == 'l') {
                            // An L or l ends the literal at once and parses the digits read so far
                            // as a Long, clearing sb so the INT/FLOAT step below adds nothing;
                            // "5L3" therefore yields LONG 5 and INT 3.
                            advance()
                            val raw = sb.toString()
                            val bigValue = raw.toBigIntegerOrNull() ?: throw LexerException("Invalid long literal: ${raw}L", startLine, startCol)
                            // After a minus, 9223372036854775808 maps to Long.MIN_VALUE, which the minus keeps
                            if (bigValue == BigInteger("9223372036854775808") && tokens.lastOrNull()?.type == TokenType.MINUS) {
                                tokens.add(Token(TokenType.LONG, Long.MIN_VALUE, startLine, startCol))
                            } else {
                                tokens.add(Token(TokenType.LONG, raw.toLongOrNull() ?: throw LexerException("Integer literal out of range: ${raw}L", startLine, startCol), startLine, startCol))
                            }
                            sb.setLength(0)
                            break
                        } else {
                            sb.append(advance()!!)
                        }
                    } else {
                        break
                    }
                }

                // Without a suffix the size picks the type: "42" is INT, while "3000000000"
                // exceeds Int.MAX_VALUE and becomes LONG.
                if (sb.isNotEmpty()) {
                    if (isFloat) {
                        tokens.add(Token(TokenType.FLOAT, sb.toString().toDouble(), startLine, startCol))
                    } else {
                        val raw = sb.toString()
                        val bigValue = BigInteger(raw)
                        // After a minus, 2147483648 maps to Int.MIN_VALUE, which the minus keeps
                        if (bigValue == BigInteger("2147483648") && tokens.lastOrNull()?.type == TokenType.MINUS) {
                            tokens.add(Token(TokenType.INT, Int.MIN_VALUE, startLine, startCol))
                        } else if (bigValue <= BigInteger.valueOf(Int.MAX_VALUE.toLong()) && bigValue >= BigInteger.valueOf(Int.MIN_VALUE.toLong())) {
                            tokens.add(Token(TokenType.INT, raw.toInt(), startLine, startCol))
                        } else {
                            tokens.add(Token(TokenType.LONG, raw.toLongOrNull() ?: throw LexerException("Integer literal out of range: $raw", startLine, startCol), startLine, startCol))
                        }
                    }
                }
                continue
            }

            // Either quote may open a string and only the same quote closes it, so 'say "hi"'
            // needs no escapes; raw line breaks inside are kept and counted by advance.
            if (ch == '"' || ch == '\'') {
                val quote = ch
                advance()
                val sb = StringBuilder()
                while (peek() != null && peek() != quote) {
                    val c = advance()!!
                    if (c == '\\') {
                        val esc = advance()
                        // Only the six listed escapes are accepted; the error is reported at the
                        // position just after the escape character rather than at the string
                        // start.
                        when (esc) {
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            '\\' -> sb.append('\\')
                            '"' -> sb.append('"')
                            '\'' -> sb.append('\'')
                            else -> throw LexerException("Invalid escape sequence: \\$esc", line, col)
                        }
                    } else {
                        sb.append(c)
                    }
                }
                // Reached at end of input without a closing quote; the error points at the opening
                // quote.
                if (peek() != quote) {
                    throw LexerException("Unterminated string literal", startLine, startCol)
                }
                advance()
                tokens.add(Token(TokenType.STRING, sb.toString(), startLine, startCol))
                continue
            }

            // Localized string literal: L"key: default text" or L"key"
            if (ch == 'L' && (peek(1) == '"' || peek(1) == '\'')) {
                // This branch must stay before the identifier branch, since L is a letter; an L
                // not followed by a quote still lexes as an identifier.
                advance()
                val quote = advance()!!
                val sb = StringBuilder()
                while (peek() != null && peek() != quote) {
                    val c = advance()!!
                    if (c == '\\') {
                        val esc = advance()
                        // Unlike ordinary strings, unknown escapes keep the escaped character, so
                        // \x gives x and \r becomes a plain r.
                        when (esc) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            '\\' -> sb.append('\\')
                            '"' -> sb.append('"')
                            '\'' -> sb.append('\'')
                            null -> throw LexerException("Unterminated escape sequence", line, col)
                            else -> sb.append(esc)
                        }
                    } else {
                        sb.append(c)
                    }
                }
                // A missing closing quote is tolerated here and the text up to the end of input is
                // used.
                if (peek() == quote) advance()
                val fullRaw = sb.toString()
                // Escapes are resolved before the split at the first colon, so "a:b:c" gives key
                // "a" and text "b:c", and an escaped colon still splits; without a colon the
                // trimmed text serves as both key and default.
                val colonIdx = fullRaw.indexOf(':')
                val key: String
                val raw: String
                if (colonIdx != -1) {
                    key = fullRaw.substring(0, colonIdx).trim()
                    raw = fullRaw.substring(colonIdx + 1).trim()
                } else {
                    key = fullRaw.trim()
                    raw = fullRaw.trim()
                }
                tokens.add(Token(TokenType.LSTRING, LString(key, raw), startLine, startCol))
                continue
            }

            // Words are letters, digits and underscores starting with a letter or underscore;
            // digits cannot start one because the number branch runs first.
            if (ch.isLetter() || ch == '_') {
                val sb = StringBuilder()
                while (peek()?.let { it.isLetterOrDigit() || it == '_' } == true) {
                    sb.append(advance()!!)
                }
                val word = sb.toString()
                val lowerWord = word.lowercase()

                val canonicalType = CANONICAL_KEYWORDS[lowerWord]
                if (canonicalType != null) {
                    // Canonical BOOLEAN tokens carry true only for the word true, NULL tokens
                    // carry null, and other keywords keep the word as written, such as "If".
                    val valObj = when (canonicalType) {
                        TokenType.BOOLEAN -> lowerWord == "true"
                        TokenType.NULL -> null
                        else -> word
                    }
                    tokens.add(Token(canonicalType, valObj, startLine, startCol))
                    continue
                }

                // When the active language has no table, as with "en", locMap is null and the word
                // falls through to IDENTIFIER.
                val locMap = LOCALIZED_KEYWORDS[activeLanguage]
                val localizedType = locMap?.get(lowerWord)
                if (localizedType != null) {
                    val valObj = when (localizedType) {
                        // Each language's true word is listed here and every other BOOLEAN entry
                        // yields false, so a new language's true word must be added to this check.
                        TokenType.BOOLEAN -> lowerWord == "истина" || lowerWord == "wahr" || lowerWord == "verdadero"
                        TokenType.NULL -> null
                        else -> word
                    }
                    tokens.add(Token(localizedType, valObj, startLine, startCol))
                    continue
                }

                tokens.add(Token(TokenType.IDENTIFIER, word, startLine, startCol))
                continue
            }

            // The character is consumed before the when so match below examines the second
            // character of a possible two-character operator.
            advance()
            when (ch) {
                '+' -> {
                    if (match('+')) tokens.add(Token(TokenType.INC, "++", startLine, startCol))
                    else tokens.add(Token(TokenType.PLUS, "+", startLine, startCol))
                }
                '-' -> {
                    if (match('-')) tokens.add(Token(TokenType.DEC, "--", startLine, startCol))
                    else tokens.add(Token(TokenType.MINUS, "-", startLine, startCol))
                }
                '*' -> tokens.add(Token(TokenType.STAR, "*", startLine, startCol))
                '/' -> tokens.add(Token(TokenType.SLASH, "/", startLine, startCol))
                '%' -> tokens.add(Token(TokenType.PERCENT, "%", startLine, startCol))
                '=' -> {
                    if (match('=')) tokens.add(Token(TokenType.EQ, "==", startLine, startCol))
                    else tokens.add(Token(TokenType.ASSIGN, "=", startLine, startCol))
                }
                ':' -> {
                    // A lone colon is an error, so only := is accepted; & and | below likewise
                    // exist only doubled.
                    if (match('=')) tokens.add(Token(TokenType.COLON_ASSIGN, ":=", startLine, startCol))
                    else throw LexerException("Unexpected token ':'", startLine, startCol)
                }
                '!' -> {
                    if (match('=')) tokens.add(Token(TokenType.NEQ, "!=", startLine, startCol))
                    else tokens.add(Token(TokenType.NOT, "!", startLine, startCol))
                }
                '<' -> {
                    if (match('=')) tokens.add(Token(TokenType.LTE, "<=", startLine, startCol))
                    else tokens.add(Token(TokenType.LT, "<", startLine, startCol))
                }
                '>' -> {
                    if (match('=')) tokens.add(Token(TokenType.GTE, ">=", startLine, startCol))
                    else tokens.add(Token(TokenType.GT, ">", startLine, startCol))
                }
                '&' -> {
                    if (match('&')) tokens.add(Token(TokenType.AND, "&&", startLine, startCol))
                    else throw LexerException("Unexpected token '&'", startLine, startCol)
                }
                '|' -> {
                    if (match('|')) tokens.add(Token(TokenType.OR, "||", startLine, startCol))
                    else throw LexerException("Unexpected token '|'", startLine, startCol)
                }
                '(' -> { parenDepth++; tokens.add(Token(TokenType.LPAREN, "(", startLine, startCol)) }
                ')' -> { if (parenDepth > 0) parenDepth--; tokens.add(Token(TokenType.RPAREN, ")", startLine, startCol)) }
                '[' -> { parenDepth++; tokens.add(Token(TokenType.LBRACKET, "[", startLine, startCol)) }
                ']' -> { if (parenDepth > 0) parenDepth--; tokens.add(Token(TokenType.RBRACKET, "]", startLine, startCol)) }
                '{' -> tokens.add(Token(TokenType.LBRACE, "{", startLine, startCol))
                '}' -> tokens.add(Token(TokenType.RBRACE, "}", startLine, startCol))
                ',' -> tokens.add(Token(TokenType.COMMA, ",", startLine, startCol))
                '.' -> tokens.add(Token(TokenType.DOT, ".", startLine, startCol))
                ';' -> tokens.add(Token(TokenType.SEMICOLON, ";", startLine, startCol))
                else -> throw LexerException("Unexpected character: $ch", startLine, startCol)
            }
        }

        // EOF takes the final line and col, and no NEWLINE is added before it, so the last
        // statement may end with EOF alone.
        tokens.add(Token(TokenType.EOF, null, line, col))
        return tokens
    }
}
