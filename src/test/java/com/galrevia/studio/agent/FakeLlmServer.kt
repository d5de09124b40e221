/*
 * An OpenAI-compatible chat endpoint for the tests, on 127.0.0.1: it gives the answers in turn (the
 * last one repeats) and keeps every request body.
 */
package com.galrevia.studio.agent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * answers must not be empty: with no answers, the index computed below is -1.
 */
internal class FakeLlmServer(private val answers: List<String>) : AutoCloseable {
    /**
     * The handler runs on the server's dispatcher thread while tests read this list from their own
     * thread, hence the synchronized wrapper.
     */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/chat/completions") { exchange ->
            requests.add(exchange.requestBody.readBytes().decodeToString())
            // The request is added first, so size counts the current request. With two answers:
            // request 1 gives index 0, request 2 gives index 1, and request 3 gives min(3,2)-1 =
            // 1, repeating the last answer.
            val answer = answers[minOf(requests.size, answers.size) - 1]
            // Mirrors the OpenAI chat completion shape, with the text at
            // choices[0].message.content.
            val body = buildJsonObject {
                putJsonArray("choices") {
                    addJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", answer) } }
                }
            }.toString().toByteArray()
            // The body length is sent up front, and closing responseBody completes the exchange.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The server starts in the constructor, so url is usable as soon as the object exists.
        start()
    }

    /**
     * The URL ends at /v1, and the client adds the /chat/completions path itself.
     */
    val url = "http://127.0.0.1:${server.address.port}/v1"

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}
