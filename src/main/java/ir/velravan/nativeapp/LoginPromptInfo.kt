/*
 * Title and body text of the sign-in dialog that requestLogin shows.
 */
package ir.velravan.nativeapp

data class LoginPromptInfo(val title: String, val description: String)
