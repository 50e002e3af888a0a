/*
 * Describes one device in a session limit list by its id and two display strings.
 */
package ir.velravan.nativeapp.data

data class SessionLimitDevice(
    val id: String,
    val title: String,
    val subtitle: String,
)
