/*
 * Builds the phone entry point and the Compose tree that draws every screen from one
 * AppController. MainActivity creates the controller, connects the storage permission request to
 * it, shows AppRoot, and asks it to check the session on each resume. AppRoot chooses the
 * top-level screen from controller.screen and stacks the overlays above it in one Box. It also
 * sends system back presses to the topmost open layer. MainShell draws the bottom bar and either
 * the current detail route or the selected tab, and RouteContent maps each Route to its screen,
 * passing the same controller to every screen.
 */
package ir.velravan.nativeapp

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.ui.account.AccountDevicesScreen
import ir.velravan.nativeapp.ui.account.AccountEditScreen
import ir.velravan.nativeapp.ui.account.AccountScreen
import ir.velravan.nativeapp.ui.account.AccountSongsScreen
import ir.velravan.nativeapp.ui.account.DownloadedSongsScreen
import ir.velravan.nativeapp.ui.account.FollowedArtistsScreen
import ir.velravan.nativeapp.ui.account.RecentSongsScreen
import ir.velravan.nativeapp.ui.auth.IntroScreen
import ir.velravan.nativeapp.ui.auth.LoginScreen
import ir.velravan.nativeapp.ui.auth.VerifyScreen
import ir.velravan.nativeapp.ui.components.LoginPromptSheet
import ir.velravan.nativeapp.ui.components.SubscriptionPaywallSheet
import ir.velravan.nativeapp.ui.detail.AlbumDetailScreen
import ir.velravan.nativeapp.ui.detail.AlbumListScreen
import ir.velravan.nativeapp.ui.detail.ArtistDetailScreen
import ir.velravan.nativeapp.ui.detail.ArtistAlbumsScreen
import ir.velravan.nativeapp.ui.detail.ArtistSongsScreen
import ir.velravan.nativeapp.ui.home.BottomNav
import ir.velravan.nativeapp.ui.home.HomeScreen
import ir.velravan.nativeapp.ui.home.CommentsSeeAllScreen
import ir.velravan.nativeapp.ui.home.PlaylistSeeAllScreen
import ir.velravan.nativeapp.ui.home.SongSeeAllScreen
import ir.velravan.nativeapp.ui.home.ArtistSeeAllScreen
import ir.velravan.nativeapp.ui.home.TrendingSeeAllScreen
import ir.velravan.nativeapp.ui.offline.OfflineScreen
import ir.velravan.nativeapp.ui.player.MiniPlayer
import ir.velravan.nativeapp.ui.player.PlayerScreen
import ir.velravan.nativeapp.ui.playlist.FollowedPlaylistsScreen
import ir.velravan.nativeapp.ui.playlist.MyPlaylistsScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistDetailScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistCategoryScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistListScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistLibraryScreen
import ir.velravan.nativeapp.ui.podcast.PodcastDetailScreen
import ir.velravan.nativeapp.ui.podcast.PodcastRecentScreen
import ir.velravan.nativeapp.ui.podcast.PodcastSavedScreen
import ir.velravan.nativeapp.ui.podcast.PodcastsScreen
import ir.velravan.nativeapp.ui.search.SearchScreen
import ir.velravan.nativeapp.ui.subscription.SubscriptionScreen
import ir.velravan.nativeapp.ui.support.SupportChatScreen
import ir.velravan.nativeapp.ui.components.LocalTvMode
import ir.velravan.nativeapp.ui.theme.VelraVanTheme
import ir.velravan.nativeapp.ui.theme.primary

