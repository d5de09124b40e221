/*
 * Turns a flat token list into a ProgramNode tree by recursive descent, with one method per
 * grammar level. A single cursor, pos, is shared by every method: peek reads without moving it,
 * advance and expect move it forward, and nothing ever moves it back. Statements are handled by
 * statement, block and the keyword methods, which call expression for their parts. Expressions
 * descend from assignment through or, and, equality, relational, additive, multiplicative, unary
 * and postfix down to primary, so each deeper level binds tighter. Newlines and semicolons
 * separate statements, and any mismatch throws ParseException carrying the offending token.
 */
package com.galrevia.core

/**
 * Recursive Descent Parser for GalreVia.
 */
class Parser(private val tokens: List<Token>) {
    /**
     * Index of the next unread token; only advance changes it, and it never exceeds tokens.size.
     */
    private var pos = 0

    /**
     * Any index at or past the end yields the last token, so lookahead near the end never fails by
     * index; the list must be non-empty, since last() throws on an empty list.
     */
    private fun peek(offset: Int = 0): Token {
        val idx = pos + offset
        return if (idx < tokens.size) tokens[idx] else tokens.last()
    }

    /**
     * Returns the current token and then steps pos by one, but stops at tokens.size, so repeated
     * calls at the end keep returning the last token.
     */
    private fun advance(): Token {
        val tok = peek()
        if (pos < tokens.size) pos++
        return tok
    }

    /**
     * On a type mismatch it throws before advancing, and the message appends the actual type, e.g.
     * "Expected '=' in variable declaration, got IDENTIFIER".
     */
    private fun expect(type: TokenType, errMsg: String): Token {
        val tok = peek()
        if (tok.type != type) {
            throw ParseException("$errMsg, got ${tok.type}", tok)
        }
        return advance()
    }

    /**
     * Consumes a whole run of separators, so input such as ";\n;" is skipped in one call.
     */
    private fun skipTerminators() {
        while (peek().type == TokenType.NEWLINE || peek().type == TokenType.SEMICOLON) {
            advance()
        }
    }

    private fun skipNewlines() {
        while (peek().type == TokenType.NEWLINE) advance()
    }

    /**
     * Parsing stops only at EOF, and null statements from stray separators are dropped rather than
     * added to the list.
     */
    fun parse(): ProgramNode {
        val statements = mutableListOf<ASTNode>()
        skipTerminators()
        while (peek().type != TokenType.EOF) {
            val stmt = statement()
            if (stmt != null) statements.add(stmt)
            skipTerminators()
        }
        return ProgramNode(statements)
    }

    /**
     * Dispatches on the first token, and returns null only when it consumes a lone separator;
     * parse and block skip separators before each statement.
     */
    private fun statement(): ASTNode? {
        val tok = peek()

        return when (tok.type) {
            TokenType.LET, TokenType.VAR -> varDeclaration()
            TokenType.IF -> ifStatement()
            TokenType.WHILE -> whileStatement()
            TokenType.LBRACE -> block()
            TokenType.SEMICOLON, TokenType.NEWLINE -> {
                advance()
                null
            }
            else -> {
                // Any other start is parsed as an expression statement, which must be followed by
                // a terminator.
                val expr = expression()
                consumeStatementTerminator()
                ExprStmtNode(expr)
            }
        }
    }

    /**
     * Only ';' and newline are consumed; EOF is left for the loop in parse, and '}' is left for
     * the closing expect in block, so "{ x }" needs no ';' after x.
     */
    private fun consumeStatementTerminator() {
        val tok = peek()
        if (tok.type in listOf(TokenType.SEMICOLON, TokenType.NEWLINE, TokenType.EOF, TokenType.RBRACE)) {
            if (tok.type == TokenType.SEMICOLON || tok.type == TokenType.NEWLINE) {
                advance()
            }
        } else {
            throw ParseException("Expected statement terminator (';', newline or EOF)", tok)
        }
    }

    private fun varDeclaration(): ASTNode {
        val kw = advance() // consume 'let' or 'var'
        // isLet is true only for LET; VAR yields false, and an initializer is always required.
        val isLet = kw.type == TokenType.LET
        val ident = expect(TokenType.IDENTIFIER, "Expected identifier after let/var")
        expect(TokenType.ASSIGN, "Expected '=' in variable declaration")
        val expr = expression()
        consumeStatementTerminator()
        return VarDeclNode(ident.value as String, expr, isLet)
    }

