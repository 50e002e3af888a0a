/*
 * Runs the tab-typed general search inside the controller's requestWithReconnect.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.performSearchPrimaryRoot(
    clean: String,
    requestedTab: SearchTab,
) = requestWithReconnect { api.generalSearchByType(clean, requestedTab.apiType()) }
