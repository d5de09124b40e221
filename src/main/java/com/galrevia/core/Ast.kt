/*
 * The syntax tree that the Parser builds and the Interpreter walks.
 */
package com.galrevia.core

/**
 * Carries no data, not even a source position; each node kind below is a data class, so two trees
 * built from the same source compare equal by value, which LanguageTest relies on when it compares
 * a parsed expression with a hand-built one.
 */
abstract class ASTNode

data class ProgramNode(val statements: List<ASTNode>) : ASTNode()
data class VarDeclNode(val name: String, val expr: ASTNode, val isLet: Boolean) : ASTNode()
data class ExprStmtNode(val expr: ASTNode) : ASTNode()
data class IfStmtNode(val condition: ASTNode, val thenBranch: ASTNode, val elseBranch: ASTNode?) : ASTNode()
data class WhileStmtNode(val condition: ASTNode, val body: ASTNode) : ASTNode()
data class BlockNode(val statements: List<ASTNode>) : ASTNode()
/**
 * The target is any node, not just a name, so o.x, o["y"] and cfg.m.k can all be assigned;
 * LanguageTest expects the parser to reject a call such as f() as a target.
 */
data class AssignmentNode(val target: ASTNode, val expr: ASTNode, val op: String) : ASTNode()
data class BinaryExprNode(val left: ASTNode, val op: String, val right: ASTNode) : ASTNode()
data class UnaryExprNode(val op: String, val operand: ASTNode) : ASTNode()
/**
 * Only an identifier name is held, so a member such as a.b cannot be the target; LanguageTest
 * expects "Invalid update target" for a.b++.
 */
data class PostfixUpdateNode(val targetIdent: String, val op: String) : ASTNode()
data class LiteralNode(val value: Any?, val kind: String) : ASTNode()
data class IdentifierNode(val name: String) : ASTNode()
data class MemberAccessNode(val obj: ASTNode, val propertyName: String) : ASTNode()
data class IndexAccessNode(val obj: ASTNode, val indexExpr: ASTNode) : ASTNode()
data class CallExprNode(val callee: ASTNode, val arguments: List<ASTNode>) : ASTNode()
