/*
 * Requests another OTP for the given mobile number exactly as passed.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.resendOtp(mobile: String) {
    api.requestOtp(mobile)
}
