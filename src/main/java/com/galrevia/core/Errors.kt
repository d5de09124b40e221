/*
 * Errors of the lexer and the parser. Their messages say where the fault lies, because the studio
 * shows only the message to the user.
 */
package com.galrevia.core

class LexerException(message: String, val line: Int, val col: Int) :
    Exception("$message (line $line, column $col)")

class ParseException(message: String, val token: Token) :
    Exception("$message (line ${token.line}, column ${token.col})")
