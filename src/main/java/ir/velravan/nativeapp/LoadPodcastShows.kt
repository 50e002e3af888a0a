/*
 * Loads the podcast shows of one category and parses the response into PodcastShow objects.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PodcastCategory
import ir.velravan.nativeapp.data.PodcastShow

internal suspend fun loadPodcastShows(controller: AppController, category: PodcastCategory): List<PodcastShow> {
    // Only the category id and saved auth token are passed; no paging, limit or sort is set here.
    val root = controller.api.listPodcasts(controller.prefs.authToken, categoryId = category.id)
    return ContentRepository.parsePodcastShows(root)
}
