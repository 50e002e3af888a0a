/*
 * Fetches a podcast's detail by id and parses it into a PodcastShow or null.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PodcastShow

suspend fun AppController.loadPodcastDetailShow(id: String): PodcastShow? =
    requestWithReconnect { ContentRepository.parsePodcastShow(api.podcastDetail(id, prefs.authToken), id) }
