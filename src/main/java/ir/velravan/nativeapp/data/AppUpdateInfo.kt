/*
 * Plain update record: version label, description text and download URL, all required.
 */
package ir.velravan.nativeapp.data

data class AppUpdateInfo(
    val version: String,
    val description: String,
    val downloadUrl: String,
)
