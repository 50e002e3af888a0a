package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * Each kind sends only its own filter: tagId for Tag, "foreign" for Foreign, hundredSong for
 * Hundred; newest first.
 */
suspend fun loadMorePlaylistListRoot(
    controller: AppController,
    tagId: String,
    kind: PlaylistListKind,
    nextPage: Int,
): JSONObject =
    controller.api.listPlaylists(
        bearer = controller.prefs.authToken,
        tagId = tagId.takeIf { kind == PlaylistListKind.Tag },
        kind = if (kind == PlaylistListKind.Foreign) "foreign" else null,
        hundredSong = kind == PlaylistListKind.Hundred,
        pageIndex = nextPage,
        pageSize = 100,
        sortBy = "createdAt",
        order = "desc",
    )
