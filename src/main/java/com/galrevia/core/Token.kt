/*
 * The lexer's output: the kind of each token and the token itself, with the literal value it
 * carries and the 1-based line and column where it began.
 */
package com.galrevia.core

enum class TokenType {
    // Keywords
    LET, VAR, IF, ELSE, WHILE,
    // Literals
    INT, LONG, FLOAT, STRING, LSTRING, BOOLEAN, NULL,
    IDENTIFIER,
    // Operators
    PLUS, MINUS, STAR, SLASH, PERCENT, ASSIGN, COLON_ASSIGN,
    EQ, NEQ, LT, LTE, GT, GTE, AND, OR, NOT, INC, DEC,
    // Punctuation
    LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE, COMMA, DOT, SEMICOLON, NEWLINE, EOF
}

/**
 * value is a String, Int, Long, Double, Boolean, LString or null, depending on the type.
 */
data class Token(val type: TokenType, val value: Any?, val line: Int, val col: Int)
