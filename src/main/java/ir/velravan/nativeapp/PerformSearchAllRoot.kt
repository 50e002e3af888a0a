/*
 * Runs a general search across all types for the query, inside requestWithReconnect.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.performSearchAllRoot(clean: String) =
    requestWithReconnect { api.generalSearchAll(clean) }
