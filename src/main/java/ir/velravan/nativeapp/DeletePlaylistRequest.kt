package ir.velravan.nativeapp

/**
 * Returns the api's Boolean result unchanged.
 */
suspend fun AppController.deletePlaylistRequest(id: String): Boolean = api.deletePlaylist(prefs.authToken, id)
