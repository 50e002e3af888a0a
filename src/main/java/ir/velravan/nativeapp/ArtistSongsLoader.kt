package ir.velravan.nativeapp

internal class ArtistSongsLoader(
    private val controller: AppController,
    private val id: String,
    private val search: String,
    private val sortBy: String,
    private val order: String,
) {
    /**
     * Search, sort field and order pass through unchanged; limit stays fixed at 100.
     */
    suspend operator fun invoke() = controller.api.listMusics(
        token = controller.prefs.authToken,
        artistId = id,
        search = search,
        limit = 100,
        sortBy = sortBy,
        order = order,
    )
}
