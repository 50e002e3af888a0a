/*
 * Fetches the first page of up to 100 playlists matching the query, trimmed of surrounding
 * whitespace, as raw JSON.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal class SearchPlaylistsRootLoader(private val controller: AppController, private val query: String) {
    suspend operator fun invoke(): JSONObject = controller.api.listPlaylists(
        token = controller.prefs.authToken,
        search = query.trim(),
        pageIndex = 0,
        limit = 100,
    )
}
