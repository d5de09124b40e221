/*
 * Builds a callback that writes each new value into the LLM URL state.
 */
package com.galrevia.studio.desktop

import androidx.compose.runtime.MutableState

internal fun onLlmUrlChange(llmUrl: MutableState<String>): (String) -> Unit = { llmUrl.value = it }