    private fun ifStatement(): ASTNode {
        advance() // consume 'if'
        expect(TokenType.LPAREN, "Expected '(' after if")
        val cond = expression()
        expect(TokenType.RPAREN, "Expected ')' after if condition")

        // Line breaks are allowed between ')' and the branch, so the body may start on the next
        // line; a ';' there is an empty body.
        skipNewlines()
        val thenBranch = statementOrBlock()

        var elseBranch: ASTNode? = null
        // Peek ahead to match optional else
        skipTerminators() // Skip potential newlines
        // Separators were skipped first, so an else on the line after the then-branch still
        // attaches to this if.
        if (peek().type == TokenType.ELSE) {
            advance() // consume 'else'
            skipNewlines()
            elseBranch = statementOrBlock()
        }
        return IfStmtNode(cond, thenBranch, elseBranch)
    }

    private fun whileStatement(): ASTNode {
        advance() // consume 'while'
        expect(TokenType.LPAREN, "Expected '(' after while")
        val cond = expression()
        expect(TokenType.RPAREN, "Expected ')' after while condition")

        skipNewlines()
        val body = statementOrBlock()
        return WhileStmtNode(cond, body)
    }

    private fun block(): ASTNode {
        expect(TokenType.LBRACE, "Expected '{'")
        val stmts = mutableListOf<ASTNode>()
        skipTerminators()
        // Stopping at EOF as well as '}' means an unclosed block ends the loop and fails at the
        // expect below with "Expected '}'", instead of looping forever.
        while (peek().type != TokenType.RBRACE && peek().type != TokenType.EOF) {
            val s = statement()
            if (s != null) stmts.add(s)
            skipTerminators()
        }
        expect(TokenType.RBRACE, "Expected '}'")
        return BlockNode(stmts)
    }

    private fun statementOrBlock(): ASTNode {
        return if (peek().type == TokenType.LBRACE) {
            block()
        } else {
            // A null statement is replaced by an empty BlockNode, so a branch or loop body is
            // never null.
            statement() ?: BlockNode(emptyList()) // Allow empty condition blocks
        }
    }

    fun expression(): ASTNode {
        return assignmentExpression()
    }

    /**
     * The right side recurses into assignmentExpression, making assignment right-associative: a =
     * b = c parses as a = (b = c). The operator text is taken from the token's value, so '=' and
     * the COLON_ASSIGN form stay distinct in the node.
     */
    private fun assignmentExpression(): ASTNode {
        val expr = logicalOr()
        if (peek().type == TokenType.ASSIGN || peek().type == TokenType.COLON_ASSIGN) {
            val opTok = advance()
            // Validate lhs is assignable (IdentifierNode, MemberAccessNode, IndexAccessNode)
            validateLValue(expr, opTok)
            val rhs = assignmentExpression()
            return AssignmentNode(expr, rhs, opTok.value as String)
        }
        return expr
    }

    /**
     * Walks down the obj links of member and index accesses to the root, which must be an
     * identifier. For example, a.b[0] reaches a and is accepted, while f().x reaches a
     * CallExprNode and throws.
     */
    private fun validateLValue(node: ASTNode, opTok: Token) {
        var curr = node
        while (curr is MemberAccessNode || curr is IndexAccessNode) {
            curr = if (curr is MemberAccessNode) curr.obj else (curr as IndexAccessNode).obj
        }
        if (curr !is IdentifierNode) {
            throw ParseException("Invalid assignment target (L-Value must be identifier or accessor chain)", opTok)
        }
    }

