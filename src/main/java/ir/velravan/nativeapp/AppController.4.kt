package ir.velravan.nativeapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.velravan.nativeapp.data.AppUpdateInfo
import ir.velravan.nativeapp.data.DeviceSession
import ir.velravan.nativeapp.data.HomeData
import ir.velravan.nativeapp.data.PlaylistDetail
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.PlaylistPageData
import ir.velravan.nativeapp.data.PodcastPageData
import ir.velravan.nativeapp.data.PodcastShow
import ir.velravan.nativeapp.data.SessionLimitDevice
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.UserProfile

/**
 * Holds the observable UI state: each value is kept in a Compose state holder
 * and exposed through a property whose setter stays inside the class or module.
 */
class AppController(
    context: Context,
    val isTv: Boolean = false,
) {
    /**
     * The first declared AppScreen entry is the starting screen, so reordering the enum changes
     * where the app opens.
     */
    var screen by mutableStateOf(AppScreen.entries.first()); internal set
    var showIntro by mutableStateOf(false); internal set
    var isReplayIntro by mutableStateOf(false)
        private set

    /**
     * The order of MainTab entries decides the initial tab, as with screen.
     */
    var mainTab by mutableStateOf(MainTab.entries.first()); internal set
    /**
     * Routes must be pushed and popped by assigning a new list, because Compose only notices a new
     * value being assigned.
     */
    var detailStack by mutableStateOf<List<Route>>(emptyList())
        private set
    /**
     * The last element is the top of the stack; this is null when the stack is empty, meaning no
     * detail route is open.
     */
    val currentRoute: Route? get() = detailStack.lastOrNull()

    var pendingMobile by mutableStateOf("")
        private set
    var isLoading by mutableStateOf(false)
        private set

    var activeSessions by mutableStateOf<List<SessionLimitDevice>>(emptyList())
        private set

    /**
     * Null means no message is pending.
     */
    var toastMessage by mutableStateOf<String?>(null)
        private set

    var home by mutableStateOf<HomeData?>(null)
        private set

    var homeLoading by mutableStateOf(false)
        private set

    var homeError by mutableStateOf<String?>(null)
        private set

    var appUpdateInfo by mutableStateOf<AppUpdateInfo?>(null)
        private set

    /**
     * The first TrendPeriod entry is the default period before any selection.
     */
    var trendPeriod by mutableStateOf(TrendPeriod.entries.first())
        private set

    var trendItems by mutableStateOf<List<Song>>(emptyList())
        private set

    var trendLoading by mutableStateOf(false)
        private set

    var trendError by mutableStateOf<String?>(null)
        private set

    var trendLoadingMore by mutableStateOf(false)
        private set

    var trendHasMore by mutableStateOf(false)
        private set

    var podcastPage by mutableStateOf<PodcastPageData?>(null)
        private set

    var podcastLoading by mutableStateOf(false)
        private set

    var podcastError by mutableStateOf<String?>(null)
        private set

    var podcastSearchShows by mutableStateOf<List<PodcastShow>>(emptyList())
        private set

    var podcastSearchEpisodes by mutableStateOf<List<Song>>(emptyList())
        private set

    var podcastSearchLoading by mutableStateOf(false)
        private set

    var podcastSearchQuery by mutableStateOf("")
        private set

    var podcastCategoryShows by mutableStateOf<List<PodcastShow>>(emptyList())
        private set

    var podcastCategoryLoading by mutableStateOf(false)
        private set

    var podcastCategoryTitle by mutableStateOf("")
        private set

    var podcastDetail by mutableStateOf<PodcastShow?>(null)
        private set

    var podcastEpisodes by mutableStateOf<List<Song>>(emptyList())
        private set

    var podcastEpisodesLoading by mutableStateOf(false)
        private set

    var podcastEpisodesLoadingMore by mutableStateOf(false)
        private set

    var podcastEpisodesError by mutableStateOf<String?>(null)
        private set

    /**
     * This is a plain field, not Compose state. A change to it alone notifies no reader of
     * podcastHasMore or podcastTotalEpisodes; they are only notified when podcastEpisodes changes.
     */
    private var podcastEpisodeTotal = 0

    // An unknown total (0 or less) means more episodes may still be loaded.
    val podcastHasMore: Boolean
        get() = podcastEpisodeTotal <= 0 || podcastEpisodes.size < podcastEpisodeTotal

    /**
     * Falls back to the number of loaded episodes when the total is unknown. With a total of 0 and
     * 25 loaded this gives 25; with a total of 120 it gives 120 however many are loaded.
     */
    val podcastTotalEpisodes: Int
        get() = podcastEpisodeTotal.takeIf { it > 0 } ?: podcastEpisodes.size

    var recentPodcasts by mutableStateOf<List<Song>>(emptyList())
        private set
    var recentPodcastsLoading by mutableStateOf(false)
        private set
    var recentPodcastsLoadingMore by mutableStateOf(false)
        private set
    var recentPodcastsHasMore by mutableStateOf(false)
        private set
    var playlistPage by mutableStateOf<PlaylistPageData?>(null)
        private set
    var playlistPageLoading by mutableStateOf(false)
        private set
    var playlistPageError by mutableStateOf<String?>(null)
        private set
    var libraryQuery by mutableStateOf("")
        private set
    var playlistSearchResults by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var playlistSearchLoading by mutableStateOf(false)
        private set
    var playlistSearchLoadingMore by mutableStateOf(false)
        private set
    var playlistSearchHasMore by mutableStateOf(false)
        private set

    var playlistListItem by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var playlistListLoading by mutableStateOf(false)
        private set
    var playlistListError by mutableStateOf<String?>(null)
        private set

    var playlistDetail by mutableStateOf<PlaylistDetail?>(null)
        private set
    var playlistDetailLoading by mutableStateOf(false)
        private set
    var playlistDetailError by mutableStateOf<String?>(null)
        private set
    var playlistSongsSortBy by mutableStateOf("")
        private set
    var playlistSongsSortOrder by mutableStateOf("")
        private set

    var playlistChildren by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var playlistChildrenLoading by mutableStateOf(false)
        private set

    var myPlaylists by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var myPlaylistsLoading by mutableStateOf(false)
        private set
    var myPlaylistsError by mutableStateOf<String?>(null)
        private set

    var followedPlaylists by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var followedPlaylistsLoading by mutableStateOf(false)
        private set
    var followedPlaylistsError by mutableStateOf<String?>(null)
        private set

    var profile by mutableStateOf<UserProfile?>(null)
        private set
    var profileLoading by mutableStateOf(false)
        private set
    var profileError by mutableStateOf<String?>(null)
        private set
    var profileSaving by mutableStateOf(false)
        private set

    var devices by mutableStateOf<List<DeviceSession>>(emptyList())
        private set
    var devicesLoading by mutableStateOf(false)
        private set
    var devicesError by mutableStateOf<String?>(null)
        private set

    /**
     * These lists have internal setters, so other code in the module may replace them; each
     * replacement notifies observers.
     */
    var likedSongs by mutableStateOf<List<Song>>(emptyList())
        internal set
    var savedSongs by mutableStateOf<List<Song>>(emptyList())
        internal set

    var songsListLoading by mutableStateOf(false)
        private set
    var songsListLoadingMore by mutableStateOf(false)
        private set
    var songsListError by mutableStateOf<String?>(null)
        private set
    var songsListHasMore by mutableStateOf(false)
        private set

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and only
     * this class can assign it.
     */
    lateinit var player: PlaybackController
        private set
}
