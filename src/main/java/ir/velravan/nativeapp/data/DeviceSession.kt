/*
 * Immutable record of one device session; address, last-use label and current flag are optional.
 */
package ir.velravan.nativeapp.data

data class DeviceSession(
    val id: String,
    val title: String,
    val subtitle: String,
    val ipAddress: String = "",
    val lastUseLabel: String = "",
    val isCurrent: Boolean = false
)
