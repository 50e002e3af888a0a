package ir.velravan.nativeapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.CachedTrackStore
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.SearchResults
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.applyAccentIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class AppController(context: Context, isTv: Boolean) {
    /**
     * The flag is kept as a private field so later methods can read it after construction.
     */
    private val isTv = isTv

    /**
     * Only the application context is kept as a field, so this long-lived controller does not hold
     * on to an Activity.
     */
    private val appContext = context.applicationContext

    // ── Services / data layer ────────────────────────────────────────────
    val prefs = AppPrefs(context)
    val api = MelodiApi()
    val downloads = DownloadStore(context, prefs)
    private val cachedTracks = CachedTrackStore(context, prefs)

    /** Connectivity monitor. */
    private val network = NetworkMonitor(context)

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     * Dispatchers.Main makes the Compose state writes inside them happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The callbacks capture this controller. They read and write its state (paywallOpen, the guest
     * play set, cached songs) whenever the player calls them.
     */
    val player: PlaybackController = PlaybackController(
        context = context,
        prefs = prefs,
        api = api,
        showToast = { message -> showToast(message) },
        onTrackRecorded = { song ->
            recordGuestPlay(song.id)
            recordCachedSong(song)
        },
        onPreviewEnded = { onPlaybackPaywall() },
        guestCanPlay = { song -> guestCanPlay(song) },
        // A signed-in user with a restricted session may not stream: the
        // paywall is opened and false is returned.
        streamAllowed = {
            if (!isAuthenticated() || !isPaywallRestricted()) {
                // Guests and sessions that are not restricted pass this check. Guest limits go
                // through the separate guestCanPlay callback.
                true
            } else {
                paywallOpen = true
                false
            }
        },
        isOnline = { network.isOnline() },
    )

    // ── Navigation / global chrome ────────────────────────────────────────
    var screen by mutableStateOf(AppScreen.Home)
    var showIntro by mutableStateOf(false)
    var isReplayIntro by mutableStateOf(false)
    var mainTab by mutableStateOf(MainTab.Home)
    var detailStack by mutableStateOf<List<Detail>>(emptyList())
    var pendingMobile by mutableStateOf<String?>(null)
    var isLoading by mutableStateOf(false)
    var activeSessions by mutableStateOf<ActiveSessions?>(null)
    var toastMessage by mutableStateOf<String?>(null)

    // ── Home ──────────────────────────────────────────────────────────────
    var home by mutableStateOf<HomeFeed?>(null)
    var homeLoading by mutableStateOf(false)
    var homeError by mutableStateOf<String?>(null)

    var appUpdateInfo by mutableStateOf<AppUpdateInfo?>(null)
    /**
     * Each timeout is 5 seconds. callTimeout also caps the whole call, connect plus read, at 5
     * seconds, so an update check cannot stall longer than that.
     */
    private val updateClient = OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    // ── Melodi Trend ──────────────────────────────────────────────────────
    var trendPeriod by mutableStateOf(TrendPeriod.Day)
    var trendItems by mutableStateOf<List<Song>>(emptyList())
    var trendLoading by mutableStateOf(false)
    var trendError by mutableStateOf<String?>(null)

    /** Cached trend songs per period. */
    private val trendCache = androidx.compose.runtime.mutableStateMapOf<String, List<Song>>()
    /**
     * The period key here is the same string key trendCache uses. The page number and the has-more
     * flag are tracked separately for each period.
     */
    private val trendPageByPeriod = mutableMapOf<String, Int>()
    private val trendHasMoreByPeriod = mutableMapOf<String, Boolean>()
    var trendLoadingMore by mutableStateOf(false)
    /**
     * This mirrors the has-more entry of the current period, for the UI to observe. The per-period
     * map itself is not Compose state.
     */
    var trendHasMore by mutableStateOf(false)

    // ── Discovery / library / profile surfaces ───────────────────────────
    var podcastPage by mutableStateOf<PodcastPage?>(null)
    var podcastLoading by mutableStateOf(false)
    var podcastError by mutableStateOf<String?>(null)
    var podcastSearchShows by mutableStateOf<List<PodcastAlbum>>(emptyList())
    var podcastSearchEpisodes by mutableStateOf<List<PodcastEpisode>>(emptyList())
    var podcastSearchLoading by mutableStateOf(false)
    var podcastSearchQuery by mutableStateOf("")
    var podcastCategoryShows by mutableStateOf<List<PodcastAlbum>>(emptyList())
    var podcastCategoryLoading by mutableStateOf(false)
    var podcastCategoryTitle by mutableStateOf<String?>(null)
    var podcastDetail by mutableStateOf<PodcastAlbum?>(null)
    var podcastEpisodes by mutableStateOf<List<PodcastEpisode>>(emptyList())
    var podcastEpisodesLoading by mutableStateOf(false)
    var podcastEpisodesLoadingMore by mutableStateOf(false)
    var podcastEpisodesError by mutableStateOf<String?>(null)
    private var recentPodcasts by mutableStateOf<List<PodcastAlbum>>(emptyList())
    private var recentPodcastsLoading by mutableStateOf(false)
    private var recentPodcastsLoadingMore by mutableStateOf(false)
    private var recentPodcastsHasMore by mutableStateOf(false)

    var playlistPage by mutableStateOf<PlaylistPage?>(null)
    var playlistPageLoading by mutableStateOf(false)
    var playlistPageError by mutableStateOf<String?>(null)
    var libraryQuery by mutableStateOf("")
    var playlistSearchResults by mutableStateOf<List<Playlist>>(emptyList())
    var playlistSearchLoading by mutableStateOf(false)
    var playlistSearchLoadingMore by mutableStateOf(false)
    var playlistSearchHasMore by mutableStateOf(false)
    private var playlistSearchQuery = ""
    var playlistListItem by mutableStateOf<List<Playlist>>(emptyList())
    var playlistListLoading by mutableStateOf(false)
    var playlistListError by mutableStateOf<String?>(null)

    var playlistDetail by mutableStateOf<Playlist?>(null)
    var playlistDetailLoading by mutableStateOf(false)
    var playlistDetailError by mutableStateOf<String?>(null)
    /**
     * The sort defaults to "velravan", descending. Both values are nullable, so null is also
     * accepted.
     */
    var playlistSongsSortBy by mutableStateOf<String?>("velravan")
    var playlistSongsSortOrder by mutableStateOf<String?>("desc")
    var playlistChildren by mutableStateOf<List<Playlist>>(emptyList())
    var playlistChildrenLoading by mutableStateOf(false)

    var myPlaylists by mutableStateOf<List<Playlist>>(emptyList())
    var myPlaylistsLoading by mutableStateOf(false)
    var myPlaylistsError by mutableStateOf<String?>(null)
    var followedPlaylists by mutableStateOf<List<Playlist>>(emptyList())
    var followedPlaylistsLoading by mutableStateOf(false)
    var followedPlaylistsError by mutableStateOf<String?>(null)

    var profile by mutableStateOf<Profile?>(null)
    var profileLoading by mutableStateOf(false)
    var profileError by mutableStateOf<String?>(null)
    var profileSaving by mutableStateOf(false)
    var devices by mutableStateOf<List<DeviceDto>>(emptyList())
    var devicesLoading by mutableStateOf(false)
    var devicesError by mutableStateOf<String?>(null)
    private var likedSongs by mutableStateOf<List<Song>>(emptyList())
    var savedSongs by mutableStateOf<List<Song>>(emptyList())
    private var songsListLoading by mutableStateOf(false)
    private var songsListLoadingMore by mutableStateOf(false)
    private var songsListError by mutableStateOf<String?>(null)
    private var songsListHasMore by mutableStateOf(false)
    private var followedArtists by mutableStateOf<List<Artist>>(emptyList())
    var followedArtistsLoading by mutableStateOf(false)
    var followedArtistsError by mutableStateOf<String?>(null)
    private var pendingAvatarUrl by mutableStateOf<String?>(null)
    private var pendingAvatarMediaId by mutableStateOf<String?>(null)
    private var avatarUploading by mutableStateOf(false)

    // ── Downloads / offline ──────────────────────────────────────────────
    var downloadedSongs by mutableStateOf<List<Song>>(emptyList())
    /**
     * This map is keyed by string, and each value is an Int progress figure. As a snapshot state
     * map, one entry's update reaches the UI without replacing the whole map.
     */
    val downloadProgress = androidx.compose.runtime.mutableStateMapOf<String, Int>()
    var cachedSongs by mutableStateOf<List<Song>>(emptyList())

    /** Seeded from the network monitor at startup. */
    var isOnline by mutableStateOf(network.isOnline())

    // ── Recent songs ─────────────────────────────────────────────────────
    private var recentSongs by mutableStateOf<List<Song>>(emptyList())
    var recentSongsLoading by mutableStateOf(false)
    var recentSongsLoadingMore by mutableStateOf(false)
    var recentSongsError by mutableStateOf<String?>(null)
    var recentSongsHasMore by mutableStateOf(false)

    // ── See-all surfaces ─────────────────────────────────────────────────
    var seeAllSongs by mutableStateOf<List<Song>>(emptyList())
    var seeAllPlaylists by mutableStateOf<List<Playlist>>(emptyList())
    var seeAllArtists by mutableStateOf<List<Artist>>(emptyList())
    var seeAllComments by mutableStateOf<List<Comment>>(emptyList())
    var seeAllLoading by mutableStateOf(false)
    var seeAllError by mutableStateOf<String?>(null)

    // ── Artist / album ───────────────────────────────────────────────────
    var artistDetail by mutableStateOf<ArtistData?>(null)
    var artistSongs by mutableStateOf<List<Song>>(emptyList())
    var artistSongsFor by mutableStateOf<String?>(null)
    var artistSongsTotal by mutableStateOf(0)

    // ── Artist page sub-resources ────────────────────────────────────────
    var artistAlbums by mutableStateOf<List<SimpleAlbum?>>(emptyList())
    var artistAlbumsFor by mutableStateOf<String?>(null)
    var artistAllAlbums by mutableStateOf<List<SimpleAlbum?>>(emptyList())
    var artistAllAlbumsLoading by mutableStateOf(false)
    var artistAllAlbumsError by mutableStateOf<String?>(null)
    var artistAlbumsTotal by mutableStateOf(0)
    var artistFollowBusy by mutableStateOf(false)
    var artistDetailLoading by mutableStateOf(false)
    var artistDetailError by mutableStateOf<String?>(null)

    // ── Album detail ────────────────────────────────────────────────────
    var albumDetail by mutableStateOf<ResolvedAlbum?>(null)
    var albumSongs by mutableStateOf<List<Song>>(emptyList())
    var albumDetailLoading by mutableStateOf(false)
    var albumDetailError by mutableStateOf<String?>(null)

    // ── Album list ──────────────────────────────────────────────────────
    var albumList by mutableStateOf<List<SimpleAlbum?>>(emptyList())
    var albumListLoading by mutableStateOf(false)
    var albumListError by mutableStateOf<String?>(null)

    // ── Search ────────────────────────────────────────────────────────────
    var searchQuery by mutableStateOf("")
    var searchTab by mutableStateOf(SearchTab.Artists)
    var searchResults by mutableStateOf(SearchResults())
    var searchLoading by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)
    var searchRecents by mutableStateOf<List<String>>(emptyList())
    var searchFeatured by mutableStateOf<List<Song>>(emptyList())
    var searchFeaturedLoading by mutableStateOf(false)

    // ── Subscription / payment ────────────────────────────────────────────
    var subscriptionOpen by mutableStateOf(false)
    var subscriptionStep by mutableStateOf(SubscriptionStep.Purchase)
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
    var paymentStatus by mutableStateOf(PaymentStatus.Pending)
    var paymentSummary by mutableStateOf<String?>(null)
    var paymentError by mutableStateOf<String?>(null)
    var subscriptionExitOfferVisible by mutableStateOf(false)
    /**
     * The countdown starts at 10 * 60 = 600 seconds.
     */
    var subscriptionExitOfferSecondsLeft by mutableStateOf(10 * 60)
    private var subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Pending

    // ── Player cover offer ───────────────────────────────────────────────
    var playerCoverOfferVisible by mutableStateOf(false)
    /**
     * The cover offer countdown starts at 15 seconds.
     */
    var playerCoverOfferSecondsLeft by mutableStateOf(15)
    var playerCoverOfferRenewal by mutableStateOf(false)
    var playerCoverOfferTrackId by mutableStateOf<String?>(null)
    /**
     * This is a plain set, not Compose state. Adding to it does not recompose anything, and adding
     * an id twice has no effect.
     */
    private val playerCoverOfferTriggered = mutableSetOf<String>()

    // ── Suggested songs / comments ───────────────────────────────────────
    var suggestedSongs by mutableStateOf<List<Song>>(emptyList())
    var suggestedLoading by mutableStateOf(false)
    var playerComments by mutableStateOf<List<Comment>>(emptyList())
    var playerCommentsLoading by mutableStateOf(false)
    var playerCommentsError by mutableStateOf<String?>(null)

    private var commentReactionBusyId by mutableStateOf<String?>(null)

    var emojiStats by mutableStateOf<List<EmojiReactionStat>>(emptyList())
    var emojiStatsLoading by mutableStateOf(false)
    private var emojiSubmitting by mutableStateOf(false)

    var loginPrompt by mutableStateOf<LoginPromptReason?>(null)
    var paywallOpen by mutableStateOf(false)
    var paywallForDownload by mutableStateOf(false)
    /**
     * This is seeded from prefs, so a limit hit in an earlier run is still in effect after
     * restart.
     */
    var hasLimitHit by mutableStateOf(prefs.hasLimitHit)
    /**
     * The stored value is comma-separated. Blank pieces are dropped and duplicates fold into the
     * set. For example, "a,,b,a" gives {a, b}, and a null or empty pref gives an empty set.
     */
    private val guestPlayedIds = (prefs.guestPlayedIds?.split(",")?.filter { it.isNotBlank() }
        ?.toMutableSet()) ?: mutableSetOf()
    private var sendingComment by mutableStateOf(false)

    /**
     * These override maps are keyed by id. Being snapshot state maps, changing one entry
     * recomposes the readers of that map.
     */
    private val dislikedOverrides = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()

    private val likedOverrides = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()

    private val savedOverrides = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()

    /**
     * Each PagingScope holds its own cursor, so comment and reply paging never overwrite each
     * other.
     */
    private val pagingStates =
        androidx.compose.runtime.mutableStateMapOf<PagingScope, CommentPagingState>()

    /**
     * Kotlin runs property initializers and init blocks in source order. This block comes after
     * every declaration above, so each state holder it writes already exists.
     */
    init {
        applyAccentIndex(prefs.accentIndex)
        // This is set before prepareBaseUrl runs further down, so a base URL change made during
        // startup is written back to prefs.
        api.onBaseUrlChanged = { value -> prefs.apiBaseUrl = value }
        // Downloaded and cached songs are read from local storage before the online check. They
        // are filled in even when the app starts offline.
        downloadedSongs = downloads.list()
        cachedSongs = cachedTracks.list()
        // Recent searches are stored one per line. Blank lines are dropped, and a null pref gives
        // an empty list.
        searchRecents = prefs.searchRecents?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
        // React to connectivity changes.
        network.onChanged = { online ->
            scope.launch { onNetworkChanged(online) }
        }
        // Handle a rejected session reported by the API.
        api.onUnauthorized = { scope.launch { onUnauthorized() } }
        // run gives the offline branch a return@run target. That exits only this block, not the
        // constructor.
        run {
            // Offline at launch: skip the network and show the offline screen.
            if (!network.isOnline()) {
                // The offline branch returns before the token check, loadUpdateInfo and loadHome.
                // At launch with no connection, no request is made from here.
                showIntro = false
                screen = AppScreen.Offline
                return@run
            }
            // Drop an expired session before the home screen loads.
            if (prefs.authToken != null && isJwtExpired(prefs.authToken)) {
                prefs.authToken = null
                prefs.mobile = null
                showToast("نشست شما منقضی شده است. دوباره وارد شوید.")
            }
            showIntro = false
            screen = AppScreen.Home
            loadUpdateInfo()
            // These steps run one after another in one coroutine. The base URL is prepared before
            // the first home request, and the profile loads only after loadHome returns.
            scope.launch {
                api.prepareBaseUrl(prefs.apiBaseUrl)
                loadHome()
                if (isAuthenticated()) loadProfile()
            }
        }
    }

}

