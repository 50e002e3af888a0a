package ir.velravan.nativeapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.CachedTrackStore
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * Holds the app's screen state as Compose snapshot state, so composables that read these
 * properties recompose when they are assigned. Plain `var`s and plain collections in this class
 * are not observed, and changing them alone does not redraw anything.
 */
class AppController(
    composeContext: Context,
    private val player: PlaybackController,
) {
    /**
     * OTP_RESEND_SECONDS is 120 seconds, which is a two-minute wait before another code can be
     * requested.
     */
    companion object {
        const val MAX_ALLOWED_SESSIONS = 2
        const val OTP_LENGTH = 5
        const val OTP_RESEND_SECONDS = 120
    }

    /**
     * Evaluated once at construction. A device that reports the leanback feature is treated as a
     * TV for the controller's lifetime.
     */
    private val isTv: Boolean =
        composeContext.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    internal val prefs = AppPrefs(composeContext)
    internal val api = MelodiApi()
    internal val downloads = DownloadStore(composeContext)
    private val cachedTracks = CachedTrackStore(composeContext)
    private val network = NetworkMonitor(composeContext)
    /**
     * The constructor's context is not stored as a field. Only its application context is kept, so
     * the controller does not hold the context it was created with.
     */
    private val appContext = composeContext.applicationContext

    var screen by mutableStateOf(ScreenState.App)
    /**
     * Seeded from prefs once. Later changes to the stored preference do not update this value
     * unless it is assigned again.
     */
    var showIntro by mutableStateOf(prefs.shouldPlayIntro)
    var isReplayIntro by mutableStateOf(false)
    var mainTab by mutableStateOf(MainTab.Home)
    // Pushed detail screens; the last entry is the visible one.
    var detailStack by mutableStateOf<List<DetailScreen>>(emptyList())
    var pendingMobile by mutableStateOf<LaunchResult.NeedsAuth?>(null)
    private var onRequestStoragePermission: (() -> Unit)? = null
    private var updateInfoFetched = false
    /**
     * Starts true only when there are no stored credentials and the access token is null or blank.
     * For example, a blank token with no credentials means loading is shown.
     */
    var isLoading by mutableStateOf(!prefs.hasCredentials && prefs.accessToken.isNullOrBlank())
    private var activeSessions by mutableStateOf(0)
    /**
     * Coroutines here start on the main thread. The SupervisorJob stops one failed child from
     * cancelling its siblings or the scope.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var toastMessage by mutableStateOf<String?>(null)

    // --- OTP login state ---
    private var lastOtp: String? = null

    // --- Discover state ---
    var home by mutableStateOf<HomeData?>(null)
    var homeLoading by mutableStateOf(false)
    var homeError by mutableStateOf<String?>(null)

    // --- App update state ---
    var appUpdateInfo by mutableStateOf<AppUpdateInfo?>(null)
    /**
     * A separate client created per controller, distinct from any client `api` uses.
     */
    private val updateClient = OkHttpClient()

    // --- Trend state ---
    var trendPeriod by mutableStateOf(TrendPeriods.Daily)
    var trendItems by mutableStateOf<List<Song>>(emptyList())
    var trendLoading by mutableStateOf(false)
    var trendError by mutableStateOf<String?>(null)
    // Per-period caches of loaded items and pagination.
    private val trendCache = mutableStateMapOf<String, List<Song>>()
    private val trendPageByPeriod = mutableMapOf<String, Int>()
    private val trendHasMoreByPeriod = mutableMapOf<String, Boolean>()
    /**
     * Page of the currently shown period, not observed.
     */
    private var trendPage = 0
    var trendLoadingMore by mutableStateOf(false)
    var trendHasMore by mutableStateOf(true)

    // --- Podcasts state ---
    var podcastPage by mutableStateOf<PodcastPageData?>(null)
    var podcastLoading by mutableStateOf(false)
    var podcastError by mutableStateOf<String?>(null)

    var podcastSearchShows by mutableStateOf<List<PodcastShow>>(emptyList())
    var podcastSearchEpisodes by mutableStateOf<List<PodcastEpisode>>(emptyList())
    var podcastSearchLoading by mutableStateOf(false)
    var podcastSearchQuery by mutableStateOf("")
    var podcastCategoryShows by mutableStateOf<List<PodcastShow>>(emptyList())
    var podcastCategoryLoading by mutableStateOf(false)
    var podcastCategoryTitle by mutableStateOf(CategoryTitle("", ""))

    // --- Podcast detail state ---
    var podcastDetail by mutableStateOf<PodcastShow?>(null)
    var podcastEpisodes by mutableStateOf<List<PodcastEpisode>>(emptyList())
    var podcastEpisodesLoading by mutableStateOf(false)
    var podcastEpisodesLoadingMore by mutableStateOf(false)
    var podcastEpisodesError by mutableStateOf<String?>(null)
    private var podcastEpisodePage = 0
    private var podcastEpisodeTotal = 0

    var recentPodcasts by mutableStateOf<List<PodcastEpisode>>(emptyList())
    var recentPodcastsLoading by mutableStateOf(false)
    var recentPodcastsLoadingMore by mutableStateOf(false)
    var recentPodcastsHasMore by mutableStateOf(true)
    private var recentPodcastsPage = 0
    private var recentPodcastsTotal = 0

    // --- Library state ---
    var playlistPage by mutableStateOf<PlaylistPageData?>(null)
    var playlistPageLoading by mutableStateOf(false)
    var playlistPageError by mutableStateOf<String?>(null)
    private var playlistReloadSeq = 0

    var libraryQuery by mutableStateOf("")
    var playlistSearchResults by mutableStateOf<List<Song>>(emptyList())
    var playlistSearchLoading by mutableStateOf(false)
    var playlistSearchLoadingMore by mutableStateOf(false)
    var playlistSearchHasMore by mutableStateOf(false)
    private var playlistSearchPage = 0
    private var playlistSearchTotal = 0
    private var playlistSearchQuery: String? = null
    /**
     * Plain counters, not snapshot state. Bumping them triggers no recomposition.
     */
    private var searchRequestId = 0
    private var searchTabRequestId = 0

    var playlistListItem by mutableStateOf<PlaylistItem?>(null)
    var playlistListLoading by mutableStateOf(false)
    var playlistListError by mutableStateOf<String?>(null)

    var playlistDetail by mutableStateOf<PlaylistDetail?>(null)
    var playlistDetailLoading by mutableStateOf(false)
    var playlistDetailError by mutableStateOf<String?>(null)

    var playlistSongsSortBy by mutableStateOf<String?>(null)
    var playlistSongsSortOrder by mutableStateOf<String?>(null)

    // Child playlists keyed by parent playlist slug.
    var playlistChildren by mutableStateOf<Map<String, List<PlaylistItem>>>(emptyMap())
    /**
     * Slugs of parents whose children are loading. The Set is read-only, so marking a slug means
     * assigning a new set, and that assignment notifies readers.
     */
    var playlistChildrenLoading by mutableStateOf<Set<String>>(emptySet())

    var myPlaylists by mutableStateOf<List<PlaylistItem>>(emptyList())
    var myPlaylistsLoading by mutableStateOf(false)
    var myPlaylistsError by mutableStateOf<String?>(null)

    var followedPlaylists by mutableStateOf<List<PlaylistItem>>(emptyList())
    var followedPlaylistsLoading by mutableStateOf(false)
    var followedPlaylistsError by mutableStateOf<String?>(null)

    var profile by mutableStateOf<JsonObject?>(null)
    var profileLoading by mutableStateOf(false)
    var profileError by mutableStateOf<String?>(null)
    var profileSaving by mutableStateOf(false)

    var devices by mutableStateOf<List<UserDevice>>(emptyList())
    var devicesLoading by mutableStateOf(false)
    var devicesError by mutableStateOf<String?>(null)

    var likedSongs by mutableStateOf<List<Song>>(emptyList())
    var savedSongs by mutableStateOf<List<Song>>(emptyList())

    var songsListLoading by mutableStateOf(false)
    var songsListLoadingMore by mutableStateOf(false)
    var songsListError by mutableStateOf<String?>(null)
    var songsListHasMore by mutableStateOf(false)
    private var songsListPage = 0
    private var songsListTotal = 0

    var followedArtists by mutableStateOf<List<Artist>>(emptyList())
    var followedArtistsLoading by mutableStateOf(false)
    var followedArtistsError by mutableStateOf<String?>(null)

    var pendingAvatarUrl by mutableStateOf<String?>(null)
    var pendingAvatarMediaId by mutableStateOf<String?>(null)
    var avatarUploading by mutableStateOf(false)

    var downloadedSongs by mutableStateOf<List<Song>>(emptyList())
    // songId -> download progress while a download is in flight.
    val downloadProgress = mutableStateMapOf<String, Int>()
    /**
     * Plain field. Setting it does not show anything by itself.
     */
    private var pendingDownloadSong: Song? = null

    var cachedSongs by mutableStateOf<List<Song>>(emptyList())
    /**
     * Initial connectivity snapshot. It stays at this value until reassigned.
     */
    var isOnline by mutableStateOf(network.isOnline)

    // --- Recently played songs ---
    var recentSongs by mutableStateOf<List<Song>>(emptyList())
    var recentSongsLoading by mutableStateOf(false)
    var recentSongsLoadingMore by mutableStateOf(false)
    var recentSongsError by mutableStateOf<String?>(null)
    var recentSongsHasMore by mutableStateOf(false)
    private var recentSongsPage = 0
    private var recentSongsTotal = 0

    // --- See All state ---
    var seeAllSongs by mutableStateOf<List<Song>>(emptyList())
    var seeAllPlaylists by mutableStateOf<List<Map<String, String>>>(emptyList())
    var seeAllArtists by mutableStateOf<List<Map<String, String>>>(emptyList())
    var seeAllComments by mutableStateOf<List<Map<String, String>>>(emptyList())
    var seeAllLoading by mutableStateOf(false)
    var seeAllError by mutableStateOf<String?>(null)

    // --- Artist detail state ---
    var artistDetail by mutableStateOf<Artist?>(null)
    var artistSongs by mutableStateOf<List<Song>>(emptyList())
    var artistSongsFor by mutableStateOf<String?>(null)
    var artistSongsTotal by mutableStateOf(0)
    var artistAlbums by mutableStateOf<List<Artist>>(emptyList())
    var artistAlbumsFor by mutableStateOf<String?>(null)
    var artistAllAlbums by mutableStateOf<List<Map<String, Any>>>(emptyList())
    var artistAllAlbumsLoading by mutableStateOf(false)
    var artistAllAlbumsError by mutableStateOf<String?>(null)
    var artistAlbumsTotal by mutableStateOf(0)
    var artistFollowBusy by mutableStateOf(false)
    var artistDetailLoading by mutableStateOf(false)
    var artistDetailError by mutableStateOf<String?>(null)

    var albumDetail by mutableStateOf<Artist?>(null)
    var albumSongs by mutableStateOf<List<Song>>(emptyList())
    var albumDetailLoading by mutableStateOf(false)
    var albumDetailError by mutableStateOf<String?>(null)

    var albumList by mutableStateOf<List<Artist>>(emptyList())
    var albumListLoading by mutableStateOf(false)
    var albumListError by mutableStateOf<String?>(null)

    // --- Search state ---
    var searchQuery by mutableStateOf("")
    var searchTab by mutableStateOf(SearchTabKind.Songs)
    var searchResults by mutableStateOf<List<Song>>(emptyList())
    var searchLoading by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)
    var searchRecents by mutableStateOf<List<SearchRecent>>(emptyList())
    var searchFeatured by mutableStateOf<List<Song>>(emptyList())
    var searchFeaturedLoading by mutableStateOf(false)

    // --- Subscription state ---
    var subscriptionOpen by mutableStateOf(false)
    var subscriptionStep by mutableStateOf(SubscriptionStep.Plans)
    var subscriptionPlans by mutableStateOf<List<SubscriptionPlan>>(emptyList())
    var selectedSubscriptionPlanId by mutableStateOf<String?>(null)
    var subscriptionGift by mutableStateOf(false)
    var subscriptionRecipient by mutableStateOf("")
    var subscriptionLoading by mutableStateOf(false)
    var subscriptionError by mutableStateOf<String?>(null)
    var subscriptionCatalogWarning by mutableStateOf<String?>(null)
    var subscriptionSubmitting by mutableStateOf(false)
    var subscriptionInvoice by mutableStateOf<SubscriptionInvoice?>(null)
    var subscriptionDiscountInput by mutableStateOf("")
    var subscriptionDiscountLoading by mutableStateOf(false)
    var subscriptionInvoiceError by mutableStateOf<String?>(null)
    var subscriptionPaying by mutableStateOf(false)
    var paymentStatus by mutableStateOf<PaymentStatus?>(null)
    var paymentSummary by mutableStateOf<PaymentSummary?>(null)
    var paymentError by mutableStateOf<String?>(null)
    private var pendingPaymentOrderId: String? = null
    private var pendingAnnualDiscountClaim = false
    var subscriptionExitOfferVisible by mutableStateOf(false)
    var subscriptionExitOfferSecondsLeft by mutableStateOf(0)
    /**
     * Phase and timer are plain fields. A running timer Job should be cancelled before another is
     * stored here, or both keep running.
     */
    private var subscriptionExitOfferPhase: SubscriptionExitOfferPhase = SubscriptionExitOfferPhase.Visible
    private var subscriptionExitOfferTimer: Job? = null

    // --- Player cover offer state ---
    var playerCoverOfferVisible by mutableStateOf(false)
    var playerCoverOfferSecondsLeft by mutableStateOf(0)
    var playerCoverOfferRenewal by mutableStateOf<PlayerCoverRenewalInfo?>(null)
    var playerCoverOfferTrackId by mutableStateOf<String?>(null)
    /**
     * Plain set of Ints. Additions are not observed and survive only while this controller exists.
     */
    private val playerCoverOfferTriggered = mutableSetOf<Int>()
    private var playerCoverOfferTimer: Job? = null

    // --- Suggested-songs state ---
    var suggestedSongs by mutableStateOf<List<Song>>(emptyList())
    var suggestedLoading by mutableStateOf(false)
    private var suggestedFor: String? = null

    // --- Player comments + emoji reactions ---
    var playerComments by mutableStateOf<List<Map<String, String>>>(emptyList())
    var playerCommentsLoading by mutableStateOf(false)
    var playerCommentsError by mutableStateOf<String?>(null)
    // Id of the comment whose reaction request is in flight.
    var commentReactionBusyId by mutableStateOf<String?>(null)
    var emojiStats by mutableStateOf<EmojiStats?>(null)
    var emojiStatsLoading by mutableStateOf(false)
    var emojiSubmitting by mutableStateOf(false)
    private var emojiFor: String? = null
    private var commentsFor: String? = null

    var loginPrompt by mutableStateOf(LoginPromptState())

    var paywallOpen by mutableStateOf(false)
    var paywallForDownload by mutableStateOf(false)

    /**
     * Seeded from the stored limit flag at construction.
     */
    var hasLimitHit by mutableStateOf(prefs.hasSubscribeLimit)

    /**
     * toMutableSet returns a new set. Edits here do not reach prefs unless they are saved back
     * explicitly.
     */
    private var guestPlayedIds: MutableSet<String> = prefs.loadGuestPlayedIds().toMutableSet()

    var sendingComment by mutableStateOf(false)

    // --- Reactive track state ---
    private val dislikedOverrides = mutableStateMapOf<String, Boolean>()
    internal val likedOverrides = mutableStateMapOf<String, Boolean>()
    internal val savedOverrides = mutableStateMapOf<String, Boolean>()

    // --- Paginated list state ---
    private val pagingStates = mutableStateMapOf<String, PagingState>()

}
