/*
 * Exception with a status code defaulting to 0 and optional type and payload strings.
 */
package ir.velravan.nativeapp.data

class ApiException(
    message: String,
    val statusCode: Int = 0,
    val type: String? = null,
    val payload: String? = null,
) : Exception(message)
