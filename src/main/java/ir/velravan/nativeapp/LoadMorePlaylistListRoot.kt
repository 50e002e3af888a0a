/*
 * Fetches a newest-first page of up to 100 playlists filtered by list kind.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMorePlaylistListRoot(
    controller: AppController,
    tagId: String,
    kind: PlaylistListKind,
    nextPage: Int,
): JSONObject =
    controller.api.listPlaylists(
        token = controller.prefs.authToken,
        tagId = tagId.takeIf { kind == PlaylistListKind.Tag },
        musicSubType = if (kind == PlaylistListKind.Foreign) "foreign" else null,
        hundred = kind == PlaylistListKind.Hundred,
        pageIndex = nextPage,
        limit = 100,
        sortBy = "createdAt",
        order = "desc",
    )
