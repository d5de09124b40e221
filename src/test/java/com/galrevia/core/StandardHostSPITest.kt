/* Tests the default host, StandardHostSPI: print to standard output and NET calls against a local HTTP server. */
package com.galrevia.core

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class StandardHostSPITest {
    /**
     * Interpreter() is given no host, so output is expected on System.out.
     */
    private fun run(src: String) = Interpreter().apply { execute(Parser(Lexer(src).tokenize()).parse()) }

    @Test
    fun defaultHostPrintsToStandardOutput() {
        val saved = System.out
        val buffer = ByteArrayOutputStream()
        // System.out is redirected to a UTF-8 buffer and restored in finally, so later tests get
        // the real stream back even if run throws.
        System.setOut(PrintStream(buffer, true, "UTF-8"))
        try {
            run("print(\"hi \", 1 + 1)")
        } finally {
            System.setOut(saved)
        }
        // trim drops the line ending that println adds.
        assertEquals("hi 2", buffer.toString("UTF-8").trim())
    }

    @Test
    fun defaultHostReachesLocalServerAndSeesClosedPort() {
        // The socket binds a free port and use closes it at once, leaving a port that nothing
        // listens on.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // Port 0 makes the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ping") { exchange ->
            val body = "pong".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val port = server.address.port
            // Kotlin substitutes $port and $closedPort into the script text before it is lexed.
            val g = run("""
                let body = NET.httpGet("http://127.0.0.1:$port/ping")
                let open = NET.scanPort("127.0.0.1", $port)
                let closed = NET.scanPort("127.0.0.1", $closedPort)
                let failed = NET.httpGet("http://127.0.0.1:$closedPort/ping")
            """).globals
            assertEquals("pong", g["body"])
            assertEquals(true, g["open"])
            assertEquals(false, g["closed"])
            // The failed GET still stores its key, with the value null from netHttpGet's
            // getOrNull.
            assertTrue(g.containsKey("failed"))
            assertNull(g["failed"])
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }
}
