/*
 * Holds the app's screen state as Compose snapshot state and runs the user actions that reach the
 * network or storage. A public method checks sign-in, subscription or paging guards on the main
 * thread, launches a coroutine in scope, runs the request on Dispatchers.IO through extension
 * helpers and writes the parsed result back into the observable fields the UI reads. Paged lists
 * keep their cursor either in dedicated page/total/hasMore fields or in a PagingState stored under
 * a string key in pagingStates, and pageHasMore decides whether another page exists. Navigation is
 * a main tab plus a stack of Route entries, and the subscription flow moves from Purchase to
 * Invoice to Payment. Guest plays, the limit flag, search recents and the token persist in
 * AppPrefs, and the init block, declared last, reads them to pick the start screen.
 */
package ir.velravan.nativeapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import ir.velravan.nativeapp.data.AlbumDetail
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.AppUpdateInfo
import ir.velravan.nativeapp.data.ArtistDetail
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.CachedTrackStore
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.DeviceSession
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.nativeapp.data.EmojiStat
import ir.velravan.nativeapp.data.HomeData
import ir.velravan.nativeapp.data.HomeRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.PaymentSummary
import ir.velravan.nativeapp.data.PaywallException
import ir.velravan.nativeapp.data.PlaylistDetail
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.PlaylistPageData
import ir.velravan.nativeapp.data.PodcastCategory
import ir.velravan.nativeapp.data.PodcastPageData
import ir.velravan.nativeapp.data.PodcastShow
import ir.velravan.nativeapp.data.SearchResults
import ir.velravan.nativeapp.data.SessionLimitDevice
import ir.velravan.nativeapp.data.SessionLimitException
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.SubscriptionCycle
import ir.velravan.nativeapp.data.SubscriptionInvoiceData
import ir.velravan.nativeapp.data.SubscriptionPlan
import ir.velravan.nativeapp.data.UserProfile
import ir.velravan.nativeapp.data.arrayOrNull
import ir.velravan.nativeapp.data.doubleOrNull
import ir.velravan.nativeapp.data.intOrNull
import ir.velravan.nativeapp.data.objOrNull
import ir.velravan.nativeapp.data.objects
import ir.velravan.nativeapp.data.stringOrNull
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.data.unwrapData
import ir.velravan.nativeapp.ui.theme.applyAccentIndex
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Discounted annual price in rials. It equals the payable total that purchaseSubscription sets
 * when the annual plan is bought at its secondary price.
 */
private const val ANNUAL_OFFER_PRICE_RIAL = 4_990_000L

/**
 * Regular annual price in rials. For that offer the amount saved is this price minus the offer
 * price: 9,900,000 − 4,990,000 = 4,910,000.
 */
private const val ANNUAL_REGULAR_PRICE_RIAL = 9_900_000L

private const val GIFT_SUBSCRIPTION_DISCOUNT_CODE = "MELODIBOXSUB20"

/**
 * Number of distinct songs a guest may play. guestCanPlay checks the recorded ids against the same
 * count of 3.
 */
private const val GUEST_UNIQUE_PLAY_LIMIT = 3

/**
 * Keys into pagingStates. The see-all, followed-playlists, artist-songs and artist-albums keys
 * equal the literals their loaders pass to setPaging. The album-list, playlist-list,
 * playlist-detail and playlist-children keys are the prefixes that albumListKey, playlistListKey
 * and the playlist loaders extend with a tag, a kind or an id.
 */
private const val PAGING_ALBUM_LIST = "album:list"

private const val PAGING_ARTIST_ALBUMS = "artist:albums"

private const val PAGING_ARTIST_SONGS = "artist:songs"

private const val PAGING_FOLLOWED_PLAYLISTS = "followed:playlists"

private const val PAGING_LIKED_SONGS = "account:liked"

private const val PAGING_PLAYLIST_CHILDREN = "playlist:children"

private const val PAGING_PLAYLIST_DETAIL = "playlist:detail"

private const val PAGING_PLAYLIST_LIST = "playlist:list"

private const val PAGING_RECENT_PODCASTS = "podcast:recent"

private const val PAGING_RECENT_SONGS = "account:recent"

private const val PAGING_SAVED_SONGS = "account:saved"

private const val PAGING_SEEALL_ARTISTS = "seeall:artists"

private const val PAGING_SEEALL_COMMENTS = "seeall:comments"

private const val PAGING_SEEALL_SONGS = "seeall:songs"

private const val PAGING_TREND = "trend"

private const val UPDATE_FALLBACK_URL = "http://update-mirror.example/api-user/app-update.php"

private const val UPDATE_PRIMARY_URL = "https://update-host.example/link/refs/heads/main/update-native"

/**
 * isTv defaults to whether the device reports the leanback feature. When it is true,
 * openSubscription refuses to open the purchase flow and shows a toast instead.
 */
