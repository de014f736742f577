/*
 * Sends Apache fluent HTTP requests with timeouts, optional proxy rotation and Failsafe retries,
 * turning error statuses into typed exceptions. Each public execute method sets timeouts on the
 * request, then runs safeExecute inside retryWrap, so every attempt picks a proxy anew and
 * re-sends the same Request object. safeExecute maps status codes to exceptions, and retryPolicy
 * decides from the exception's type whether another attempt follows after a fixed delay. The three
 * public variants differ only in what they hand back: a raw stream, the whole response, or the
 * body as a string.
 */
package ua.com.gallatec.fsafeclient

import java.io.InputStream
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.ExecutionContext
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.RetryPolicy
import net.jodah.failsafe.event.ContextualResultListener
import net.jodah.failsafe.function.CheckedConsumer

import org.apache.http.HttpHeaders
import org.apache.http.HttpHost
import org.apache.http.HttpResponse
import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.config.CookieSpecs
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.fluent.Executor
import org.apache.http.client.fluent.Request
import org.apache.http.impl.client.HttpClients
import org.apache.http.message.BasicHeader
import org.apache.http.util.EntityUtils
import org.slf4j.LoggerFactory

import ua.com.gallatec.fsafeclient.exception.BadRequestRemoteException
import ua.com.gallatec.fsafeclient.exception.ConflictServerErrorException
import ua.com.gallatec.fsafeclient.exception.ForbiddenRemoteException
import ua.com.gallatec.fsafeclient.exception.InternalServerErrorRemoteException
import ua.com.gallatec.fsafeclient.exception.RemoteServiceException
import ua.com.gallatec.fsafeclient.exception.ServiceUnavailableRemoteException
import ua.com.gallatec.fsafeclient.exception.TooManyRequestsRemoteException
import ua.com.gallatec.fsafeclient.exception.UnauthorizedRemoteException
import ua.com.gallatec.fsafeclient.exception.UnprocessableEntityRemoteException
import ua.com.gallatec.fsafeclient.exception.UrlNotFoundRemoteException
import ua.com.gallatec.fsafeclient.proxy.ProxyServerProperties
import ua.com.gallatec.fsafeclient.proxy.RoundRobinIterable

/**
 * The default httpClient reads userAgent, which Kotlin allows because that parameter is declared
 * earlier. With a custom httpClient, userAgent is set on the request only in the proxy branch of
 * safeExecute. retry counts retries after the first attempt, and timeoutMs is used for both the
 * connect and socket timeouts.
 */
