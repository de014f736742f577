/*
 * Passes a status and a non-null reason unchanged to HttpClientException.
 */
package ua.com.gallatec.fsafeclient.exception

class UrlNotFoundRemoteException(status: Int, reason: String) : HttpClientException(status, reason)
