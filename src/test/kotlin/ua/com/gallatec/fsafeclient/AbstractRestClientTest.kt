package ua.com.gallatec.fsafeclient

import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import net.jodah.failsafe.FailsafeException

import org.apache.http.client.fluent.Request
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

import ua.com.gallatec.fsafeclient.exception.BadRequestRemoteException
import ua.com.gallatec.fsafeclient.exception.ConflictServerErrorException
import ua.com.gallatec.fsafeclient.exception.ForbiddenRemoteException
import ua.com.gallatec.fsafeclient.exception.HttpClientException
import ua.com.gallatec.fsafeclient.exception.InternalServerErrorRemoteException
import ua.com.gallatec.fsafeclient.exception.RemoteServiceException
import ua.com.gallatec.fsafeclient.exception.ServiceUnavailableRemoteException
import ua.com.gallatec.fsafeclient.exception.TooManyRequestsRemoteException
import ua.com.gallatec.fsafeclient.exception.UnauthorizedRemoteException
import ua.com.gallatec.fsafeclient.exception.UnprocessableEntityRemoteException
import ua.com.gallatec.fsafeclient.exception.UrlNotFoundRemoteException
import ua.com.gallatec.fsafeclient.proxy.ProxyServerProperties

class AbstractRestClientTest {

    /**
     * Holds every server started by serve, so that stop shuts each one down after the test, even
     * if an assertion failed.
     */
    private val servers = mutableListOf<HttpServer>()

    @AfterEach
    fun stop() = servers.forEach { it.stop(0) }

    /** Starts a server on 127.0.0.1 that answers every request with the status and body [handler] gives. */
    private fun serve(handler: (HttpExchange) -> Pair<Int, String>): HttpServer {
        // Port 0 lets the system pick a free port, which url and proxy read back from
        // address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = handler(exchange)
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, while 0 would mean chunked
            // streaming. An empty body string therefore has to map to -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the response stream completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers.add(server)
        return server
    }

    private fun HttpServer.url(path: String = "/") = "http://127.0.0.1:${address.port}$path"

    /**
     * Turns this server into a proxy entry for a client, so its handler sees the full target URL
     * in requestURI.
     */
    private fun HttpServer.proxy(username: String? = null, password: String? = null) =
        ProxyServerProperties("127.0.0.1", address.port, username, password)

    @Test
    fun executeReturnsBody() {
        val server = serve { 200 to "hello" }
        assertEquals("hello", AbstractRestClient(retry = 1).execute(Request.Get(server.url())))
    }

    @Test
    fun executeAsInputStreamReturnsBody() {
        val server = serve { 200 to "stream" }
        val body = AbstractRestClient(retry = 1).executeAsInputStream(Request.Get(server.url()))
        assertEquals("stream", body.bufferedReader().readText())
    }

    @Test
    fun executeAsEntityReturnsResponse() {
        val server = serve { it.responseHeaders.add("X-Test", "yes"); 201 to "created" }
        val response = AbstractRestClient(retry = 1).executeAsEntity(Request.Get(server.url()))
        assertEquals(201, response.statusLine.statusCode)
        assertEquals("yes", response.getFirstHeader("X-Test").value)
    }

    @Test
    fun timeoutAppliesToEntityAndStream() {
        // The handler sleeps 500 ms, five times the 100 ms client timeout. Both the entity call
        // and the stream call must therefore fail with a SocketTimeoutException wrapped by
        // Failsafe.
        val server = serve { Thread.sleep(500); 200 to "late" }
        val client = AbstractRestClient(retry = 0, timeoutMs = 100)
        listOf({ client.executeAsEntity(Request.Get(server.url())) },
            { client.executeAsInputStream(Request.Get(server.url())) }).forEach {
            assertEquals(SocketTimeoutException::class.java, assertThrows(FailsafeException::class.java) { it() }.cause?.javaClass)
        }
    }

