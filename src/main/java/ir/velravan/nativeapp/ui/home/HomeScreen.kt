/*
 * Shows the home feed under a fixed header and picks one of three bodies from controller state:
 * the feed, an error with a retry button, or a loading skeleton. The first composition starts both
 * the feed and the trending loads. HomeContent lays out the sections in a fixed order, and most
 * are skipped when their lists are empty. Every click is passed to the controller to play
 * something or to navigate. openExternal hands links to the browser and reports whether that
 * worked, so callers can show a toast on failure.
 */
package ir.velravan.nativeapp.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.MainTab
import ir.velravan.nativeapp.R
import ir.velravan.nativeapp.data.HomeData
import ir.velravan.nativeapp.ui.components.LocalTvMode
import ir.velravan.nativeapp.ui.components.rememberScreenScroll
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

/**
 * These tag ids are passed as tags or tagId to the see-all calls below, so the opened list is
 * filtered to the same tag as the row that was tapped.
 */
private const val RAP_TAG_ID = "6a57e92e901368d0e61608c1"
private const val REMIX_ALL_TAG_ID = "6a5b1bed1aefbd404c27d02c"
private const val SPECIAL_NEW_IRANIAN_TAG_ID = "6aac5adb0e31f835014ebff1"
private const val USER_RECOM_FOREIGN_TAG_ID = "6a81dbe31404968778a46692"
private const val USER_RECOM_LOCAL_TAG_ID = "6a81dbe91404968778a46693"

@Composable
fun HomeScreen(controller: AppController, showArchive: Boolean = true) {
    // This is read during composition, and the when below checks it before homeError, so loaded
    // data is shown even if an error is also set.
    val home = controller.home
    // Load the home feed and the trending panel once.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs when HomeScreen enters composition and runs again only if the
        // screen leaves and re-enters, not on every recomposition.
        controller.loadHome()
        controller.loadTrend()
    }

    // The header stays fixed; only the content inside the weighted Box scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        HomeHeader(controller)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                home != null -> HomeContent(controller, home, showArchive)
                controller.homeError != null ->
                    ErrorState(controller.homeError ?: "") { controller.loadHome(true) }
                else -> LoadingState()
            }
        }
    }
}

