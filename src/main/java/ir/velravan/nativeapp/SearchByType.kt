package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.searchByType(clean: String, tab: SearchTab): JSONObject {
    val type = apiType(tab)
    // The term is sent exactly as given, with no trimming here.
    return api.generalSearchByType(
        term = clean,
        type = type
    )
}
