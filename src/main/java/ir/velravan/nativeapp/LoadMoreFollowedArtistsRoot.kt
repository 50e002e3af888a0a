/*
 * Fetches a page of up to 100 artists the given user follows; query values are passed as strings.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMoreFollowedArtistsRoot(controller: AppController, uid: String, nextPage: Int): JSONObject =
    controller.api.getJson(
        "v0/follow",
        mapOf("user" to uid, "type" to "artist", "limit" to "100", "pageIndex" to nextPage.toString()),
        controller.prefs.authToken,
    )
