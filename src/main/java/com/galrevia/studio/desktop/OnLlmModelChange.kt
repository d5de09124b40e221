/*
 * Builds a callback that writes each new value into the LLM model state.
 */
package com.galrevia.studio.desktop

import androidx.compose.runtime.MutableState

internal fun onLlmModelChange(llmModel: MutableState<String>): (String) -> Unit = { llmModel.value = it }
