/*
 * Makes the same call as performSearchAllRoot: a general search across all types inside
 * requestWithReconnect.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.performSearchFallbackRoot(clean: String) =
    requestWithReconnect { api.generalSearchAll(clean) }
