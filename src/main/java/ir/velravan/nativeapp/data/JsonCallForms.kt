package ir.velravan.nativeapp.data

import org.json.JSONObject

// The call forms that callers use beside the ones in JsonUtils.kt (the same file would clash on
// the JVM); each calls its JsonUtils twin.

fun JSONObject.unwrapData(): JSONObject = unwrapData(this)

fun intOrNull(obj: JSONObject, key: String): Int? = obj.intOrNull(key)

fun doubleOrNull(obj: JSONObject, key: String): Double? = obj.doubleOrNull(key)

fun stringOrNull(obj: JSONObject, key: String): String? = obj.stringOrNull(key)

fun String.toPersianDigits(): String = toPersianDigits(this)

fun Int.toPersianNumber(): String = toPersianNumber(this)
