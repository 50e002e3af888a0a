/*
 * Shared helpers for reading loosely typed JSON. Typed getters return null rather than throwing or
 * defaulting. Other helpers unwrap a "data" envelope, extract media URLs, build artist id and name
 * lists, and convert digits to the Persian digit set. Each getter reads the raw value with opt and
 * accepts both native JSON types and their string forms.
 */
package ir.velravan.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is missing or holds another type, for example a string where an object
 * was expected.
 */
fun JSONObject.objOrNull(key: String): JSONObject? = opt(key) as? JSONObject

fun JSONObject.arrayOrNull(key: String): JSONArray? = opt(key) as? JSONArray

/**
 * Missing keys, JSON null, blank text and the literal strings "null" and "undefined" all count as
 * absent; any other value, numbers included, is returned through toString.
 */
fun JSONObject.stringOrNull(key: String): String? =
    when (val value = opt(key)) {
        null, JSONObject.NULL -> null
        else -> value.toString().takeIf { it.isNotBlank() && it != "null" && it != "undefined" }
    }

fun JSONObject.intOrNull(key: String): Int? =
    when (val value = opt(key)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

/**
 * Same rules as intOrNull but keeps fractions, so "2.5" gives 2.5.
 */
fun JSONObject.doubleOrNull(key: String): Double? =
    when (val value = opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

/**
 * Accepts real booleans and the strings "1", "true", "0" and "false" in any letter case; a numeric
 * 1 or 0 is not a String and gives null.
 */
fun JSONObject.boolOrNull(key: String): Boolean? =
    when (val value = opt(key)) {
        is Boolean -> value
        is String -> when (value.lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
        else -> null
    }

/**
 * Falls back to the root when "data" is missing or is not an object.
 */
fun unwrapData(root: JSONObject): JSONObject = root.objOrNull("data") ?: root

/**
 * Non-object elements are skipped, so an index in the result can differ from the source index.
 */
fun JSONArray.objects(): List<JSONObject> = buildList {
    for (i in 0 until length()) optJSONObject(i)?.let(::add)
}

private val junkUrlParts = listOf("null", "undefined", "placeholder")

private fun notJunk(url: String): String? =
    url.takeIf { clean -> junkUrlParts.none { clean.contains(it, ignoreCase = true) } }

private fun goodUrl(url: String?): String? {
    val trimmed = url?.trim() ?: return null
    if (trimmed.isBlank()) return null
    return notJunk(trimmed)
}

// سرور بعضی‌جاها رابط را رشته، بعضی‌جاها با باکت `{ directLink, s3Link }` می‌فرستد
fun mediaUrlOf(value: Any?): String? = when (value) {
    // Strings are trimmed and blank ones rejected before the junk check; objects are searched key
    // by key in order, and the first untrimmed non-junk value is taken.
    null, JSONObject.NULL -> null
    is String -> goodUrl(value)
    is JSONObject -> listOf("directLink", "s3Link", "directExternalLink", "externalLink", "url", "src", "fileUrl", "path")
        .firstNotNullOfOrNull { key -> value.stringOrNull(key)?.let(::notJunk) }
    else -> null
}

/**
 * An object entry gives "id", or "_id" when "id" is blank or missing, and is skipped if both are;
 * string entries are taken as ids as they are.
 */
fun artistIdsOf(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            when (val value = array.opt(i)) {
                is JSONObject -> (value.optString("id").ifBlank { null } ?: value.optString("_id").ifBlank { null })?.let(::add)
                is String -> add(value)
            }
        }
    }
}

fun artistNamesOf(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            when (val value = array.opt(i)) {
                is JSONObject -> value.stringOrNull("name")?.let(::add)
                is String -> add(value)
            }
        }
    }
}

/**
 * Returns null for a null or empty array or when the first element is not an object; later
 * elements are never examined.
 */
fun firstArtistOf(array: JSONArray?): JSONObject? = array?.optJSONObject(0)

/**
 * Each ASCII digit picks a character from the ten-character digit string by its offset, so '7' -
 * '0' = 7 picks the eighth. Characters in '٠'..'٩' are mapped the same way, while those in
 * '۰'..'۹' and all other characters are copied unchanged.
 */
fun toPersianDigits(value: String): String = buildString(value.length) {
    for (ch in value) {
        when (ch) {
            in '0'..'9' -> append("۰۱۲۳۴۵۶۷۸۹"[ch - '0'])
            in '۰'..'۹' -> append(ch)
            in '٠'..'٩' -> append("۰۱۲۳۴۵۶۷۸۹"[ch - '٠'])
            else -> append(ch)
        }
    }
}

/**
 * Only digits are converted, so a negative number keeps its leading minus sign.
 */
fun toPersianNumber(value: Int): String = toPersianDigits(value.toString())
