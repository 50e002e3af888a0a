package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.CachedTrackStore
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.nativeapp.data.SessionLimitException
import ir.velravan.nativeapp.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the AppController class. It covers OTP verification and
// resending, logging in and out, and moving between screens, tabs and detail routes.
// The members below are declared elsewhere in the class and are used here:
//   internal fun setScreen(screen: AppScreen)
//   internal fun setShowIntro(show: Boolean)
//   var mainTab: MainTab (internal set)
//   var detailStack: List<Route> (private set)
//   var pendingMobile: String? (private set)
//   private fun setLoading(loading: Boolean)
//   private fun setActiveSessions(sessions: List<SessionLimitDevice>?)
//   private fun setHome(data: HomeData?)
//   var profile: UserProfile? (private set)
//   var devices: List<DeviceSession> (private set)
//   internal fun setLikedSongs(songs: List<Song>)
//   internal fun setSavedSongs(songs: List<Song>)
//   private fun setDownloadedSongs(songs: List<Song>)
//   private fun setCachedSongs(songs: List<Song>)
//   internal fun setOnline(online: Boolean)
//   private fun setLoginPrompt(info: LoginPromptInfo?)
//   private fun setPaywallOpen(open: Boolean)
//   val isAuthenticated: Boolean
//   fun showToast(message: String)
//   fun loadRecentSongs()
//   fun loadHome(force: Boolean = false)
//   fun loadPodcasts(force: Boolean = false)
//   fun loadPodcastDetail(id: String)
//   fun loadRecentPodcasts()
//   fun loadLibraryPage(force: Boolean = false)
//   fun loadPlaylistList(kind: PlaylistListKind, tagId: String?)
//   fun loadPlaylistDetail(id: String)
//   fun loadPlaylistChildren(parentId: String)
//   fun loadMyPlaylists()
//   fun loadFollowedPlaylists()
//   fun loadProfile()
//   fun loadDevices()
//   fun loadLikedSongs()
//   fun loadSavedSongs()
//   fun loadFollowedArtists()
class AppController(
    internal val prefs: AppPrefs,
    internal val downloads: DownloadStore,
    private val cachedTracks: CachedTrackStore,
    private val network: NetworkMonitor,
    internal val scope: CoroutineScope,
    private val player: PlaybackController,
) {
    private var lastOtp: String? = null

    fun verifyOtp(otp: String, revokeIds: List<String>) {
        // Without a pending number there is nothing to verify, so the user goes back to the Login
        // screen.
        val mobile = pendingMobile ?: run { setScreen(AppScreen.Login); return }
        // A blank code falls back to the last one entered.
        val code = otp.ifBlank { lastOtp ?: "" }
        // Codes that are not exactly five characters are ignored without a message. A blank entry
        // with no earlier code becomes "" and stops here.
        if (code.length != 5) return
        // Kept until login succeeds, so a retry after a session-limit error can pass a blank code
        // together with the chosen revokeIds.
        lastOtp = code
        scope.launch {
            setLoading(true)
            try {
                val result = withContext(Dispatchers.IO) {
                    verifyOtpResult(mobile, code, revokeIds)
                }
                // The new token is stored before the home and profile data are cleared and
                // reloaded, so the reloads run as the signed-in user.
                prefs.authToken = result.accessToken
                prefs.mobile = mobile
                pendingMobile = null
                lastOtp = null
                setActiveSessions(null)
                setHome(null)
                profile = null
                setScreen(AppScreen.Home)
                mainTab = MainTab.Home
                detailStack = emptyList()
                showToast("ورود با موفقیت انجام شد.")
                loadHome()
                loadProfile()
            } catch (e: SessionLimitException) {
                setActiveSessions(e.devices)
                showToast(e.message ?: "محدودیت تعداد دستگاه")
            } catch (e: Exception) {
                showToast(e.message ?: "کد تایید صحیح نیست.")
            } finally {
                setLoading(false)
            }
        }
    }

    fun resendOtp() {
        val mobile = pendingMobile ?: return
        scope.launch {
            setLoading(true)
            try {
                withContext(Dispatchers.IO) { sendOtpRequest(mobile) }
                showToast("کد تایید مجددا ارسال شد.")
            } catch (_: Exception) {
                showToast("خطا در ارسال مجدد کد.")
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Clears the pending number and the last code, so the next verifyOtp returns to Login until a
     * new number is set.
     */
    fun editMobile() {
        setActiveSessions(null)
        pendingMobile = null
        lastOtp = null
        setScreen(AppScreen.Login)
    }

    fun continueAsGuest() {
        setScreen(AppScreen.Home)
        mainTab = MainTab.Home
        loadHome()
    }

    fun goToLogin() {
        // The login prompt, the paywall and the full-screen player are closed before the screen
        // switches.
        setLoginPrompt(null)
        setPaywallOpen(false)
        player.closeFullScreen()
        setScreen(AppScreen.Login)
    }

    fun retryOffline() {
        // Refreshes the monitor before isOnline is read, so the check uses current state.
        network.refresh()
        if (network.isOnline) {
            setOnline(true)
            setShowIntro(false)
            setScreen(AppScreen.Home)
            mainTab = MainTab.Home
            loadHome()
            if (isAuthenticated) loadProfile()
        } else {
            showToast("هنوز اتصال اینترنت برقرار نیست.")
        }
    }

    fun refreshCachedSongs() {
        setCachedSongs(cachedTracks.list())
        setDownloadedSongs(downloads.list())
    }

    private fun recordCachedSong(song: Song) {
        // Songs without an audio URL are not recorded.
        if (song.audioUrl.isNullOrBlank()) return
        cachedTracks.record(song)
        setCachedSongs(cachedTracks.list())
    }

    fun logout() {
        // The token is read before it is cleared so the server logout below can still send it.
        val token = prefs.authToken
        prefs.authToken = null
        setLoginPrompt(null)
        setPaywallOpen(false)
        prefs.mobile = null
        setHome(null)
        profile = null
        devices = emptyList()
        setLikedSongs(emptyList())
        setSavedSongs(emptyList())
        pendingMobile = null
        setActiveSessions(null)
        mainTab = MainTab.Home
        detailStack = emptyList()
        player.stopAndClear()
        setScreen(AppScreen.Home)
        // Home data was just cleared, so it is fetched again as a guest.
        loadHome(force = true)
        // The server request runs after all local state is cleared and is not awaited. Local
        // logout never depends on it.
        if (token != null) {
            scope.launch {
                withContext(Dispatchers.IO) { logoutRequest(token) }
            }
        }
    }

    fun selectTab(tab: MainTab) {
        mainTab = tab
        // Routes opened under the previous tab are dropped when the tab changes.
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
        // Assigns a new list instead of changing the old one in place.
        detailStack = detailStack + route
    }

    /**
     * Pops the detail stack first, then falls back to the Home tab. False means nothing was left
     * to go back to.
     */
    fun back(): Boolean {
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
        // Guests are silently ignored here, unlike the account routes below, which send them to
        // Login.
        if (!isAuthenticated) return
        push(Route.PodcastSaved)
        loadPodcasts()
    }

    fun openPodcastRecent() {
        if (!isAuthenticated) return
        push(Route.PodcastRecent)
        loadRecentPodcasts()
    }

    fun openPlaylist(id: String, owned: Boolean, fallbackTitle: String? = null) {
        push(Route.PlaylistDetailRoute(id, owned, fallbackTitle))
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
        // The profile is fetched only if none is loaded yet.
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
}
