package ua.com.gallatec.fsafeclient

import org.apache.http.client.fluent.Request

import ua.com.gallatec.fsafeclient.proxy.ProxyServerProperties

/** A caller's client: it hands its proxies to [AbstractRestClient] and gets retries and error mapping from it. */
class ExampleClient(proxies: List<ProxyServerProperties>) : AbstractRestClient(proxyProperties = proxies)

/** Usage: URL [host:port | host:port:username:password ...]; prints the body the URL returns. */
fun main(args: Array<String>) {
    /**
     * Each argument splits on ":", so a host containing ":" breaks it. A missing or non-numeric
     * port throws.
     */
    val proxies = args.drop(1).map { it.split(":") }
        .map { ProxyServerProperties(it[0], it[1].toInt(), it.getOrNull(2), it.getOrNull(3)) }
    println(ExampleClient(proxies).execute(Request.Get(args[0])))
}