    /**
     * Each binary level loops to build a left-leaning tree, so 1 - 2 - 3 becomes (1 - 2) - 3. Each
     * level calls the next tighter one for its operands, so a || b && c groups as a || (b && c).
     */
    private fun logicalOr(): ASTNode {
        var node = logicalAnd()
        while (peek().type == TokenType.OR) {
            val op = advance().value as String
            val right = logicalAnd()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun logicalAnd(): ASTNode {
        var node = equality()
        while (peek().type == TokenType.AND) {
            val op = advance().value as String
            val right = equality()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun equality(): ASTNode {
        var node = relational()
        while (peek().type in listOf(TokenType.EQ, TokenType.NEQ)) {
            val op = advance().value as String
            val right = relational()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun relational(): ASTNode {
        var node = additive()
        while (peek().type in listOf(TokenType.LT, TokenType.LTE, TokenType.GT, TokenType.GTE)) {
            val op = advance().value as String
            val right = additive()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    /**
     * Because the operands come from multiplicative, a + b * c parses as a + (b * c).
     */
    private fun additive(): ASTNode {
        var node = multiplicative()
        while (peek().type in listOf(TokenType.PLUS, TokenType.MINUS)) {
            val op = advance().value as String
            val right = multiplicative()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    private fun multiplicative(): ASTNode {
        var node = unary()
        while (peek().type in listOf(TokenType.STAR, TokenType.SLASH, TokenType.PERCENT)) {
            val op = advance().value as String
            val right = unary()
            node = BinaryExprNode(node, op, right)
        }
        return node
    }

    /**
     * Prefix operators recurse on themselves, so - - x nests two UnaryExprNodes. Their operand
     * comes from postfix, so -a.b means -(a.b) and -x++ means -(x++).
     */
    private fun unary(): ASTNode {
        if (peek().type in listOf(TokenType.NOT, TokenType.MINUS)) {
            val op = advance().value as String
            val operand = unary()
            return UnaryExprNode(op, operand)
        }
        return postfix()
    }

    /**
     * Member, index and call suffixes are applied left to right in a loop, so a.b[0](1) becomes a
     * call on the index of the member access. An update operator or any other token ends the loop.
     */
    private fun postfix(): ASTNode {
        var node = primary()
        while (true) {
            val type = peek().type
            when (type) {
                TokenType.DOT -> {
                    advance()
                    val ident = expect(TokenType.IDENTIFIER, "Expected identifier after '.'")
                    node = MemberAccessNode(node, ident.value as String)
                }
                TokenType.LBRACKET -> {
                    advance()
                    val idx = expression()
                    expect(TokenType.RBRACKET, "Expected ']' after index")
                    node = IndexAccessNode(node, idx)
                }
                TokenType.LPAREN -> {
                    advance()
                    val args = mutableListOf<ASTNode>()
                    // An immediate ')' gives an empty argument list; otherwise arguments are
                    // comma-separated, so f(a,) fails in primary on the ')'.
                    if (peek().type != TokenType.RPAREN) {
                        args.add(expression())
                        while (peek().type == TokenType.COMMA) {
                            advance()
                            args.add(expression())
                        }
                    }
                    expect(TokenType.RPAREN, "Expected ')' after argument list")
                    node = CallExprNode(node, args)
                }
                else -> {
                    // ++ and -- are accepted only directly on a bare identifier and return at
                    // once, so no further suffix can follow: x++++ and a.b++ both throw.
                    if (peek().type in listOf(TokenType.INC, TokenType.DEC)) {
                        val opTok = advance()
                        if (node is IdentifierNode) {
                            // Prevent multiple postfix ++ chains or postfix ops on non-identifiers
                            if (peek().type == TokenType.INC || peek().type == TokenType.DEC) {
                                throw ParseException("Consecutive postfix update operators are not allowed", peek())
                            }
                            // Return specialized PostfixUpdateNode for runtime support
                            return PostfixUpdateNode(node.name, opTok.value as String)
                        } else {
                            throw ParseException("Invalid update target: '++' and '--' can only be applied to a simple Identifier", opTok)
                        }
                    }
                    return node
                }
            }
        }
    }

    private fun primary(): ASTNode {
        val tok = peek()
        return when (tok.type) {
            TokenType.INT, TokenType.LONG, TokenType.FLOAT, TokenType.STRING, TokenType.LSTRING, TokenType.BOOLEAN, TokenType.NULL -> {
                advance()
                // Literals keep the token's raw value, and the token type's name is stored as the
                // kind string, e.g. "INT" or "NULL".
                LiteralNode(tok.value, tok.type.name)
            }
            TokenType.IDENTIFIER -> {
                advance()
                IdentifierNode(tok.value as String)
            }
            TokenType.LPAREN -> {
                advance()
                val expr = expression()
                expect(TokenType.RPAREN, "Expected ')' after grouped expression")
                // The inner expression is returned as is, with no separate grouping node, so
                // parentheses shape the tree but leave no node of their own.
                expr
            }
            else -> throw ParseException("Unexpected token in expression: ${tok.type} ('${tok.value}')", tok)
        }
    }
}
