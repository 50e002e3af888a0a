/*
 * An exception that carries a list of session limit devices, so a catcher can read them alongside
 * the message.
 */
package ir.velravan.nativeapp.data

/**
 * The message goes straight to the base Exception, while the devices stay readable as a property.
 */
class SessionLimitException(
    val devices: List<SessionLimitDevice>,
    message: String,
) : Exception(message)