open class AbstractRestClient(private val userAgent: String = "API-Agent",
                              private val httpClient: HttpClient = HttpClients.custom()
                                  .setUserAgent(userAgent)
                                  .setDefaultRequestConfig(RequestConfig.custom()
                                      .setCookieSpec(CookieSpecs.STANDARD).build())
                                  .build(),
                              private val proxyProperties: List<ProxyServerProperties> = listOf(),
                              private val retry: Int = 5,
                              private val retryDelaySec: Long = 1,
                              private val timeoutMs: Int = 60000) {

    protected val log = LoggerFactory.getLogger(javaClass)!!

    /**
     * It is built from the same list that getProxyServer checks for emptiness, and each request
     * attempt takes one entry from it.
     */
    private val proxyServersProperties = RoundRobinIterable(proxyProperties)

    /**
     * Any exception is retried up to retry times, so with the defaults a request may be tried six
     * times, one second apart. The listed exceptions stop retrying at once.
     * ServiceUnavailableRemoteException, RemoteServiceException and UnknownHostException are not
     * named among them, so they follow the retry path.
     */
    private val retryPolicy = RetryPolicy()
        .retryOn(Exception::class.java)
        .withMaxRetries(retry)
        .abortOn(BadRequestRemoteException::class.java)
        .abortOn(ConflictServerErrorException::class.java)
        .abortOn(UnauthorizedRemoteException::class.java)
        .abortOn(ForbiddenRemoteException::class.java)
        .abortOn(UnprocessableEntityRemoteException::class.java)
        .abortOn(UrlNotFoundRemoteException::class.java)
        .abortOn(TooManyRequestsRemoteException::class.java)
        .abortOn(InternalServerErrorRemoteException::class.java)
        .withDelay(retryDelaySec, TimeUnit.SECONDS)
        .retryOn { it is Exception }


    /**
     * Timeouts are set once, before retryWrap, so every attempt on this Request uses them. The
     * stream is the body of the first attempt that did not throw, and the caller must read and
     * close it.
     */
    fun executeAsInputStream(request: Request): InputStream {
        request.connectTimeout(timeoutMs)
        request.socketTimeout(timeoutMs)
        return retryWrap {
            return@retryWrap safeExecute(request).entity.content
        }
    }

    fun executeAsEntity(request: Request): HttpResponse {
        request.connectTimeout(timeoutMs)
        request.socketTimeout(timeoutMs)
        return retryWrap {
            return@retryWrap safeExecute(request)
        }
    }


    /**
     * EntityUtils reads the whole body using the response charset. It falls back to ISO-8859-1
     * when the response names no charset.
     */
    fun execute(request: Request): String {
        request.connectTimeout(timeoutMs)
        request.socketTimeout(timeoutMs)
        return retryWrap {
            return@retryWrap EntityUtils.toString(safeExecute(request).entity)
        }
    }

    /**
     * Runs one attempt. It picks a proxy and builds a new Executor, so proxy credentials never
     * carry over from an earlier attempt. It then sends the request and either returns the
     * response or throws a status-specific exception for retryWrap to judge.
     */
    private fun safeExecute(request: Request): HttpResponse {
        val proxyServerProperties: ProxyServerProperties? = getProxyServer()
        val executor = Executor.newInstance(httpClient)


        // if proxy assigned
        if (proxyServerProperties != null) {
            val httpProxyHost = HttpHost(proxyServerProperties.server, proxyServerProperties.port)
            if (log.isDebugEnabled) {
                log.debug("Requesting proxy: $httpProxyHost - $request")
            }

            // viaProxy changes the shared Request, so on a retry the next proxy chosen replaces
            // this setting.
            request.viaProxy(httpProxyHost)
            request.userAgent(userAgent)

            // if authorization required
            if (!proxyServerProperties.username.isNullOrEmpty() && !proxyServerProperties.password.isNullOrEmpty()) {
                executor.auth(httpProxyHost, proxyServerProperties.username, proxyServerProperties.password)
            }

        } else {
            if (log.isDebugEnabled) {
                log.debug("Requesting (no proxy) the: {}", request.toString())
            }
        }

        try {
            val startTime = System.currentTimeMillis()
            val response = executor.execute(request).returnResponse()
            val executionTime = System.currentTimeMillis() - startTime

            val statusLine = response.statusLine
            // logResponse reads the body before any status check. Because returnResponse buffers
            // the entity, the body can still be read afterwards for exception messages and by
            // callers.
            logResponse(response)

            if (log.isDebugEnabled) {
                log.debug("Response status: {} {} - {} takes: {} ms.",
                        statusLine.statusCode, statusLine.reasonPhrase, request.toString(), executionTime)
            }

            // return response if response code is below 300 or a 301/302 redirect
            when {
                // The specific codes must be checked before the >= 300 branch. For example, 404
                // throws UrlNotFoundRemoteException carrying the body, and 301 and 302 are
                // returned as successes. A 304 reaches the catch-all and throws
                // RemoteServiceException with the reason phrase, while a 204 falls to else and is
                // returned.
                statusLine.statusCode == HttpStatus.SC_BAD_REQUEST ->
                    throw BadRequestRemoteException(statusLine.statusCode, EntityUtils.toString(response.entity))

                statusLine.statusCode == HttpStatus.SC_UNAUTHORIZED ->
                    throw UnauthorizedRemoteException(statusLine.statusCode)

                statusLine.statusCode == HttpStatus.SC_FORBIDDEN ->
                    throw ForbiddenRemoteException(statusLine.statusCode)

                statusLine.statusCode == HttpStatus.SC_NOT_FOUND ->
                    throw UrlNotFoundRemoteException(statusLine.statusCode, EntityUtils.toString(response.entity))

                statusLine.statusCode == HttpStatus.SC_CONFLICT ->
                    throw ConflictServerErrorException(statusLine.statusCode, EntityUtils.toString(response.entity))

                statusLine.statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY ->
                    throw UnprocessableEntityRemoteException(statusLine.statusCode)

                statusLine.statusCode == HttpStatus.SC_TOO_MANY_REQUESTS ->
                    throw TooManyRequestsRemoteException(statusLine.statusCode)

                // Of the mapped statuses, this one's exception is not named in retryPolicy's abort
                // list, so a 503 is attempted again.
                statusLine.statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE ->
                    throw ServiceUnavailableRemoteException(statusLine.statusCode)

                statusLine.statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR ->
                    throw InternalServerErrorRemoteException(statusLine.statusCode, EntityUtils.toString(response.entity))

                statusLine.statusCode == HttpStatus.SC_MOVED_PERMANENTLY ->
                    return response

                statusLine.statusCode == HttpStatus.SC_MOVED_TEMPORARILY ->
                    return response

                statusLine.statusCode >= HttpStatus.SC_MULTIPLE_CHOICES ->
                    throw RemoteServiceException(statusLine.statusCode, statusLine.reasonPhrase)

                else ->
                    return response
            }
        } catch (e: UnknownHostException) {
            throw UnknownHostException()
        }
    }

    /**
     * Returns null when no proxies are configured, so safeExecute then sends the request directly.
     */
    private fun getProxyServer(): ProxyServerProperties? {
        if (proxyProperties.isEmpty()) return null
        return proxyServersProperties.next()
    }

    /**
     * The method is open, so subclasses can change or silence body logging. It is called on every
     * response before status mapping, including error responses.
     */
    open fun logResponse(response: HttpResponse) {
        log.trace("Response body: " + EntityUtils.toString(response.entity))
    }

    /**
     * Wraps any block in retryPolicy and returns the value of the first attempt that does not
     * throw. onRetry logs the execution count and the cause message before each new attempt.
     * onFailure logs when retries run out or an abort exception occurs.
     */
    protected fun <T> retryWrap(callable: Callable<T>): T {
        return Failsafe.with<String>(retryPolicy)
            .onRetry(object : ContextualResultListener<String, Throwable> {
                override fun onResult(result: String?, failure: Throwable?, ctx: ExecutionContext) {
                    log.info("Failure to executeAsEntity: {}. Retrying. {}", ctx.executions, failure?.cause?.message)
                }
            })
            .onFailure(object : CheckedConsumer<Throwable> {
                override fun accept(t: Throwable) {
                    log.warn("Execute attempts failed. Error:", t.message)
                    throw t
                }
            })
            .get(callable)
    }

    /**
     * Builds an Authorization value from "username:password", turned into UTF-8 bytes and then
     * Base64. For example, user and pass give "Basic dXNlcjpwYXNz". No code in this class adds the
     * header to a request.
     */
    fun basicAuthHeader(username: String, password: String): BasicHeader {
        return BasicHeader(
            HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder()
                .encodeToString("$username:$password".toByteArray())
        )
    }
}