@Composable
private fun HomeContent(controller: AppController, data: HomeData, showArchive: Boolean) {
    // The scroll state is taken from rememberScreenScroll under the key "home" rather than a local
    // rememberScrollState.
    val scroll = rememberScreenScroll("home")
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // Hero carousel, hidden in TV mode.
        if (!LocalTvMode.current) {
            // A hero item has two actions: the first plays the playlist by id, and the second
            // opens it with the flag true and its title.
            HeroCarousel(data.hero, { controller.playPlaylistById(it.id) }, { controller.openPlaylist(it.id, true, it.title) })
        }
        SocialResponsibilityBanner()
        // Update notice, shown when an update is available.
        controller.appUpdateInfo?.let { info ->
            UpdateNotice(info) {
                // openExternal returns false instead of throwing, which lets a failed browser
                // launch become a toast.
                if (!openExternal(context, info.downloadUrl)) controller.showToast("مرورگر باز نشد.")
            }
        }
        // New special songs.
        if (data.newSpecial.isNotEmpty()) {
            // The tapped song is played with the whole newSpecial list passed along as its queue.
            PlainCollection("جدیدترین ایرانی ویژه شده", Icons.Filled.Flag, data.newSpecial,
                { controller.playSong(it, data.newSpecial) },
                { controller.openSongSeeAll("جدیدترین ایرانی ویژه شده", tags = SPECIAL_NEW_IRANIAN_TAG_ID) },
            )
        }
        // Shortcuts.
        ShortcutGrid { action ->
            when (action) {
                "playlists" -> controller.openMyPlaylists()
                "artists" -> controller.openFollowedArtists()
                "saved" -> controller.openAccountSongs(false)
                else -> controller.openRecentSongs()
            }
        }
        // Simba banner, hidden in TV mode; opens the page in the browser.
        if (!LocalTvMode.current) {
            BannerImage(R.drawable.symba_banner, "سیمبا") {
                if (!openExternal(context, "https://musicapp.example/simba")) controller.showToast("مرورگر باز نشد.")
            }
        }
        // Artists, grouped local and foreign.
        val artistGroups = buildList {
            if (data.localArtists.isNotEmpty()) add(GroupedRow("ایرانی", Icons.Filled.Flag, kind = RowKind.Artists, artists = data.localArtists))
            if (data.foreignArtists.isNotEmpty()) add(GroupedRow("خارجی", Icons.Filled.Public, kind = RowKind.Artists, artists = data.foreignArtists))
        }
        if (artistGroups.isNotEmpty()) {
            GroupedSection("خوانندگان", artistGroups, onArtistClick = { controller.openArtistDetail(it.id, it.name, it.coverUrl) },
                onSeeAll = { row -> controller.openArtistSeeAll("همه\u0654 هنرمندان", row.artists,
                    subType = if (row.title == "ایرانی") "local" else "foreign") })
        }
        // Subscription banner.
        if (showArchive) BannerImage(R.drawable.banner_archive, "بزرگترین آرشیو موسیقی ایران") { controller.openSubscription() }
        // New songs, local and foreign, sorted by createdAt.
        val newGroups = buildList {
            // The see-all handler below detects this local row because its title contains a
            // particular substring. The foreign row's title does not contain it.
            if (data.newLocal.isNotEmpty()) add(GroupedRow("جدیدترین های ارشیو", Icons.Filled.Flag, RowKind.Songs, data.newLocal))
            if (data.newForeign.isNotEmpty()) add(GroupedRow("خارجی", Icons.Filled.Public, RowKind.Songs, data.newForeign))
        }
        if (newGroups.isNotEmpty()) {
            GroupedSection("جدیدترین\u200cها", newGroups, onSongClick = { s, list -> controller.playSong(s, list) },
                onSeeAll = { row -> controller.openSongSeeAll(if (row.title.contains("ارشیو")) "جدید ترین های ایرانی" else "جدید ترین های خارجی", sortBy = "createdAt", subType = if (row.title.contains("ارشیو")) "local" else "foreign") })
        }
        // Trending panel.
        TrendingPanel(controller.trendItems, controller.trendLoading, controller.trendError, controller.trendPeriod,
            { controller.changeTrendPeriod(it) },
            onPlay = { s, list -> controller.playSong(s, list) },
            onSeeAllList = { controller.openTrendingSeeAll(it) })
        // Rap: new songs and artists.
        val rapGroups = buildList {
            // The rap rows have no icon (null), unlike the local/foreign groups.
            if (data.newRap.isNotEmpty()) add(GroupedRow("جدیدترین رپ", null, RowKind.Songs, data.newRap))
            if (data.rapArtists.isNotEmpty()) add(GroupedRow("هنرمندان", null, RowKind.Artists, artists = data.rapArtists))
        }
        if (rapGroups.isNotEmpty()) {
            GroupedSection("رپ", rapGroups, onSongClick = { s, list -> controller.playSong(s, list) },
                onArtistClick = { controller.openArtistDetail(it.id, it.name, it.coverUrl) },
                onSeeAll = { row -> if (row.kind == RowKind.Artists) controller.openArtistSeeAll("هنرمندان رپ", row.artists, tagId = RAP_TAG_ID)
                    else controller.openSongSeeAll("جدیدترین رپ", sortBy = "createdAt", tags = RAP_TAG_ID) })
        }
        // Anonymous comments.
        CommentsSection("یاد کی افتادی؟", "اهنگایی که عمق وجودتو چنگ میزنن", data.anonymousComments,
            onSongClick = { controller.playSong(it) },
            onSeeAll = { controller.openCommentsSeeAll("یاد کی افتادی؟", data.anonymousComments, true) })
        // User recommendations.
        val recomGroups = buildList {
            if (data.userRecomLocal.isNotEmpty()) add(GroupedRow("ایرانی", Icons.Filled.Flag, RowKind.Songs, data.userRecomLocal))
            if (data.userRecomForeign.isNotEmpty()) add(GroupedRow("خارجی", Icons.Filled.Public, RowKind.Songs, data.userRecomForeign))
        }
        if (recomGroups.isNotEmpty()) {
            // One title equality chooses both the screen title and which recommendation tag id is
            // used. Any title other than the local one gets the foreign tag.
            GroupedSection("پیشنهاد برای شما", recomGroups, onSongClick = { s, list -> controller.playSong(s, list) },
                onSeeAll = { row -> controller.openSongSeeAll(if (row.title == "ایرانی") "پیشنهاد برای شما (ایرانی)" else "پیشنهاد برای شما (خارجی)",
                    sortBy = "recentPlayCount", tags = if (row.title == "ایرانی") USER_RECOM_LOCAL_TAG_ID else USER_RECOM_FOREIGN_TAG_ID) })
        }
        // "This is" playlists; see all opens the playlists tab.
        if (data.thisIs.isNotEmpty()) {
            // See-all here does not open a filtered list. It switches to the Playlists tab, as do
            // the other playlist sections.
            PlaylistCollection("گلچین این است ...", Icons.Filled.AutoAwesome, data.thisIs,
                { controller.openPlaylist(it.id, true, it.title) },
                onSeeAll = { controller.selectTab(MainTab.Playlists) })
        }
        // Playlists, local and foreign.
        val playlistGroups = buildList {
            if (data.localPlaylists.isNotEmpty()) add(GroupedRow("ایرانی", Icons.Filled.Flag, RowKind.Playlists, playlists = data.localPlaylists))
            if (data.foreignPlaylists.isNotEmpty()) add(GroupedRow("خارجی", Icons.Filled.Public, RowKind.Playlists, playlists = data.foreignPlaylists))
        }
        if (playlistGroups.isNotEmpty()) {
            GroupedSection("پلی\u200cلیست\u200cها", playlistGroups,
                onPlaylistClick = { controller.openPlaylist(it.id, true, it.title) },
                onSeeAll = { controller.selectTab(MainTab.Playlists) })
        }
        // Popular songs.
        val popularGroups = buildList {
            if (data.popularLocal.isNotEmpty()) add(GroupedRow("محبوب\u200cترین ایرانی های هفته", Icons.Filled.Flag, RowKind.Songs, data.popularLocal))
            if (data.popularForeign.isNotEmpty()) add(GroupedRow("محبوب\u200cترین های خارجی", Icons.Filled.Public, RowKind.Songs, data.popularForeign))
        }
        if (popularGroups.isNotEmpty()) {
            // A row title containing the local word maps to "local" and every other title maps to
            // "foreign". Both rows are sorted by recentPlayCount.
            GroupedSection("محبوب\u200cترین\u200cها", popularGroups, onSongClick = { s, list -> controller.playSong(s, list) },
                onSeeAll = { row -> controller.openSongSeeAll(if (row.title.contains("ایرانی")) "محبوب ترین های ایرانی" else "محبوب ترین های خارجی",
                    sortBy = "recentPlayCount", subType = if (row.title.contains("ایرانی")) "local" else "foreign") })
        }
        // User comments.
        CommentsSection("حرف های ناگفته", "آهنگ هایی که عمق احساسات و خاطرات رو زنده میکنن", data.userComments,
            onSongClick = { controller.playSong(it) },
            onSeeAll = { controller.openCommentsSeeAll("حرف های ناگفته", data.userComments, false) })
        // Recommended playlists.
        if (data.recommendedPlaylists.isNotEmpty()) {
            PlaylistCollection("پلی لیست های پیشنهادی", Icons.Filled.AutoAwesome, data.recommendedPlaylists,
                { controller.openPlaylist(it.id, true, it.title) },
                onSeeAll = { controller.selectTab(MainTab.Playlists) })
        }
        // Instrumental playlists.
        if (data.instrumentalPlaylists.isNotEmpty()) {
            PlaylistCollection("پلی لیست های اینسترومنتال", Icons.Filled.Album, data.instrumentalPlaylists,
                { controller.openPlaylist(it.id, true, it.title) },
                onSeeAll = { controller.selectTab(MainTab.Playlists) })
        }
        // Moods.
        MoodsPanel(data.moods) { controller.openPlaylist(it.id, true, it.title) }
        // Remix.
        RemixPanel(data.remix, { controller.playSong(it, data.remix) },
            { controller.openSongSeeAll("ریمیکس ها", sortBy = "recentPlayCount", tags = REMIX_ALL_TAG_ID) },
        )
    }
}

/**
 * runCatching turns any exception from startActivity, such as no app being able to handle the URI,
 * into false. FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an Activity.
 */
private fun openExternal(context: Context, url: String): Boolean =
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

@Composable
private fun LoadingState() {
    // The skeleton blocks (210, 110 and 72 dp) are followed by a 120 dp centered spinner, so the
    // placeholder roughly fills the space the feed will take.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        SkeletonBlock(height = 210.dp)
        SkeletonBlock(height = 110.dp)
        SkeletonBlock(height = 72.dp)
        Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
        }
    }
}

@Composable
private fun SkeletonBlock(height: Dp) {
    // Each block is a rounded, full-width box of white at 5% alpha.
    Box(
        modifier = Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.05f)),
    )
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The error message is shown as given by the controller, centered in a light red.
        Text(text = message, color = Color(0xFFFCA5A5), fontSize = 13.sp, textAlign = TextAlign.Center)
        Text(
            text = "تلاش دوباره",
            modifier = Modifier.padding(top = 16.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f)).tvClickable(onClick = onRetry).padding(horizontal = 20.dp, vertical = 10.dp),
            color = secondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
