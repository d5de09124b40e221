/*
 * The host used when a caller gives none: a plain machine with no attached devices. Output goes to
 * standard output, and the network calls go to the named host through the JDK. It has no I2C,
 * serial, Bluetooth, phone, PLC, watchdog, Wake-on-LAN or language model, so those answer null.
 */
package com.galrevia.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class StandardHostSPI : HostSPI {
    private val timeoutMs = 2000

    override fun print(message: String) = println(message)

    override fun uiToast(message: String): Any? = println(message).let { true }

    override fun uiLog(message: String): Any? = println(message).let { true }

    override fun netPing(host: String): Any? =
        runCatching { InetAddress.getByName(host).isReachable(timeoutMs) }.getOrDefault(false)

    override fun netScanPort(host: String, port: Int): Any? =
        runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) } }.isSuccess

    // Built on the first GET and reused, so each call does not start a client of its own.
    private val http by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMs.toLong())).build() }

    override fun netHttpGet(url: String): Any? = runCatching {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeoutMs.toLong())).GET().build()
        http.send(request, HttpResponse.BodyHandlers.ofString()).body()
    }.getOrNull()
}
