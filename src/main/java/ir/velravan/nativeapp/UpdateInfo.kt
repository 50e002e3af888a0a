/*
 * Fetches app update details, trying the second endpoint only when the first gives null, and
 * returns null if both do.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppUpdateInfo

internal suspend fun AppController.updateInfo(): AppUpdateInfo? {
    // Primary source first, mirror as fallback
    return requestUpdateInfo("https://updates.example/update-native")
        ?: requestUpdateInfo("https://update-mirror.example/api-user/update.php")
}
