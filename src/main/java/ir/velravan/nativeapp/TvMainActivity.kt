/*
 * The TV entry point: an activity builds an AppController in TV mode and composes TvAppRoot inside
 * the theme, with LocalTvMode set to true. TvAppRoot stacks layers in one Box: the current screen,
 * the full-screen player, the login prompt, the paywall, the intro and a toast. It also routes
 * Back to the first open overlay and maps remote media keys to player calls. On the Home screen,
 * TvMainShell puts TvNavRail beside a content area. That area shows the current detail route if
 * there is one, otherwise the selected tab, with a mini player underneath. The composables read
 * their state from the one controller passed down and report clicks back to it.
 */
package ir.velravan.nativeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.ui.account.AccountScreen
import ir.velravan.nativeapp.ui.auth.IntroScreen
import ir.velravan.nativeapp.ui.auth.LoginScreen
import ir.velravan.nativeapp.ui.auth.VerifyScreen
import ir.velravan.nativeapp.ui.components.LoginPromptSheet
import ir.velravan.nativeapp.ui.components.SubscriptionPaywallSheet
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.home.HomeScreen
import ir.velravan.nativeapp.ui.home.NavItem
import ir.velravan.nativeapp.ui.offline.OfflineScreen
import ir.velravan.nativeapp.ui.player.MiniPlayer
import ir.velravan.nativeapp.ui.player.TvPlayerScreen
import ir.velravan.nativeapp.ui.playlist.PlaylistLibraryScreen
import ir.velravan.nativeapp.ui.podcast.PodcastsScreen
import ir.velravan.nativeapp.ui.search.SearchScreen
import ir.velravan.nativeapp.ui.components.LocalTvMode
import ir.velravan.nativeapp.ui.theme.VelraVanTheme
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import ir.velravan.nativeapp.ui.theme.yekan

/** The TV activity: builds the controller for TV and shows [TvAppRoot] with the TV focus styling. */
class TvMainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so composition and onResume always see it set;
     * reading it before onCreate throws UninitializedPropertyAccessException.
     */
    internal lateinit var controller: AppController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new controller is built on every onCreate, so a recreated activity starts from a fresh
        // controller rather than the previous one.
        controller = AppController(applicationContext, isTv = true)
        setContent {
            // Every composable below reads LocalTvMode as true, which is how shared components can
            // tell they are running on TV.
            CompositionLocalProvider(LocalTvMode provides true) {
                VelraVanTheme { TvAppRoot(controller) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including right after the first onCreate.
        controller.checkSessionValidity()
    }
}

@Composable
fun TvAppRoot(controller: AppController) {
    // When this is false the BackHandler is off and Back falls through to the system, which
    // finishes the activity; for example, on the Home tab with nothing open, Back leaves the app.
    val backHandlerEnabled =
        controller.showIntro ||
            controller.player.isFullScreen ||
            controller.loginPrompt != null ||
            controller.paywallOpen ||
            controller.detailStack.isNotEmpty() ||
            controller.mainTab != MainTab.Home

    BackHandler(enabled = backHandlerEnabled) {
        // Order sets priority when several layers are open at once; for example, with the paywall
        // over the full-screen player, the first Back dismisses the paywall and the second closes
        // the player. Detail routes and non-Home tabs both fall to controller.back().
        when {
            controller.showIntro -> controller.markIntroSeen()
            controller.loginPrompt != null -> controller.dismissLoginPrompt()
            controller.paywallOpen -> controller.dismissPaywall()
            controller.player.isFullScreen -> controller.player.closeFullScreen()
            else -> controller.back()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(primary)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only KeyDown is acted on; returning false for other event types lets them
                    // continue to focused children.
                    false
                } else {
                    // A preview handler runs before the focused child sees the key, so media keys
                    // work wherever focus is; returning true consumes the event.
                    var handled = true
                    when (event.key) {
                        Key.MediaPlayPause -> controller.player.togglePlay()
                        Key.MediaPlay -> {
                            // Play only toggles when paused, so pressing Play while already
                            // playing does not pause.
                            if (!controller.player.isPlaying) controller.player.togglePlay()
                        }
                        Key.MediaPause -> {
                            if (controller.player.isPlaying) controller.player.togglePlay()
                        }
                        // Fast-forward and rewind are treated as track skips, not seeks.
                        Key.MediaNext, Key.MediaFastForward -> controller.player.playNext()
                        Key.MediaPrevious, Key.MediaRewind -> controller.player.playPrevious()
                        else -> handled = false
                    }
                    handled
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Switches between top-level screens with a 220 ms fade whenever controller.screen
        // changes.
        Crossfade(
            targetState = controller.screen,
            animationSpec = tween(durationMillis = 220),
            label = "tv-screen"
        ) { screen ->
            when (screen) {
                AppScreen.Login -> LoginScreen(controller)
                AppScreen.Verify -> VerifyScreen(controller)
                AppScreen.Home -> TvMainShell(controller)
                AppScreen.Offline -> OfflineScreen(controller)
            }
        }

        // Requires a current track as well, so isFullScreen with nothing loaded shows no player;
        // the slide offset of the full height moves it in from and out to the bottom edge.
        AnimatedVisibility(
            visible = controller.player.isFullScreen && controller.player.current != null,
            enter = slideInVertically(tween(260)) { it },
            exit = slideOutVertically(tween(220)) { it }
        ) {
            TvPlayerScreen(controller)
        }

        // Later children of the Box draw on top, so the login prompt covers the player, and the
        // paywall, intro and toast cover everything before them.
        controller.loginPrompt?.let { prompt ->
            LoginPromptSheet(
                info = prompt,
                onDismiss = { controller.dismissLoginPrompt() },
                onLogin = { controller.confirmLoginPrompt() }
            )
        }

        // forDownload is passed through from the controller, so the sheet can tell a
        // download-triggered paywall from others.
        if (controller.paywallOpen) {
            // canSubscribe is always false on TV.
            SubscriptionPaywallSheet(
                onDismiss = { controller.dismissPaywall() },
                onSubscribe = { controller.subscribeFromPaywall() },
                forDownload = controller.paywallForDownload,
                canSubscribe = false
            )
        }

        // Drawn after both sheets so it covers them, matching its first place in the Back
        // priority.
        if (controller.showIntro) {
            IntroScreen(
                replay = controller.isReplayIntro,
                onFinish = { controller.markIntroSeen() }
            )
        }

        // Shown for as long as toastMessage is non-null; wrapContentWidth keeps the pill as wide
        // as its text rather than the screen.
        controller.toastMessage?.let { message ->
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 28.dp, top = 28.dp, end = 28.dp)
                    .wrapContentWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF14532D),
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color(0xFF22C55E).copy(alpha = 0.45f))
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
                    color = Color(0xFFDCFCE7),
                    fontFamily = yekan,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun TvMainShell(controller: AppController) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        TvNavRail(controller)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the content whatever height is left after the mini player, so the
            // mini player is never pushed off screen.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // An open detail route takes precedence over the tab; only when currentRoute is
                // null does the selected tab's screen show.
                controller.currentRoute?.let { route ->
                    RouteContent(controller = controller, route = route)
                } ?: when (controller.mainTab) {
                    MainTab.Search -> SearchScreen(controller)
                    MainTab.Home -> HomeScreen(controller, showArchive = false)
                    MainTab.Podcasts -> PodcastsScreen(controller)
                    MainTab.Playlists -> PlaylistLibraryScreen(controller)
                    MainTab.Account -> AccountScreen(controller, compactMobile = false)
                }
            }

            // Hidden while full screen, so the two players never show together.
            if (controller.player.current != null && !controller.player.isFullScreen) {
                MiniPlayer(controller)
            }
        }
    }
}

