/*
 * A localized string literal, written L"key: default text" in a script. No translation table is
 * shipped, so every language gets the default text.
 */
package com.galrevia.core

data class LString(val key: String, val raw: String) {
    fun format(lang: String): String = raw
}
