/*
 * Subclasses Apache's HttpResponseException rather than HttpClientException, so its stack trace is
 * still filled in.
 */
package ua.com.gallatec.fsafeclient.exception

import org.apache.http.client.HttpResponseException

class RemoteServiceException(statusCode: Int, reasonPhrase: String) : HttpResponseException(statusCode, reasonPhrase)