class AppController(
    context: Context,
    val isTv: Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
) {
    /**
     * The application context outlives any Activity. paySubscription starts the browser from it,
     * which is why that Intent carries FLAG_ACTIVITY_NEW_TASK, and loadUpdateInfo reads the
     * installed version name through it.
     */
    private val appContext = context.applicationContext

    // ── Services / data layer ────────────────────────────────────────────
    val prefs = AppPrefs(context)
    val api = MelodiApi()
    /**
     * Both stores share prefs with the controller. Their list() results are copied into
     * downloadedSongs and cachedSongs, which change only when the controller calls list() again
     * after a download, a removal or a play.
     */
    val downloads = DownloadStore(context, prefs)
    private val cachedTracks = CachedTrackStore(context, prefs)

    /** Connectivity monitor. */
    private val network = NetworkMonitor(context)

    /**
     * Main-dispatcher scope with a SupervisorJob, so one failed launch does not cancel its
     * siblings. Snapshot fields are written on the main thread, and blocking work moves to
     * Dispatchers.IO through withContext inside each launch.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The player reports back into this controller. Each started song is counted toward the guest
     * limit and recorded in the track cache. A server paywall opens the login prompt or the
     * paywall. canPlay applies the guest limit before playback starts, and isOnline reads the
     * connectivity monitor.
     */
    val player: PlaybackController = PlaybackController(
        context = context,
        prefs = prefs,
        api = api,
        notify = { message -> showToast(message) },
        onPlayStarted = { song ->
            recordGuestPlay(song.id)
            recordCachedSong(song)
        },
        onPaywall = { onPlaybackPaywall() },
        canPlay = { song -> guestCanPlay(song) },
        // A signed-in user with a restricted session may not stream: the
        // paywall is opened and false is returned.
        canResume = {
            if (!isAuthenticated || !isPaywallRestricted) {
                true
            } else {
                paywallOpen = true
                false
            }
        },
        isOnline = { network.isOnline },
    )

    /**
     * Separate client for the update check. Connect, read and whole-call timeouts are each 5
     * seconds, so an unreachable update host fails within that time and loadUpdateInfo simply
     * reports no update.
     */
    private val updateClient = OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * Screen and tab start at their first enum entries, Login and Home. The init block then
     * replaces the screen with Offline, Home or Login depending on connectivity and the stored
     * token.
     */
    var screen by mutableStateOf(AppScreen.entries.first()); internal set
    var showIntro by mutableStateOf(false); internal set
    /**
     * Marks an intro opened by replayIntro rather than the first-launch intro. markIntroSeen
     * clears both flags together.
     */
    var isReplayIntro by mutableStateOf(false)
        private set

    var mainTab by mutableStateOf(MainTab.entries.first()); internal set
    /**
     * Detail routes pushed over the current tab; the last entry is the visible route. The list is
     * always replaced with a new one rather than mutated, so each push or pop is a fresh snapshot
     * value that recomposes its readers.
     */
    var detailStack by mutableStateOf<List<Route>>(emptyList())
        private set
    val currentRoute: Route? get() = detailStack.lastOrNull()

    /**
     * Mobile number waiting for its OTP. requestOtp sets it; a successful verify, editMobile or
     * logout clears it. verifyOtp falls back to the Login screen when it is null.
     */
    var pendingMobile by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Devices listed by a SessionLimitException during login. It stays non-null while the user
     * must choose sessions to revoke before verifyOtp is retried with their ids.
     */
    var activeSessions by mutableStateOf<List<SessionLimitDevice>?>(null)
        private set

    /**
     * Current toast text. showToast clears it after 2.6 seconds unless a newer message has
     * replaced it.
     */
    var toastMessage by mutableStateOf<String?>(null)
        private set

    /**
     * home also acts as a cache. loadHome skips the request while it is non-null unless forced,
     * and verifyOtp and logout reset it to null so the next load fetches data for the new user.
     */
    var home by mutableStateOf<HomeData?>(null)
        private set

    var homeLoading by mutableStateOf(false)
        private set

    var homeError by mutableStateOf<String?>(null)
        private set

    /**
     * Non-null only when the remote version compares as newer than the installed one.
     */
    var appUpdateInfo by mutableStateOf<AppUpdateInfo?>(null)
        private set

    /**
     * Selected trend range. trendItems shows that range's list, and trendCache keeps every loaded
     * range so switching back needs no request.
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

    var podcastCategoryTitle by mutableStateOf<String?>(null)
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
     * Server total of the open show's episodes, 0 while unknown. loadMorePodcastEpisodes keeps the
     * previous value when a page reports no positive total.
     */
    private var podcastEpisodeTotal = 0

    // An unknown total (0 or less) means more episodes may still be loaded.
    val podcastHasMore: Boolean
        get() = podcastEpisodeTotal <= 0 || podcastEpisodes.size < podcastEpisodeTotal

    /**
     * Shows the server total when it is known, otherwise the count loaded so far. For example, a
     * total of 0 with 30 episodes loaded gives 30.
     */
    val podcastTotalEpisodes: Int
        get() = podcastEpisodeTotal.takeIf { it > 0 } ?: podcastEpisodes.size

    /**
     * History of played podcast episodes with its own page, total and hasMore. It is loaded only
     * for signed-in users.
     */
    var recentPodcasts by mutableStateOf<List<Song>>(emptyList())
        private set
    var recentPodcastsLoading by mutableStateOf(false)
        private set
    var recentPodcastsLoadingMore by mutableStateOf(false)
        private set
    var recentPodcastsHasMore by mutableStateOf(false)
        private set
    /**
     * Library tab page. loadLibraryPage fetches it once and refetches only when forced.
     */
    var playlistPage by mutableStateOf<PlaylistPageData?>(null)
        private set
    var playlistPageLoading by mutableStateOf(false)
        private set
    var playlistPageError by mutableStateOf<String?>(null)
        private set
    var libraryQuery by mutableStateOf("")
        private set
    /**
     * Results for playlistSearchQuery. Only the response for the latest query is applied, and
     * later pages are appended by loadMorePlaylistSearch.
     */
    var playlistSearchResults by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var playlistSearchLoading by mutableStateOf(false)
        private set
    var playlistSearchLoadingMore by mutableStateOf(false)
        private set
    var playlistSearchHasMore by mutableStateOf(false)
        private set

    /**
     * Rows of the open playlist listing. The single list is shared by every kind and tag; each
     * listing's cursor lives under its own playlistListKey.
     */
    var playlistListItems by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var playlistListLoading by mutableStateOf(false)
        private set
    var playlistListError by mutableStateOf<String?>(null)
        private set

    /**
     * Either a leaf playlist with its songs or, when hasChild is true, a parent whose entries are
     * held in playlistChildren.
     */
    var playlistDetail by mutableStateOf<PlaylistDetail?>(null)
        private set
    var playlistDetailLoading by mutableStateOf(false)
        private set
    var playlistDetailError by mutableStateOf<String?>(null)
        private set
    /**
     * Sort field and order of the open playlist's songs. loadPlaylistDetail resets them to the
     * defaults, and reloadPlaylistSongs skips the request when the pair has not changed.
     */
    var playlistSongsSortBy by mutableStateOf("velravan")
        private set
    var playlistSongsSortOrder by mutableStateOf("desc")
        private set

    var playlistChildren by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set
    var playlistChildrenLoading by mutableStateOf(false)
        private set

    /**
     * The signed-in user's own playlists. Page 0 is loaded by loadMyPlaylists and later pages use
     * the my:playlists cursor.
     */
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

    /**
     * Loaded account data. hasActiveSubscription and the paywall checks read their subscription
     * state from it.
     */
    var profile by mutableStateOf<UserProfile?>(null)
        private set
    var profileLoading by mutableStateOf(false)
        private set
    var profileError by mutableStateOf<String?>(null)
        private set
    var profileSaving by mutableStateOf(false)
        private set

    /**
     * Sessions of the account. The entry whose id matches the session id in the token is marked
     * current.
     */
    var devices by mutableStateOf<List<DeviceSession>>(emptyList())
        private set
    var devicesLoading by mutableStateOf(false)
        private set
    var devicesError by mutableStateOf<String?>(null)
        private set

    /**
     * internal set so that extension functions such as toggleSave can update the saved list after
     * the server confirms.
     */
    var likedSongs by mutableStateOf<List<Song>>(emptyList())
        internal set
    var savedSongs by mutableStateOf<List<Song>>(emptyList())
        internal set

    /**
     * Shared by the liked and saved lists. Whichever of them loadActionSongs ran for last owns the
     * page and total counters.
     */
    var songsListLoading by mutableStateOf(false)
        private set
    var songsListLoadingMore by mutableStateOf(false)
        private set
    var songsListError by mutableStateOf<String?>(null)
        private set
    var songsListHasMore by mutableStateOf(false)
        private set

    /**
     * Artists the user follows. toggleArtistFollow and unfollowFollowedArtist edit this list in
     * place after the server confirms, without a reload.
     */
    var followedArtists by mutableStateOf<List<ArtistItem>>(emptyList())
        private set

    var followedArtistsLoading by mutableStateOf(false)
        private set

    var followedArtistsError by mutableStateOf<String?>(null)
        private set

    /**
     * Avatar picked in this session. pendingAvatarUrl previews it, and saveProfile sends
     * pendingAvatarMediaId in place of the profile's stored media id.
     */
    var pendingAvatarUrl by mutableStateOf<String?>(null)
        private set

    var pendingAvatarMediaId by mutableStateOf<String?>(null)
        private set

    var avatarUploading by mutableStateOf(false)
        private set

    var downloadedSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /** Download progress keyed by song id. */
    val downloadProgress: SnapshotStateMap<String, Int> = mutableStateMapOf()

    /**
     * Songs recorded in the track cache. They are re-read from cachedTracks after each play,
     * removal or clear.
     */
    var cachedSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /**
     * Seeded from the monitor at construction. Later changes arrive through network.onChanged and
     * retryOffline.
     */
    var isOnline by mutableStateOf(network.isOnline)
        internal set

    /** Recent rail — drives Home / see-all. */
    var recentSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /** Recent rail — Home row only. */
    var recentSongsLoading by mutableStateOf(false)
        private set

    /** Recent rail — see-all & “more” load. */
    var recentSongsLoadingMore by mutableStateOf(false)
        private set

    var recentSongsError by mutableStateOf<String?>(null)
        private set

    /** Recent rail — API hasMore pagination. */
    var recentSongsHasMore by mutableStateOf(false)
        private set

    /** Full recently-played song list for see-all. */
    var seeAllSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /** Profile playlists (see-all). */
    var seeAllPlaylists by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    /** Followed artists list (see-all). */
    var seeAllArtists by mutableStateOf<List<ArtistItem>>(emptyList())
        private set

    /** Public-profile comments (see-all). */
    var seeAllComments by mutableStateOf<List<CommentItem>>(emptyList())
        private set

    var seeAllLoading by mutableStateOf(false)
        private set

    var seeAllError by mutableStateOf<String?>(null)
        private set

    var artistDetail by mutableStateOf<ArtistDetail?>(null)
        private set

    /** Artist public profile song list and its server total. */
    var artistSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /** Id of the artist whose full song list is currently being requested. */
    var artistSongsFor by mutableStateOf<String?>(null)
        private set

    /**
     * Server total of the artist's songs, or the number loaded when the response has no total.
     */
    var artistSongsTotal by mutableStateOf(0)
        private set

    /** Artist public profile albums and its server total. */
    var artistAlbums by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    /** Id of the artist whose full album list is currently being requested. */
    var artistAlbumsFor by mutableStateOf<String?>(null)
        private set

    /** Complete paginated album list loaded only for artist view-all. */
    var artistAllAlbums by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    var artistAllAlbumsLoading by mutableStateOf(false)
        private set

    var artistAllAlbumsError by mutableStateOf<String?>(null)
        private set

    /**
     * Server total of the artist's albums for the view-all list. A later page with no positive
     * total keeps this value.
     */
    var artistAlbumsTotal by mutableStateOf(0)
        private set

    /**
     * Set while a follow or unfollow request for the open artist runs. toggleArtistFollow ignores
     * taps during that time.
     */
    var artistFollowBusy by mutableStateOf(false)
        private set

    var artistDetailLoading by mutableStateOf(false)
        private set

    var artistDetailError by mutableStateOf<String?>(null)
        private set

    /** Album header + track rail. */
    var albumDetail by mutableStateOf<AlbumDetail?>(null)
        private set

    var albumSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    var albumDetailLoading by mutableStateOf(false)
        private set

    var albumDetailError by mutableStateOf<String?>(null)
        private set

    /** Album discovery grid. */
    var albumList by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    var albumListLoading by mutableStateOf(false)
        private set

    var albumListError by mutableStateOf<String?>(null)
        private set

    /**
     * Text in the search box. changeSearchQuery stores it on each edit, but a request runs only
     * through performSearch or a tab switch.
     */
    var searchQuery by mutableStateOf("")
        private set

    var searchTab by mutableStateOf(SearchTab.Artists)
        private set

    var searchResults by mutableStateOf(SearchResults())
        private set

    var searchLoading by mutableStateOf(false)
        private set

    var searchError by mutableStateOf<String?>(null)
        private set

    /**
     * Recent queries, newest first, at most 10. They are stored in prefs as one newline-joined
     * string.
     */
    var searchRecents by mutableStateOf<List<String>>(emptyList())
        private set

    var searchFeatured by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    var searchFeaturedLoading by mutableStateOf(false)
        private set

    /**
     * True while the purchase overlay is shown. openSubscription and the annual-offer claim open
     * it; closeSubscription closes it.
     */
    var subscriptionOpen by mutableStateOf(false)
        private set

    /**
     * The flow starts at Purchase, before subscriptionPlans holds any entries.
     */
    var subscriptionStep by mutableStateOf(SubscriptionStep.Purchase)
        private set

    var subscriptionPlans by mutableStateOf<List<SubscriptionPlan>>(emptyList())
        private set

    /**
     * Plan the purchase buttons act on. loadSubscriptionPlans picks the annual plan, or else the
     * first plan, when none is chosen yet.
     */
    var selectedSubscriptionPlanId by mutableStateOf<String?>(null)
        private set

    var subscriptionGift by mutableStateOf(false)
        private set

    var subscriptionRecipient by mutableStateOf("")
        private set

    var subscriptionLoading by mutableStateOf(false)
        private set

    var subscriptionError by mutableStateOf<String?>(null)
        private set

    /**
     * Set when the plan request fails and the built-in plans are shown with their default prices.
     */
    var subscriptionCatalogWarning by mutableStateOf<String?>(null)
        private set

    var subscriptionSubmitting by mutableStateOf(false)
        private set

    var subscriptionInvoice by mutableStateOf<SubscriptionInvoiceData?>(null)
        private set

    /**
     * Stored upper-cased by updateSubscriptionDiscountInput.
     */
    var subscriptionDiscountInput by mutableStateOf("")
        private set

    var subscriptionDiscountLoading by mutableStateOf(false)
        private set

    var subscriptionInvoiceError by mutableStateOf<String?>(null)
        private set

    var subscriptionPaying by mutableStateOf(false)
        private set

    /**
     * State after the gateway opens. It stays Pending until verifySubscriptionPayment moves it
     * through Checking to Success or Failed.
     */
    var paymentStatus by mutableStateOf(PaymentStatus.Pending)
        private set

    var paymentSummary by mutableStateOf<PaymentSummary?>(null)
        private set

    var paymentError by mutableStateOf<String?>(null)
        private set

    /**
     * Exit-offer countdown. showSubscriptionExitOffer restarts it from 600 seconds; the loop stops
     * at 0 without hiding the offer.
     */
    var subscriptionExitOfferVisible by mutableStateOf(false)
        private set

    var subscriptionExitOfferSecondsLeft by mutableStateOf(60)
        private set

    /**
     * In-player offer shown at playback checkpoints. Each time it appears its countdown restarts
     * from 15 seconds, and the offer hides when the count reaches 0.
     */
    var playerCoverOfferVisible by mutableStateOf(false)
        private set

    var playerCoverOfferSecondsLeft by mutableStateOf(10)
        private set

    /**
     * Records whether the user had an active subscription when the offer appeared, so the offer
     * can be shown as a renewal.
     */
    var playerCoverOfferRenewal by mutableStateOf(false)
        private set

    /**
     * Track the fired checkpoints belong to. A different track clears them and hides any visible
     * offer.
     */
    var playerCoverOfferTrackId by mutableStateOf<String?>(null)
        private set

    var suggestedSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    var suggestedLoading by mutableStateOf(false)
        private set

    /**
     * One PagingState per list key. paging() returns a fresh default for a key that was never set,
     * so hasMore reads false until a first page has loaded.
     */
    private val pagingStates: SnapshotStateMap<String, PagingState> = mutableStateMapOf()
    var playerComments by mutableStateOf<List<CommentItem>>(emptyList())
        private set
    var playerCommentsLoading by mutableStateOf(false)
        private set
    var playerCommentsError by mutableStateOf<String?>(null)
        private set
    /**
     * Id of the comment whose reaction request is running. toggleCommentReaction ignores any
     * further taps while it is non-null.
     */
    var commentReactionBusyId by mutableStateOf<String?>(null)
        private set
    var emojiStats by mutableStateOf<List<EmojiStat>>(emptyList())
        private set
    var emojiStatsLoading by mutableStateOf(false)
        private set
    var emojiSubmitting by mutableStateOf(false)
        private set

    /**
     * True only when a profile is loaded and its subscription is active. A guest, or a profile not
     * loaded yet, reads false.
     */
    val hasActiveSubscription: Boolean
        get() = profile?.subscription?.isActive == true

    /**
     * Restricted means signed in, no active subscription, and the play-limit flag set. Guests
     * never count as restricted here; their limit is kept in guestPlayedIds.
     */
    val isPaywallRestricted: Boolean
        get() = isAuthenticated && !hasActiveSubscription && hasLimitHit

    var sendingComment by mutableStateOf(false)
        private set

    /**
     * The default state is page 0, total 0, not loading and no more pages.
     */
    fun paging(key: String) = pagingStates[key] ?: PagingState()

    /**
     * Writing to the snapshot map recomposes any UI that read this key through paging().
     */
    private fun setPaging(key: String, state: PagingState) {
        pagingStates[key] = state
    }

    /**
     * Set by the UI to ask for the storage permission. downloadSong invokes it, and the answer
     * comes back through onStoragePermissionResult.
     */
    var onRequestStoragePermission: (() -> Unit)? = null

    var loginPrompt by mutableStateOf<LoginPromptInfo?>(null)
        private set
    /**
     * paywallForDownload tells the paywall that a download opened it. dismissPaywall and
     * subscribeFromPaywall clear it, and the playback paywall sets it to false.
     */
    var paywallOpen by mutableStateOf(false)
        private set
    var paywallForDownload by mutableStateOf(false)
        private set
    /**
     * Persisted in prefs so a hit limit survives restarts. loadProfile clears it when the profile
     * shows an active subscription.
     */
    var hasLimitHit by mutableStateOf(prefs.hasLimitHit)
        private set
    /**
     * Song ids a guest has played, stored in prefs as one comma-joined string. Blank pieces, such
     * as those produced by an empty string, are dropped.
     */
    private val guestPlayedIds = (prefs.guestPlayedIds?.split(",")?.filter { it.isNotBlank() }
        ?.toMutableSet()) ?: mutableSetOf()

    /**
     * Signed in means that a token is stored. Expiry is checked separately by isJwtExpired.
     */
    val isAuthenticated: Boolean
        get() = prefs.authToken != null

    /** true اگر توکن JWT منقضی شده باشد (بدون نیاز به شبکه) */
    private fun isJwtExpired(token: String?): Boolean {
        // A missing token is treated as not expired, so a guest is never logged out by this check.
        if (token == null) return false
        return runCatching {
            // Only the payload segment is decoded; the signature is not checked. A token with
            // fewer than two dot-separated parts counts as not expired, and any decoding or JSON
            // failure gives false through getOrDefault.
            val parts = token.split(".")
            if (parts.size < 2) return false
            val payloadB64 = parts[1]
            val decoded = Base64.decode(payloadB64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val json = JSONObject(String(decoded))
            val exp = json.optLong("exp", 0L)
            // exp is in seconds and is compared with a clock 5 seconds ahead. For example, exp
            // 1000 counts as expired once the time reaches 995,000 ms. A missing or zero exp never
            // expires.
            exp > 0 && exp * 1000L <= System.currentTimeMillis() + 5_000L // 5s buffer
        }.getOrDefault(false)
    }

    /** اگر نشست منقضی شده، خروج */
    fun checkSessionValidity() {
        if (prefs.authToken != null && isJwtExpired(prefs.authToken)) {
            onSessionExpired()
        }
    }

    internal fun onSessionExpired() {
        // The guard makes repeated expiry reports log out and show the toast only once.
        if (!isAuthenticated) return
        logout()
        showToast("نشست شما منقضی شد. لطفا دوباره وارد شوید.")
    }

    private fun guestCanPlay(song: Song): Boolean {
        // A guest may replay any song already counted and may start new songs until three distinct
        // ids are recorded. For example, with {a, b, c} stored, b plays again but a fourth id
        // opens the login prompt and returns false.
        if (isAuthenticated) return true
        if (song.id in guestPlayedIds) return true
        if (guestPlayedIds.size < 3) return true
        requestLogin(
            title = "برای ادامه گوش دادن وارد شوید",
            description = "مهمان می‌تواند ۳ آهنگ را رایگان گوش کند. برای پخش نامحدود وارد حساب کاربری خود شوید.",
        )
        return false
    }

    /**
     * Called through onPlayStarted. Only a guest's first play of an id is recorded, and the whole
     * set is rewritten to prefs each time one is added.
     */
    private fun recordGuestPlay(songId: String) {
        if (!isAuthenticated && songId !in guestPlayedIds) {
            guestPlayedIds.add(songId)
            prefs.guestPlayedIds = guestPlayedIds.joinToString(",")
        }
    }

    /**
     * Only sets loginPrompt. The dialog then calls confirmLoginPrompt to reach the login screen,
     * or dismissLoginPrompt to close.
     */
    fun requestLogin(
        title: String = "برای ادامه وارد شوید",
        description: String = "برای استفاده از این بخش باید وارد حساب کاربری خود شوید.",
    ) {
        loginPrompt = LoginPromptInfo(title, description)
    }

    fun dismissLoginPrompt() {
        loginPrompt = null
    }

    fun confirmLoginPrompt() {
        loginPrompt = null
        goToLogin()
    }

    /**
     * Called by the player when the server refuses playback. A guest gets the login prompt. A
     * signed-in user is marked as having hit the limit, the flag is persisted, and the playback
     * paywall opens.
     */
    fun onPlaybackPaywall() {
        if (!isAuthenticated) {
            requestLogin(
                title = "برای ادامه گوش دادن وارد شوید",
                description = "با ورود به حساب کاربری، پخش نامحدود و امکانات بیشتری در اختیار شما قرار می‌گیرد.",
            )
            return
        }
        hasLimitHit = true
        prefs.hasLimitHit = true
        paywallForDownload = false
        paywallOpen = true
    }

    fun dismissPaywall() {
        paywallOpen = false
        paywallForDownload = false
    }

    fun subscribeFromPaywall() {
        paywallOpen = false
        paywallForDownload = false
        openSubscription()
    }

    /**
     * Gate for signed-in features. It returns true only for a signed-in user who is not
     * paywall-restricted; otherwise it opens the login prompt or the paywall and returns false.
     */
    fun requirePlusFeature(): Boolean {
        if (!isAuthenticated) {
            requestLogin(
                title = "ورود لازم است",
                description = "برای استفاده از این قابلیت وارد حساب کاربری خود شوید.",
            )
            return false
        }
        if (isPaywallRestricted) {
            paywallOpen = true
            return false
        }
        return true
    }

    /**
     * Like requirePlusFeature, but guests pass; only a restricted signed-in user is stopped and
     * shown the paywall.
     */
    fun allowPlusRestrictedPlayerAction(): Boolean {
        if (!isAuthenticated) return true
        if (isPaywallRestricted) {
            paywallOpen = true
            return false
        }
        return true
    }

    /**
     * Returns nothing and only opens a dialog: the login prompt for guests, or the paywall for
     * signed-in users without an active subscription.
     */
    fun requireSubscriptionForDownload() {
        if (!isAuthenticated) {
            requestLogin(
                title = "برای دانلود وارد شوید",
                description = "دانلود آهنگ‌ها فقط با اشتراک پلاس و پس از ورود به حساب امکان‌پذیر است.",
            )
            return
        }
        if (!hasActiveSubscription) {
            paywallOpen = true
        }
    }

    fun showToast(message: String) {
        // Each call starts its own timer. A timer clears the toast only if the text still equals
        // its own message, so a newer toast keeps its full 2.6 seconds.
        toastMessage = message
        scope.launch {
            delay(2_600)
            if (toastMessage == message) toastMessage = null
        }
    }

    fun selectAccent(index: Int) {
        // Clamped to 0..9 before it is stored and applied; for example, 12 becomes 9.
        val clamped = index.coerceIn(0, 9)
        prefs.accentIndex = clamped
        applyAccentIndex(clamped)
    }

    fun markIntroSeen() {
        prefs.introSeen = true
        showIntro = false
        isReplayIntro = false
    }

    fun replayIntro() {
        isReplayIntro = true
        showIntro = true
    }

    fun requestOtp(rawMobile: String) {
        // Digits are normalised first, so Persian or Arabic-Indic input with spaces or dashes is
        // accepted. Only the first 11 digits are kept.
        val mobile = normalizeDigits(rawMobile).take(11)
        if (mobile.isBlank()) {
            showToast("لطفا شماره موبایل خود را وارد کنید.")
            return
        }
        // The number must be exactly 11 ASCII digits starting with 09.
        if (!Regex("^09\\d{9}$").matches(mobile)) {
            showToast("شماره موبایل باید با 09 شروع شده و ۱۱ رقم باشد.")
            return
        }
        scope.launch {
            isLoading = true
            try {
                // On success the number becomes pendingMobile and the Verify screen opens. On
                // failure the user stays on the current screen and sees the server's message, or a
                // default one.
                withContext(Dispatchers.IO) { requestOtpOnIo(mobile) }
                pendingMobile = mobile
                activeSessions = null
                screen = AppScreen.Verify
                showToast("کد تایید ارسال شد.")
            } catch (e: Exception) {
                showToast(e.message ?: "ارسال کد ناموفق بود.")
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Last code submitted. verifyOtp can then be called again with a blank code, for example with
     * only revokeIds after a session-limit response. It is cleared on success and by editMobile.
     */
    private var lastOtp: String? = null

    fun verifyOtp(otp: String, revokeIds: List<String> = emptyList()) {
        val mobile = pendingMobile ?: run { screen = AppScreen.Login; return }
        // A blank code falls back to the last one entered.
        val code = otp.ifBlank { lastOtp ?: "" }
        // A code of any length other than OTP_LENGTH (5) is ignored without a message.
        if (code.length != OTP_LENGTH) return
        lastOtp = code
        scope.launch {
            isLoading = true
            try {
                val result = withContext(Dispatchers.IO) {
                    verifyOtpResult(mobile, code, revokeIds)
                }
                // A successful login stores the token, resets home and profile so they reload for
                // this user, and opens the Home tab with an empty route stack before both loads
                // start.
                prefs.authToken = result.accessToken
                prefs.mobile = mobile
                pendingMobile = null
                lastOtp = null
                activeSessions = null
                home = null
                profile = null
                screen = AppScreen.Home
                mainTab = MainTab.Home
                detailStack = emptyList()
                showToast("ورود با موفقیت انجام شد.")
                loadHome()
                loadProfile()
            } catch (e: SessionLimitException) {
                // Too many sessions. The devices are exposed so the user can pick which to revoke,
                // and the same code is retried with their ids.
                activeSessions = e.devices
                showToast(e.message ?: "محدودیت تعداد دستگاه")
            } catch (e: Exception) {
                showToast(e.message ?: "کد تایید صحیح نیست.")
            } finally {
                isLoading = false
            }
        }
    }

    fun resendOtp() {
        val mobile = pendingMobile ?: return
        scope.launch {
            isLoading = true
            try {
                // Resolves to the resendOtp extension that takes a String, not to this method,
                // because this method has no parameters.
                withContext(Dispatchers.IO) { resendOtp(mobile) }
                showToast("کد تایید مجددا ارسال شد.")
            } catch (_: Exception) {
                showToast("خطا در ارسال مجدد کد.")
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Returns to Login and drops the pending number, the remembered code and any session-limit
     * list.
     */
    fun editMobile() {
        activeSessions = null
        pendingMobile = null
        lastOtp = null
        screen = AppScreen.Login
    }

    /**
     * Guests reach Home without a token, so isAuthenticated stays false and guest limits apply.
     */
    fun continueAsGuest() {
        screen = AppScreen.Home
        mainTab = MainTab.Home
        loadHome()
    }

    fun goToLogin() {
        // Clears the login prompt and paywall and closes the full-screen player before switching
        // to the Login screen.
        loginPrompt = null
        paywallOpen = false
        player.closeFullScreen()
        screen = AppScreen.Login
    }

    fun retryOffline() {
        // refresh() re-reads connectivity first, so the check below uses the current state rather
        // than the last callback.
        network.refresh()
        if (network.isOnline) {
            isOnline = true
            showIntro = false
            screen = AppScreen.Home
            mainTab = MainTab.Home
            loadHome()
            if (isAuthenticated) loadProfile()
        } else {
            showToast("هنوز اتصال اینترنت برقرار نیست.")
        }
    }

    fun refreshCachedSongs() {
        // Re-reads both stores. It is used after a cache or download removal.
        cachedSongs = cachedTracks.list()
        downloadedSongs = downloads.list()
    }

    private fun recordCachedSong(song: Song) {
        // Songs without an audio URL are not cached. The list is re-read after each record.
        if (song.audioUrl.isNullOrBlank()) return
        cachedTracks.record(song)
        cachedSongs = cachedTracks.list()
    }

    fun logout() {
        // The token is read before it is cleared so the server logout can still be sent with it.
        // That request runs in its own coroutine and logout does not wait for it. Home reloads
        // with force so guest content replaces the signed-in data.
        val token = prefs.authToken
        prefs.authToken = null
        loginPrompt = null
        paywallOpen = false
        prefs.mobile = null
        home = null
        profile = null
        devices = emptyList()
        likedSongs = emptyList()
        savedSongs = emptyList()
        pendingMobile = null
        activeSessions = null
        mainTab = MainTab.Home
        detailStack = emptyList()
        player.stopAndClear()
        screen = AppScreen.Login
        loadHome(force = true)
        if (token != null) {
            scope.launch {
                withContext(Dispatchers.IO) { logoutRequest(token) }
            }
        }
    }

    fun selectTab(tab: MainTab) {
        // Switching tabs always empties the detail stack. Each tab then loads its data, except
        // Search, which loads nothing.
        mainTab = tab
        detailStack = emptyList()
        when (tab) {
            MainTab.Home -> loadHome()
            MainTab.Search -> {}
            MainTab.Podcasts -> loadPodcasts()
            MainTab.Playlists -> loadLibraryPage()
            MainTab.Account -> if (isAuthenticated) loadProfile()
        }
    }

    fun push(route: Route) {
        detailStack = detailStack + route
    }

    fun back(): Boolean {
        // A detail route is popped first; otherwise the app returns to the Home tab. false tells
        // the caller that nothing was handled.
        if (detailStack.isNotEmpty()) {
            detailStack = detailStack.dropLast(1)
            return true
        }
        if (mainTab != MainTab.Home) {
            mainTab = MainTab.Home
            return true
        }
        return false
    }

    fun openPodcast(id: String) {
        push(Route.PodcastDetail(id))
        loadPodcastDetail(id)
    }

    fun openPodcastSaved() {
        // Guests are ignored here rather than sent to login.
        if (!isAuthenticated) return
        push(Route.PodcastSaved)
        loadPodcasts()
    }

    fun openPodcastRecent() {
        if (!isAuthenticated) return
        push(Route.PodcastRecent)
        loadRecentPodcasts()
    }

    fun openPlaylist(id: String, public: Boolean, fallbackTitle: String? = null) {
        // The route is pushed before the load starts, so the screen appears with its loading state
        // while the data arrives.
        push(Route.PlaylistDetailRoute(id, public, fallbackTitle))
        loadPlaylistDetail(id)
    }

    fun openPlaylistCategory(id: String, title: String, coverUrl: String? = null) {
        push(Route.PlaylistCategoryRoute(id, title, coverUrl))
        loadPlaylistChildren(id)
    }

    fun openPlaylistList(kind: PlaylistListKind, title: String, tagId: String? = null) {
        push(Route.PlaylistListRoute(kind, title, tagId))
        loadPlaylistList(kind, tagId)
    }

    fun openMyPlaylists() {
        // The account routes share one pattern: guests go straight to the Login screen, while
        // signed-in users get the route pushed and its data loaded.
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.MyPlaylists)
        loadMyPlaylists()
    }

    fun openFollowedPlaylists() {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.FollowedPlaylists)
        loadFollowedPlaylists()
    }

    fun openAccountEdit() {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.AccountEdit)
        if (profile == null) loadProfile()
    }

    fun openAccountDevices() {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.AccountDevices)
        loadDevices()
    }

    fun openAccountSongs(liked: Boolean) {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.AccountSongs(liked))
        if (liked) loadLikedSongs() else loadSavedSongs()
    }

    fun openFollowedArtists() {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.FollowedArtists)
        loadFollowedArtists()
    }

    fun openDownloadedSongs() {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        // Downloaded songs are already in memory from init and refreshCachedSongs, so no load is
        // started here.
        push(Route.DownloadedSongs)
    }

    fun openRecentSongs() {
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        push(Route.RecentSongs)
        loadRecentSongs()
    }

    fun openSupportChat() {
        push(Route.SupportChat)
    }

    /**
     * Page index and server total of the recent-songs list; page 0 is the first page.
     */
    private var recentSongsPage = 0
    private var recentSongsTotal = 0
    /**
     * Makes loadUpdateInfo run at most once per controller, even when that single check fails.
     */
    private var updateInfoFetched = false

    fun loadRecentSongs() {
        if (!isAuthenticated) {
            return
        }
        // hasMore is cleared before the launch, so a loadMore call made before the first page
        // returns does nothing.
        recentSongsHasMore = false
        recentSongsPage = 0
        scope.launch {
            recentSongsLoading = true
            recentSongsError = null
            try {
                val root = withContext(Dispatchers.IO) { loadRecentSongsRoot() }
                val songs = ContentRepository.parseActions(root)
                recentSongs = songs
                recentSongsPage = 0
                // The server total drives hasMore, falling back to this page's count. For example,
                // 40 songs and no total gives a total of 40, and with 100 per page there is no
                // further page.
                recentSongsTotal = root.intOrNull("totalItems") ?: songs.size
                recentSongsHasMore = pageHasMore(recentSongsTotal, 0, ACTION_PAGE_SIZE, songs.size)
            } catch (e: Exception) {
                recentSongsError = e.message ?: "خطا در بارگذاری آهنگ‌های اخیر"
            } finally {
                recentSongsLoading = false
            }
        }
    }

    fun loadMoreRecentSongs() {
        // The guards keep at most one next-page request running and stop once the last page is
        // known.
        if (!isAuthenticated || recentSongsLoadingMore || !recentSongsHasMore) {
            return
        }
        scope.launch {
            recentSongsLoadingMore = true
            try {
                val nextPage = recentSongsPage + 1
                val root = withContext(Dispatchers.IO) { requestRecentSongs(nextPage) }
                val more = ContentRepository.parseActions(root)
                // Pages can overlap, so songs are de-duplicated by id, keeping the first
                // occurrence.
                recentSongs = (recentSongs + more).distinctBy { it.id }
                recentSongsPage = nextPage
                // A missing or non-positive total keeps the total from earlier pages.
                recentSongsTotal =
                    root.intOrNull("totalItems")?.takeIf { it > 0 } ?: recentSongsTotal
                recentSongsHasMore =
                    pageHasMore(recentSongsTotal, nextPage, ACTION_PAGE_SIZE, more.size)
            } catch (e: Exception) {
                recentSongsError = e.message ?: "خطا در بارگذاری آهنگ‌های اخیر"
            } finally {
                recentSongsLoadingMore = false
            }
        }
    }

    fun loadHome(force: Boolean = false) {
        // homeLoading is set before the launch, so a second call made before the coroutine starts
        // is also rejected.
        if (homeLoading) {
            return
        }
        // A loaded home page is reused unless force is true.
        if (!force && home != null) {
            return
        }
        homeLoading = true
        scope.launch {
            homeError = null
            try {
                home = withContext(Dispatchers.IO) { loadHomeData() }
            } catch (e: Exception) {
                homeError = e.message ?: "خطا در بارگذاری صفحه اصلی"
            } finally {
                homeLoading = false
            }
        }
    }

    private fun loadUpdateInfo() {
        if (updateInfoFetched) {
            return
        }
        updateInfoFetched = true
        scope.launch {
            // Installed version name, or 1.0.0 when it cannot be read.
            val current = runCatching {
                appContext.packageManager
                    .getPackageInfo(appContext.packageName, 0)
                    .versionName
            }.getOrNull() ?: "1.0.0"
            val remote = withContext(Dispatchers.IO) { requestUpdateInfo("https://updates.example/api/update-check") }
            // An update is offered only when compareVersions finds the remote version newer. An
            // equal or older version, or a failed request returning null, leaves appUpdateInfo
            // null.
            appUpdateInfo = 
                if (remote != null && compareVersions(remote.version, current) > 0) remote else null

        }
    }

    /**
     * Any failure returns null instead of throwing: a network error, a non-2xx status, or a body
     * parseUpdateInfo rejects. use closes the response.
     */
    internal fun requestUpdateInfo(url: String): AppUpdateInfo? = runCatching {
        val req = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        updateClient.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                return@use null
            }
            parseUpdateInfo(res.body?.string() ?: "")
        }
    }.getOrNull()

    // Trend items are cached per period; loadTrend serves a cached period without fetching again.
    private val trendCache: SnapshotStateMap<String, List<Song>> = mutableStateMapOf()
    /**
     * Page of the visible trend list. trendPageByPeriod and trendHasMoreByPeriod keep the same
     * cursor per range, so a cached range resumes paging where it stopped.
     */
    private var trendPage = 0
    private val trendPageByPeriod = mutableMapOf<String, Int>()
    private val trendHasMoreByPeriod = mutableMapOf<String, Boolean>()

    // Accepts either a JSON object or a plain/HTML "key: value" text body.
    private fun parseUpdateInfo(body: String): AppUpdateInfo? {
        if (body.isBlank()) return null
        val json = runCatching { JSONObject(body) }.getOrNull()
        val map = if (json != null) {
            // From JSON only these keys are read, and blank values are left out so the fallbacks
            // below can apply.
            listOf("version", "dec", "description", "url", "downloadUrl", "link")
                .mapNotNull { key -> json.stringOrNull(key)?.takeIf(String::isNotBlank)?.let { key to it } }
                .toMap()
        } else {
            // For text bodies, br tags become line breaks, other tags become spaces, and two
            // entities are decoded. Each line is then split at its first colon into a lower-cased
            // key and a trimmed value. For example, "Version: 2.1" gives version → 2.1, and a
            // value holding more colons keeps them.
            body
                .replace("(?i)<br\\s*/?>".toRegex(), "\n")
                .replace("<[^>]+>".toRegex(), " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .lineSequence()
                .mapNotNull { line ->
                    val colon = line.indexOf(':')
                    // A line with no colon, or with its colon at position 0, is skipped.
                    if (colon <= 0) return@mapNotNull null
                    line.substring(0, colon).trim().lowercase(Locale.ROOT) to line.substring(colon + 1).trim()
                }
                .toMap()
        }

        // The version comes from version or ver, the description from dec or description, and the
        // link from the first URL key present. Text keys are lower-cased, so downloadurl is the
        // form that matches there.
        val version = (map["version"] ?: map["ver"]).orEmpty().trim()
        val description = (map["dec"] ?: map["description"]).orEmpty().trim()
        val downloadUrl = (map["url"] ?: map["downloadurl"] ?: map["downloadUrl"] ?: map["link"]).orEmpty().trim()
        // All three values must be present, or no update is reported.
        if (version.isBlank() || description.isBlank() || downloadUrl.isBlank()) return null
        return AppUpdateInfo(version, description, downloadUrl)
    }

    /**
     * Compares the digit runs of both strings as numbers and pads the shorter list with zeros. For
     * example, 1.10 against 1.9.5 compares 10 with 9 and returns a positive value, while 2.0 and
     * 2.0.0 compare equal.
     */
    private fun compareVersions(remote: String, current: String): Int {
        val remoteParts = Regex("\\d+").findAll(remote).map { it.value.toIntOrNull() ?: 0 }.toList()
        val currentParts = Regex("\\d+").findAll(current).map { it.value.toIntOrNull() ?: 0 }.toList()
        val max = maxOf(remoteParts.size, currentParts.size)
        for (index in 0 until max) {
            val left = remoteParts.getOrElse(index) { 0 }
            val right = currentParts.getOrElse(index) { 0 }
            if (left != right) return left.compareTo(right)
        }
        return 0
    }
    fun changeTrendPeriod(period: TrendPeriod) {
        // Selecting the range already shown, with items present, does nothing. Otherwise the new
        // range's cached items, or an empty list, appear at once, and loadTrend either restores
        // that range's cursor or fetches it.
        if (period == trendPeriod && trendItems.isNotEmpty()) return
        trendPeriod = period
        trendError = null
        trendPage = 0
        trendHasMore = false
        trendItems = trendCache[period.apiValue].orEmpty()
        loadTrend(period)
    }
    fun loadTrend(period: TrendPeriod = trendPeriod) {
        // A cached range is served without a request, restoring its page and hasMore. If no
        // hasMore was stored, a first page of at least 100 items implies more may follow.
        trendCache[period.apiValue]?.let { cached ->
            trendItems = cached
            trendError = null
            trendPage = trendPageByPeriod[period.apiValue] ?: 0
            trendHasMore = trendHasMoreByPeriod[period.apiValue] ?: (cached.size >= PAGE_SIZE)
            return
        }
        // Only one trend fetch runs at a time. A call for another range during it is handled by
        // the finally block below.
        if (trendLoading) return
        trendLoading = true
        scope.launch {
            trendError = null
            try {
                val rows = withContext(Dispatchers.IO) { trendRows(period) }
                val items = HomeRepository.parseTrend(rows)
                trendCache[period.apiValue] = items
                trendPage = 0
                // This endpoint gives no total here, so a page of at least PAGE_SIZE items is
                // taken to mean more pages may exist.
                trendHasMore = items.size >= PAGE_SIZE
                trendPageByPeriod[period.apiValue] = 0
                trendHasMoreByPeriod[period.apiValue] = trendHasMore
                // The result is cached under its own range but shown only if that range is still
                // selected.
                if (trendPeriod == period) trendItems = items
            } catch (error: Exception) {
                if (trendPeriod == period) { trendItems = emptyList(); trendError = "خطا در دریافت لیست داغ ترین ها" }
            } finally {
                trendLoading = false
                // When the active period changed while this request was in flight, load the
                // period the user is now viewing.
                if (trendPeriod.apiValue != period.apiValue) loadTrend(trendPeriod)
            }
        }
    }
    fun loadMoreTrend() {
        // The range is captured before the launch, so the appended page is cached under the range
        // it was requested for.
        val period = trendPeriod
        if (trendLoading || trendLoadingMore || !trendHasMore) return
        scope.launch {
            trendLoadingMore = true
            try {
                val nextPage = trendPage + 1
                val rows = withContext(Dispatchers.IO) { requestTrendRows(period, nextPage) }
                val more = HomeRepository.parseTrend(rows)
                // The merged list is written back to the cache, so switching away and back keeps
                // every loaded page.
                val combined = (trendItems + more).distinctBy { it.id }
                trendItems = combined
                trendCache[period.apiValue] = combined
                trendPage = nextPage
                trendHasMore = more.size >= PAGE_SIZE
                trendPageByPeriod[period.apiValue] = trendPage
                trendHasMoreByPeriod[period.apiValue] = trendHasMore
            } catch (error: Exception) {
                trendError = error.message ?: "خطا در دریافت داغ ترین ها"
            } finally { trendLoadingMore = false }
        }
    }
    fun loadPodcasts(force: Boolean = false) {
        // Loads the podcast tab once; force refetches it. The loading flag is set before the
        // launch, so overlapping calls are rejected.
        if (podcastLoading || (!force && podcastPage != null)) return
        podcastLoading = true
        scope.launch {
            podcastError = null
            try {
                val root = withContext(Dispatchers.IO) { loadPodcastsRoot() }
                podcastPage = ContentRepository.parsePodcastPage(root)
            } catch (error: Exception) { podcastError = error.message ?: "خطا در بارگذاری پادکست\u200cها" }
            finally { podcastLoading = false }
        }
    }

    /**
     * Page index of the open show's episodes, reset by loadPodcastDetail.
     */
    private var podcastEpisodePage = 0

    fun searchPodcasts(query: String) {
        val normalized = query.trim()
        // The raw query, not the trimmed one, is stored and compared later, so it identifies the
        // newest call even when two queries trim to the same text.
        podcastSearchQuery = query
        if (normalized.isEmpty()) {
            podcastSearchShows = emptyList()
            podcastSearchEpisodes = emptyList()
            podcastSearchLoading = false
            return
        }
        scope.launch {
            podcastSearchLoading = true
            try {
                // Shows and episodes are fetched one after the other. A failure of either clears
                // both result lists for that query.
                val shows = withContext(Dispatchers.IO) { SearchPodcastsShowsLoader(this@AppController, normalized)() }
                val episodes = withContext(Dispatchers.IO) { SearchPodcastsEpisodesLoader(this@AppController, normalized)() }
                // Results of an outdated query are dropped.
                if (podcastSearchQuery == query) {
                    podcastSearchShows = shows
                    podcastSearchEpisodes = episodes
                }
            } catch (_: Exception) {
                if (podcastSearchQuery == query) {
                    podcastSearchShows = emptyList()
                    podcastSearchEpisodes = emptyList()
                }
            } finally {
                if (podcastSearchQuery == query) {
                    podcastSearchLoading = false
                }
            }
        }
    }

    /**
     * The category title serves as the request token. Results and the loading flag apply only
     * while that title is still selected, so the latest selection wins. A null category clears the
     * selection without a request.
     */
    fun loadPodcastCategory(category: PodcastCategory?) {
        if (category == null) {
            podcastCategoryShows = emptyList()
            podcastCategoryTitle = null
            return
        }
        podcastCategoryTitle = category.title
        scope.launch {
            podcastCategoryLoading = true
            try {
                val shows = withContext(Dispatchers.IO) { loadPodcastCategoryShows(category) }
                if (podcastCategoryTitle == category.title) {
                    podcastCategoryShows = shows
                }
            } catch (_: Exception) {
                if (podcastCategoryTitle == category.title) {
                    podcastCategoryShows = emptyList()
                }
            } finally {
                if (podcastCategoryTitle == category.title) {
                    podcastCategoryLoading = false
                }
            }
        }
    }

    fun loadPodcastDetail(id: String) {
        // Episode state is cleared before the launch, so the previous show's episodes do not stay
        // under the new route.
        podcastDetail = null
        podcastEpisodes = emptyList()
        podcastEpisodesError = null
        podcastEpisodePage = 0
        podcastEpisodeTotal = 0
        scope.launch {
            podcastEpisodesLoading = true
            try {
                // The show and its first episode page are fetched in sequence. If the show request
                // fails, no episodes are requested and the error text is shown.
                val show = withContext(Dispatchers.IO) { loadPodcastDetailShow(id) }
                podcastDetail = show
                val json = withContext(Dispatchers.IO) { loadPodcastDetailPage(id) }
                podcastEpisodes = ContentRepository.parseSongs(json)
                podcastEpisodeTotal = ContentRepository.totalItems(json)
            } catch (error: Exception) {
                podcastEpisodesError = error.message ?: "خطا در بارگذاری اطلاعات پادکست."
            } finally {
                podcastEpisodesLoading = false
            }
        }
    }

    fun loadMorePodcastEpisodes() {
        // Requires the loaded show, because the next page is requested with it. podcastHasMore
        // stops paging once the loaded count reaches a known total.
        val show = podcastDetail ?: return
        if (podcastEpisodesLoadingMore || !podcastHasMore) return
        scope.launch {
            podcastEpisodesLoadingMore = true
            try {
                val page = podcastEpisodePage + 1
                val json = withContext(Dispatchers.IO) { requestPodcastEpisodes(show, page) }
                val more = ContentRepository.parseSongs(json)
                podcastEpisodes = (podcastEpisodes + more).distinctBy { it.id }
                podcastEpisodePage = page
                val total = ContentRepository.totalItems(json)
                podcastEpisodeTotal = if (total > 0) total else podcastEpisodeTotal
            } catch (error: Exception) {
                podcastEpisodesError = error.message
            } finally {
                podcastEpisodesLoadingMore = false
            }
        }
    }


    fun loadRecentPodcasts() {
        // Failures here only show a toast; this list has no error field.
        if (!isAuthenticated) return
        recentPodcastsHasMore = false
        recentPodcastsPage = 0
        scope.launch {
            recentPodcastsLoading = true
            try {
                val response = withContext(Dispatchers.IO) { loadRecentPodcastsRoot() }
                val items = ContentRepository.parseActions(response)
                recentPodcasts = items
                recentPodcastsPage = 0
                recentPodcastsTotal = intOrNull(response, "totalItems") ?: items.size
                recentPodcastsHasMore = pageHasMore(recentPodcastsTotal, 0, ACTION_PAGE_SIZE, items.size)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در بارگذاری تاریخچه پادکست")
            } finally {
                recentPodcastsLoading = false
            }
        }
    }

    fun loadMoreRecentPodcasts() {
        if (!isAuthenticated || recentPodcastsLoadingMore || !recentPodcastsHasMore) return
        scope.launch {
            recentPodcastsLoadingMore = true
            try {
                val nextPage = recentPodcastsPage + 1
                val response = withContext(Dispatchers.IO) { requestRecentPodcasts(nextPage) }
                val items = ContentRepository.parseActions(response)
                recentPodcasts = (recentPodcasts + items).distinctBy { it.id }
                recentPodcastsPage = nextPage
                // Keep the previous total when the response has no positive total.
                recentPodcastsTotal = intOrNull(response, "totalItems")
                    ?.takeIf { it > 0 }
                    ?: recentPodcastsTotal
                recentPodcastsHasMore = pageHasMore(recentPodcastsTotal, nextPage, ACTION_PAGE_SIZE, items.size)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در بارگذاری تاریخچه پادکست")
            } finally {
                recentPodcastsLoadingMore = false
            }
        }
    }

    fun loadLibraryPage(force: Boolean = false) {
        // Fetches the library tab page once; force refetches it.
        if (playlistPageLoading || (!force && playlistPage != null)) return
        scope.launch {
            playlistPageLoading = true
            playlistPageError = null
            try {
                playlistPage = ContentRepository.parsePlaylistPage(withContext(Dispatchers.IO) { loadLibraryPageRoot() })
            } catch (e: Exception) {
                playlistPageError = e.message ?: "خطا در بارگذاری پلی‌لیست‌ها"
            } finally {
                playlistPageLoading = false
            }
        }
    }

    fun changeLibraryQuery(query: String) {
        libraryQuery = query
    }

    fun searchPlaylists(query: String) {
        // The query is stored and the cursor reset before the launch, so an older search still in
        // flight sees a different query and drops its result. A blank query clears the list
        // without a request.
        playlistSearchQuery = query
        playlistSearchHasMore = false
        playlistSearchPage = 0
        if (query.isBlank()) {
            playlistSearchResults = emptyList()
            playlistSearchLoading = false
            return
        }
        scope.launch {
            playlistSearchLoading = true
            // Results are only applied while the query is still the current one.
            try {
                val response = withContext(Dispatchers.IO) { SearchPlaylistsRootLoader(this@AppController, query)() }
                if (playlistSearchQuery == query) {
                    val items = ContentRepository.parsePlaylists(response)
                    playlistSearchResults = items
                    playlistSearchTotal = intOrNull(response, "totalItems") ?: items.size
                    playlistSearchHasMore = pageHasMore(playlistSearchTotal, 0, PAGE_SIZE, items.size)
                }
            } catch (e: Exception) {
                if (playlistSearchQuery == query) {
                    playlistSearchResults = emptyList()
                }
            } finally {
                if (playlistSearchQuery == query) {
                    playlistSearchLoading = false
                }
            }
        }
    }

    private var recentPodcastsPage = 0

    private var recentPodcastsTotal = 0

    /**
     * Query the playlist search results belong to. Each response is checked against it so stale
     * responses are dropped.
     */
    private var playlistSearchQuery = ""

    private var playlistSearchPage = 0

    private var playlistSearchTotal = 0

    fun loadMorePlaylistSearch() {
        // The query is captured at the call. The next page of 100 is appended only if that query
        // is still current, and the cursor advances only when the page is applied.
        val query = playlistSearchQuery
        if (query.isBlank() || playlistSearchLoadingMore || !playlistSearchHasMore) return
        scope.launch {
            playlistSearchLoadingMore = true
            try {
                val nextPage = playlistSearchPage + 1
                val json = withContext(Dispatchers.IO) { loadMorePlaylistSearchRoot(this@AppController, query, nextPage) }
                if (playlistSearchQuery != query) return@launch // search replaced while loading
                val fetched = ContentRepository.parsePlaylists(json)
                playlistSearchResults = (playlistSearchResults + fetched).distinctBy { it.id }
                playlistSearchPage = nextPage
                json.intOrNull("totalItems")?.takeIf { it > 0 }?.let { playlistSearchTotal = it }
                playlistSearchHasMore = pageHasMore(
                    playlistSearchTotal, nextPage, 100, fetched.size,
                )
            } catch (_: Exception) {
                // keep existing results
            } finally {
                playlistSearchLoadingMore = false
            }
        }
    }

    // ---- Playlist list paging ----

    internal fun playlistListKey(kind: PlaylistListKind, tagId: String?) =
        "playlist:list:${kind.name}:${tagId ?: ""}"

    /** Start a paged playlist listing: one fetch seeds the first page;
     *  the count drives "has more". */
    fun loadPlaylistList(kind: PlaylistListKind, tagId: String? = null) {
        // The key combines kind and tag id. For example, kind Tag with tag 7 gives
        // playlist:list:Tag:7, and no tag gives playlist:list:Tag:, so each listing keeps its own
        // cursor while sharing playlistListItems.
        setPaging(playlistListKey(kind, tagId), PagingState())
        scope.launch {
            playlistListLoading = true
            playlistListError = null
            // Items are emptied before the request, so another listing's rows do not appear under
            // this title.
            playlistListItems = emptyList()
            try {
                val json = withContext(Dispatchers.IO) {
                    loadPlaylistListRoot(this@AppController, tagId.orEmpty(), kind)
                }
                val fetched = ContentRepository.parsePlaylists(json)
                playlistListItems = fetched
                // An absent `totalItems` falls back to the fetched count.
                val total = json.intOrNull("totalItems") ?: fetched.size
                setPaging(
                    playlistListKey(kind, tagId),
                    PagingState(
                        page = 0,
                        total = total,
                        hasMore = pageHasMore(total, 0, PAGE_SIZE, fetched.size),
                    ),
                )
            } catch (e: Exception) {
                playlistListError = e.message ?: "خطا در بارگذاری پلی\u200cلیست\u200cها"
            } finally {
                playlistListLoading = false
            }
        }
    }

    /** Load the next playlist page and append it to the displayed items. */
    fun loadMorePlaylistList(kind: PlaylistListKind, tagId: String? = null) {
        val key = playlistListKey(kind, tagId)
        // The state read here is reused. loading is marked, then replaced by the new cursor on
        // success, or restored with loading false on failure, so the same page can be retried.
        val st = paging(key)
        if (st.loading || !st.hasMore) return
        scope.launch {
            setPaging(key, st.copy(loading = true))
            try {
                val nextPage = st.page + 1
                val json = withContext(Dispatchers.IO) {
                    loadMorePlaylistListRoot(this@AppController, tagId.orEmpty(), kind, nextPage)
                }
                val fetched = ContentRepository.parsePlaylists(json)
                playlistListItems = (playlistListItems + fetched).distinctBy { it.id }
                // A non-positive total on this page keeps the total from the first page.
                val total = json.intOrNull("totalItems")?.takeIf { it > 0 } ?: st.total
                setPaging(
                    key,
                    PagingState(
                        page = nextPage,
                        total = total,
                        loading = false,
                        hasMore = pageHasMore(total, nextPage, PAGE_SIZE, fetched.size),
                    ),
                )
            } catch (e: Exception) {
                playlistListError = e.message ?: "خطا در بارگذاری پلی\u200cلیست\u200cها"
                setPaging(key, st.copy(loading = false))
            }
        }
    }


    /** Monotonic token so only the latest playlist reload applies. */
    private var playlistReloadSeq = 0

    /**
     * Load a playlist. A playlist with children is shown as its child list; a leaf
     * playlist is shown with its songs.
     */
    fun loadPlaylistDetail(id: String) {
        // Both cursors for this id are reset, because the playlist may turn out to be either a
        // parent or a leaf.
        setPaging("playlist:detail:$id", PagingState())
        setPaging("playlist:children:$id", PagingState())
        playlistSongsSortBy = "velravan"
        playlistSongsSortOrder = "desc"
        // Bumping the sequence makes any in-flight sort reload for the previous view drop its
        // result.
        playlistReloadSeq++
        scope.launch {
            playlistDetailLoading = true; playlistDetailError = null
            playlistDetail = null; playlistChildren = emptyList()
            try {
                val raw = withContext(Dispatchers.IO) { loadPlaylistDetailRaw(this@AppController, id) }
                // meta may be null; the requested id and a default title are then used.
                val meta = ContentRepository.parsePlaylist(unwrapData(raw), id)
                var hasChild = meta?.hasChild == true
                // The metadata doesn't flag children: probe for them anyway.
                if (!hasChild) {
                    val probe = withContext(Dispatchers.IO) { loadPlaylistDetailProbe(this@AppController, id) }
                    hasChild = ContentRepository.parsePlaylists(probe).isNotEmpty()
                }
                val childRows: List<PlaylistItem>
                if (hasChild) {
                    val childRaw =
                        withContext(Dispatchers.IO) { loadPlaylistDetailChildrenRoot(this@AppController, id) }
                    childRows = ContentRepository.parsePlaylists(childRaw)
                    // Prefer the backend's totalItems over the returned row count.
                    val t = intOrNull(childRaw, "totalItems") ?: childRows.size
                    setPaging(
                        "playlist:children:$id",
                        PagingState(page = 0, total = t,
                            hasMore = pageHasMore(t, 0, PAGE_SIZE, childRows.size)),
                    )
                } else {
                    childRows = emptyList()
                }
                // Playlist with children → render its children inline.
                if (hasChild || childRows.isNotEmpty()) {
                    playlistChildren = childRows
                    // For a parent, totalSongs holds the number of child rows on this first page,
                    // not a song count.
                    playlistDetail = 
                        PlaylistDetail(
                            id = meta?.id ?: id, title = meta?.title ?: "پلی\u200cلیست",
                            coverUrl = meta?.coverUrl, description = meta?.description, hasChild = true,
                            isFollowing = meta?.isFollowing ?: false, totalSongs = childRows.size,
                        )

                    return@launch
                }
                // Leaf playlist → load its songs.
                val page = withContext(Dispatchers.IO) { loadPlaylistDetailPage(this@AppController, id) }
                val songs = ContentRepository.parseSongs(page)
                val totalItems = ContentRepository.totalItems(page)
                // The song total from the page response replaces whatever count came with the
                // metadata.
                playlistDetail = 
                    ContentRepository.parsePlaylistDetail(raw, songs, id)?.copy(totalSongs = totalItems)

                setPaging(
                    "playlist:detail:$id",
                    PagingState(page = 0, total = totalItems,
                        hasMore = pageHasMore(totalItems, 0, PAGE_SIZE, songs.size)),
                )
            } catch (e: Exception) {
                playlistDetailError = e.message ?: "خطا در بارگذاری پلی\u200cلیست"
            } finally {
                playlistDetailLoading = false
            }
        }
    }

    /** Re-fetch the open playlist's songs in the given sort order (sortBy/order). */
    fun reloadPlaylistSongs(id: String, sortBy: String, order: String) {
        val current = playlistDetail ?: return
        if (current.hasChild) return // playlists with children are not re-sorted here
        // An unchanged sort pair does nothing, so repeated taps on the same option do not refetch.
        // Parents are skipped by the check above.
        if (playlistSongsSortBy == sortBy && playlistSongsSortOrder == order) return
        playlistSongsSortBy = sortBy
        playlistSongsSortOrder = order
        // The sequence captured here identifies this reload. A later reload, or a new
        // loadPlaylistDetail, makes it stale, and a stale run skips its result, its error and its
        // loading flag.
        val seq = ++playlistReloadSeq
        val key = "playlist:detail:$id"
        scope.launch {
            playlistDetailLoading = true; playlistDetailError = null
            try {
                val page = withContext(Dispatchers.IO) { loadPlaylistSongsRoot(id, sortBy, order) }
                if (seq != playlistReloadSeq) return@launch // superseded by a newer reload
                val songs = ContentRepository.parseSongs(page)
                val totalItems = ContentRepository.totalItems(page)
                // Only the songs and the total change; title and cover stay from the first load.
                playlistDetail = playlistDetail?.copy(songs = songs, totalSongs = totalItems)
                setPaging(
                    key,
                    PagingState(page = 0, total = totalItems,
                        hasMore = pageHasMore(totalItems, 0, PAGE_SIZE, songs.size)),
                )
            } catch (e: Exception) {
                if (seq == playlistReloadSeq) playlistDetailError = e.message ?: "خطا در مرتب\u200cسازی آهنگ\u200cها"
            } finally {
                if (seq == playlistReloadSeq) playlistDetailLoading = false
            }
        }
    }


    fun loadMorePlaylistSongs(id: String) {
        // Appends the next page of songs. Parent playlists have no song pages, so the call returns
        // at once for them.
        val detail = playlistDetail ?: return
        if (detail.hasChild) return
        val key = "playlist:detail:$id"
        val state = paging(key)
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging(key, state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val response = withContext(Dispatchers.IO) { requestPlaylistSongs(id, nextPage) }
                val songs = ContentRepository.parseSongs(response)
                // Merges onto the detail captured at the call, de-duplicated by id, and copies the
                // result over the current detail.
                val merged = (detail.songs + songs).distinctBy { it.id }
                playlistDetail = playlistDetail?.copy(songs = merged)
                val total = ContentRepository.totalItems(response).takeIf { it > 0 } ?: state.total
                setPaging(key, PagingState(nextPage, total, loading = false, hasMore = pageHasMore(total, nextPage, PAGE_SIZE, songs.size)))
            } catch (error: Exception) {
                playlistDetailError = error.message ?: "خطا در بارگذاری آهنگ‌ها"
                setPaging(key, state.copy(loading = false))
            }
        }
    }

    fun loadPlaylistChildren(parentId: String) {
        // Used by category routes. Errors are written to playlistDetailError, and the first page
        // seeds the children cursor for this parent.
        val key = "playlist:children:$parentId"
        setPaging(key, PagingState())
        scope.launch {
            playlistChildrenLoading = true
            try {
                val response = withContext(Dispatchers.IO) { loadPlaylistChildrenRoot(this@AppController, parentId) }
                val children = ContentRepository.parsePlaylists(response)
                playlistChildren = children
                val total = response.intOrNull("totalItems") ?: children.size
                setPaging(key, PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, PAGE_SIZE, children.size)))
            } catch (error: Exception) {
                playlistDetailError = error.message
            } finally {
                playlistChildrenLoading = false
            }
        }
    }

    fun loadMorePlaylistChildren(parentId: String) {
        val key = "playlist:children:$parentId"
        val state = paging(key)
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging(key, state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val response = withContext(Dispatchers.IO) { loadMorePlaylistChildrenRoot(this@AppController, parentId, nextPage) }
                val children = ContentRepository.parsePlaylists(response)
                playlistChildren = (playlistChildren + children).distinctBy { it.id }
                val total = response.intOrNull("totalItems")?.takeIf { it > 0 } ?: state.total
                setPaging(key, PagingState(nextPage, total, loading = false, hasMore = pageHasMore(total, nextPage, PAGE_SIZE, children.size)))
            } catch (error: Exception) {
                playlistDetailError = error.message
                setPaging(key, state.copy(loading = false))
            }
        }
    }

    fun loadMyPlaylists() {
        if (!isAuthenticated) return
        setPaging("my:playlists", PagingState())
        scope.launch {
            myPlaylistsLoading = true
            myPlaylistsError = null
            try {
                // loadProfile starts its own coroutine, so profile can still be null on the next
                // line. The blank-id branch then fetches the profile directly to learn the user
                // id.
                if (profile == null) loadProfile()
                // Without a cached user id, fetch the profile to learn it
                val userId = profile?.id.orEmpty().ifBlank {
                    ContentRepository.parseProfile(withContext(Dispatchers.IO) { fetchProfile() }).id
                }
                // A blank id throws here, and its message becomes myPlaylistsError.
                check(userId.isNotBlank()) { "برای مشاهده پلی‌لیست‌های من ابتدا وارد حساب کاربری شوید." }
                val response = withContext(Dispatchers.IO) { requestMyPlaylists(userId) }
                val playlists = ContentRepository.parsePlaylists(response)
                myPlaylists = playlists
                val total = response.intOrNull("totalItems") ?: playlists.size
                setPaging("my:playlists", PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, PAGE_SIZE, playlists.size)))
            } catch (error: Exception) {
                myPlaylistsError = error.message ?: "خطا در دریافت پلی‌لیست‌ها"
            } finally {
                myPlaylistsLoading = false
            }
        }
    }


    fun loadMoreMyPlaylists() {
        if (!isAuthenticated) return
        val state = paging("my:playlists")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("my:playlists", state.copy(loading = true))
            try {
                val userId = resolveUserId()
                val nextPage = state.page + 1
                val resp = withContext(Dispatchers.IO) {
                    loadMoreMyPlaylistsRoot(this@AppController, userId, nextPage)
                }
                val pageItems = ContentRepository.parsePlaylists(resp)
                myPlaylists = (myPlaylists + pageItems).distinctBy { it.id }
                // 0 stands for a missing total, and effectiveTotal then keeps the first page's
                // total.
                val total = resp.intOrNull("totalItems") ?: 0
                val effectiveTotal = if (total > 0) total else state.total
                setPaging(
                    "my:playlists",
                    PagingState(
                        page = nextPage,
                        total = effectiveTotal,
                        loading = false,
                        hasMore = pageHasMore(effectiveTotal, nextPage, PAGE_SIZE, pageItems.size),
                    )
                )
            } catch (error: Exception) {
                myPlaylistsError = error.message ?: "خطا در دریافت پلی‌لیست‌ها"
                setPaging("my:playlists", state.copy(loading = false))
            }
        }
    }

    fun loadFollowedPlaylists() {
        if (!isAuthenticated) return
        setPaging("followed:playlists", PagingState())
        scope.launch {
            followedPlaylistsLoading = true
            followedPlaylistsError = null
            try {
                val userId = resolveUserId()
                val resp = withContext(Dispatchers.IO) {
                    loadFollowedPlaylistsRoot(userId)
                }
                val parsed = parseFollowedPlaylists(resp)
                followedPlaylists = parsed
                val total = resp.intOrNull("totalItems") ?: parsed.size
                setPaging(
                    "followed:playlists",
                    PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, PAGE_SIZE, parsed.size))
                )
            } catch (error: Exception) {
                followedPlaylistsError = error.message ?: "خطا در دریافت پلی‌لیست‌های دنبال‌شده"
            } finally {
                followedPlaylistsLoading = false
            }
        }
    }

    fun loadMoreFollowedPlaylists() {
        // Same paging pattern as loadMoreMyPlaylists. Rows go through parseFollowedPlaylists, so
        // embedded ids are resolved on this page too.
        if (!isAuthenticated) return
        val state = paging("followed:playlists")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("followed:playlists", state.copy(loading = true))
            try {
                val userId = resolveUserId()
                val nextPage = state.page + 1
                val resp = withContext(Dispatchers.IO) {
                    loadMoreFollowedPlaylistsRoot(this@AppController, userId, nextPage)
                }
                val pageItems = parseFollowedPlaylists(resp)
                followedPlaylists = (followedPlaylists + pageItems).distinctBy { it.id }
                val total = resp.intOrNull("totalItems") ?: 0
                val effectiveTotal = if (total > 0) total else state.total
                setPaging(
                    "followed:playlists",
                    PagingState(
                        page = nextPage,
                        total = effectiveTotal,
                        loading = false,
                        hasMore = pageHasMore(effectiveTotal, nextPage, PAGE_SIZE, pageItems.size),
                    )
                )
            } catch (error: Exception) {
                followedPlaylistsError = error.message ?: "خطا در دریافت پلی‌لیست‌های دنبال‌شده"
                setPaging("followed:playlists", state.copy(loading = false))
            }
        }
    }

    private suspend fun resolveUserId(): String {
        // Uses the loaded profile's id, or else asks the API for the profile. The fetched profile
        // is not stored here, and a response without an id yields a blank string.
        val fromProfile = profile?.id.orEmpty()
        if (fromProfile.isNotBlank()) return fromProfile
        val json = withContext(Dispatchers.IO) { api.profile(prefs.authToken) }
        return ContentRepository.parseProfile(json).id
    }

    private suspend fun parseFollowedPlaylists(json: JSONObject): List<PlaylistItem> {
        // Rows hold either an embedded playlist object, parsed directly, or a playlist id whose
        // details are fetched one at a time. A failed fetch skips that row, and rows of any other
        // shape are ignored.
        val array = json.arrayOrNull("items") ?: json.arrayOrNull("data") ?: JSONArray()
        val out = mutableListOf<PlaylistItem>()
        array.objects().forEach { row ->
            when (val embedded = row.opt("playlist")) {
                is JSONObject -> ContentRepository.parsePlaylist(embedded)?.let(out::add)
                is String -> runCatching {
                    val detailJson = withContext(Dispatchers.IO) {
                        api.playlistDetail(embedded, prefs.authToken)
                    }
                    ContentRepository.parsePlaylist(detailJson.unwrapData(), embedded)?.let(out::add)
                }
            }
        }
        return out
    }
    fun createPlaylist(name: String, onDone: (Boolean) -> Unit = {}) {
        // onDone always receives the outcome: false for a blank name, a refused request or an
        // exception. A success reloads My Playlists.
        val n = name.trim()
        if (n.isBlank()) {
            onDone(false)
            return
        }
        scope.launch {
            // Shares profileSaving with saveProfile as the busy flag.
            profileSaving = true
            try {
                val uid = profile?.id?.takeIf { it.isNotBlank() } ?: run {
                    val profileJson = withContext(Dispatchers.IO) {
                        api.profile(prefs.authToken)
                    }
                    ContentRepository.parseProfile(profileJson).id
                }
                val ok = withContext(Dispatchers.IO) {
                    createPlaylistRequest(uid, n)
                }
                if (ok) {
                    showToast("پلی‌لیست ساخته شد.")
                    loadMyPlaylists()
                } else {
                    showToast("ساخت پلی‌لیست انجام نشد.")
                }
                onDone(ok)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در ساخت پلی‌لیست")
                onDone(false)
            } finally {
                profileSaving = false
            }
        }
    }
    // ── مدیریت پلی‌لیست ───────────────────────────────────────────────────
    fun deletePlaylist(id: String, onDone: (Boolean) -> Unit = {}) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                deletePlaylistRequest(id)
            }
            if (ok) {
                showToast("پلی‌لیست با موفقیت حذف شد.")
                // The playlist is removed locally before the reload. If the open detail is that
                // playlist, the top route is popped and the detail cleared.
                myPlaylists = myPlaylists.filterNot { it.id == id }
                if (playlistDetail?.id == id) {
                    detailStack = detailStack.dropLast(1)
                    playlistDetail = null
                }
                loadMyPlaylists()
            } else {
                showToast("حذف پلی‌لیست با خطا مواجه شد.")
            }
            onDone(ok)
        }
    }

    fun togglePlaylistFollow(onDone: (Boolean) -> Unit = {}) {
        // Flips the follow flag of the detail captured at the call, and only after the server
        // confirms.
        val detail = playlistDetail ?: return
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                togglePlaylistFollowRequest(detail)
            }
            if (ok) {
                playlistDetail = detail.copy(isFollowing = !detail.isFollowing)
                showToast(if (playlistDetail?.isFollowing == true) "پلی‌لیست دنبال شد." else "از پلی‌لیست خارج شدید.")
            } else {
                showToast("عملیات انجام نشد.")
            }
            onDone(ok)
        }
    }

    // ── مدیریت پروفایل ─────────────────────────────────────────────────────
    fun loadProfile() {
        if (!isAuthenticated) return
        scope.launch {
            profileLoading = true
            profileError = null
            try {
                val responseRoot = withContext(Dispatchers.IO) { loadProfileRoot() }
                val profile = ContentRepository.parseProfile(responseRoot)
                this@AppController.profile = profile
                val sub = profile.subscription
                // An active subscription lifts the persisted play limit; an inactive one leaves
                // the flag as it was.
                if (sub != null && sub.isActive) {
                    hasLimitHit = false
                    prefs.hasLimitHit = false
                }
                // After each load the preview follows the server avatar, replacing any local
                // preview.
                profile.avatarUrl?.let { pendingAvatarUrl = it }
            } catch (e: Exception) {
                profileError = e.message ?: "خطا در دریافت اطلاعات کاربری"
            } finally {
                profileLoading = false
            }
        }
    }

    fun saveProfile(firstName: String, name: String, city: String, sex: String?, birthIso: String?) {
        // firstName is sent as both firstName and username. lastName is carried over from the
        // loaded profile, and optional fields are sent only when non-blank. A newly uploaded
        // avatar's media id wins over the stored one, and success reloads the profile.
        if (firstName.isBlank()) {
            showToast("نام کاربری نمی تواند خالی باشد")
            return
        }
        scope.launch {
            profileSaving = true
            try {
                val p = profile
                val body = JSONObject().apply {
                    put("firstName", firstName.trim())
                    put("username", firstName.trim())
                    put("lastName", p?.lastName ?: "")
                    put("name", name.trim())
                    put("preferences", JSONObject())
                    if (city.isNotBlank()) put("city", city.trim())
                    if (!sex.isNullOrBlank()) put("sex", sex)
                    if (!birthIso.isNullOrBlank()) put("birth", birthIso)

                    val mediaId = pendingAvatarMediaId ?: p?.avatarMediaId
                    if (!mediaId.isNullOrBlank()) put("profile", mediaId)
                }
                withContext(Dispatchers.IO) { SaveProfileRequest(this@AppController, body)() }
                showToast("تغییرات با موفقیت ذخیره شد")
                loadProfile()
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در ذخیره تغییرات")
            } finally {
                profileSaving = false
            }
        }
    }

    fun uploadAvatar(bytes: ByteArray, mimeType: String) {
        // Uploads the image and keeps its media id pending until saveProfile sends it.
        scope.launch {
            avatarUploading = true
            try {
                val userId = profile?.id.orEmpty()
                val root = withContext(Dispatchers.IO) { uploadAvatarRoot(userId, bytes, mimeType) }
                val mediaData = unwrapData(root)
                val mediaId = mediaData.stringOrNull("id") ?: mediaData.stringOrNull("_id")
                pendingAvatarMediaId = mediaId
                // The media object is wrapped as a profile field so parseProfile builds the avatar
                // URL. If none results, the earlier preview stays.
                pendingAvatarUrl = ContentRepository.parseProfile(JSONObject().put("profile", mediaData)).avatarUrl
                    ?: pendingAvatarUrl
                showToast("تصویر پروفایل بارگذاری شد.")
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در بارگذاری تصویر")
            } finally {
                avatarUploading = false
            }
        }
    }

    fun loadDevices() {
        if (!isAuthenticated) return
        scope.launch {
            devicesLoading = true
            devicesError = null
            try {
                val root = withContext(Dispatchers.IO) { loadDevicesRoot() }
                // The session id decoded from the token lets parseSessions mark which entry is
                // this device.
                devices = ContentRepository.parseSessions(root, sessionIdFromToken(prefs.authToken))
            } catch (e: Exception) {
                devicesError = e.message ?: "بارگذاری لیست دستگاه‌ها ناموفق بود."
            } finally {
                devicesLoading = false
            }
        }
    }

    fun revokeDevice(id: String) {
        scope.launch {
            // The device is removed locally only after the server confirms.
            val ok = withContext(Dispatchers.IO) { RevokeDeviceRequest(this@AppController, id)() }
            if (ok) {
                devices = devices.filterNot { it.id == id }
                showToast("دستگاه از حساب خارج شد.")
            } else {
                showToast("حذف دستگاه انجام نشد.")
            }
        }
    }

    fun revokeOtherDevices() {
        scope.launch {
            val ok = withContext(Dispatchers.IO) { RevokeOtherDevicesRequest(this@AppController)() }
            if (ok) {
                // Keeps only the entry flagged as current.
                devices = devices.filter { it.isCurrent }
                showToast("از همه دستگاه‌های دیگر خارج شدید.")
            } else {
                showToast("خروج از سایر دستگاه‌ها انجام نشد.")
            }
        }
    }

    /**
     * Liked and saved use one loader and one shared set of paging fields; liked selects which list
     * receives the rows.
     */
    fun loadLikedSongs() = loadActionSongs("like_music", true)

    fun loadSavedSongs() = loadActionSongs("save_music", false)


    fun loadMoreFollowedArtists() {
        if (!isAuthenticated) return
        // Reads the followed:artists cursor; the first page comes from loadFollowedArtists. A
        // failure restores loading false so the page can be retried.
        val state = paging("followed:artists")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("followed:artists", state.copy(loading = true))
            try {
                val targetUserId = resolveUserId()
                val nextPage = state.page + 1
                val rootObject = withContext(Dispatchers.IO) {
                    loadMoreFollowedArtistsRoot(this@AppController, targetUserId, nextPage)
                }
                val items = parseFollowedArtists(rootObject)
                val merged = followedArtists + items
                followedArtists = merged.distinctBy { it.id }
                val total = rootObject.intOrNull("totalItems")?.takeIf { it > 0 } ?: state.total
                setPaging("followed:artists", PagingState(page = nextPage, total = total, loading = false, hasMore = pageHasMore(total, nextPage, PAGE_SIZE, items.size)))
            } catch (error: Exception) {
                followedArtistsError = error.message ?: "خطا در دریافت هنرمندان دنبال\u200cشده"
                setPaging("followed:artists", state.copy(loading = false))
            }
        }
    }

    fun loadFollowedArtists() {
        if (!isAuthenticated) return
        // The cursor is reset before the launch, and the first page seeds it from totalItems or
        // the row count.
        setPaging("followed:artists", PagingState())
        scope.launch {
            followedArtistsLoading = true
            followedArtistsError = null
            try {
                val targetUserId = resolveUserId()
                val rootObject = withContext(Dispatchers.IO) {
                    loadFollowedArtistsRoot(targetUserId)
                }
                val items = parseFollowedArtists(rootObject)
                followedArtists = items
                val total = rootObject.intOrNull("totalItems") ?: items.size
                setPaging("followed:artists", PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, PAGE_SIZE, items.size)))
            } catch (error: Exception) {
                followedArtistsError = error.message ?: "خطا در دریافت هنرمندان دنبال\u200cشده"
            } finally {
                followedArtistsLoading = false
            }
        }
    }

    // Each entry carries either an embedded artist object or an artist id whose details are fetched.
    private suspend fun parseFollowedArtists(rootObject: JSONObject): List<ArtistItem> {
        val source = rootObject.arrayOrNull("items") ?: rootObject.arrayOrNull("data") ?: JSONArray()
        return source.objects().mapNotNull { entry ->
            val artistValue = entry.opt("artist")
            when (artistValue) {
                is JSONObject -> ContentRepository.parseArtist(artistValue)
                is String -> runCatching {
                    // A failed artist lookup drops that row rather than failing the whole list.
                    val detailJson = withContext(Dispatchers.IO) { api.artistDetail(artistValue, prefs.authToken) }
                    ContentRepository.parseArtist(detailJson.unwrapData(), artistValue)
                }.getOrNull()
                else -> null
            }
        }
    }

    /**
     * Cursor shared by the liked and saved lists; loadActionSongs resets it.
     */
    private var songsListPage: Int = 0
    private var songsListTotal: Int = 0

    private fun loadActionSongs(type: String, liked: Boolean) {
        if (!isAuthenticated) return
        songsListHasMore = false
        songsListPage = 0
        scope.launch {
            songsListLoading = true
            // Clears any loadMore flag left from the other list, since both lists share it.
            songsListLoadingMore = false
            songsListError = null
            try {
                val json = withContext(Dispatchers.IO) { loadActionSongs(type) }
                val list = ContentRepository.parseActions(json)
                if (liked) {
                    likedSongs = list
                } else {
                    savedSongs = list
                }
                songsListPage = 0
                songsListTotal = intOrNull(json, "totalItems") ?: list.size
                songsListHasMore = pageHasMore(songsListTotal, 0, ACTION_PAGE_SIZE, list.size)
            } catch (e: Exception) {
                songsListError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
            } finally {
                songsListLoading = false
            }
        }
    }

    fun loadMoreActionSongs(liked: Boolean) {
        // The action type is chosen again from liked, so callers must pass the same flag as the
        // list being shown.
        if (!isAuthenticated || songsListLoadingMore || !songsListHasMore) return
        val endpoint = if (liked) "like_music" else "save_music"
        scope.launch {
            songsListLoadingMore = true
            try {
                val nextPage = songsListPage + 1
                val json = withContext(Dispatchers.IO) { loadMoreActionSongsRoot(endpoint, nextPage) }
                val list = ContentRepository.parseActions(json)
                if (liked) {
                    likedSongs = (likedSongs + list).distinctBy { it.id }
                } else {
                    savedSongs = (savedSongs + list).distinctBy { it.id }
                }
                songsListPage = nextPage
                songsListTotal = intOrNull(json, "totalItems")?.takeIf { it > 0 } ?: songsListTotal
                songsListHasMore = pageHasMore(songsListTotal, nextPage, ACTION_PAGE_SIZE, list.size)
            } catch (e: Exception) {
                songsListError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
            } finally {
                songsListLoadingMore = false
            }
        }
    }

    fun changeSearchTab(tab: SearchTab) {
        searchTab = tab
        val clean = searchQuery.trim()
        // A tab fetch runs only when the query is non-blank and that tab's bucket is still empty,
        // so buckets already loaded are not refetched.
        if (clean.isNotBlank() && !hasResultsFor(tab)) {
            fetchSearchTab(clean, tab)
        }
    }

    private fun hasResultsFor(tab: SearchTab): Boolean =
        when (tab) {
            SearchTab.Artists -> searchResults.artists.isNotEmpty()
            SearchTab.Music -> searchResults.music.isNotEmpty()
            SearchTab.Playlists -> searchResults.playlists.isNotEmpty()
            SearchTab.Albums -> searchResults.albums.isNotEmpty()
        }

    internal fun SearchTab.apiType(): String =
        when (this) {
            SearchTab.Artists -> "artist"
            SearchTab.Music -> "music"
            SearchTab.Playlists -> "playlist"
            SearchTab.Albums -> "album"
        }

    private fun SearchResults.withBucket(
        tab: SearchTab,
        incoming: SearchResults
    ): SearchResults =
        when (tab) {
            SearchTab.Artists -> copy(artists = incoming.artists)
            SearchTab.Music -> copy(music = incoming.music)
            SearchTab.Playlists -> copy(playlists = incoming.playlists)
            SearchTab.Albums -> copy(albums = incoming.albums)
        }

    // On failure, re-prepares the base URL (ignoring its errors), waits briefly and retries once.
    internal suspend fun <T> requestWithReconnect(block: suspend () -> T): T {
        return try {
            block()
        } catch (first: Exception) {
            runCatching { api.prepareBaseUrl(prefs.apiBaseUrl) }
            delay(350)
            // An exception from the retry reaches the caller; the first exception is dropped.
            block()
        }
    }
    /**
     * Request tokens. Each new search or tab fetch increments its counter, and a response applies
     * only while the counter still matches. Clearing the query bumps both, so in-flight responses
     * are dropped.
     */
    private var searchRequestId = 0
    private var searchTabRequestId = 0

    fun changeSearchQuery(query: String) {
        // Typing only stores the query; requests run through performSearch. A blank query clears
        // the results at once.
        searchQuery = query
        if (query.isBlank()) {
            searchRequestId += 1
            searchTabRequestId += 1
            searchResults = SearchResults()
            searchError = null
            searchLoading = false
        }
    }

    fun performSearch(query: String = searchQuery) {
        // Runs in up to two phases: the requested tab first, then a request for every bucket
        // merged over it. If the first phase fails, one fallback request fills all buckets and the
        // second phase is skipped. If the fallback also fails, the outer handler shows the error
        // and empties the results.
        val clean = query.trim()
        if (clean.isBlank()) {
            searchRequestId += 1
            searchTabRequestId += 1
            searchResults = SearchResults()
            searchError = null
            searchLoading = false
            return
        }
        val requestId = ++searchRequestId
        // The tab is captured, so switching tabs during the request does not change which bucket
        // is filled.
        val requestedTab = searchTab
        scope.launch {
            searchLoading = true
            searchError = null
            // Clear the previous results while the new search is in flight.
            searchResults = SearchResults()
            try {
                try {
                    val primaryJson = withContext(Dispatchers.IO) { performSearchPrimaryRoot(clean, requestedTab) }
                    if (requestId != searchRequestId) return@launch
                    searchResults = searchResults.withBucket(
                        requestedTab,
                        ContentRepository.parseSearchResults(primaryJson),
                    )
                    // The requested tab is settled; stop the spinner before
                    // fetching the remaining buckets in the background.
                    searchLoading = false
                } catch (error: Exception) {
                    if (requestId != searchRequestId) return@launch
                    val fallbackJson = withContext(Dispatchers.IO) { performSearchFallbackRoot(clean) }
                    if (requestId != searchRequestId) return@launch
                    searchResults = ContentRepository.parseSearchResults(fallbackJson)
                    searchError = null
                    return@launch
                }

                try {
                    val allJson = withContext(Dispatchers.IO) { performSearchAllRoot(clean) }
                    if (requestId == searchRequestId) {
                        val all = ContentRepository.parseSearchResults(allJson)
                        // Each bucket from the all-results response replaces the shown one only if
                        // it is non-empty. For example, an empty albums list keeps the albums from
                        // the first phase.
                        searchResults = SearchResults(
                            music = all.music.ifEmpty { searchResults.music },
                            artists = all.artists.ifEmpty { searchResults.artists },
                            playlists = all.playlists.ifEmpty { searchResults.playlists },
                            albums = all.albums.ifEmpty { searchResults.albums },
                        )
                    }
                } catch (error: Exception) {
                    // A failed background fetch keeps the results already shown.
                }
            } catch (error: Exception) {
                if (requestId == searchRequestId) {
                    searchError = error.message ?: "خطا در انجام جستجو"
                    searchResults = SearchResults()
                }
            } finally {
                if (requestId == searchRequestId) searchLoading = false
            }
        }
    }

    private fun fetchSearchTab(clean: String, tab: SearchTab) {
        // The trimmed query is also compared, because non-blank edits in changeSearchQuery do not
        // bump this token.
        val requestId = ++searchTabRequestId
        scope.launch {
            searchLoading = true
            searchError = null
            try {
                val json = withContext(Dispatchers.IO) { fetchSearchTabRoot(clean, tab) }
                if (requestId != searchTabRequestId || searchQuery.trim() != clean) return@launch
                searchResults = searchResults.withBucket(tab, ContentRepository.parseSearchResults(json))
            } catch (error: Exception) {
                if (requestId == searchTabRequestId) searchError = error.message ?: "خطا در انجام جستجو"
            } finally {
                if (requestId == searchTabRequestId) searchLoading = false
            }
        }
    }

    fun loadSearchFeatured() {
        // Loaded once. A failure leaves the list empty, so the next call retries.
        if (searchFeaturedLoading || searchFeatured.isNotEmpty()) return
        scope.launch {
            searchFeaturedLoading = true
            try {
                val json = withContext(Dispatchers.IO) { loadSearchFeaturedRoot() }
                searchFeatured = ContentRepository.parsePlaylists(json)
            } catch (error: Exception) {
                searchFeatured = emptyList()
            } finally {
                searchFeaturedLoading = false
            }
        }
    }


    fun addRecentSearch(query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        // Moves the query to the front, removes an earlier copy and keeps 10. For example, adding
        // b to [a, b, c] gives [b, a, c]. The list is stored joined by newlines, and init splits
        // it back.
        searchRecents = (listOf(q) + searchRecents.filterNot { it == q }).take(10)
        prefs.searchRecents = searchRecents.joinToString("\n")
    }

    fun removeRecentSearch(query: String) {
        searchRecents = searchRecents.filterNot { it == query }
        prefs.searchRecents = searchRecents.joinToString("\n")
    }

    fun clearRecentSearches() {
        searchRecents = emptyList()
        // A null value removes the stored recents.
        prefs.searchRecents = null
    }

    fun openSongSeeAll(
        title: String,
        provided: List<Song> = emptyList(),
        tags: String? = null,
        subType: String? = null,
        sortBy: String? = null
    ) {
        push(Route.SongSeeAllRoute(title, provided, tags, subType, sortBy))
        // Provided songs are shown at once while the full list loads; the first page then replaces
        // them.
        setPaging("seeall:songs", PagingState())
        seeAllError = null
        seeAllSongs = if (provided.isNotEmpty()) provided else emptyList()
        loadSongSeeAll(tags = tags, subType = subType, sortBy = sortBy)
    }

    fun loadSongSeeAll(
        tags: String? = null,
        subType: String? = null,
        sortBy: String? = null,
        search: String? = null,
        order: String = "desc"
    ) {
        // Null filters are sent as empty strings. The cursor is reset before the launch, so
        // loadMore waits for this first page.
        setPaging("seeall:songs", PagingState())
        scope.launch {
            seeAllLoading = true
            seeAllError = null
            try {
                val root = withContext(Dispatchers.IO) {
                    songSeeAllRoot(search ?: "", sortBy ?: "", tags ?: "", subType ?: "", order)
                }
                val list = ContentRepository.parseSongs(root)
                seeAllSongs = list
                // Only the server total is used here. A total of 0 makes pageHasMore fall back to
                // whether this page was full.
                val total = ContentRepository.totalItems(root)
                setPaging(
                    "seeall:songs",
                    PagingState(
                        page = 0,
                        total = total,
                        hasMore = pageHasMore(total, 0, PAGE_SIZE, list.size)
                    )
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
                if (seeAllSongs.isEmpty()) seeAllSongs = emptyList()
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun loadMoreSongSeeAll(
        tags: String? = null,
        subType: String? = null,
        sortBy: String? = null,
        search: String? = null,
        order: String = "desc"
    ) {
        // Must be called with the same filters as loadSongSeeAll, because the seeall:songs cursor
        // does not record them.
        val state = paging("seeall:songs")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("seeall:songs", state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val root = withContext(Dispatchers.IO) {
                    requestSongSeeAll(search ?: "", sortBy ?: "", tags ?: "", subType ?: "", nextPage, order)
                }
                val list = ContentRepository.parseSongs(root)
                seeAllSongs = (seeAllSongs + list).distinctBy { it.id }
                val total = ContentRepository.totalItems(root).takeIf { it > 0 } ?: state.total
                setPaging(
                    "seeall:songs",
                    PagingState(
                        page = nextPage,
                        total = total,
                        loading = false,
                        hasMore = pageHasMore(total, nextPage, PAGE_SIZE, list.size)
                    )
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری بیشتر"
                setPaging("seeall:songs", state.copy(loading = false))
            }
        }
    }

    fun openPlaylistSeeAll(
        title: String,
        provided: List<PlaylistItem> = emptyList(),
        tagId: String? = null,
        musicSubType: String? = null,
        hundred: Boolean = false
    ) {
        push(Route.PlaylistSeeAllRoute(title, provided, tagId, musicSubType, hundred))
        seeAllError = null
        // Provided items are shown as they are, with no request and no paging. Otherwise one
        // request loads the list.
        if (provided.isNotEmpty()) {
            seeAllPlaylists = provided
            seeAllLoading = false
            return
        }
        seeAllPlaylists = emptyList()
        scope.launch {
            seeAllLoading = true
            try {
                val root = withContext(Dispatchers.IO) {
                    openPlaylistSeeAllRoot(tagId.orEmpty(), musicSubType.orEmpty(), hundred)
                }
                seeAllPlaylists = ContentRepository.parsePlaylists(root)
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری پلی\u200cلیست\u200cها"
                seeAllPlaylists = emptyList()
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun openArtistSeeAll(
        title: String,
        provided: List<ArtistItem> = emptyList(),
        subType: String? = null,
        tagId: String? = null
    ) {
        push(Route.ArtistSeeAllRoute(title, provided, subType, tagId))
        // Provided artists show at once, then loadArtistSeeAll replaces them with the first page
        // and seeds the cursor.
        setPaging("seeall:artists", PagingState())
        seeAllError = null
        seeAllArtists = provided
        loadArtistSeeAll(subType = subType, tagId = tagId)
    }


    fun loadArtistSeeAll(subType: String?, tagId: String?) {
        setPaging("seeall:artists", PagingState())
        scope.launch {
            seeAllLoading = true
            seeAllError = null
            try {
                val root = withContext(Dispatchers.IO) {
                    ArtistSeeAllRootLoader(this@AppController, subType.orEmpty(), tagId.orEmpty())()
                }
                // Responses carry the list under "items" or, in older formats, "data".
                val items = (root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray())
                    .objects()
                    .mapNotNull { ContentRepository.parseArtist(it) }
                seeAllArtists = items
                val total = root.intOrNull("totalItems") ?: items.size
                setPaging(
                    "seeall:artists",
                    PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, PAGE_SIZE, items.size)),
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری هنرمندان"
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun loadMoreArtistSeeAll(subType: String? = null, tagId: String? = null) {
        val state = paging("seeall:artists")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("seeall:artists", state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val root = withContext(Dispatchers.IO) {
                    loadMoreArtistSeeAllRoot(this@AppController, subType.orEmpty(), tagId.orEmpty(), nextPage)
                }
                val items = (root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray())
                    .objects()
                    .mapNotNull { ContentRepository.parseArtist(it) }
                // Pages may overlap; keep the first occurrence of each artist.
                seeAllArtists = (seeAllArtists + items).distinctBy { it.id }
                // A present totalItems is used even when it is 0; only a missing total keeps the
                // earlier one.
                val total = root.intOrNull("totalItems") ?: state.total
                setPaging(
                    "seeall:artists",
                    PagingState(nextPage, total, false, pageHasMore(total, nextPage, PAGE_SIZE, items.size)),
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری هنرمندان"
                setPaging("seeall:artists", state.copy(loading = false))
            }
        }
    }

    fun openArtistByName(name: String) {
        val clean = name.trim()
        // The generic placeholder label "هنرمند" does not name a real artist.
        if (clean.isBlank() || clean == "هنرمند") return
        scope.launch {
            try {
                val root = withContext(Dispatchers.IO) {
                    openArtistByNameRoot(clean)
                }
                // Takes the first parsable artist from the artists or the artist array; matching
                // the name is left to the server.
                val artist = (root.arrayOrNull("artists") ?: root.arrayOrNull("artist") ?: JSONArray())
                    .objects()
                    .mapNotNull { ContentRepository.parseArtist(it) }
                    .firstOrNull()
                if (artist != null) {
                    openArtistDetail(artist.id, artist.name, artist.coverUrl)
                } else {
                    showToast("اطلاعات این هنرمند پیدا نشد.")
                }
            } catch (e: Exception) {
                showToast("خطا در باز کردن پروفایل هنرمند.")
            }
        }
    }

    fun openArtistDetail(id: String, name: String? = null, cover: String? = null) {
        push(Route.ArtistDetailRoute(id, name, cover))
        loadArtistDetail(id, name, cover)
    }

    fun loadArtistDetail(id: String, name: String?, cover: String?) {
        scope.launch {
            artistDetailLoading = true
            artistDetailError = null
            // Previous artist data is cleared, and both For ids point to the new artist before any
            // request. Pagers guarded by those ids therefore stop serving the old artist.
            artistDetail = null; artistSongs = emptyList(); artistAlbums = emptyList()
            artistSongsFor = id; artistAlbumsFor = id
            try {
                val detail = ContentRepository.parseArtistDetail(withContext(Dispatchers.IO) { ArtistDetailRawLoader(this@AppController, id)() }, id, name, cover)
                artistDetail = detail
                // Songs and albums are fetched after the detail, each inside runCatching, so a
                // failure of either leaves its list empty without failing the page. The songs
                // fetch also seeds the artist:songs cursor.
                artistSongs = runCatching {
                    val songsJson = withContext(Dispatchers.IO) { ArtistSongsRootLoader(this@AppController, id)() }
                    val list = ContentRepository.parseSongs(songsJson)
                    artistSongsTotal = intOrNull(songsJson, "totalItems") ?: list.size
                    setPaging("artist:songs", PagingState(
                        page = 0, total = artistSongsTotal,
                        hasMore = pageHasMore(artistSongsTotal, 0, PAGE_SIZE, list.size)))
                    list
                }.getOrNull().orEmpty()
                artistAlbums = runCatching {
                    ContentRepository.parsePlaylists(withContext(Dispatchers.IO) { ArtistDetailAlbumsRootLoader(this@AppController, id)() })
                }.getOrNull().orEmpty()
                // The follow state is only resolved for signed-in users.
                if (isAuthenticated) {
                    val following = resolveArtistFollowing(id, detail.isFollowing)
                    artistDetail = detail.copy(isFollowing = following)
                }
            } catch (e: Exception) {
                artistDetailError = e.message ?: "خطا در بارگذاری هنرمند"
            } finally {
                artistDetailLoading = false
            }
        }
    }


    // Looks the artist up in the signed-in user's follow list; returns [fallback] when that can't be determined.
    private suspend fun resolveArtistFollowing(artistId: String, fallback: Boolean): Boolean {
        if (!isAuthenticated) return false
        return try {
            val uid = profile?.id?.takeIf { it.isNotBlank() } ?: run {
                val profile = withContext(Dispatchers.IO) { api.profile(prefs.authToken) }
                val parsed = ContentRepository.parseProfile(profile)
                // A profile fetched here is kept only if none was loaded in the meantime.
                if (parsed.id.isNotBlank() && this@AppController.profile == null) this@AppController.profile = parsed
                parsed.id
            }
            if (uid.isBlank()) return fallback
            val follows = withContext(Dispatchers.IO) {
                // Checks one page of up to 100 artist follows belonging to the user.
                api.getJson("v0/follow", mapOf("user" to uid, "type" to "artist", "limit" to "100", "pageIndex" to "0"), prefs.authToken)
            }
            val rows = follows.arrayOrNull("items") ?: follows.arrayOrNull("data") ?: JSONArray()
            rows.objects().any { row ->
                when (val a = row.opt("artist")) {
                    is String -> a == artistId
                    is JSONObject -> (a.stringOrNull("id") ?: a.stringOrNull("_id")) == artistId
                    else -> false
                }
            }
        } catch (e: Exception) {
            fallback
        }
    }

    fun toggleArtistFollow() {
        val detail = artistDetail ?: return
        if (!isAuthenticated) {
            requestLogin(
                "برای دنبال کردن هنرمند وارد شوید",
                "با ورود می\u200cتوانید هنرمندان مورد علاقه\u200cتان را دنبال کنید.",
            )
            return
        }
        if (artistFollowBusy) return
        scope.launch {
            artistFollowBusy = true
            val willFollow = !detail.isFollowing
            try {
                val ok = withContext(Dispatchers.IO) { artistFollowRequest(detail) }
                if (!ok) throw IllegalStateException("عملیات ناموفق بود.")
                // The follower count moves by one and never drops below 0; an unknown count stays
                // null. For example, 0 after an unfollow stays 0.
                val nextCount = detail.followersCount?.let { current ->
                    if (willFollow) current + 1 else (current - 1).coerceAtLeast(0)
                }
                artistDetail = detail.copy(followersCount = nextCount, isFollowing = willFollow)
                if (willFollow) {
                    if (followedArtists.none { it.id == detail.id }) {
                        // A follow prepends the artist to followedArtists unless it is already
                        // there, so the list updates without a reload.
                        followedArtists = listOf(ArtistItem(detail.id, detail.name, detail.coverUrl, detail.totalPlays)) + followedArtists
                    }
                    showToast("دنبال شد.")
                } else {
                    followedArtists = followedArtists.filterNot { it.id == detail.id }
                    showToast("دیگر دنبال نمی\u200cکنید.")
                }
            } catch (e: Exception) {
                showToast("عملیات ناموفق بود.")
            } finally {
                artistFollowBusy = false
            }
        }
    }


    fun unfollowFollowedArtist(artist: ArtistItem) {
        if (!isAuthenticated) {
            requestLogin(
                title = "برای دنبال کردن هنرمند وارد شوید",
                description = "با ورود می\u200cتوانید هنرمندان مورد علاقه\u200cتان را دنبال کنید.",
            )
            return
        }
        scope.launch {
            try {
                // Sends the same toggle request that follows, so it must only be called for an
                // artist who is currently followed. The open artist page is adjusted when it shows
                // that artist.
                val ok = withContext(Dispatchers.IO) { unfollowFollowedArtistRequest(artist) }
                if (!ok) throw IllegalStateException()
                followedArtists = followedArtists.filterNot { it.id == artist.id }
                if (artistDetail?.id == artist.id) {
                    artistDetail = artistDetail?.copy(
                        followersCount = artistDetail?.followersCount?.let { (it - 1).coerceAtLeast(0) },
                        isFollowing = false,
                    )
                }
                showToast("دیگر دنبال نمی\u200cکنید.")
            } catch (e: Exception) {
                showToast("عملیات ناموفق بود.")
            }
        }
    }

    fun openArtistSongs(
        id: String,
        name: String,
    ) {
        push(Route.ArtistSongsRoute(id, name))
        // Reuses the list when it already belongs to this artist, as set by loadArtistDetail.
        if (artistSongsFor != id) loadArtistSongs(id)
    }

    fun loadArtistSongs(
        id: String,
        sortBy: String = "createdAt",
        order: String = "desc",
        search: String? = null,
    ) {
        setPaging("artist:songs", PagingState())
        scope.launch {
            // Shares artistDetailLoading and artistDetailError with the artist page.
            artistDetailLoading = true
            try {
                val result =
                    withContext(Dispatchers.IO) {
                        ArtistSongsLoader(
                            this@AppController,
                            id = id,
                            sortBy = sortBy,
                            order = order,
                            search = search.orEmpty(),
                        )()
                    }
                val songs = ContentRepository.parseSongs(result)
                artistSongs = songs
                artistSongsFor = id
                artistSongsTotal = intOrNull(result, "totalItems") ?: songs.size
                setPaging(
                    "artist:songs",
                    PagingState(
                        page = 0,
                        total = artistSongsTotal,
                        hasMore = pageHasMore(artistSongsTotal, 0, PAGE_SIZE, songs.size),
                    ),
                )
            } catch (e: Exception) {
                artistDetailError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
            } finally {
                artistDetailLoading = false
            }
        }
    }

    fun loadMoreArtistSongs(
        id: String,
        sortBy: String = "createdAt",
        order: String = "desc",
        search: String? = null,
    ) {
        // Only the artist the list belongs to can page, because one artist:songs cursor serves
        // every artist.
        if (artistSongsFor != id) return
        val current = paging("artist:songs")
        if (current.loading || !current.hasMore) return
        scope.launch {
            setPaging("artist:songs", current.copy(loading = true))
            try {
                val nextPage = current.page + 1
                val result =
                    withContext(Dispatchers.IO) {
                        loadMoreArtistSongsRoot(
                            this@AppController,
                            id = id,
                            sortBy = sortBy,
                            order = order,
                            search = search.orEmpty(),
                            nextPage = nextPage,
                        )
                    }
                val songs = ContentRepository.parseSongs(result)
                artistSongs = (artistSongs + songs).distinctBy { it.id }
                artistSongsTotal = intOrNull(result, "totalItems")?.takeIf { it > 0 } ?: current.total
                setPaging(
                    "artist:songs",
                    PagingState(
                        page = nextPage,
                        total = artistSongsTotal,
                        loading = false,
                        hasMore = pageHasMore(artistSongsTotal, nextPage, PAGE_SIZE, songs.size),
                    ),
                )
            } catch (e: Exception) {
                artistDetailError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
                setPaging("artist:songs", current.copy(loading = false))
            }
        }
    }

    fun openArtistAlbums(
        id: String,
        name: String,
    ) {
        push(Route.ArtistAlbumsRoute(id, name))
        loadArtistAlbums(id)
    }
    fun loadArtistAlbums(id: String) {
        // Fills artistAllAlbums for the view-all route and leaves the artist page's artistAlbums
        // alone.
        val key = "artist:albums"
        setPaging(key, PagingState())
        scope.launch {
            artistAllAlbumsLoading = true
            artistAllAlbumsError = null
            artistAllAlbums = emptyList()
            try {
                val json = withContext(Dispatchers.IO) { ArtistAlbumsRootLoader(this@AppController, id)() }
                val list = ContentRepository.parsePlaylists(json)
                artistAllAlbums = list
                val total = json.intOrNull("totalItems") ?: list.size
                artistAlbumsTotal = total
                val hasMore = pageHasMore(artistAlbumsTotal, 0, PAGE_SIZE, list.size)
                setPaging(key, PagingState(0, artistAlbumsTotal, hasMore = hasMore))
            } catch (e: Exception) {
                artistAllAlbumsError = e.message ?: "خطا در بارگذاری آلبوم‌ها"
            } finally {
                artistAllAlbumsLoading = false
            }
        }
    }

    fun loadMoreArtistAlbums(id: String) {
        val key = "artist:albums"
        val prev = paging(key)
        // The captured cursor is marked loading, then replaced on success or restored with loading
        // false on failure.
        if (prev.loading || !prev.hasMore) return
        scope.launch {
            setPaging(key, prev.copy(loading = true))
            try {
                val nextPage = prev.page + 1
                val json = withContext(Dispatchers.IO) { loadMoreArtistAlbumsRoot(id, nextPage) }
                val list = ContentRepository.parsePlaylists(json)
                val merged = (artistAllAlbums + list).distinctBy { it.id }
                artistAllAlbums = merged
                // A missing or non-positive total keeps the previously known one
                artistAlbumsTotal = json.intOrNull("totalItems")?.takeIf { it > 0 } ?: prev.total
                val hasMore = pageHasMore(artistAlbumsTotal, nextPage, PAGE_SIZE, list.size)
                setPaging(key, PagingState(nextPage, artistAlbumsTotal, false, hasMore))
            } catch (e: Exception) {
                artistAllAlbumsError = e.message ?: "خطا در بارگذاری آلبوم‌ها"
                setPaging(key, prev.copy(loading = false))
            }
        }
    }

    fun openAlbumDetail(id: String, title: String? = null, cover: String? = null) {
        push(Route.AlbumDetailRoute(id, title, cover))
        loadAlbumDetail(id, title, cover)
    }

    fun loadAlbumDetail(id: String, title: String? = null, cover: String? = null) {
        scope.launch {
            // Detail and songs are fetched in sequence. If the songs request fails, the header
            // stays and the error is set.
            albumDetailLoading = true
            albumDetailError = null
            albumDetail = null
            albumSongs = emptyList()
            try {
                val json = withContext(Dispatchers.IO) { albumDetailRaw(id) }
                albumDetail = ContentRepository.parseAlbumDetail(json, id, title, cover)

                val songsJson = withContext(Dispatchers.IO) { albumSongsRoot(id) }
                albumSongs = ContentRepository.parseSongs(songsJson)
            } catch (e: Exception) {
                albumDetailError = e.message ?: "خطا در بارگذاری آلبوم"
            } finally {
                albumDetailLoading = false
            }
        }
    }
    fun openAlbumList(title: String, tagId: String? = null) {
        push(Route.AlbumListRoute(title, tagId))
        loadAlbumList(title, tagId)
    }

    /**
     * For example, tag 3 gives album:list:3, and no tag gives album:list:.
     */
    internal fun albumListKey(tagId: String?): String = "album:list:${tagId.orEmpty()}"

    fun loadAlbumList(title: String, tagId: String? = null) {
        val key = albumListKey(tagId)
        setPaging(key, PagingState())
        scope.launch {
            albumListLoading = true
            albumListError = null
            albumList = emptyList()
            try {
                val json = withContext(Dispatchers.IO) { loadAlbumListRoot(tagId.orEmpty()) }
                val list = ContentRepository.parsePlaylists(json)
                albumList = list
                val total = json.intOrNull("totalItems") ?: list.size
                setPaging(key, PagingState(0, total, hasMore = pageHasMore(total, 0, PAGE_SIZE, list.size)))
            } catch (e: Exception) {
                albumListError = e.message ?: "خطا در بارگذاری آلبوم‌ها"
            } finally {
                albumListLoading = false
            }
        }
    }
    /**
     * The exit offer runs once per subscription session. The phase is Pending until first shown,
     * Showing while on screen, and Done after a dismiss or claim; openSubscription resets it.
     */
    private var subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Pending
    private var subscriptionExitOfferTimer: Job? = null

    fun loadMoreAlbumList(tagId: String) {
        val key = albumListKey(tagId)
        val state = paging(key)
        // Follows the same cursor pattern as the other list pagers, keyed by albumListKey for this
        // tag.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging(key, state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val json = withContext(Dispatchers.IO) { loadMoreAlbumListRoot(tagId, nextPage) }
                val newItems = ContentRepository.parsePlaylists(json)
                albumList = (albumList + newItems).distinctBy { it.id }
                val total = json.intOrNull("totalItems")?.takeIf { it > 0 } ?: state.total
                val hasMore = pageHasMore(total, nextPage, PAGE_SIZE, newItems.size)
                setPaging(key, PagingState(nextPage, total, false, hasMore))
            } catch (error: Exception) {
                albumListError = error.message ?: "خطا در بارگذاری آلبوم\u200cها"
                setPaging(key, state.copy(loading = false))
            }
        }
    }

    fun openCommentsSeeAll(title: String, comments: List<CommentItem>, anonymous: Boolean = true) {
        push(Route.CommentsSeeAllRoute(title, comments, anonymous))
        // The comments passed in show at once while the first page loads.
        setPaging("seeall:comments", PagingState())
        seeAllError = null
        seeAllComments = comments
        loadCommentsSeeAll(anonymous)
    }

    fun loadCommentsSeeAll(anonymous: Boolean) {
        setPaging("seeall:comments", PagingState())
        scope.launch {
            seeAllLoading = true
            seeAllError = null
            try {
                val json = withContext(Dispatchers.IO) { CommentsSeeAllRootLoader(this@AppController, anonymous)() }
                val comments = ContentRepository.parseComments(json)
                // An empty response keeps the comments passed in instead of blanking the list.
                if (comments.isNotEmpty()) seeAllComments = comments
                val total = json.intOrNull("totalItems") ?: comments.size
                // Comments page in 20s, unlike the 100 most other lists use.
                setPaging(
                    "seeall:comments",
                    PagingState(
                        page = 0,
                        total = total,
                        hasMore = pageHasMore(total, 0, 20, comments.size),
                    ),
                )
            } catch (error: Exception) {
                seeAllError = error.message ?: "خطا در بارگذاری کامنت\u200cها"
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun loadMoreCommentsSeeAll(anonymous: Boolean) {
        val state = paging("seeall:comments")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("seeall:comments", state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val json = withContext(Dispatchers.IO) { loadMoreCommentsSeeAllRoot(this@AppController, anonymous, nextPage) }
                val newComments = ContentRepository.parseComments(json)
                seeAllComments = (seeAllComments + newComments).distinctBy { it.id }
                // A present totalItems is used even when it is 0.
                val total = json.intOrNull("totalItems") ?: state.total
                val hasMore = pageHasMore(total, nextPage, 20, newComments.size)
                setPaging("seeall:comments", PagingState(nextPage, total, false, hasMore))
            } catch (error: Exception) {
                seeAllError = error.message ?: "خطا در بارگذاری کامنت\u200cها"
                setPaging("seeall:comments", state.copy(loading = false))
            }
        }
    }

    fun openTrendingSeeAll(period: TrendPeriod) {
        push(Route.TrendingSeeAllRoute(period))
        // Changing the range also selects it for the Home trend rail, since both read trendPeriod.
        changeTrendPeriod(period)
    }

    fun openSubscription() {
        // On TV the flow never opens; a toast explains why.
        if (isTv) {
            showToast("خرید اشتراک در نسخه تلویزیون غیرفعال است.")
            return
        }
        if (!isAuthenticated) {
            goToLogin()
            return
        }
        // Each open starts clean at Purchase: gift, recipient, invoice, discount, payment and
        // exit-offer state are reset, and then the profile and plans reload.
        player.closeFullScreen()
        subscriptionOpen = true
        subscriptionStep = SubscriptionStep.Purchase
        subscriptionGift = false
        subscriptionRecipient = ""
        selectedSubscriptionPlanId = null
        subscriptionInvoice = null
        subscriptionDiscountInput = ""
        subscriptionDiscountLoading = false
        subscriptionInvoiceError = null
        paymentStatus = PaymentStatus.Pending
        paymentSummary = null
        paymentError = null
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Pending
        subscriptionExitOfferVisible = false
        subscriptionExitOfferSecondsLeft = 600
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
        loadProfile()
        loadSubscriptionPlans()
    }

    fun closeSubscription() {
        // The plans and the chosen plan id survive a close; openSubscription resets the rest.
        subscriptionOpen = false
        subscriptionStep = SubscriptionStep.Purchase
        subscriptionInvoice = null
        subscriptionError = null
        subscriptionInvoiceError = null
        subscriptionDiscountInput = ""
        subscriptionExitOfferVisible = false
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
    }

    fun backSubscription() {
        // Order matters. A visible exit offer is dismissed first, which also closes the flow.
        // Before the Payment step the offer is shown once. After that, back moves one step.
        if (subscriptionExitOfferVisible) {
            dismissSubscriptionExitOffer()
            return
        }
        if (subscriptionStep != SubscriptionStep.Payment &&
            subscriptionExitOfferPhase != SubscriptionExitOfferPhase.Done
        ) {
            showSubscriptionExitOffer()
            return
        }
        navigateBackSubscription()
    }

    private fun navigateBackSubscription() {
        // Payment goes back to Invoice, Invoice to Purchase, and Purchase closes the flow.
        when (subscriptionStep) {
            SubscriptionStep.Purchase -> closeSubscription()
            SubscriptionStep.Invoice -> subscriptionStep = SubscriptionStep.Purchase
            SubscriptionStep.Payment -> subscriptionStep = SubscriptionStep.Invoice
        }
    }

    fun requestSubscriptionExit() {
        // Same decision as backSubscription.
        if (subscriptionExitOfferVisible) {
            dismissSubscriptionExitOffer()
            return
        }
        if (subscriptionStep != SubscriptionStep.Payment &&
            subscriptionExitOfferPhase != SubscriptionExitOfferPhase.Done
        ) {
            showSubscriptionExitOffer()
        } else {
            navigateBackSubscription()
        }
    }

    private fun showSubscriptionExitOffer() {
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Showing
        subscriptionExitOfferVisible = true
        subscriptionExitOfferSecondsLeft = 600
        subscriptionExitOfferTimer?.cancel()
        // Counts the offer down once per second while it stays visible.
        subscriptionExitOfferTimer = scope.launch {
            while (subscriptionExitOfferVisible && subscriptionExitOfferSecondsLeft > 0) {
                delay(1_000)
                // Visibility is checked again after each delay, so a dismissal during the wait
                // stops the count.
                if (subscriptionExitOfferVisible) {
                    subscriptionExitOfferSecondsLeft = (subscriptionExitOfferSecondsLeft - 1).coerceAtLeast(0)
                }
            }
        }
    }

    private var playerCoverOfferTimer: Job? = null
    /**
     * Indices of the checkpoints already fired for the current track; each fires at most once per
     * track.
     */
    private val playerCoverOfferTriggered = mutableSetOf<Int>()
    /**
     * Set when an annual-offer claim arrives before the plans are loaded. loadSubscriptionPlans
     * completes the purchase once they are.
     */
    private var pendingAnnualDiscountClaim = false

    fun dismissSubscriptionExitOffer() {
        // Marks the offer done and closes the whole subscription flow.
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Done
        subscriptionExitOfferVisible = false
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
        closeSubscription()
    }

    fun claimSubscriptionExitOffer() {
        // Takes the annual offer from the exit dialog and keeps the flow on its current step
        // (openPurchase is false).
        if (subscriptionSubmitting) return
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Done
        subscriptionExitOfferVisible = false
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
        claimAnnualDiscountOffer(openPurchase = false)
    }

    fun syncPlayerCoverOffer(
        trackId: String?,
        positionSeconds: Int,
        durationSeconds: Int,
        isPlaying: Boolean,
        blocked: Boolean
    ) {
        // Called repeatedly with player progress; a blank or null track id does nothing.
        val activeTrackId = trackId?.takeIf { it.isNotBlank() } ?: return
        if (playerCoverOfferTrackId != activeTrackId) {
            playerCoverOfferTrackId = activeTrackId
            playerCoverOfferTriggered.clear()
            dismissPlayerCoverOffer()
        }
        // The offer is considered only while playing, not blocked, not already visible, and when
        // the user is eligible.
        if (!isPlaying || blocked || playerCoverOfferVisible || !isPlayerCoverOfferEligible()) return

        // An unknown or zero duration is treated as 180 seconds.
        val duration = durationSeconds.takeIf { it > 0 } ?: 180
        // Checkpoints near 20%, 50% and 80% of the track, kept at least 20 seconds apart.
        val first = max(15, (duration * 0.2f).toInt())
        // For example, 180 s gives checkpoints 36, 90 and 144, while 40 s gives 15, 35 and 55, the
        // last lying past the end of the track.
        val second = max(first + 20, (duration * 0.5f).toInt())
        val checkpoints = listOf(
            first,
            second,
            max(second + 20, (duration * 0.8f).toInt())
        )
        // A checkpoint fires only within 4 seconds after it is reached.
        val dueCheckpoint = checkpoints.indices.firstOrNull { index ->
            index !in playerCoverOfferTriggered &&
                positionSeconds >= checkpoints[index] &&
                positionSeconds <= checkpoints[index] + 4
        } ?: return

        // The fired checkpoint is remembered, and the offer shows for 15 seconds unless dismissed
        // first.
        playerCoverOfferTriggered += dueCheckpoint
        playerCoverOfferRenewal = hasActiveSubscription
        playerCoverOfferVisible = true
        playerCoverOfferSecondsLeft = 15
        playerCoverOfferTimer?.cancel()
        playerCoverOfferTimer = scope.launch {
            while (playerCoverOfferVisible && playerCoverOfferSecondsLeft > 0) {
                delay(1_000)
                if (playerCoverOfferVisible) {
                    playerCoverOfferSecondsLeft = (playerCoverOfferSecondsLeft - 1).coerceAtLeast(0)
                }
            }
            // When the count runs out, the offer hides on its own.
            if (playerCoverOfferVisible) {
                playerCoverOfferVisible = false
            }
        }
    }

    private fun isPlayerCoverOfferEligible(): Boolean {
        // Eligible means signed in with a loaded profile, and either no subscription, an inactive
        // one, or fewer than 30 days remaining. Unknown remaining days count as 0.
        if (!isAuthenticated) return false
        if (profile == null) return false
        val subscription = profile?.subscription ?: return true
        return !subscription.isActive || (subscription.daysRemaining ?: 0) < 30
    }

    fun dismissPlayerCoverOffer() {
        playerCoverOfferVisible = false
        playerCoverOfferTimer?.cancel()
        playerCoverOfferTimer = null
    }

    fun claimPlayerCoverOffer() {
        if (subscriptionSubmitting) return
        // Also marks the exit offer done, so the purchase flow this opens does not show it on
        // back.
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Done
        dismissPlayerCoverOffer()
        claimAnnualDiscountOffer(openPurchase = true, fromPlayer = true)
    }

    private fun claimAnnualDiscountOffer(openPurchase: Boolean, fromPlayer: Boolean = false) {
        // Guests are sent to login. Otherwise the annual plan with a product id is bought at its
        // secondary price. If no such plan is loaded yet, the claim is parked in
        // pendingAnnualDiscountClaim and finished by loadSubscriptionPlans, which is started
        // unless it is already running.
        if (!isAuthenticated) {
            if (fromPlayer) {
                player.closeFullScreen()
                goToLogin()
            } else {
                closeSubscription()
                goToLogin()
            }
            return
        }
        // Only the player offer opens the purchase overlay; the exit offer is already inside it.
        if (openPurchase) {
            player.closeFullScreen()
            subscriptionOpen = true
            subscriptionStep = SubscriptionStep.Purchase
            subscriptionInvoice = null
            selectedSubscriptionPlanId = null
            subscriptionError = null
            subscriptionInvoiceError = null
        }
        subscriptionGift = false
        subscriptionRecipient = ""
        subscriptionDiscountInput = ""
        val annualPlan = subscriptionPlans.firstOrNull {
            it.cycle == SubscriptionCycle.Annual && !it.productId.isNullOrBlank()
        }
        if (annualPlan == null) {
            if (subscriptionLoading) {
                pendingAnnualDiscountClaim = true
            } else {
                pendingAnnualDiscountClaim = true
                loadSubscriptionPlans()
            }
            return
        }
        purchaseSubscription(useSecondaryPrice = true, planId = annualPlan.id)
    }

    fun loadSubscriptionPlans() {
        // Only one plan request runs at a time.
        if (subscriptionLoading) return
        scope.launch {
            subscriptionLoading = true
            subscriptionError = null
            subscriptionCatalogWarning = null
            try {
                val remote = withContext(Dispatchers.IO) {
                    subscriptionPlansRoot()
                }
                val remotePlans = parseRemotePlans(remote)
                // Remote plans overlay the four built-in plans by cycle; an empty remote list
                // leaves the built-ins unchanged.
                subscriptionPlans = mergePlans(fallbackPlans(), remotePlans)
                if (selectedSubscriptionPlanId == null) {
                    selectedSubscriptionPlanId = subscriptionPlans.firstOrNull { it.cycle == SubscriptionCycle.Annual }?.id
                        ?: subscriptionPlans.firstOrNull()?.id
                }
            } catch (caught: Exception) {
                // On failure the built-in plans show. None of them is given a productId, so
                // purchaseSubscription refuses them with a toast.
                subscriptionPlans = fallbackPlans()
                subscriptionCatalogWarning = "اتصال به سرور برای بارگذاری پلن ها برقرار نشد؛ قیمت های پیش فرض نمایش داده می شود."
                selectedSubscriptionPlanId = subscriptionPlans.firstOrNull { it.cycle == SubscriptionCycle.Annual }?.id
            } finally {
                subscriptionLoading = false
                // A parked annual claim is completed here, whether the load succeeded or failed.
                if (pendingAnnualDiscountClaim) {
                    pendingAnnualDiscountClaim = false
                    val annualPlan = subscriptionPlans.firstOrNull {
                        it.cycle == SubscriptionCycle.Annual && !it.productId.isNullOrBlank()
                    }
                    if (annualPlan != null) {
                        purchaseSubscription(useSecondaryPrice = true, planId = annualPlan.id)
                    } else {
                        showToast("پلن اشتراک سالانه در دسترس نیست.")
                    }
                }
            }
        }
    }

    /**
     * Built-in catalogue with toman labels, one plan per cycle. mergePlans lays remote plans over
     * these.
     */
    private fun fallbackPlans(): List<SubscriptionPlan> = listOf(
        SubscriptionPlan(
            id = "plan-annual",
            cycle = SubscriptionCycle.Annual,
            title = "یک ساله",
            priceLabel = "۹۹۹ هزار تومان",
            perMonthLabel = "معادل ماهی ۸۳ هزار تومان"
        ),
        SubscriptionPlan(
            id = "plan-six-month",
            cycle = SubscriptionCycle.SixMonth,
            title = "شش ماهه",
            priceLabel = "۴۹۹ هزار تومان",
            secondaryPriceLabel = "۷۸۰ هزار تومان",
            perMonthLabel = "معادل ماهی ۸۳ هزار تومان",
            discountBadgeTitle = "پیشنهاد ویژه"
        ),
        SubscriptionPlan(
            id = "plan-quarterly",
            cycle = SubscriptionCycle.Quarterly,
            title = "سه ماهه",
            priceLabel = "۲۹۹ هزار تومان",
            perMonthLabel = "معادل ماهی ۱۰۰ هزار تومان"
        ),
        SubscriptionPlan(
            id = "plan-monthly",
            cycle = SubscriptionCycle.Monthly,
            title = "یک ماهه",
            priceLabel = "۹۹ هزار تومان"
        )
    )

    private fun parseRemotePlans(json: JSONObject): List<SubscriptionPlan> {
        val items = json.unwrapData().arrayOrNull("items") ?: return emptyList()
        // The plan id is the server id prefixed with remote-. The original-price label appears
        // only when cost exceeds price, and every amount is formatted by hezarLabel.
        return items.objects().mapNotNull { item ->
            // Plans without any id are skipped
            val remoteId = item.stringOrNull("id") ?: item.stringOrNull("_id") ?: return@mapNotNull null
            // period may be in months or in days; cycleFromProduct decides which.
            val cycle = cycleFromProduct(item.intOrNull("period") ?: 0, item.stringOrNull("name") ?: "")
            val price = item.doubleOrNull("price") ?: 0.0
            val cost = item.doubleOrNull("cost") ?: 0.0
            val secondaryPrice = item.doubleOrNull("secondaryPrice")
            SubscriptionPlan(
                "remote-$remoteId",
                remoteId,
                cycle,
                cycleTitle(cycle),
                hezarLabel(price),
                if (cost > price) hezarLabel(cost) else null,
                secondaryPrice?.let { hezarLabel(it) },
                perMonthLabel(cycle, price),
            )
        }
    }

    private fun cycleFromProduct(period: Int, name: String): SubscriptionCycle {
        // A period of 1 to 24 is read as months, anything else as days. For example, 12 gives 360
        // days and Annual, 180 gives SixMonth, and 3 gives 90 days and Quarterly. Day ranges and
        // words in the name are checked from longest cycle down, and anything else is Monthly.
        val days = if (period in 1..24) period * 30 else period
        return when {
            days in 330..390 || name.contains("سال") -> SubscriptionCycle.Annual
            days in 150..210 || name.contains("شش") -> SubscriptionCycle.SixMonth
            days in 60..120 || name.contains("سه") -> SubscriptionCycle.Quarterly
            else -> SubscriptionCycle.Monthly
        }
    }

    private fun cycleTitle(cycle: SubscriptionCycle): String = when (cycle) {
        SubscriptionCycle.Annual -> "یک ساله"
        SubscriptionCycle.SixMonth -> "شش ماهه"
        SubscriptionCycle.Quarterly -> "سه ماهه"
        SubscriptionCycle.Monthly -> "یک ماهه"
    }

    private fun mergePlans(base: List<SubscriptionPlan>, remote: List<SubscriptionPlan>): List<SubscriptionPlan> {
        // Keeps the four base cycles and lays the first remote plan of each cycle over them: id,
        // product id, prices, and a per-month label when one is given. The annual plan drops its
        // original-price label, and the result is ordered Annual, SixMonth, Quarterly, Monthly by
        // cyclePriority.
        if (remote.isEmpty()) return base
        return base.map { plan ->
            remote.firstOrNull { it.cycle == plan.cycle }?.let { remotePlan ->
                plan.copy(
                    id = remotePlan.id,
                    productId = remotePlan.productId,
                    priceLabel = remotePlan.priceLabel,
                    originalPriceLabel = if (plan.cycle == SubscriptionCycle.Annual) null else remotePlan.originalPriceLabel,
                    secondaryPriceLabel = remotePlan.secondaryPriceLabel,
                    perMonthLabel = remotePlan.perMonthLabel ?: plan.perMonthLabel,
                )
            } ?: plan
        }.sortedBy { cyclePriority(it.cycle) }
    }

    private fun cyclePriority(cycle: SubscriptionCycle): Int = when (cycle) {
        SubscriptionCycle.Annual -> 0
        SubscriptionCycle.SixMonth -> 1
        SubscriptionCycle.Quarterly -> 2
        SubscriptionCycle.Monthly -> 3
    }

    private fun hezarLabel(rialAmount: Double): String {
        // Amounts of at least 100,000 are treated as rials and divided by 10; smaller ones as
        // toman. The result is rounded to thousands: 9,990,000 gives 999,000 toman and then ۹۹۹
        // هزار تومان. An amount of 0 or less gives a dash.
        if (rialAmount <= 0) return "—"
        val amountInToman = if (rialAmount >= 100_000.0) rialAmount / 10.0 else rialAmount
        val thousandToman = Math.round(amountInToman / 1_000.0)
        return "${thousandToman.toString().toPersianDigits()} هزار تومان"
    }

    private fun perMonthLabel(cycle: SubscriptionCycle, rialPrice: Double): String? {
        // Same conversion, divided by the cycle's months. For example, annual 9,990,000 gives
        // 999,000 / 12 = 83,250, which rounds to 83. Monthly plans get no label.
        val months = when (cycle) {
            SubscriptionCycle.Annual -> 12
            SubscriptionCycle.SixMonth -> 6
            SubscriptionCycle.Quarterly -> 3
            SubscriptionCycle.Monthly -> 1
        }
        if (months <= 1) return null
        val amountInToman = if (rialPrice >= 100_000.0) rialPrice / 10.0 else rialPrice
        val thousandToman = Math.round(amountInToman / months / 1_000.0)
        return "معادل ماهی ${thousandToman.toString().toPersianDigits()} هزار تومان"
    }

    fun selectSubscriptionPlan(planId: String) {
        selectedSubscriptionPlanId = planId
    }

    fun toggleSubscriptionGift(value: Boolean) {
        // Gifts are offered only as the annual plan, so turning gift on selects it; turning gift
        // off keeps the current selection.
        subscriptionGift = value
        if (value) {
            selectedSubscriptionPlanId = subscriptionPlans
                .firstOrNull { it.cycle == SubscriptionCycle.Annual }
                ?.id
        }
    }

    fun updateSubscriptionRecipient(value: String) {
        subscriptionRecipient = value
    }

    fun updateSubscriptionDiscountInput(value: String) {
        subscriptionDiscountInput = value.uppercase()
    }

    /**
     * Null while no plans are loaded or the chosen id is absent from the list.
     */
    val selectedSubscriptionPlan: SubscriptionPlan?
        get() = subscriptionPlans.firstOrNull { it.id == selectedSubscriptionPlanId }

    val displaySubscriptionPlans: List<SubscriptionPlan>
        get() = if (subscriptionGift) {
            subscriptionPlans
                .filter { it.cycle == SubscriptionCycle.Annual }
                .map { plan ->
                    plan.copy(
                        priceLabel = "۷۹۹ هزار تومان",
                        originalPriceLabel = plan.originalPriceLabel ?: plan.priceLabel,
                        perMonthLabel = "معادل ماهی ۶۷ هزار تومان",
                        discountBadgeTitle = "۲۰٪ تخفیف",
                    )
                }
        } else {
            subscriptionPlans
        }
    /**
     * Order the payment check verifies. It is set when an invoice is created and again when
     * payment starts.
     */
    private var pendingPaymentOrderId: String? = null

    // Turns a local mobile number starting with 0 into the +98 international form.
    internal fun normalizeRecipient(value: String): String {
        val trimmed = value.trim()
        // For example, a number starting 0912 becomes +98912 followed by the rest. Values starting
        // with + or with anything else, such as a username, pass through trimmed.
        return if (trimmed.startsWith("+")) trimmed else if (trimmed.startsWith("0")) "+98${trimmed.drop(1)}" else trimmed
    }

    fun purchaseSubscription(useSecondaryPrice: Boolean, planId: String? = null) {
        // An explicit planId wins over the selected plan; with no plan at all, nothing happens.
        val plan = planId?.let { id -> subscriptionPlans.firstOrNull { it.id == id } } ?: selectedSubscriptionPlan ?: return
        // Plans without a product id cannot be ordered.
        val productId = plan.productId?.takeIf { it.isNotBlank() } ?: run {
            showToast("این پلن در حال حاضر قابل خرید نیست.")
            return
        }
        // A gift needs a recipient before any request is made.
        if (subscriptionGift && subscriptionRecipient.isBlank()) {
            showToast("نام کاربری یا شماره موبایل گیرنده را وارد کنید.")
            return
        }
        scope.launch {
            subscriptionSubmitting = true
            subscriptionInvoiceError = null
            try {
                val root = withContext(Dispatchers.IO) { purchaseSubscriptionRoot(plan, useSecondaryPrice) }
                val data = unwrapData(root)
                val orderId = data.stringOrNull("id") ?: data.stringOrNull("_id") ?: error("سفارش از سرور دریافت نشد.")
                val discount = data.objOrNull("discount")
                var grandTotal = data.doubleOrNull("grandTotal")?.toLong() ?: 0L
                var discountAmount = discount?.doubleOrNull("discountAmount")?.toLong() ?: 0L
                var discountCode = discount?.stringOrNull("code")
                // The annual secondary-price purchase is the fixed annual offer. The payable total
                // is 4,990,000 and the saving 9,900,000 − 4,990,000 = 4,910,000, whatever totals
                // the order carries, and no gift discount is looked up.
                val isAnnualYearlyPlan = useSecondaryPrice && plan.cycle == SubscriptionCycle.Annual
                // Other gift purchases ask the server for the gift discount. Its code, its amount
                // and a positive grand total replace the order's values, and a fixed gift code is
                // recorded when none comes back.
                if (subscriptionGift && !isAnnualYearlyPlan) {
                    val giftRoot = withContext(Dispatchers.IO) { fetchGiftRoot(orderId) }
                    val gift = unwrapData(giftRoot)
                    val giftDiscount = gift.objOrNull("discount")
                    discountCode = giftDiscount?.stringOrNull("code") ?: "MELODIBOXSUB20"
                    giftDiscount?.doubleOrNull("discountAmount")?.let { discountAmount = it.toLong() }
                    gift.doubleOrNull("grandTotal")?.toLong()?.takeIf { it > 0 }?.let { grandTotal = it }
                }
                val payableTotal = if (isAnnualYearlyPlan) 4_990_000L else grandTotal
                val savedAmount = if (isAnnualYearlyPlan) (9_900_000L - payableTotal).coerceAtLeast(0L) else discountAmount
                val invoice = SubscriptionInvoiceData(orderId, plan.title, plan.cycle, payableTotal, data.stringOrNull("description") ?: plan.title, data.stringOrNull("createdAt"), discountCode, savedAmount, isAnnualYearlyPlan)
                // The invoice step opens, and the order id is kept for the later payment check.
                subscriptionInvoice = invoice
                subscriptionOpen = true
                subscriptionStep = SubscriptionStep.Invoice
                pendingPaymentOrderId = orderId
                paymentSummary = PaymentSummary(orderId, invoice.description, payableTotal, invoice.createdAt, data.stringOrNull("status"))
            } catch (exception: Exception) {
                subscriptionInvoiceError = exception.message ?: "ایجاد سفارش انجام نشد."
                showToast(subscriptionInvoiceError.orEmpty())
            } finally { subscriptionSubmitting = false }
        }
    }

    fun applySubscriptionDiscount() {
        val invoice = subscriptionInvoice ?: return
        val code = subscriptionDiscountInput.trim()
        if (code.isBlank()) { showToast("لطفاً کد تخفیف را وارد کنید."); return }
        scope.launch {
            subscriptionDiscountLoading = true
            subscriptionInvoiceError = null
            try {
                val data = unwrapData(withContext(Dispatchers.IO) { applySubscriptionDiscountRoot(invoice, code) })
                // Missing fields in the response keep the invoice's previous total and discount
                // amount. The entered code is recorded when the response names none.
                val total = data.doubleOrNull("grandTotal")?.toLong() ?: invoice.grandTotal
                val discount = data.objOrNull("discount")
                subscriptionInvoice = invoice.copy(grandTotal = total, appliedDiscountCode = discount?.stringOrNull("code") ?: code, discountAmount = discount?.doubleOrNull("discountAmount")?.toLong() ?: invoice.discountAmount)
                paymentSummary = paymentSummary?.copy(grandTotal = total)
                showToast("کد تخفیف اعمال شد.")
            } catch (exception: Exception) {
                subscriptionInvoiceError = exception.message ?: "کد تخفیف معتبر نیست."
                showToast(subscriptionInvoiceError.orEmpty())
            } finally { subscriptionDiscountLoading = false }
        }
    }

    fun removeSubscriptionDiscount() {
        val invoice = subscriptionInvoice ?: return
        scope.launch {
            subscriptionDiscountLoading = true
            try {
                val json = withContext(Dispatchers.IO) { removeSubscriptionDiscount(invoice) }
                val unwrapped = unwrapData(json)
                // The invoice keeps its total if the response has none, while the code and
                // discount amount are always cleared.
                val updated = doubleOrNull(unwrapped, "grandTotal")?.toLong() ?: invoice.grandTotal
                subscriptionInvoice = invoice.copy(grandTotal = updated, appliedDiscountCode = null, discountAmount = 0L)
                paymentSummary = paymentSummary?.copy(grandTotal = updated)
                showToast("کد تخفیف حذف شد.")
            } catch (e: Exception) {
                showToast(e.message ?: "حذف کد تخفیف انجام نشد.")
            } finally {
                subscriptionDiscountLoading = false
            }
        }
    }

    fun paySubscription() {
        val invoice = subscriptionInvoice ?: return
        scope.launch {
            subscriptionPaying = true
            subscriptionInvoiceError = null
            try {
                val json = withContext(Dispatchers.IO) { paySubscriptionRoot(invoice) }
                val paymentUrl = findPaymentUrl(json)
                // A response without an http link becomes the invoice error.
                if (paymentUrl.isNullOrBlank()) throw IllegalStateException("لینک درگاه پرداخت دریافت نشد.")
                pendingPaymentOrderId = invoice.orderId
                paymentStatus = PaymentStatus.Pending
                paymentSummary = paymentSummary ?: PaymentSummary(invoice.orderId, invoice.description, invoice.grandTotal, invoice.createdAt)
                // The step moves to Payment before the browser opens, so a failed launch only
                // shows a toast and the order can still be verified.
                subscriptionStep = SubscriptionStep.Payment
                runCatching {
                    val uri = Uri.parse(paymentUrl)
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-Activity context such as appContext.
                    appContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    showToast("مرورگر برای پرداخت باز نشد.")
                }
            } catch (e: Exception) {
                subscriptionInvoiceError = e.message ?: "اتصال به درگاه پرداخت انجام نشد."
                showToast(subscriptionInvoiceError ?: "")
            } finally {
                subscriptionPaying = false
            }
        }
    }

    // Looks for an http link under the known keys, first in the unwrapped payload, then in a nested "data" value.
    private fun findPaymentUrl(json: JSONObject): String? {
        val keys = listOf("paymentUrl", "redirectUrl", "gatewayUrl", "url", "payUrl")
        val root = unwrapData(json)
        keys.forEach { key ->
            (stringOrNull(root, key) ?: stringOrNull(json, key))
                ?.takeIf { it.isNotBlank() && it.startsWith("http") }?.let { return it }
        }
        // A nested data value may itself be the link or an object holding one of the same keys.
        val data = root.opt("data")
        if (data is String && data.startsWith("http")) return data
        if (data is JSONObject) {
            keys.forEach { key ->
                stringOrNull(data, key)?.takeIf { it.isNotBlank() && it.startsWith("http") }?.let { return it }
            }
        }
        return null
    }

    fun verifySubscriptionPayment() {
        // Uses the pending order id, or else the invoice's order id. Any exception marks the
        // payment Failed, and success reloads the profile so the new subscription lifts the limit.
        val orderId = pendingPaymentOrderId ?: subscriptionInvoice?.orderId ?: return
        scope.launch {
            paymentStatus = PaymentStatus.Checking
            paymentError = null
            try {
                withContext(Dispatchers.IO) { verifySubscriptionOrder(orderId) }
                paymentStatus = PaymentStatus.Success
                loadProfile()
            } catch (e: Exception) {
                paymentStatus = PaymentStatus.Failed
                paymentError = e.message ?: "پرداخت ناموفق بود."
            }
        }
    }

    fun retrySubscriptionPayment() {
        // Returns to the invoice so paySubscription can run again for the same order.
        subscriptionStep = SubscriptionStep.Invoice
        paymentStatus = PaymentStatus.Pending
        paymentError = null
    }

    fun finishSubscriptionAndGoHome() {
        // Closes the flow, clears the route stack and shows the Home tab; home reloads only if it
        // is not loaded.
        closeSubscription()
        mainTab = MainTab.Home
        detailStack = emptyList()
        loadHome()
    }

    fun playPlaylistById(id: String) {
        scope.launch {
            try {
                // Plays the playlist's first page of songs from its first song.
                val songs = ContentRepository.parseSongs(withContext(Dispatchers.IO) { fetchPlaylistPage(id) })
                if (songs.isNotEmpty()) playSongs(songs) else showToast("آهنگی برای پخش پیدا نشد.")
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در پخش پلی‌لیست")
            }
        }
    }

    fun playSong(song: Song, from: List<Song> = listOf(song)) {
        if (from.isEmpty()) {
            player.playSingle(song)
        } else {
            // Starts at the song's position in from; if the song is not in the list, playback
            // starts at index 0. An empty from plays the song alone.
            val index = from.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
            player.playFromList(from, index)
        }
    }

    fun playSongs(songs: List<Song>) {
        // An empty list does nothing.
        if (songs.isEmpty()) return
        player.playFromList(songs, 0)
    }
    /**
     * Song whose emoji stats are shown. Responses for any other song are ignored.
     */
    private var emojiFor: String? = null

    // Local like/save/dislike states that take precedence over the values in Song
    private val dislikedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    internal val likedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    internal val savedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /**
     * An override, when present, wins over the value the Song carried, so a toggle shows at once
     * wherever that song appears.
     */
    fun isLiked(song: Song): Boolean = likedOverrides[song.id] ?: song.isLiked
    fun isSaved(song: Song): Boolean = savedOverrides[song.id] ?: song.isSaved
    fun isDisliked(song: Song): Boolean = dislikedOverrides[song.id] ?: song.isDisliked

    fun toggleLike(song: Song) {
        if (!isAuthenticated) {
            requestLogin(
                "برای لایک کردن وارد شوید",
                "با ورود به حساب، آهنگ‌های مورد علاقه‌تان را ذخیره کنید."
            )
            return
        }
        val next = !isLiked(song)
        likedOverrides[song.id] = next
        // Liking also clears any dislike override; the request itself runs through likeToggle.
        if (next) {
            dislikedOverrides[song.id] = false
        }
        scope.launch { likeToggle(next, song) }
    }

    fun toggleDislike(song: Song) {
        if (!isAuthenticated) {
            requestLogin(
                "برای ثبت نظر وارد شوید",
                "برای ثبت نظر درباره آهنگ‌ها وارد حساب کاربری شوید."
            )
            return
        }
        val next = !isDisliked(song)
        dislikedOverrides[song.id] = next
        if (next) {
            // Disliking also clears any like override.
            likedOverrides[song.id] = false
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { dislikeRequest(song) }
                showToast(if (next) "نظر منفی ثبت شد." else "نظر منفی برداشته شد.")
            } catch (e: Exception) {
                // On failure only the dislike override is rolled back.
                dislikedOverrides[song.id] = !next
                showToast(e.message ?: "خطا در ثبت نظر")
            }
        }
    }

    fun reactToSong(song: Song, emoji: String) {
        if (!isAuthenticated) {
            requestLogin(
                "برای ثبت واکنش وارد شوید",
                "برای ثبت واکنش روی آهنگ‌ها وارد حساب کاربری شوید."
            )
            return
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { reactToSongRequest(song, emoji) }
                showToast("ری‌اکشن ثبت شد.")
                // Stats reload with force, so the new reaction's counts appear.
                loadEmojiStats(song, force = true)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در ثبت واکنش")
            }
        }
    }

    fun loadEmojiStats(song: Song, force: Boolean = false) {
        // Skips when stats for this song are shown or still loading, unless forced. The song id is
        // recorded before the launch, so an earlier song's response is dropped.
        if (!force && emojiFor == song.id && (emojiStats.isNotEmpty() || emojiStatsLoading)) return
        emojiFor = song.id
        scope.launch {
            emojiStatsLoading = true
            try {
                val root = withContext(Dispatchers.IO) { loadEmojiStatsRoot(song) }
                val profileId = profile?.id
                if (emojiFor == song.id) {
                    emojiStats = ContentRepository.parseEmojiStats(root, profileId)
                }
            } catch (e: Exception) {
                if (emojiFor == song.id && emojiStats.isEmpty()) emojiStats = emptyList()
            } finally {
                emojiStatsLoading = false
            }
        }
    }

    fun submitEmoji(song: Song, emoji: String) {
        if (emojiSubmitting) return
        if (!isAuthenticated) {
            requestLogin(
                "برای ثبت ری‌اکشن وارد شوید",
                "برای ثبت ری‌اکشن روی آهنگ‌ها وارد حساب کاربری شوید."
            )
            return
        }

        // The flag is set before the launch, so a double tap is ignored.
        emojiSubmitting = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { SubmitEmojiRequest(this@AppController, song, emoji)() }
                showToast("ری‌اکشن ثبت شد.")
                loadEmojiStats(song, force = true)
            } catch (e: Exception) {
                showToast(e.message ?: "ثبت ری‌اکشن با خطا مواجه شد.")
            } finally {
                emojiSubmitting = false
            }
        }
    }

    /**
     * Song whose comments playerComments holds.
     */
    private var commentsFor: String? = null

    fun loadComments(song: Song, force: Boolean = false) {
        // Emoji stats are requested too, under their own skip rule.
        loadEmojiStats(song)
        // Skip reloading when this song's comments are already shown
        if (!force && commentsFor == song.id && playerComments.isNotEmpty()) return
        commentsFor = song.id
        scope.launch {
            playerCommentsLoading = true
            playerCommentsError = null
            try {
                val root = withContext(Dispatchers.IO) {
                    CommentsLoader(this@AppController, song)()
                }
                val parsed = ContentRepository.parseComments(root)
                playerComments = enrichComments(parsed)
            } catch (e: Exception) {
                playerCommentsError = e.message
                    ?: "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0627\u0645\u0646\u062a\u200c\u0647\u0627"
            } finally {
                playerCommentsLoading = false
            }
        }
    }

    private suspend fun enrichComments(comments: List<CommentItem>): List<CommentItem> = coroutineScope {
        // The user is read once up front. Order is preserved because each batch is awaited in list
        // order before the next batch starts.
        val user = profile
        val userId = user?.id.orEmpty()
        // Comments are enriched five at a time, each batch in parallel
        comments.chunked(5).flatMap { chunk ->
            chunk.map { comment ->
                async(Dispatchers.IO) {
                    // A failed lookup leaves the comment as it was, so one bad comment cannot fail
                    // the whole list.
                    enrichComment(comment, userId)
                }
            }.awaitAll()
        }
    }

    fun toggleCommentReaction(comment: CommentItem, like: Boolean) {
        if (!isAuthenticated) {
            requestLogin(
                "ورود لازم است",
                "برای لایک یا دیسلایک کامنت باید وارد حساب کاربری خود شوید."
            )
            return
        }
        // Only one comment reaction request may run at a time.
        if (commentReactionBusyId != null) return

        // For example, a comment with 4 likes and 2 dislikes that the viewer disliked: tapping
        // like shows 5 likes and 1 dislike, liked true and disliked false. Tapping like again on a
        // liked comment takes one like away and leaves it unliked.
        val previousLiked = comment.viewerLiked
        val previousDisliked = comment.viewerDisliked
        val nextLiked = like && !previousLiked
        val nextDisliked = !like && !previousDisliked

        fun updateLocalComment(item: CommentItem): CommentItem {
            if (item.id != comment.id) return item
            val nextLikeCount = when {
                like && !previousLiked -> comment.likeCount + 1
                like && previousLiked -> (comment.likeCount - 1).coerceAtLeast(0)
                !like && previousLiked -> (comment.likeCount - 1).coerceAtLeast(0)
                else -> comment.likeCount
            }
            val nextDislikeCount = when {
                !like && !previousDisliked -> comment.dislikeCount + 1
                !like && previousDisliked -> (comment.dislikeCount - 1).coerceAtLeast(0)
                like && previousDisliked -> (comment.dislikeCount - 1).coerceAtLeast(0)
                else -> comment.dislikeCount
            }
            return item.copy(
                likeCount = nextLikeCount,
                dislikeCount = nextDislikeCount,
                viewerLiked = nextLiked,
                viewerDisliked = nextDisliked
            )
        }

        // Optimistic update; rolled back by restoreCommentReaction if the request fails.
        playerComments = playerComments.map(::updateLocalComment)
        commentReactionBusyId = comment.id

        scope.launch {
            try {
                val userId = resolveUserId()
                if (userId.isBlank()) {
                    requestLogin(
                        "ورود لازم است",
                        "برای لایک یا دیسلایک کامنت باید وارد حساب کاربری خود شوید."
                    )
                    restoreCommentReaction(comment)
                    return@launch
                }

                val meta = withContext(Dispatchers.IO) {
                    commentReactionMetaLoad(comment, userId)
                }
                // Reaction ids fresh from the server win over the ones the comment carried.
                val likeReactionId = meta?.viewerLikeReactionId ?: comment.viewerLikeReactionId
                val dislikeReactionId = meta?.viewerDislikeReactionId ?: comment.viewerDislikeReactionId
                val reactionIdToRemove = if (like) likeReactionId else dislikeReactionId
                val oppositeReactionId = if (like) dislikeReactionId else likeReactionId

                // Tapping the reaction already given removes it. Otherwise any opposite reaction
                // is deleted first and the new one is created.
                if (reactionIdToRemove != null) {
                    val removed = withContext(Dispatchers.IO) {
                        commentReactionRemoved(reactionIdToRemove)
                    }
                    if (!removed) error("حذف واکنش انجام نشد.")
                    showToast(if (like) "لایک برداشته شد." else "دیسلایک برداشته شد.")
                } else {
                    if (oppositeReactionId != null) {
                        withContext(Dispatchers.IO) {
                            commentReactionDelete(oppositeReactionId)
                        }
                    }

                    withContext(Dispatchers.IO) {
                        commentReactionCreate(comment, userId, like)
                    }
                    showToast(if (like) "لایک شد." else "دیسلایک شد.")
                }
            } catch (error: Exception) {
                restoreCommentReaction(comment)
                showToast(error.message ?: if (like) "لایک با خطا مواجه شد." else "دیسلایک با خطا مواجه شد.")
            } finally {
                commentReactionBusyId = null
            }
        }
    }

    private fun restoreCommentReaction(original: CommentItem) {
        // Puts back the comment exactly as it was before the optimistic change.
        playerComments = playerComments.map { item ->
            if (item.id == original.id) original else item
        }
    }


    /**
     * Song waiting for the storage permission answer.
     */
    private var pendingDownloadSong: Song? = null

    fun toggleSave(song: Song) {
        if (!isAuthenticated) {
            requestLogin(
                "برای ذخیره کردن وارد شوید",
                "با ورود به حساب، آهنگ‌ها را ذخیره کنید و بعدا گوش دهید."
            )
            return
        }

        // The override flips at once; the server request and the list update happen in the
        // toggleSave extension.
        val newValue = !isSaved(song)
        savedOverrides[song.id] = newValue
        scope.launch {
            // The helper reverts the override and shows the error itself when persisting fails.
            toggleSave(song, newValue)
        }
    }

    fun sendComment(song: Song, text: String) {
        val clean = text.trim()
        // Blank text does nothing. On success the comments reload with force, so the new comment
        // appears.
        if (clean.isBlank()) return
        if (!isAuthenticated) {
            requestLogin("برای ارسال کامنت وارد شوید", "برای ارسال نظر درباره آهنگ‌ها وارد حساب کاربری شوید.")
            return
        }
        scope.launch {
            sendingComment = true
            try {
                val ok = withContext(Dispatchers.IO) { SendCommentRequest(this@AppController, song, clean)() }
                if (ok) {
                    showToast("کامنت ثبت شد.")
                    loadComments(song, force = true)
                } else {
                    showToast("ارسال کامنت انجام نشد.")
                }
            } catch (e: Exception) {
                showToast(e.message ?: "ارسال کامنت انجام نشد.")
            } finally {
                sendingComment = false
            }
        }
    }

    fun downloadSong(song: Song) {
        // Checks run in this order: already downloading, already downloaded, storage permission,
        // sign-in, subscription. Only then is the progress entry created.
        if (downloadProgress.containsKey(song.id)) return
        if (downloadedSongs.any { it.id == song.id }) {
            showToast("این آهنگ قبلاً دانلود شده است.")
            return
        }
        // Up to Android 9 writing to shared storage needs the runtime permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val granted = ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // The song is parked until onStoragePermissionResult answers.
                pendingDownloadSong = song
                onRequestStoragePermission?.invoke()
                return
            }
        }

        if (!isAuthenticated) {
            requestLogin(
                "برای دانلود آهنگ وارد شوید",
                "با ورود به حساب کاربری می‌توانید آهنگ‌ها را دانلود کنید و بدون اینترنت گوش بدهید."
            )
            return
        }

        if (!hasActiveSubscription) {
            paywallForDownload = true
            paywallOpen = true
            return
        }

        // 0 marks the download as started; the presence of the map entry is the in-progress flag.
        downloadProgress[song.id] = 0
        scope.launch {
            try {
                showToast("دانلود آغاز شد...")
                val playback = withContext(Dispatchers.IO) { requestPlaybackUrls(song) }
                val best = playback.best ?: throw IllegalStateException("لینک دانلود دریافت نشد.")
                val localPath = withContext(Dispatchers.IO) { downloadSongLocal(song, best) }
                if (localPath == null) {
                    showToast("دانلود انجام نشد.")
                } else {
                    downloadProgress[song.id] = 100
                    downloadedSongs = downloads.list()
                    showToast("آهنگ دانلود شد و در بخش دانلودها ذخیره شد.")
                    // Keeps 100% visible briefly before finally removes the entry.
                    delay(700)
                }
            } catch (e: Exception) {
                // A paywall from the server marks the limit as hit, in the same way playback does.
                if (e is PaywallException) {
                    hasLimitHit = true
                    prefs.hasLimitHit = true
                    paywallOpen = true
                } else {
                    showToast(e.message ?: "دانلود انجام نشد.")
                }
            } finally {
                downloadProgress.remove(song.id)
            }
        }
    }

    fun isDownloaded(song: Song): Boolean = downloadedSongs.any { it.id == song.id }

    fun onStoragePermissionResult(granted: Boolean) {
        // A grant resumes the parked download. A refusal shows a toast, and the parked song is
        // dropped either way.
        val pending = pendingDownloadSong
        pendingDownloadSong = null
        if (granted && pending != null) {
            downloadSong(pending)
        } else if (!granted) {
            showToast("برای ذخیره آهنگ، اجازه دسترسی به حافظه لازم است.")
        }
    }

    fun loadDownloadedSongs() {
        downloadedSongs = downloads.list()
    }

    fun removeDownloadedSong(song: Song) {
        scope.launch {
            val removed = withContext(Dispatchers.IO) {
                deleteDownloadedFile(song)
            }
            // The list is re-read even when removal failed, so it matches the store.
            downloadedSongs = downloads.list()
            showToast(if (removed) "آهنگ دانلودشده حذف شد." else "حذف آهنگ انجام نشد.")
        }
    }


    private var suggestedFor: String? = null

    fun removeCachedSong(song: Song) {
        scope.launch {
            // Fully qualified to call the package-level function rather than this method of the
            // same name.
            withContext(Dispatchers.IO) { ir.velravan.nativeapp.removeCachedSong(song) }
            refreshCachedSongs()
            showToast("کش آهنگ پاک شد.")
        }
    }

    fun clearAllDownloads() {
        scope.launch {
            withContext(Dispatchers.IO) { deleteAllDownloads() }
            // The list is emptied without re-reading the store.
            downloadedSongs = emptyList()
            showToast("همه آهنگ\u200cهای دانلودشده حذف شدند.")
        }
    }

    fun clearAllCachedSongs() {
        scope.launch {
            // Fully qualified for the same reason as in removeCachedSong.
            withContext(Dispatchers.IO) { ir.velravan.nativeapp.clearAllCachedSongs() }
            refreshCachedSongs()
            showToast("همه کش\u200cهای آهنگ پاک شدند.")
        }
    }

    fun addSongToPlaylist(playlistId: String, song: Song) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                addSongToPlaylistRequest(playlistId, song)
            }
            showToast(if (ok) "به پلی\u200cلیست اضافه شد." else "افزودن به پلی\u200cلیست انجام نشد.")
        }
    }

    fun loadSuggested(song: Song) {
        // Loads once per song id. A failure still marks the song as loaded, so it is not retried
        // until another song is requested.
        if (suggestedFor == song.id) return
        suggestedFor = song.id
        suggestedSongs = emptyList()
        scope.launch {
            suggestedLoading = true
            try {
                val root = withContext(Dispatchers.IO) {
                    suggestedRoot(song)
                }
                suggestedSongs = ContentRepository.parseSongs(root)
            } catch (_: Exception) {
                suggestedSongs = emptyList()
            } finally {
                suggestedLoading = false
            }
        }
    }

    fun goBackOrExit(): Boolean {
        // An open full-screen player closes before any route is popped.
        if (player.isFullScreen) { player.closeFullScreen(); return true }
        return back()
    }

    private fun sessionIdFromToken(token: String?): String? {
        // Reads sessionID, sessionId or sid from the token payload, whichever is found first. A
        // missing segment or any decoding failure gives null.
        if (token.isNullOrBlank()) return null
        return runCatching {
            val part = token.split(".").getOrNull(1) ?: return null
            val bytes = Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            json.stringOrNull("sessionID") ?: json.stringOrNull("sessionId") ?: json.stringOrNull("sid")
        }.getOrNull()
    }

    // Converts Persian and Arabic-Indic digits to ASCII and drops every non-digit character.
    private fun normalizeDigits(value: String): String = buildString {
        // For example, Persian ۰۹ gives 09, and spaces or dashes are dropped.
        for (char in value) when (char.code) {
            in 0x06F0..0x06F9 -> append((char.code - 0x06F0 + '0'.code).toChar())
            in 0x0660..0x0669 -> append((char.code - 0x0660 + '0'.code).toChar())
            in 48..57 -> append(char)
        }
    }

    /**
     * With a known total, more pages exist while (index + 1) × limit < total: total 250 at index 1
     * gives 200 < 250, so true, and at index 2 gives 300, so false. Without a total, a full page,
     * count ≥ limit, implies more.
     */
    private fun pageHasMore(total: Int, index: Int, limit: Int, count: Int): Boolean = if (total > 0) (index + 1) * limit < total else count >= limit
    /**
     * The lookups the controller calls that no screen or helper names: the followed-artists list
     * opens and plays an artist, deletes a download, and lyrics lines seek the player.
     */
    fun openArtist(artist: ArtistItem) = openArtistDetail(artist.id, artist.name, artist.coverUrl)

    fun playArtist(artist: ArtistItem) {
        // Plays the artist's first page of songs from its first song.
        scope.launch {
            try {
                val songs = ContentRepository.parseSongs(withContext(Dispatchers.IO) { ArtistSongsRootLoader(this@AppController, artist.id)() })
                if (songs.isNotEmpty()) playSongs(songs) else showToast("آهنگی برای پخش پیدا نشد.")
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در پخش")
            }
        }
    }

    fun deleteDownloadedSong(song: Song) = removeDownloadedSong(song)

    /**
     * The time is truncated to an Int, so 12.8 becomes 12.
     */
    fun seekTo(time: Float) = player.seekTo(time.toInt())

    companion object {
        // OTP_LENGTH gates verifyOtp. PAGE_SIZE and ACTION_PAGE_SIZE are the page lengths
        // pageHasMore assumes for content lists and for action lists.
        const val MAX_ALLOWED_SESSIONS = 2
        const val OTP_LENGTH = 5
        const val OTP_RESEND_SECONDS = 120
        private const val PAGE_SIZE = 100
        private const val ACTION_PAGE_SIZE = 100
    }




    init {
        // Declared last, so it runs after every property initializer above it.
        applyAccentIndex(prefs.accentIndex)
        // Keeps prefs in step when the API switches its base URL, so the next launch starts with
        // the new one.
        api.onBaseUrlChanged = { value -> prefs.apiBaseUrl = value }
        downloadedSongs = downloads.list()
        cachedSongs = cachedTracks.list()
        // Recents are restored from their newline-joined form, and blank lines are dropped.
        searchRecents = prefs.searchRecents?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
        // React to connectivity changes.
        network.onChanged = { online ->
            scope.launch { applyOnlineState(online) }
        }
        // Handle a rejected session reported by the API.
        api.onUnauthorized = { scope.launch { handleSessionExpired() } }
        // run with return@run lets the offline case skip the rest of start-up, including the
        // update check and the home load.
        run {
            // Offline at launch: skip the network and show the offline screen.
            if (!network.isOnline) {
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
            // The intro shows until it is finished once; without a session the app opens on login.
            showIntro = !prefs.introSeen
            // With a valid token the app opens on Home; with none, or with one just dropped as
            // expired, it opens on Login.
            screen = if (isAuthenticated) AppScreen.Home else AppScreen.Login
            loadUpdateInfo()
            scope.launch {
                // The base URL is prepared before the first home request so that request uses it;
                // the profile loads only for a signed-in user.
                api.prepareBaseUrl(prefs.apiBaseUrl)
                loadHome()
                if (isAuthenticated) loadProfile()
            }
        }
    }
}

