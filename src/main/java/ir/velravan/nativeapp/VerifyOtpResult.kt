/*
 * Trades the mobile number and OTP, with the device id and the sessions to revoke, for a login.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.LoginResult

internal suspend fun AppController.verifyOtpResult(mobile: String, code: String, revokeIds: List<String>): LoginResult = api.loginOtp(mobile, code, prefs.deviceId, revokeIds)
