/*
 * Takes only a status, and the message is the text "Http response code: " plus it.
 */
package ua.com.gallatec.fsafeclient.exception

class TooManyRequestsRemoteException(status: Int) : HttpClientException(status, "Http response code: $status")
