/*
 * Walks a parsed syntax tree of statement and expression nodes and runs it directly, keeping every
 * variable in one flat global map that all statements and expressions read and write. execute
 * resets the step counter and hands each top-level statement to execStmt, which recurses through
 * blocks, branches and loops and calls evalExpr for values; evalExpr in turn sends calls to
 * evalCall and assignments to evalAssignment. Device, network and UI effects reach the host only
 * through print and fixed NAMESPACE.method call shapes in evalCall. Every executed statement and
 * loop pass counts against maxSteps, and crossing it stops the host before throwing. JSON text
 * becomes mutable maps and lists through a small recursive splitter and parser.
 */
package com.galrevia.core

class Interpreter(
    val host: HostSPI = StandardHostSPI(),
    val maxSteps: Long = 10_000_000L
) {
    /**
     * Sole variable store: declarations and assignments both write here, there are no nested
     * scopes, and reading a name never written yields null. It is not cleared by execute, so
     * values survive between runs on the same instance.
     */
    val globals = mutableMapOf<String, Any?>()
    /**
     * Counts statements and loop passes for the current run; readable from outside but only
     * changed by execute and checkStepLimit.
     */
    var stepCount = 0L
        private set

    fun execute(program: ProgramNode) {
        // Only the counter is reset per run; globals keep whatever the previous program left.
        stepCount = 0
        for (stmt in program.statements) {
            execStmt(stmt)
        }
    }

    /**
     * Called once per statement and once more per while-loop pass; expressions do not count on
     * their own, so a single long expression costs one step.
     */
    private fun checkStepLimit() {
        stepCount++
        if (stepCount > maxSteps) {
            // The host is told to stop before the exception unwinds the interpreter, so host-side
            // activity is halted even if the caller catches the error.
            host.emergencyStop()
            throw RuntimeException("TDS_E106_STEP_LIMIT_EXCEEDED: Maximum execution step limit ($maxSteps) exceeded. Host emergencyStop triggered.")
        }
    }

    /**
     * Node kinds not listed fall through the when and do nothing except use a step. Example of
     * cost: a while loop whose body is a block holding one statement spends three steps per pass,
     * one in the loop, one for the block and one for the inner statement.
     */
    fun execStmt(stmt: ASTNode) {
        checkStepLimit()
        when (stmt) {
            is VarDeclNode -> {
                // Declaring a name that already exists simply overwrites it, the same as an
                // assignment.
                val value = evalExpr(stmt.expr)
                globals[stmt.name] = value
            }
            is ExprStmtNode -> {
                evalExpr(stmt.expr)
            }
            is IfStmtNode -> {
                val cond = isTruthy(evalExpr(stmt.condition))
                if (cond) {
                    execStmt(stmt.thenBranch)
                } else if (stmt.elseBranch != null) {
                    execStmt(stmt.elseBranch)
                }
            }
            is WhileStmtNode -> {
                // The condition is evaluated again before each pass and judged by isTruthy, so 0,
                // 0.0, an empty string and null all end the loop.
                while (isTruthy(evalExpr(stmt.condition))) {
                    // This extra check lets a loop with an empty block body still reach the limit.
                    checkStepLimit()
                    execStmt(stmt.body)
                }
            }
            is BlockNode -> {
                for (s in stmt.statements) {
                    execStmt(s)
                }
            }
            is AssignmentNode -> {
                evalAssignment(stmt)
            }
        }
    }

    fun evalExpr(expr: ASTNode): Any? {
        return when (expr) {
            is LiteralNode -> expr.value
            is IdentifierNode -> globals[expr.name]
            is UnaryExprNode -> {
                // Negating Int.MIN_VALUE or Long.MIN_VALUE gives the same value back; other
                // numbers flip sign and keep their type, and any non-number gives null.
                val operand = evalExpr(expr.operand)
                when (expr.op) {
                    "-" -> {
                        when (operand) {
                            is Int -> if (operand == Int.MIN_VALUE) Int.MIN_VALUE else -operand
                            is Long -> if (operand == Long.MIN_VALUE) Long.MIN_VALUE else -operand
                            is Double -> -operand
                            is Float -> -operand
                            else -> null
                        }
                    }
                    "!" -> !isTruthy(operand)
                    else -> null
                }
            }
            is PostfixUpdateNode -> {
                // Postfix ++ and -- act only on a global holding a number; anything else,
                // including a name never set, leaves the map untouched and yields null.
                val curVal = globals[expr.targetIdent]
                if (curVal is Number) {
                    val newVal = if (expr.op == "++") {
                        // Long stays Long, Float and Double become Double, and other numbers such
                        // as Int, Short and Byte become Int; for example a Byte 5 becomes Int 6.
                        if (curVal is Long) curVal + 1L else if (curVal is Double || curVal is Float) curVal.toDouble() + 1 else curVal.toInt() + 1
                    } else {
                        if (curVal is Long) curVal - 1L else if (curVal is Double || curVal is Float) curVal.toDouble() - 1 else curVal.toInt() - 1
                    }
                    globals[expr.targetIdent] = newVal
                    // The old value is returned, so x++ evaluates to the value before the update.
                    curVal
                } else {
                    null
                }
            }
            is BinaryExprNode -> {
                // && and || short-circuit, skipping the right side's effects when the left side
                // decides, and always yield a Boolean rather than an operand.
                if (expr.op == "&&") {
                    val left = evalExpr(expr.left)
                    if (!isTruthy(left)) return false
                    return isTruthy(evalExpr(expr.right))
                }
                if (expr.op == "||") {
                    val left = evalExpr(expr.left)
                    if (isTruthy(left)) return true
                    return isTruthy(evalExpr(expr.right))
                }
                // Every other operator evaluates both sides, left first, before looking at the
                // operator.
                val left = evalExpr(expr.left)
                val right = evalExpr(expr.right)
                when (expr.op) {
                    "+" -> {
                        // This check comes before the String check, so mixing an LString with a
                        // plain String also throws.
                        if (left is LString || right is LString) {
                            throw RuntimeException("TDS_E105_LSTRING_CONCAT_PROHIBITED: Direct concatenation of LString is forbidden to preserve 109-language grammar integrity.")
                        }
                        // A String on either side turns + into concatenation through formatValue,
                        // so "n=" + null gives "n=null" and 1 + "2" gives "12".
                        if (left is String || right is String) {
                            formatValue(left) + formatValue(right)
                        } else if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() + right.toDouble()
                            } else {
                                // Integral +, - and * work in Long and narrow back to Int only
                                // when neither side was Long and the result fits; two Ints
                                // 2000000000 + 2000000000 give the Long 4000000000 instead of
                                // wrapping.
                                val res = left.toLong() + right.toLong()
                                if (left is Long || right is Long || res > Int.MAX_VALUE || res < Int.MIN_VALUE) res else res.toInt()
                            }
                        } else {
                            null
                        }
                    }
                    "-" -> {
                        if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() - right.toDouble()
                            } else {
                                val res = left.toLong() - right.toLong()
                                if (left is Long || right is Long || res > Int.MAX_VALUE || res < Int.MIN_VALUE) res else res.toInt()
                            }
                        } else {
                            null
                        }
                    }
                    "*" -> {
                        if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() * right.toDouble()
                            } else {
                                val res = left.toLong() * right.toLong()
                                if (left is Long || right is Long || res > Int.MAX_VALUE || res < Int.MIN_VALUE) res else res.toInt()
                            }
                        } else {
                            null
                        }
                    }
                    "/" -> {
                        // A Float or Double on either side gives floating division, where dividing
                        // by zero follows IEEE rules; otherwise a zero divisor gives null, and the
                        // quotient is always a Long truncated toward zero, so Int 7 / 2 gives Long
                        // 3.
                        if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() / right.toDouble()
                            } else if (right.toLong() == 0L) {
                                null // Safety guard for pure integer zero divisions
                            } else {
                                // Integer division
                                left.toLong() / right.toLong()
                            }
                        } else {
                            null
                        }
                    }
                    "%" -> {
                        // Same split as division: a floating remainder when either side is Float
                        // or Double, otherwise a Long remainder whose sign follows the left side,
                        // with null for a zero divisor; -7 % 3 gives -1.
                        if (left is Number && right is Number) {
                            if (left is Double || right is Double || left is Float || right is Float) {
                                left.toDouble() % right.toDouble()
                            } else if (right.toLong() == 0L) null else left.toLong() % right.toLong()
                        } else {
                            null
                        }
                    }
                    "==" -> {
                        // Two nulls are equal and a single null is not; values of different
                        // classes are equal only when both are numbers with the same Double value,
                        // so Int 1 equals Long 1 and Double 1.0, while a String never equals a
                        // number.
                        if (left == null && right == null) {
                            true
                        } else if (left == null || right == null) {
                            false
                        } else if (left::class.java != right::class.java) {
                            // Special loose number comparison
                            if (left is Number && right is Number) {
                                left.toDouble() == right.toDouble()
                            } else {
                                false
                            }
                        } else {
                            left == right
                        }
                    }
                    "!=" -> {
                        // Mirrors == case by case, so != is always its negation for the same
                        // operands.
                        if (left == null && right == null) {
                            false
                        } else if (left == null || right == null) {
                            true
                        } else if (left::class.java != right::class.java) {
                            if (left is Number && right is Number) {
                                left.toDouble() != right.toDouble()
                            } else {
                                true
                            }
                        } else {
                            left != right
                        }
                    }
                    "<" -> compareNumbers(left, right) { a, b -> a < b }
                    ">" -> compareNumbers(left, right) { a, b -> a > b }
                    "<=" -> compareNumbers(left, right) { a, b -> a <= b }
                    ">=" -> compareNumbers(left, right) { a, b -> a >= b }
                    else -> null
                }
            }
            is MemberAccessNode -> {
                // Dot access reads only from maps, using the property name as a string key; on any
                // other value, or a missing key, it yields null.
                val obj = evalExpr(expr.obj)
                if (obj is Map<*, *>) {
                    obj[expr.propertyName]
                } else null
            }
            is IndexAccessNode -> {
                // Lists take a numeric index truncated by toInt, so 1.9 reads element 1, and
                // out-of-range reads give null instead of throwing.
                val obj = evalExpr(expr.obj)
                val idx = evalExpr(expr.indexExpr)
                when {
                    obj is List<*> && idx is Number -> {
                        val i = idx.toInt()
                        if (i in obj.indices) obj[i] else null
                    }
                    // Maps take the evaluated index as the key unchanged, so m["a"] reads the same
                    // entry as m.a.
                    obj is Map<*, *> -> {
                        obj[idx]
                    }
                    else -> null
                }
            }
            is CallExprNode -> evalCall(expr)
            is AssignmentNode -> evalAssignment(expr)
            else -> null
        }
    }

    /**
     * Ordering operators return false whenever either side is not a number. Two integral values
     * are compared as Long so values above 2^53 keep full precision; otherwise both are widened to
     * Double.
     */
    private inline fun compareNumbers(left: Any?, right: Any?, op: (Double, Double) -> Boolean): Boolean {
        return if (left is Number && right is Number) {
            val isLeftIntegral = left is Long || left is Int || left is Short || left is Byte
            val isRightIntegral = right is Long || right is Int || right is Short || right is Byte
            if (isLeftIntegral && isRightIntegral) {
                val l = left.toLong()
                val r = right.toLong()
                when {
                    // The lambda cannot be inspected, so it is probed with 0 and 1 to learn which
                    // operator it is; for <= the three probes give true, false, true and select l
                    // <= r. A lambda matching none of the four patterns gives false.
                    op(0.0, 1.0) && !op(1.0, 0.0) && !op(0.0, 0.0) -> l < r
                    op(0.0, 1.0) && !op(1.0, 0.0) && op(0.0, 0.0) -> l <= r
                    !op(0.0, 1.0) && op(1.0, 0.0) && !op(0.0, 0.0) -> l > r
                    !op(0.0, 1.0) && op(1.0, 0.0) && op(0.0, 0.0) -> l >= r
                    else -> false
                }
            } else {
                // Reached when at least one side is a Float, Double or another Number type not
                // listed above.
                op(left.toDouble(), right.toDouble())
            }
        } else false
    }

    /**
     * Built-in calls are recognized by the shape of the callee, not by looking anything up in
     * globals, so a variable named PHONE does not affect PHONE.beep(). Any callee not matched
     * below yields null.
     */
    private fun evalCall(call: CallExprNode): Any? {
        // Arguments are evaluated left to right before any dispatch, so their side effects happen
        // even when the call turns out to be unknown.
        val args = call.arguments.map { evalExpr(it) }
        if (call.callee is IdentifierNode && call.callee.name == "print") {
            // Values are joined with no separator, so print("a", 1) sends "a1" to the host.
            val output = args.joinToString("") { formatValue(it) }
            host.print(output)
            return null
        }
        if (call.callee is MemberAccessNode) {
            val targetObj = call.callee.obj
            val method = call.callee.propertyName
            // Only a bare identifier before the dot selects a namespace; a callee like
            // a.b.method() never reaches the host.
            if (targetObj is IdentifierNode) {
                when (targetObj.name) {
                    "WATCHDOG" -> {
                        when (method) {
                            "feed" -> return host.watchdogFeed()
                            "emergencyStop" -> {
                                host.emergencyStop()
                                return true
                            }
                        }
                    }
                    "PHONE" -> {
                        // Missing or wrongly typed arguments fall back to defaults: beep("loud")
                        // acts as beep(150), and a non-Boolean torch argument acts as false.
                        when (method) {
                            "beep" -> return host.phoneBeep((args.getOrNull(0) as? Number)?.toInt() ?: 150)
                            "torch" -> return host.phoneTorch(args.getOrNull(0) as? Boolean ?: false)
                            "vibrate" -> return host.phoneVibrate((args.getOrNull(0) as? Number)?.toLong() ?: 100L)
                            "alarm" -> return host.phoneAlarm((args.getOrNull(0) as? Number)?.toInt() ?: 100)
                        }
                    }
                    "BT" -> {
                        when (method) {
                            "readLine" -> return host.btReadLine()
                            "send" -> return host.btSend(args.getOrNull(0)?.toString() ?: "")
                            "connect" -> return host.btConnect(args.getOrNull(0)?.toString() ?: "")
                        }
                    }
                    "NET" -> {
                        when (method) {
                            "wol" -> return host.netWol(args.getOrNull(0)?.toString() ?: "")
                            "ping" -> return host.netPing(args.getOrNull(0)?.toString() ?: "")
                            "scanPort" -> return host.netScanPort(args.getOrNull(0)?.toString() ?: "", (args.getOrNull(1) as? Number)?.toInt() ?: 80)
                            "httpGet" -> return host.netHttpGet(args.getOrNull(0)?.toString() ?: "")
                        }
                    }
                    "JSON" -> {
                        // Only parse is handled, and with no argument the call falls through to
                        // null. The argument is converted with toString, a null one becoming an
                        // empty string, which parses to null.
                        if (method == "parse" && args.isNotEmpty()) {
                            val jsonStr = args[0]?.toString() ?: ""
                            return parseSimpleJson(jsonStr)
                        }
                    }
                    "I2C" -> {
                        when (method) {
                            "read" -> {
                                // Each missing argument defaults on its own, so I2C.read(64) reads
                                // one byte from register 0.
                                val addr = (args.getOrNull(0) as? Number)?.toInt() ?: 0
                                val reg = (args.getOrNull(1) as? Number)?.toInt() ?: 0
                                val len = (args.getOrNull(2) as? Number)?.toInt() ?: 1
                                return host.i2cRead(addr, reg, len)
                            }
                            "write" -> {
                                val addr = (args.getOrNull(0) as? Number)?.toInt() ?: 0
                                val reg = (args.getOrNull(1) as? Number)?.toInt() ?: 0
                                // The third argument goes through toBytes, so a list of numbers or
                                // a string can be written.
                                val bytes = toBytes(args.getOrNull(2))
                                return host.i2cWrite(addr, reg, bytes)
                            }
                        }
                    }
                    "UI" -> {
                        when (method) {
                            "toast" -> return host.uiToast(args.getOrNull(0)?.toString() ?: "")
                            "log" -> return host.uiLog(args.getOrNull(0)?.toString() ?: "")
                        }
                    }
                    "SERIAL" -> {
                        when (method) {
                            "write" -> {
                                val portName = args.getOrNull(0)?.toString() ?: ""
                                val data = toBytes(args.getOrNull(1))
                                return host.serialWrite(portName, data)
                            }
                            "read" -> {
                                val portName = args.getOrNull(0)?.toString() ?: ""
                                // The read count defaults to 64 when absent or not a number.
                                val count = (args.getOrNull(1) as? Number)?.toInt() ?: 64
                                return host.serialRead(portName, count)
                            }
                        }
                    }
                    "PLC" -> {
                        when (method) {
                            "modbusRead" -> {
                                return host.plcModbusRead(args.getOrNull(0)?.toString() ?: "", (args.getOrNull(1) as? Number)?.toInt() ?: 0)
                            }
                            "modbusWrite" -> {
                                return host.plcModbusWrite(args.getOrNull(0)?.toString() ?: "", (args.getOrNull(1) as? Number)?.toInt() ?: 0, (args.getOrNull(2) as? Number)?.toInt() ?: 0)
                            }
                        }
                    }
                    "AI" -> {
                        if (method == "ask") {
                            val prompt = args.getOrNull(0)?.toString() ?: ""
                            return host.aiAsk(prompt)
                        }
                    }
                }
            }
        }
        // Reached for every namespace or method name not matched above.
        return null
    }

    // A script has no byte arrays of its own, so its strings, numbers and lists of numbers are
    // turned into bytes for the I2C and serial writes.
    private fun toBytes(v: Any?): ByteArray = when (v) {
        is ByteArray -> v
        is String -> v.toByteArray()
        is Number -> byteArrayOf(v.toByte())
        is List<*> -> ByteArray(v.size) { (v[it] as? Number)?.toByte() ?: 0 }
        else -> byteArrayOf()
    }

    /**
     * Only text that starts with { and ends with } is accepted; an array or bare value at the top
     * gives null. Example: {"a": 1, "b": [2, 3.5]} yields a map with a=1 and b=[2, 3.5]. Maps and
     * lists built here are mutable, so scripts can later assign into them.
     */
    private fun parseSimpleJson(str: String): Any? {
        val s = str.trim()
        if (s.startsWith("{") && s.endsWith("}")) {
            val map = mutableMapOf<String, Any?>()
            val content = s.substring(1, s.length - 1).trim()
            if (content.isNotEmpty()) {
                // Pairs are split only on commas outside nested braces, brackets and double-quoted
                // text, so commas inside values stay with their pair.
                val pairs = splitTopLevel(content)

                for (pair in pairs) {
                    // Each pair splits at its first colon, and a piece without any colon, such as
                    // the empty one a trailing comma produces, is dropped. A repeated key keeps
                    // its last value.
                    val colonIdx = pair.indexOf(':')
                    if (colonIdx != -1) {
                        // Keys lose surrounding double or single quotes, so 'k', "k" and bare k
                        // give the same key.
                        val keyStr = pair.substring(0, colonIdx).trim().trim('"', '\'')
                        val valStr = pair.substring(colonIdx + 1).trim()
                        map[keyStr] = parseJsonValue(valStr)
                    }
                }
            }
            return map
        }
        return null
    }

    // Splits the content of an object or array on top-level commas outside strings
    private fun splitTopLevel(content: String): List<String> {
        // start marks the beginning of the current piece, and depth counts open braces and
        // brackets.
        val parts = mutableListOf<String>()
        var start = 0
        var depth = 0
        var inString = false
        for (i in content.indices) {
            val c = content[i]
            // A double quote toggles string mode unless the previous character is a backslash;
            // inside a string, brackets and commas are ignored.
            if (c == '"' && (i == 0 || content[i - 1] != '\\')) inString = !inString
            else if (inString) continue
            else if (c == '{' || c == '[') depth++
            else if (c == '}' || c == ']') depth--
            else if (c == ',' && depth == 0) {
                parts.add(content.substring(start, i))
                start = i + 1
            }
        }
        // The final piece is always added, so input without a top-level comma yields one part, and
        // a trailing comma yields an empty last part.
        parts.add(content.substring(start))
        return parts
    }

    /**
     * Expects already trimmed input; both callers trim before calling.
     */
    private fun parseJsonValue(raw: String): Any? {
        if (raw == "null") return null
        if (raw == "true") return true
        if (raw == "false") return false
        // A quoted string's inner text is returned as written, with escape sequences kept as raw
        // characters.
        if (raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length - 1)
        }
        if (raw.startsWith("{") && raw.endsWith("}")) return parseSimpleJson(raw)
        if (raw.startsWith("[") && raw.endsWith("]")) {
            val list = mutableListOf<Any?>()
            val content = raw.substring(1, raw.length - 1).trim()
            if (content.isNotEmpty()) {
                val items = splitTopLevel(content)
                for (item in items) {
                    list.add(parseJsonValue(item.trim()))
                }
            }
            return list
        }
        // Any text with a dot is read as a Double, giving null if that fails, as for 1.2.3.
        if (raw.contains(".")) {
            return raw.toDoubleOrNull()
        }
        // Whole numbers become Int when they fit and Long otherwise; text that is neither, such as
        // abc or 1e5, is returned as the raw string.
        return raw.toIntOrNull() ?: raw.toLongOrNull() ?: raw
    }

    /**
     * Returns the assigned value so an assignment can be used inside an expression, as in a = b =
     * 3.
     */
    private fun evalAssignment(assign: AssignmentNode): Any? {
        // The right side is evaluated before the target's object and index, so its side effects
        // happen first.
        val value = evalExpr(assign.expr)
        when (val target = assign.target) {
            is IdentifierNode -> {
                globals[target.name] = value
            }
            is MemberAccessNode -> {
                val obj = evalExpr(target.obj)
                // Property assignment writes only into mutable maps; on any other value nothing is
                // stored but the value is still returned.
                if (obj is MutableMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    (obj as MutableMap<String, Any?>)[target.propertyName] = value
                }
            }
            is IndexAccessNode -> {
                val obj = evalExpr(target.obj)
                val idx = evalExpr(target.indexExpr)
                when {
                    // A numeric index is truncated with toInt, and an index past the end grows the
                    // list rather than failing.
                    obj is MutableList<*> && idx is Number -> {
                        @Suppress("UNCHECKED_CAST")
                        val list = obj as MutableList<Any?>
                        val i = idx.toInt()
                        when {
                            i in list.indices -> list[i] = value
                            i == list.size -> list.add(value)
                            else -> {
                                // Gaps are filled with null: assigning index 5 on a two-element
                                // list adds nulls at 2, 3 and 4, then the value at 5.
                                while (list.size < i) list.add(null)
                                list.add(value)
                            }
                        }
                    }
                    // Any evaluated key is accepted for map targets, including null and
                    // non-strings.
                    obj is MutableMap<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        (obj as MutableMap<Any?, Any?>)[idx] = value
                    }
                }
            }
        }
        return value
    }

    /**
     * Decides conditions for if, while, ! and the logical operators: null, false, any number equal
     * to zero and the empty string are false; everything else, including empty lists and maps, is
     * true.
     */
    private fun isTruthy(v: Any?): Boolean {
        return when (v) {
            null -> false
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.isNotEmpty()
            else -> true
        }
    }

    /**
     * Used for print and string concatenation; null prints as the word null, an LString is
     * formatted with the "en" argument, and everything else uses toString.
     */
    private fun formatValue(v: Any?): String {
        return when (v) {
            null -> "null"
            is LString -> v.format("en")
            else -> v.toString()
        }
    }
}