/** Which comment list a [CommentPagingState] cursor belongs to. */
private enum class PagingScope { Comments, Replies }

// ── Data ─────────────────────────────────────────────────────────────────

data class HomeFeed(
    val banners: List<Banner>,
    val quickPicks: List<Song>,
    val trending: List<Song>,
    val mostPlayed: List<Song>,
    val newReleases: List<Song>,
    val topPlaylists: List<Playlist>,
    val topArtists: List<Artist>,
    val topComments: List<Comment>,
    val totalUsers: Int,
    val sections: List<HomeSectionInfo> = emptyList(),
)

// ── Subscription / payment ────────────────────────────────────────────────

enum class SubscriptionStep { Purchase, Summary, Payment }

/**
 * Success and VerifiedOnly are separate final states, so UI code must handle both.
 */
enum class PaymentStatus { Pending, Verifying, Success, VerifiedOnly, Failed }
/**
 * The exit offer starts in Pending. This field is plain, not Compose state, so changing it does
 * not recompose.
 */
private enum class SubscriptionExitOfferPhase { Pending, Auto, Manual }

/**
 * price and discountPrice are nullable and may be missing. durationType defaults to an empty
 * string and durationCount defaults to 1.
 */
data class SubscriptionPlan(
    val id: String,
    val title: String,
    val specialLabel: String?,
    val priceLabel: String?,
    val originalPriceLabel: String?,
    val dailyPriceLabel: String?,
    val durationDays: Int,
    val price: Double?,
    val discountPrice: Double?,
    val durationType: String = "",
    val durationCount: Int = 1,
)

data class SubscriptionPromo(val id: String, val promoCode: String)

/**
 * All amounts are Doubles. promo is null when no promo is attached.
 */
data class SubscriptionInvoice(
    val grandTotal: Double,
    val baseAmount: Double,
    val originalPrice: Double,
    val discountAmount: Double,
    val taxAmount: Double,
    val sellerTotal: Double,
    val promo: SubscriptionPromo?,
)

/** One parsed reaction-stats row. */
data class EmojiReactionStat(
    val emoji: String,
    val count: Int,
)

/** Pagination state of a comment list. */
data class CommentPagingState(
    val page: Int = 1,
    val perPage: Int = 5,
    val hasNextPage: Boolean = true,
    val totalComments: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
)
