/*
 * Fetches a category's podcast shows via loadPodcastShows, passing this controller, inside
 * requestWithReconnect.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PodcastCategory
import ir.velravan.nativeapp.data.PodcastShow

suspend fun AppController.loadPodcastCategoryShows(category: PodcastCategory): List<PodcastShow> =
    requestWithReconnect { loadPodcastShows(this, category) }
