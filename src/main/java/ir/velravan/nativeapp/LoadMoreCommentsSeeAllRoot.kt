package ir.velravan.nativeapp

import org.json.JSONObject

/** Next-page load for the see-all comments screen. */
suspend fun loadMoreCommentsSeeAllRoot(
    controller: AppController,
    anonymous: Boolean,
    nextPage: Int,
): JSONObject = controller.api.listCommentsPage(
    token = controller.prefs.authToken,
    anonymous = anonymous,
    limit = 20,
    pageIndex = nextPage,
)
