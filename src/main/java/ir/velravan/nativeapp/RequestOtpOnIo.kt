/*
 * Sends an OTP request for a number the caller has already normalized.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.requestOtpOnIo(normalized: String) {
    api.requestOtp(normalized)
}
