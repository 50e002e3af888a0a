package ir.velravan.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ir.velravan.nativeapp.data.AlbumDetail
import ir.velravan.nativeapp.data.ArtistDetail
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.PaymentSummary
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.SearchResults
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.SubscriptionInvoiceData
import ir.velravan.nativeapp.data.SubscriptionPlan

/**
 * Holds screen state as Compose snapshot state, so composables that read a property recompose when
 * it is reassigned. Only this class can assign these properties, except isOnline. downloadProgress
 * is different: its reference is fixed, and any holder can change its entries.
 */
class AppController {
    var songsListHasMore by mutableStateOf(false)
        private set

    /**
     * mutableStateOf uses structural equality by default. Assigning a list equal to the current
     * one notifies no readers. Changing a list in place is also not observed, so updates must
     * assign a new list.
     */
    var followedArtists by mutableStateOf<List<ArtistItem>>(emptyList())
        private set

    var followedArtistsLoading by mutableStateOf(false)
        private set

    var followedArtistsError by mutableStateOf("")
        private set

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

    var cachedSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /**
     * Starts as true, so screens treat the app as online until told otherwise. The internal setter
     * lets other classes in the module update it, unlike the private setters elsewhere.
     */
    var isOnline by mutableStateOf(true)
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

    var recentSongsError by mutableStateOf("")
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

    var seeAllError by mutableStateOf("")
        private set

    var artistDetail by mutableStateOf(ArtistDetail())
        private set

    /** Artist public profile song list and its server total. */
    var artistSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    /** Id of the artist whose full song list is currently being requested. */
    var artistSongsFor by mutableStateOf<String?>(null)
        private set

    /**
     * Kept apart from artistSongs.size, which counts only the songs held here and not the server
     * total.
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

    var artistAllAlbumsError by mutableStateOf("")
        private set

    /**
     * Kept apart from artistAlbums.size and artistAllAlbums.size for the same reason.
     */
    var artistAlbumsTotal by mutableStateOf(0)
        private set

    var artistFollowBusy by mutableStateOf(false)
        private set

    var artistDetailLoading by mutableStateOf(false)
        private set

    var artistDetailError by mutableStateOf("")
        private set

    /** Album header + track rail. */
    var albumDetail by mutableStateOf(AlbumDetail())
        private set

    var albumSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    var albumDetailLoading by mutableStateOf(false)
        private set

    var albumDetailError by mutableStateOf("")
        private set

    /** Album discovery grid. */
    var albumList by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    var albumListLoading by mutableStateOf(false)
        private set

    var albumListError by mutableStateOf("")
        private set

    var searchQuery by mutableStateOf("")
        private set

    var searchTab by mutableStateOf(SearchTab.Songs)
        private set

    var searchResults by mutableStateOf(SearchResults())
        private set

    var searchLoading by mutableStateOf(false)
        private set

    var searchError by mutableStateOf("")
        private set

    var searchRecents by mutableStateOf<List<String>>(emptyList())
        private set

    var searchFeatured by mutableStateOf<List<PlaylistItem>>(emptyList())
        private set

    var searchFeaturedLoading by mutableStateOf(false)
        private set

    var subscriptionOpen by mutableStateOf(false)
        private set

    /**
     * The flow starts at Loading, before subscriptionPlans holds any entries.
     */
    var subscriptionStep by mutableStateOf(SubscriptionStep.Loading)
        private set

    var subscriptionPlans by mutableStateOf<List<SubscriptionPlan>>(emptyList())
        private set

    var selectedSubscriptionPlanId by mutableStateOf("")
        private set

    var subscriptionGift by mutableStateOf(false)
        private set

    var subscriptionRecipient by mutableStateOf("")
        private set

    var subscriptionLoading by mutableStateOf(false)
        private set

    var subscriptionError by mutableStateOf("")
        private set

    var subscriptionCatalogWarning by mutableStateOf("")
        private set

    var subscriptionSubmitting by mutableStateOf(false)
        private set

    var subscriptionInvoice by mutableStateOf(SubscriptionInvoiceData())
        private set

    var subscriptionDiscountInput by mutableStateOf("")
        private set

    var subscriptionDiscountLoading by mutableStateOf(false)
        private set

    var subscriptionInvoiceError by mutableStateOf("")
        private set

    var subscriptionPaying by mutableStateOf(false)
        private set

    var paymentStatus by mutableStateOf(PaymentStatus.Idle)
        private set

    var paymentSummary by mutableStateOf(PaymentSummary())
        private set

    var paymentError by mutableStateOf("")
        private set

    var subscriptionExitOfferVisible by mutableStateOf(false)
        private set

    /**
     * Initial value, also the value the offer shows the first time it becomes visible.
     */
    var subscriptionExitOfferSecondsLeft by mutableStateOf(60)
        private set

    var playerCoverOfferVisible by mutableStateOf(false)
        private set

    /**
     * Initial value, also the value the player cover offer shows the first time it becomes
     * visible.
     */
    var playerCoverOfferSecondsLeft by mutableStateOf(10)
        private set

    var playerCoverOfferRenewal by mutableStateOf(false)
        private set

    var playerCoverOfferTrackId by mutableStateOf("")
        private set

    var suggestedSongs by mutableStateOf<List<Song>>(emptyList())
        private set

    var suggestedLoading by mutableStateOf(false)
        private set
}
