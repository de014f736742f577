/*
 * Holds one proxy's host and port, plus optional username and password.
 */
package ua.com.gallatec.fsafeclient.proxy

class ProxyServerProperties(
	val server: String,
	val port: Int,
	val username: String? = null,
	val password: String? = null
)
