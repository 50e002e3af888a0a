package ir.velravan.nativeapp.data

import org.json.JSONObject

/** نتیجهٔ موفق لاگین */
data class LoginResult(val accessToken: String, val refreshToken: String?, val user: JSONObject?)
