/*
 * Builds the playlist list query for one list kind: the first page, up to 100 items, sorted by
 * createdAt descending.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * tagId is sent only for Tag, musicSubType "foreign" only for Foreign, and hundred is true only
 * for Hundred; other kinds pass null or false.
 */
internal suspend fun loadPlaylistListRequest(controller: AppController, tagId: String, kind: PlaylistListKind): JSONObject = controller.api.listPlaylists(controller.prefs.authToken, limit = 100, tagId = tagId.takeIf { kind == PlaylistListKind.Tag }, musicSubType = (if (kind == PlaylistListKind.Foreign) "foreign" else null), hundred = kind == PlaylistListKind.Hundred, pageIndex = 0, sortBy = "createdAt", order = "desc")
