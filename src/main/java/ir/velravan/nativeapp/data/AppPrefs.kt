/*
 * Keeps settings and session values in one private SharedPreferences file, with each property
 * reading its key on every access and saving through apply(), which writes in the background. Only
 * the device id is created on first need and then reused across launches.
 */
package ir.velravan.nativeapp.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class AppPrefs(context: Context) {
    /**
     * The application context is used so this holder keeps no reference to a shorter-lived caller
     * context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("melodybox_native", Context.MODE_PRIVATE)

    val deviceId: String by lazy {
        // A blank stored id counts as missing; a new one is a random UUID prefixed with mb-, saved
        // before being returned, and lazy keeps it for this instance.
        prefs.getString(KEY_DEVICE, null)?.takeIf(String::isNotBlank) ?: run {
            val generated = "mb-${UUID.randomUUID()}"
            prefs.edit().putString(KEY_DEVICE, generated).apply()
            generated
        }
    }

    var authToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            prefs.edit().apply {
                // Null removes the key, so the getter then falls back to null.
                if (value == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, value)
                apply()
            }
        }
    var mobile: String?
        get() = prefs.getString(KEY_MOBILE, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_MOBILE) else putString(KEY_MOBILE, value)
                apply()
            }
        }

    var cachedSongsJson: String?
        get() = prefs.getString(KEY_CACHED_SONGS, null)
        set(value) = prefs.edit().putString(KEY_CACHED_SONGS, value).apply()

    var downloadsJson: String?
        get() = prefs.getString(KEY_DOWNLOADS, null)
        set(value) = prefs.edit().putString(KEY_DOWNLOADS, value).apply()

    var guestPlayedIds: String?
        get() = prefs.getString(KEY_GUEST_PLAYED, null)
        set(value) = prefs.edit().putString(KEY_GUEST_PLAYED, value).apply()

    var hasLimitHit: Boolean
        get() = prefs.getBoolean(KEY_LIMIT_HIT, false)
        set(value) = prefs.edit().putBoolean(KEY_LIMIT_HIT, value).apply()

    var searchRecents: String?
        get() = prefs.getString(KEY_SEARCH_RECENTS, null)
        set(value) = prefs.edit().putString(KEY_SEARCH_RECENTS, value).apply()

    var apiBaseUrl: String?
        get() = prefs.getString(KEY_API_BASE_URL, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_API_BASE_URL) else putString(KEY_API_BASE_URL, value)
                apply()
            }
        }

    var accentIndex: Int
        get() = prefs.getInt(KEY_ACCENT_INDEX, 1)
        set(value) = prefs.edit().putInt(KEY_ACCENT_INDEX, value).apply()

    var introSeen: Boolean
        get() = prefs.getBoolean(KEY_INTRO, false)
        set(value) = prefs.edit().putBoolean(KEY_INTRO, value).apply()

    private companion object {
        const val KEY_DEVICE = "device_id"
        const val KEY_TOKEN = "access_token"
        const val KEY_MOBILE = "mobile"
        const val KEY_CACHED_SONGS = "cached_songs"
        const val KEY_DOWNLOADS = "downloads"
        const val KEY_GUEST_PLAYED = "guest_played_ids"
        const val KEY_LIMIT_HIT = "has_limit_hit"
        const val KEY_SEARCH_RECENTS = "search_recents"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_ACCENT_INDEX = "accent_index"
        const val KEY_INTRO = "intro_seen"
    }
}
