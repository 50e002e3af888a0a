package ir.velravan.nativeapp

/**
 * The offer price is about half the regular price: 4,990,000 / 9,900,000 ≈ 0.504.
 */
private const val ANNUAL_OFFER_PRICE_RIAL = 4_990_000L

private const val ANNUAL_REGULAR_PRICE_RIAL = 9_900_000L

private const val GIFT_SUBSCRIPTION_DISCOUNT_CODE = "MELODIBOXSUB20"

private const val GUEST_UNIQUE_PLAY_LIMIT = 3

/**
 * Paging keys are namespaced strings, and each one must stay distinct from the others.
 */
private const val PAGING_ALBUM_LIST = "album:list"

private const val PAGING_ARTIST_ALBUMS = "artist:albums"

private const val PAGING_ARTIST_SONGS = "artist:songs"

private const val PAGING_FOLLOWED_PLAYLISTS = "followed:playlists"

private const val PAGING_LIKED_SONGS = "account:liked"

private const val PAGING_PLAYLIST_CHILDREN = "playlist:children"

private const val PAGING_PLAYLIST_DETAIL = "playlist:detail"

private const val PAGING_PLAYLIST_LIST = "playlist:list"

private const val PAGING_RECENT_PODCASTS = "podcast:recent"

private const val PAGING_RECENT_SONGS = "account:recent"

private const val PAGING_SAVED_SONGS = "account:saved"

private const val PAGING_SEEALL_ARTISTS = "seeall:artists"

private const val PAGING_SEEALL_COMMENTS = "seeall:comments"

private const val PAGING_SEEALL_SONGS = "seeall:songs"

private const val PAGING_TREND = "trend"

private const val UPDATE_FALLBACK_URL = "http://update-mirror.example/api-user/app-update.php"

private const val UPDATE_PRIMARY_URL = "https://update-host.example/link/refs/heads/main/update-native"
