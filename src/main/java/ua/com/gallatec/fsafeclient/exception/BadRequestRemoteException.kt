/*
 * Keeps a status and a nullable message, overriding message with that same constructor value.
 */
package ua.com.gallatec.fsafeclient.exception

class BadRequestRemoteException(status: Int, override val message: String?) : HttpClientException(status, message)