/** The phone activity: builds the controller and shows [AppRoot]. */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent and before any permission request can be launched, so
     * the composables and the result callback below always find it set; reading it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var controller: AppController
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started; the callback passes the granted or denied boolean to the
     * controller.
     */
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        controller.onStoragePermissionResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new controller is built on every onCreate, so a recreated activity starts from a fresh
        // controller; it is given the application context rather than this activity.
        controller = AppController(applicationContext)
        // The controller calls this lambda to show the system permission dialog, and the answer
        // comes back through storagePermission's callback above.
        controller.onRequestStoragePermission = { storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
        setContent {
            // Every composable below reads false from LocalTvMode, which separates this activity's
            // tree from one that provides true.
            CompositionLocalProvider(LocalTvMode provides false) {
                VelraVanTheme { AppRoot(controller) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first one right after onCreate.
        controller.checkSessionValidity()
    }
}

@Composable
fun AppRoot(controller: AppController) {
    // The handler is active only while one of these holds. On the Home tab, with an empty detail
    // stack and no overlay, it is disabled and system back gets its default behaviour.
    val backEnabled = controller.showIntro ||
        controller.subscriptionOpen ||
        controller.player.isFullScreen ||
        controller.loginPrompt != null ||
        controller.paywallOpen ||
        controller.detailStack.isNotEmpty() ||
        controller.mainTab != MainTab.Home
    // Back closes the topmost overlay first, then falls back to navigation.
    BackHandler(enabled = backEnabled) {
        // The branch order sets which layer closes first. For example, with the subscription
        // screen open and its exit offer showing, the first back press only dismisses the offer
        // and the second calls backSubscription. A login prompt is closed before the full-screen
        // player.
        when {
            controller.showIntro -> controller.markIntroSeen()
            controller.subscriptionExitOfferVisible -> controller.dismissSubscriptionExitOffer()
            controller.subscriptionOpen -> controller.backSubscription()
            controller.loginPrompt != null -> controller.dismissLoginPrompt()
            controller.paywallOpen -> controller.dismissPaywall()
            controller.player.isFullScreen -> controller.player.closeFullScreen()
            else -> controller.back()
        }
    }
    // Box children are drawn in order, so each later one sits on top: the screen, the player,
    // subscription, login sheet, paywall, intro, and finally the toast.
    Box(Modifier.fillMaxSize().background(primary)) {
        // Fades over 260 ms whenever controller.screen changes to another AppScreen value.
        Crossfade(
            targetState = controller.screen,
            animationSpec = tween(260),
            label = "screen",
        ) { screen ->
            when (screen) {
                AppScreen.Login -> LoginScreen(controller)
                AppScreen.Verify -> VerifyScreen(controller)
                AppScreen.Home -> MainShell(controller)
                AppScreen.Offline -> OfflineScreen(controller)
            }
        }
        // An initial offset of `it` is the player's full height, so it slides up from fully below
        // the screen. It needs a current item as well as full-screen mode, so it never opens
        // empty.
        AnimatedVisibility(
            visible = controller.player.isFullScreen && controller.player.current != null,
            enter = slideInVertically(animationSpec = tween(320), initialOffsetY = { it }),
            exit = slideOutVertically(animationSpec = tween(280), targetOffsetY = { it }),
        ) {
            PlayerScreen(controller)
        }
        // Drawn above the player, so opening the subscription screen while the player is full
        // screen covers it.
        AnimatedVisibility(
            visible = controller.subscriptionOpen,
            enter = slideInVertically(animationSpec = tween(300), initialOffsetY = { it }),
            exit = slideOutVertically(animationSpec = tween(260), targetOffsetY = { it }),
        ) {
            SubscriptionScreen(controller)
        }
        // The sheet exists only while a prompt is set; dismiss and confirm both go through the
        // controller, which decides when to clear it.
        controller.loginPrompt?.let { prompt ->
            LoginPromptSheet(
                prompt,
                onDismiss = controller::dismissLoginPrompt,
                onLogin = controller::confirmLoginPrompt,
            )
        }
        // forDownload chooses between the download variant of the sheet and the general one, as
        // set by the controller.
        if (controller.paywallOpen) {
            SubscriptionPaywallSheet(
                onDismiss = controller::dismissPaywall,
                onSubscribe = controller::subscribeFromPaywall,
                forDownload = controller.paywallForDownload,
            )
        }
        // Drawn over every layer except the toast. replay lets IntroScreen tell a replay from a
        // first view, and finishing it goes through markIntroSeen, the same as a back press.
        if (controller.showIntro) {
            IntroScreen(
                replay = controller.isReplayIntro,
                onFinish = controller::markIntroSeen,
            )
        }
        // Shown only while toastMessage is non-null. It is pinned top-center, 48 dp down, with 20
        // dp side margins, and wraps to its text width.
        controller.toastMessage?.let { toast ->
            Surface(
                color = Color(0xFF14532D),
                shape = RoundedCornerShape(14.dp),
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color(0xFF22C55E).copy(alpha = 0.45f)),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 20.dp, end = 20.dp, top = 48.dp)
                    .wrapContentWidth(),
            ) {
                Text(
                    toast,
                    color = Color(0xFFDCFCE7),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun MainShell(controller: AppController) {
    Scaffold(
        containerColor = primary,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            Column {
                // The mini player appears above the nav bar only when something is loaded and the
                // full-screen player is closed. This is the reverse of PlayerScreen's condition,
                // so the two never show at once.
                if (controller.player.current != null && !controller.player.isFullScreen) {
                    MiniPlayer(controller)
                }
                BottomNav(controller.mainTab, controller::selectTab)
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // RouteContent returns Unit, which is non-null, so the elvis branch runs only when
            // currentRoute is null. An open route therefore always hides the selected tab's screen
            // while the bottom nav stays visible.
            controller.currentRoute?.let {
                RouteContent(controller, it)
            } ?: when (controller.mainTab) {
                MainTab.Home -> HomeScreen(controller)
                MainTab.Search -> SearchScreen(controller)
                MainTab.Podcasts -> PodcastsScreen(controller)
                MainTab.Playlists -> PlaylistLibraryScreen(controller)
                MainTab.Account -> AccountScreen(controller)
            }
        }
    }
}

@Composable
fun RouteContent(controller: AppController, route: Route) {
    // Routes that carry data are matched with `is` and unpacked into screen arguments;
    // SongSeeAllRoute, ArtistSeeAllRoute and CommentsSeeAllRoute are passed whole, and
    // TrendingSeeAllRoute passes none of its fields.
    when (route) {
        is Route.PodcastDetail -> PodcastDetailScreen(controller, route.id)
        is Route.PlaylistDetailRoute -> PlaylistDetailScreen(controller, route.id, route.public, route.fallbackTitle)
        is Route.PlaylistCategoryRoute -> PlaylistCategoryScreen(controller, route.id, route.title, route.coverUrl)
        is Route.PlaylistListRoute -> PlaylistListScreen(controller, route.kind, route.title, route.tagId)
        is Route.ArtistDetailRoute -> ArtistDetailScreen(controller, route.id, route.fallbackName, route.fallbackCover)
        is Route.AlbumDetailRoute -> AlbumDetailScreen(controller, route.id, route.fallbackTitle, route.fallbackCover)
        is Route.AlbumListRoute -> AlbumListScreen(controller, route.title, route.tagId)
        is Route.ArtistSongsRoute -> ArtistSongsScreen(controller, route.id, route.name)
        is Route.ArtistAlbumsRoute -> ArtistAlbumsScreen(controller, route.id, route.name)
        is Route.AccountSongs -> AccountSongsScreen(controller, route.liked)
        // These routes are matched by equality against single instances, so they take no arguments
        // and their screens get only the controller.
        Route.PodcastSaved -> PodcastSavedScreen(controller)
        Route.PodcastRecent -> PodcastRecentScreen(controller)
        Route.MyPlaylists -> MyPlaylistsScreen(controller)
        Route.FollowedPlaylists -> FollowedPlaylistsScreen(controller)
        Route.AccountEdit -> AccountEditScreen(controller)
        Route.AccountDevices -> AccountDevicesScreen(controller)
        Route.FollowedArtists -> FollowedArtistsScreen(controller)
        Route.DownloadedSongs -> DownloadedSongsScreen(controller)
        Route.RecentSongs -> RecentSongsScreen(controller)
        Route.SupportChat -> SupportChatScreen(controller)
        is Route.SongSeeAllRoute -> SongSeeAllScreen(controller, route)
        is Route.PlaylistSeeAllRoute -> PlaylistSeeAllScreen(controller, route.title, route.provided)
        is Route.ArtistSeeAllRoute -> ArtistSeeAllScreen(controller, route)
        is Route.CommentsSeeAllRoute -> CommentsSeeAllScreen(controller, route)
        is Route.TrendingSeeAllRoute -> TrendingSeeAllScreen(controller)
    }
}
