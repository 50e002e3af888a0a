package ir.velravan.nativeapp

/**
 * clean is passed through as given; nothing trims or checks it here.
 */
suspend fun AppController.createPlaylistRequest(uid: String, clean: String): Boolean = api.createPlaylist(prefs.authToken, uid, clean)
