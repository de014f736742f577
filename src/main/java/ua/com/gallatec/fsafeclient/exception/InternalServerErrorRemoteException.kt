/*
 * Passes a status and a non-null reason straight through to HttpClientException.
 */
package ua.com.gallatec.fsafeclient.exception

class InternalServerErrorRemoteException(status: Int, reason: String) : HttpClientException(status, reason)