@Composable
private fun TvNavRail(controller: AppController) {
    // List order is the top-to-bottom order of the rail; it is rebuilt on each recomposition of
    // the rail.
    val items = listOf(
        NavItem(MainTab.Home, "خانه", Icons.Filled.Home),
        NavItem(MainTab.Search, "جست\u200cوجو", Icons.Filled.Search),
        NavItem(MainTab.Podcasts, "پادکست", Icons.Filled.Mic),
        NavItem(MainTab.Playlists, "پلی\u200cلیست", Icons.Filled.QueueMusic),
        NavItem(MainTab.Account, "حساب", Icons.Filled.PersonOutline)
    )

    Column(
        modifier = Modifier
            .width(106.dp)
            .fillMaxHeight()
            .background(Color(0xFF151515).copy(alpha = 0.96f))
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "ملودی",
            modifier = Modifier.padding(bottom = 10.dp),
            color = secondary,
            fontFamily = yekan,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )

        // A button is marked selected when its tab equals controller.mainTab; clicking only calls
        // selectTab, and the highlight follows once mainTab changes.
        items.forEach { item ->
            val selected = controller.mainTab == item.tab
            TvNavButton(
                item = item,
                selected = selected,
                onClick = { controller.selectTab(item.tab) }
            )
        }

        // Takes all spare height, pushing the TV label to the bottom of the rail.
        Spacer(Modifier.weight(1f))

        Text(
            text = "TV",
            color = Color.White.copy(alpha = 0.22f),
            fontFamily = yekan,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun TvNavButton(
    item: NavItem,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Local focus flag, updated by onFocusChanged below, drives the focused styling separately
    // from selection.
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }

    // Move focus to the selected tab so D-pad navigation starts there.
    LaunchedEffect(selected) {
        // Keyed on selected, so the effect reruns when selection changes; a button that becomes
        // unselected does nothing and only the newly selected one asks for focus.
        if (selected) {
            // runCatching ignores any exception requestFocus throws, for example when the
            // requester is not attached yet, so a failed request does not interrupt the effect.
            runCatching { requester.requestFocus() }
        }
    }

    Column(
        modifier = Modifier
            .width(88.dp)
            .height(60.dp)
            .onFocusChanged { focused = it.isFocused }
            .focusRequester(requester)
            .clip(RoundedCornerShape(16.dp))
            .background(
                when {
                    // Focus outranks selection: a focused button gets 0.22 alpha, a selected but
                    // unfocused one 0.12, others none; the border follows the same order and is 2
                    // dp only when focused.
                    focused -> secondary.copy(alpha = 0.22f)
                    selected -> secondary.copy(alpha = 0.12f)
                    else -> Color.Transparent
                }
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = when {
                    focused -> secondary
                    selected -> secondary.copy(alpha = 0.35f)
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(16.dp)
            )
            .tvClickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the content description, so accessibility services announce the tab
        // name.
        Icon(
            imageVector = item.icon,
            contentDescription = item.label,
            modifier = Modifier.size(24.dp),
            tint = if (focused || selected) secondary else textMain.copy(alpha = 0.55f)
        )
        // maxLines = 1 keeps each label to one line inside the fixed 60 dp button height.
        Text(
            text = item.label,
            color = if (focused || selected) textMain else textMain.copy(alpha = 0.48f),
            fontFamily = yekan,
            fontSize = 10.sp,
            fontWeight = if (focused || selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