/** Which comment list a [CommentPagingState] cursor belongs to. */
private enum class PagingScope { Comments, Replies }

// ── Navigation / lists ──────────────────────────────────────────────────

enum class MainTab { Home, Search, Podcasts, Playlists, Account }

/** The search result buckets, in the order of the tab row. */
enum class SearchTab(val label: String) {
    Artists("هنرمندان"),
    Music("آهنگ‌ها"),
    Playlists("پلی‌لیست‌ها"),
    Albums("آلبوم‌ها"),
}

/** The trend-report range; [apiValue] is sent as `range`. */
enum class TrendPeriod(val apiValue: String, val label: String) {
    Day("day", "روزانه"),
    Week("week", "هفتگی"),
    Month("month", "ماهانه"),
}

/**
 * Kinds of playlist listing; the name becomes part of playlistListKey.
 */
enum class PlaylistListKind { Tag, Foreign, Hundred }

/** Paging cursor of one list, keyed by its paging key. */
data class PagingState(
    val page: Int = 0,
    val total: Int = 0,
    val loading: Boolean = false,
    val hasMore: Boolean = false,
)

// ── Subscription / payment ────────────────────────────────────────────────

enum class SubscriptionStep { Purchase, Invoice, Payment }

enum class PaymentStatus { Pending, Checking, Success, Failed }
private enum class SubscriptionExitOfferPhase { Pending, Showing, Done }

/**
 * Inside AppController the name SubscriptionPlan resolves to the explicitly imported data-package
 * class, because explicit imports take precedence over same-package declarations; the fields of
 * the two differ.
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
