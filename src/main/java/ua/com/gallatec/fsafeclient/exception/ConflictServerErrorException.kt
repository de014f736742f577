/*
 * Passes a status and a non-null reason unchanged to HttpClientException.
 */
package ua.com.gallatec.fsafeclient.exception

class ConflictServerErrorException(status: Int, reason: String) : HttpClientException(status, reason)
