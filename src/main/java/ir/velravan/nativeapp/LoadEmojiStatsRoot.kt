package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import org.json.JSONObject

/** آمار واکنش‌های ایموجی آهنگ را با listEmojiReactions می‌خواند. */
suspend fun AppController.loadEmojiStatsRoot(song: Song): JSONObject =
    api.listEmojiReactions(prefs.authToken, song.id)
