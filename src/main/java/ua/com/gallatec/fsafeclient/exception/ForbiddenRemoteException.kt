/*
 * Takes only a status, and the message is built as "Http response code: " followed by it.
 */
package ua.com.gallatec.fsafeclient.exception

class ForbiddenRemoteException(status: Int) : HttpClientException(status, "Http response code: $status")
