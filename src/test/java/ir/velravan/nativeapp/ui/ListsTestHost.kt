package ir.velravan.nativeapp.ui

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PlaybackService
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.MelodiApi
import kotlinx.coroutines.runBlocking
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.ui.account.FollowedArtistsScreen
import ir.velravan.nativeapp.ui.detail.AlbumDetailScreen
import ir.velravan.nativeapp.ui.detail.AlbumListScreen
import ir.velravan.nativeapp.ui.detail.ArtistDetailScreen
import ir.velravan.nativeapp.ui.playlist.FollowedPlaylistsScreen
import ir.velravan.nativeapp.ui.playlist.MyPlaylistsScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistCategoryScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistDetailScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistListScreen
import ir.velravan.stub.StubServer
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The routes of the playlist, artist and album screens as MainActivity's RouteContent draws them; else [root]. */
@Composable
fun ListsHost(controller: AppController, root: @Composable () -> Unit) {
    when (val r = controller.currentRoute) {
        is Route.PlaylistDetailRoute -> PlaylistDetailScreen(controller, r.id, r.public, r.fallbackTitle)
        is Route.PlaylistCategoryRoute -> PlaylistCategoryScreen(controller, r.id, r.title, r.coverUrl)
        is Route.PlaylistListRoute -> PlaylistListScreen(controller, r.kind, r.title, r.tagId)
        is Route.MyPlaylists -> MyPlaylistsScreen(controller)
        is Route.FollowedPlaylists -> FollowedPlaylistsScreen(controller)
        is Route.ArtistDetailRoute -> ArtistDetailScreen(controller, r.id, r.fallbackName, r.fallbackCover)
        is Route.AlbumDetailRoute -> AlbumDetailScreen(controller, r.id, r.fallbackTitle, r.fallbackCover)
        is Route.AlbumListRoute -> AlbumListScreen(controller, r.title, r.tagId)
        is Route.FollowedArtists -> FollowedArtistsScreen(controller)
        else -> root()
    }
}

/** Signs in through the app's own API client and stores the token, as the login flow does; returns the user id. */
fun signIn(server: StubServer, mobile: String = "09120000001"): String = runBlocking {
    val prefs = AppPrefs(ApplicationProvider.getApplicationContext<Application>())
    val api = MelodiApi()
    api.prepareBaseUrl(prefs.apiBaseUrl)
    api.requestOtp(mobile)
    prefs.authToken = api.loginOtp(mobile, server.lastOtp(mobile)!!, prefs.deviceId).accessToken
    prefs.mobile = mobile
    synchronized(server.store) { server.store.userByMobile(mobile)!!.id }
}

/** The compose rule, after making ComponentActivity known, the PlaybackService unbindable and the network online. */
fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // No media session service here: the player's MediaController is refused the binding.
            shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
            // Robolectric's default network lacks INTERNET, which the app reads as offline.
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            base.evaluate()
        }
    }
}.around(rule)

/** Idles the main looper until [condition] holds (bounded), reporting the controller state on failure. */
fun waitOnMainLooper(rule: ComposeContentTestRule, controller: AppController, condition: () -> Boolean) = try {
    // The controller's coroutines run on the main looper; the network runs on IO threads meanwhile.
    val end = System.nanoTime() + 20_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < end) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.yield()
    }
    rule.waitForIdle()
} catch (e: Throwable) {
    throw AssertionError("screen=${controller.screen} base=${controller.api.baseUrl} home=${controller.home != null} pageLoading=${controller.playlistPageLoading} route=${controller.currentRoute} page=${controller.playlistPageError} list=${controller.playlistListError} detail=${controller.playlistDetailError} toast=${controller.toastMessage}", e)
}