    @Test
    fun statusCodesMapToExceptions() {
        // The answered status is the path without its slash. For example, /404 answers 404 with
        // the body "body /404".
        val server = serve { it.requestURI.path.substring(1).toInt() to "body ${it.requestURI.path}" }
        val client = AbstractRestClient(retry = 0)
        // Exceptions for these statuses are also checked to carry the response body as their
        // message. Exceptions for the withCode statuses are checked only for their status.
        val withBody = mapOf(400 to BadRequestRemoteException::class.java, 404 to UrlNotFoundRemoteException::class.java,
            409 to ConflictServerErrorException::class.java, 500 to InternalServerErrorRemoteException::class.java)
        val withCode = mapOf(401 to UnauthorizedRemoteException::class.java, 403 to ForbiddenRemoteException::class.java,
            422 to UnprocessableEntityRemoteException::class.java, 429 to TooManyRequestsRemoteException::class.java,
            503 to ServiceUnavailableRemoteException::class.java)
        (withBody + withCode).forEach { (status, type) ->
            val e: HttpClientException = assertThrows(type) { client.execute(Request.Get(server.url("/$status"))) }
            assertEquals(status, e.status)
            if (status in withBody) assertEquals("body /$status", e.message)
        }
        // 418 is in neither map, and the test expects it wrapped in a FailsafeException whose
        // RemoteServiceException cause holds the code.
        val e = assertThrows(FailsafeException::class.java) { client.execute(Request.Get(server.url("/418"))) }
        assertEquals(418, (e.cause as RemoteServiceException).statusCode)
    }

    @Test
    fun abortedStatusIsTriedOnceAndUnavailableIsRetried() {
        val hits = AtomicInteger()
        // Counts each request that reaches the server. The empty body makes serve send no content.
        val server = serve { hits.incrementAndGet(); it.requestURI.path.substring(1).toInt() to "" }
        val client = AbstractRestClient(retry = 1)
        assertThrows(BadRequestRemoteException::class.java) { client.execute(Request.Get(server.url("/400"))) }
        // Even with retry = 1, 400 reaches the server only once, so it is not retried. getAndSet
        // also resets the count for the 503 case.
        assertEquals(1, hits.getAndSet(0))
        assertThrows(ServiceUnavailableRemoteException::class.java) { client.execute(Request.Get(server.url("/503"))) }
        // 503 reaches the server twice, the first attempt plus one retry.
        assertEquals(2, hits.get())
    }

    @Test
    fun requestsGoThroughProxiesInTurn() {
        val first = serve { 200 to "first ${it.requestURI}" }
        val second = serve { 200 to "second ${it.requestURI}" }
        val client = AbstractRestClient(proxyProperties = listOf(first.proxy(), second.proxy()), retry = 1)
        // Port 9 is never reached, because each proxy answers itself and echoes the absolute URI
        // it was asked for.
        val url = "http://127.0.0.1:9/path"
        // Three calls over two proxies show the order cycling first, second, first.
        assertEquals(listOf("first $url", "second $url", "first $url"),
            (1..3).map { client.execute(Request.Get(url)) })
    }

    @Test
    fun proxyCredentialsAnswerChallenge() {
        // Acts as a proxy that demands credentials. Without Proxy-Authorization it answers 407
        // with a Basic challenge, and otherwise it echoes that header back.
        val proxy = serve {
            val credentials = it.requestHeaders.getFirst("Proxy-Authorization")
            if (credentials == null) {
                it.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
                407 to ""
            } else 200 to credentials
        }
        val client = AbstractRestClient(proxyProperties = listOf(proxy.proxy("user", "secret")), retry = 1)
        // The expected value is "Basic " followed by the Base64 of "user:secret", the credentials
        // given to the proxy entry.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray()),
            client.execute(Request.Get("http://127.0.0.1:9/")))
    }

    @Test
    fun basicAuthHeaderReachesServer() {
        val server = serve { 200 to it.requestHeaders.getFirst("Authorization") }
        val client = AbstractRestClient(retry = 1)
        // The server echoes the Authorization header it receives, so the literal must match what
        // basicAuthHeader builds for user and secret.
        assertEquals("Basic dXNlcjpzZWNyZXQ=",
            client.execute(Request.Get(server.url()).addHeader(client.basicAuthHeader("user", "secret"))))
    }
}
