/*
 * Client of an OpenAI-compatible chat endpoint (Ollama, LM Studio or a remote API): it posts the
 * model and the messages to {baseUrl}/chat/completions and returns the first choice's content.
 */
package com.galrevia.studio.agent

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class OpenAiCompatibleLlmClient(val baseUrl: String, val model: String) {
    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Sends the conversation, given as (role, content) pairs, and returns the model's answer. A
     * refused connection or an HTTP error throws an IOException that names the URL.
     */
    fun chat(messages: List<Pair<String, String>>): String {
        val url = baseUrl.trimEnd('/') + "/chat/completions"
        val body = buildJsonObject {
            put("model", model)
            putJsonArray("messages") {
                messages.forEach { (role, content) ->
                    addJsonObject {
                        put("role", role)
                        put("content", content)
                    }
                }
            }
        }
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofMinutes(5))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw IOException("LLM endpoint $url is unreachable: ${e.message ?: e.javaClass.simpleName}", e)
        }
        if (response.statusCode() !in 200..299) {
            throw IOException("LLM endpoint $url answered HTTP ${response.statusCode()}: ${response.body().take(200)}")
        }
        return Json.parseToJsonElement(response.body()).jsonObject.getValue("choices").jsonArray[0]
            .jsonObject.getValue("message").jsonObject.getValue("content").jsonPrimitive.content
    }
}
