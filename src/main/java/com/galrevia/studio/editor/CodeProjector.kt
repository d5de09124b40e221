/*
 * Re-writes a GalreVia script so that its keywords read in another human language. The keywords
 * and their words are the Lexer's own; a keyword that the target language has no word for stays in
 * English. Everything else (identifiers, numbers, strings, comments, spacing) is kept as written,
 * and the first line becomes the target's language directive. Text the Lexer rejects is returned
 * unchanged.
 */
package com.galrevia.studio.editor

import com.galrevia.core.Lexer
import com.galrevia.core.LexerException
import com.galrevia.core.TokenType

class CodeProjector {
    fun projectTo(code: String, lang: String): String {
        val tokens = try {
            Lexer(code).tokenize()
        } catch (e: LexerException) {
            return code
        }
        // Token positions count from the text the Lexer reads, which has no byte order mark.
        val source = code.removePrefix("\uFEFF")
        val lineStarts = listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }
        val words = keywordWords(lang)
        val projected = StringBuilder(source)
        // Right to left, so each replacement leaves the positions of the earlier tokens valid.
        for (token in tokens.asReversed()) {
            val word = words[token.type to (token.value as? Boolean)] ?: continue
            val start = lineStarts[token.line - 1] + token.col - 1
            var end = start
            while (end < source.length && (source[end].isLetterOrDigit() || source[end] == '_')) end++
            projected.replace(start, end, word)
        }
        // The directive the Lexer skipped (up to the first ';') is replaced, else one is added.
        val text = projected.toString()
        val directiveEnd = if (text.trimStart().startsWith("language:")) text.indexOf(';') else -1
        return "language: $lang;" + if (directiveEnd != -1) text.substring(directiveEnd + 1) else "\n$text"
    }

    // Each keyword of the target language, English for those it lacks, keyed by the token it
    // lexes to (true and false are told apart by the token's value).
    private fun keywordWords(lang: String): Map<Pair<TokenType, Boolean?>, String> {
        val words = Lexer.CANONICAL_KEYWORDS.keys + Lexer.LOCALIZED_KEYWORDS[lang]?.keys.orEmpty()
        return words.associateBy { word -> Lexer(word, lang).tokenize().first().let { it.type to (it.value as? Boolean) } }
    }
}
