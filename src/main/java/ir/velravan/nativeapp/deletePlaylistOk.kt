package ir.velravan.nativeapp

/**
 * Returns the api's Boolean result unchanged.
 */
suspend fun AppController.deletePlaylistOk(id: String): Boolean = api.deletePlaylist(prefs.authToken, id)
