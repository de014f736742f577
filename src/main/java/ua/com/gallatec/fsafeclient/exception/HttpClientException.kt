/*
 * Base unchecked exception holding an HTTP status and an optional reason, which also becomes the
 * message.
 */
package ua.com.gallatec.fsafeclient.exception

open class HttpClientException(
	val status: Int,
	val reason: String?
) : RuntimeException(reason) {
	/**
	 * Returning this without calling super skips stack capture, so these exceptions carry an empty
	 * stack trace.
	 */
	override fun fillInStackTrace(): Throwable = this
}
