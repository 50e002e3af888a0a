/*
 * Defines the closed set of navigation destinations as a sealed interface. Each destination is
 * either a data class carrying the arguments its screen needs or a data object when it needs none.
 * Because the interface is sealed, a `when` over Route can be exhaustive, so adding a route shows
 * up at every such branch. Data classes compare by value, so two routes built with equal
 * arguments, including equal lists, are equal.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song

// ─── Navigation ───────────────────────────────────────────────────────────
sealed interface Route {
    // ── Playlist / album lists ──
    data class PlaylistListRoute(
        val kind: PlaylistListKind,
        val title: String,
        /** Optional tag; null when not needed */
        val tagId: String? = null
    ) : Route
    data class AlbumListRoute(val title: String, val tagId: String? = null) : Route
    data class PlaylistCategoryRoute(
        val id: String,
        val title: String,
        val coverUrl: String? = null
    ) : Route

    /**
     * Only id is required; the fallback title and cover default to null when the caller has
     * nothing to pass.
     */
    data class AlbumDetailRoute(
        val id: String,
        val fallbackTitle: String? = null,
        val fallbackCover: String? = null
    ) : Route

    /**
     * The provided list, tagId and musicSubType default to empty or null, and nothing in the type
     * stops several of them being set at once; hundred defaults to false.
     */
    data class PlaylistSeeAllRoute(
        val title: String,
        /** Pre-fetched items passed by the caller. */
        val provided: List<PlaylistItem> = emptyList(),
        /** Used when loading by tag. */
        val tagId: String? = null,
        /** Used when loading by music sub-type. */
        val musicSubType: String? = null,
        val hundred: Boolean = false
    ) : Route

    /**
     * The public flag has no default, so every caller must choose it explicitly.
     */
    data class PlaylistDetailRoute(
        val id: String,
        val public: Boolean,
        val fallbackTitle: String? = null
    ) : Route

    /**
     * A data object is a single shared instance with no arguments.
     */
    data object AccountEdit : Route
    // ── Podcast ──────────────────────────────────────────────
    data class PodcastDetail(val id: String) : Route
    data object PodcastSaved : Route
    data object PodcastRecent : Route

    // ── Artist ────────────────────────────────────────────────
    data class ArtistDetailRoute(
        val id: String,
        val fallbackName: String? = null,
        val fallbackCover: String? = null
    ) : Route
    data class ArtistSongsRoute(val id: String, val name: String) : Route
    data class ArtistAlbumsRoute(val id: String, val name: String) : Route
    /**
     * This follows the same pattern as PlaylistSeeAllRoute: a pre-fetched list defaulting to empty
     * plus optional subType and tagId filters.
     */
    data class ArtistSeeAllRoute(
        val title: String,
        val provided: List<ArtistItem> = emptyList(),
        val subType: String? = null,
        val tagId: String? = null
    ) : Route

    data class SongSeeAllRoute(
        val title: String,
        val provided: List<Song> = emptyList(),
        val tags: String? = null,
        val subType: String? = null,
        val sortBy: String? = null
    ) : Route

    data class TrendingSeeAllRoute(val period: TrendPeriod) : Route

    /**
     * If a caller passes only a title, it gets an empty comment list and anonymous set to true.
     */
    data class CommentsSeeAllRoute(
        val title: String,
        val comments: List<CommentItem> = emptyList(),
        val anonymous: Boolean = true
    ) : Route

    // ── Account: own songs & followed collections ──────────────
    data class AccountSongs(val liked: Boolean) : Route
    /**
     * These account routes need no arguments, so each one is a single data object.
     */
    data object DownloadedSongs : Route
    data object RecentSongs : Route
    data object FollowedPlaylists : Route
    data object MyPlaylists : Route
    data object FollowedArtists : Route
    data object SupportChat : Route
    data object AccountDevices : Route
}
