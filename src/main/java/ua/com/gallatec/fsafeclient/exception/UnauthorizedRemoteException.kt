/*
 * Takes only a status, and its message is generated from that code.
 */
package ua.com.gallatec.fsafeclient.exception

class UnauthorizedRemoteException(status: Int) : HttpClientException(status, "Http response code: $status")
