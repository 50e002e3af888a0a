/*
 * Builds the offline library screen, listing songs the user can play without a network connection.
 * On entry it asks the controller to refresh its cached songs, then splits the controller's lists
 * into downloaded songs and fully cached songs that are not also downloaded. Those two lists drive
 * the whole screen: the clear-storage buttons, the section headers and rows, the empty state and
 * the footer. Connection status is read directly from controller.isOnline at every place that
 * shows it. Each row is drawn by OfflineTrack, which plays a song or deletes it from the store it
 * came from.
 */
package ir.velravan.nativeapp.ui.offline

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PlaybackCache
import ir.velravan.nativeapp.R
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianNumber
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.rememberScreenLazyListState
import ir.velravan.nativeapp.ui.components.StorageClearActions
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
fun OfflineScreen(controller: AppController) {
    // Keyed on Unit, so the refresh runs once when the screen enters composition and not again on
    // recomposition; later list changes arrive through the controller's state.
    LaunchedEffect(Unit) {
        controller.refreshCachedSongs()
    }
    // distinctBy keeps the first song for each id, so every lazy-list key built below is unique; a
    // repeated key would make LazyColumn throw.
    val downloads = controller.downloadedSongs.distinctBy { it.id }
    // A HashSet makes each membership check in the cachedOnly filter a constant-time lookup
    // instead of a scan of the downloads.
    val downloadIds = downloads.mapTo(HashSet()) { it.id }
    // Cached songs that are not downloaded and whose audio is fully cached
    val cachedOnly = controller.cachedSongs
        .distinctBy { it.id }
        .filter { song -> song.id !in downloadIds && PlaybackCache.isFullyCached(song.audioUrl) }
    // Total number of offline songs, for example 3 downloads plus 2 cache-only songs gives 5; 0
    // selects the empty-state item and any positive value adds the footer.
    val count = downloads.size + cachedOnly.size
    Column(
        Modifier
            .fillMaxSize()
            .background(primary)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
    ) {
        // Header row with the logo, the title and the connection chip.
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painter = painterResource(R.drawable.logo), contentDescription = "VelraVan", modifier = Modifier.size(38.dp))
            Spacer(Modifier.size(8.dp))
            Text("ملودی باکس", color = secondary, fontSize = 21.sp, fontWeight = FontWeight.Black)
            // The weighted spacer takes all leftover width, pushing the status chip to the far end
            // of the row.
            Spacer(Modifier.weight(1f))
            // The status chip and the retry button each read isOnline on their own, so every
            // colour, icon and label on screen follows the same current value.
            Row(
                Modifier.clip(CircleShape)
                    .background(if (controller.isOnline) Color(0xFF14532D).copy(alpha = 0.7f) else Color.White.copy(alpha = 0.06f))
                    .border(1.dp, if (controller.isOnline) Color(0xFF4ADE80).copy(alpha = 0.4f) else Color.White.copy(alpha = 0.12f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon, its tint, the label and the chip's background and border all switch on
                // the same flag, so the chip flips as a whole between the online and offline
                // looks.
                Icon(if (controller.isOnline) Icons.Filled.Refresh else Icons.Filled.CloudOff, null, Modifier.size(13.dp), tint = if (controller.isOnline) Color(0xFF86EFAC) else Color.White.copy(alpha = 0.65f))
                Text(if (controller.isOnline) "اتصال برقرار است" else "آفلاین", color = if (controller.isOnline) Color(0xFFBBF7D0) else Color.White.copy(alpha = 0.7f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Each clear button is enabled only when its list has content; a song that is cached but
        // also downloaded, or only partly cached, does not enable the cache button.
        StorageClearActions(
            onClearCache = controller::clearAllCachedSongs,
            onClearDownloads = controller::clearAllDownloads,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            cacheEnabled = cachedOnly.isNotEmpty(),
            downloadsEnabled = downloads.isNotEmpty()
        )
        // Scroll position comes from a helper keyed by the string "offline", so this list's state
        // is kept apart from other screens' lists.
        val listState = rememberScreenLazyListState("offline")
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The intro card is always the first list item, whatever the song counts.
            item {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Brush.linearGradient(listOf(secondary.copy(alpha = 0.24f), Color(0xFF242424))))
                        .border(1.dp, secondary.copy(alpha = 0.28f), RoundedCornerShape(24.dp))
                        .padding(20.dp)
                ) {
                    Text("بدون اینترنت هم موسیقی قطع نمی‌شود", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(
                        "آهنگ‌های دانلودشده و آهنگ‌هایی که قبلاً پخش کرده‌ای، اینجا آماده پخش آفلاین هستند.",
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.65f),
                        fontSize = 12.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(14.dp))
                    // Tapping always calls retryOffline; only the label, icon tint and background
                    // change with isOnline, which yields two different prompts.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (controller.isOnline) secondary else Color.White.copy(alpha = 0.08f))
                            .tvClickable { controller.retryOffline() },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Refresh, null, Modifier.size(17.dp), tint = if (controller.isOnline) Color.White else Color.White.copy(alpha = 0.7f))
                        Spacer(Modifier.size(6.dp))
                        Text(
                            if (controller.isOnline) "ورود به خانه" else "تلاش دوباره برای اتصال",
                            color = if (controller.isOnline) Color.White else Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // Shown only when both lists are empty after deduplication and filtering.
            if (count == 0) item {
                Column(
                    Modifier.fillMaxWidth().padding(top = 70.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("هنوز آهنگی خوانده یا دانلود نشده", color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("آهنگ‌هایی که پخش می‌کنید، همین‌جا ذخیره می‌شوند.", color = Color.White.copy(alpha = 0.28f), fontSize = 11.sp)
                }
            }
            // Downloaded section: a header with its count, followed by one row per downloaded
            // song.
            if (downloads.isNotEmpty()) {
                item { OfflineSectionHeader("دانلودشده‌ها", downloads.size, Icons.Filled.Download) }
                // Keys use a "download-" prefix and the cache section uses "cache-", so the two
                // sections can never produce the same key even if they shared an id.
                items(
                    downloads.size,
                    key = DownloadedItemsKey({ "download-${(it as Song).id}" }, downloads),
                    contentType = DownloadedItemsContentType(DownloadedItemsDefaultContentType, downloads)
                ) {
                    // Each row renders from the downloads list, so tapping it plays within the
                    // downloaded songs.
                    DownloadedItemContent(downloads, controller, downloads)(this, it)
                }
            }
            // The cache section lists only songs that passed the filter above: not downloaded and
            // fully cached.
            if (cachedOnly.isNotEmpty()) {
                item { OfflineSectionHeader("اخیراً کش‌شده", cachedOnly.size, Icons.Filled.MusicNote) }
                // Content type and keys are built from cachedOnly, so rows are reused and tracked
                // per cached song.
                items(
                    cachedOnly.size,
                    key = CachedItemsKey({ "cache-${(it as Song).id}" }, cachedOnly),
                    contentType = CachedItemsContentType(CachedItemsDefaultContentType, cachedOnly)
                ) {
                    // Each row renders from the cachedOnly list, so tapping it plays within the
                    // cached songs.
                    CachedItemContent(cachedOnly, controller, cachedOnly)(this, it)
                }
            }
            // The footer notice appears only when at least one offline song exists.
            if (count > 0) item {
                Text(
                    "با حذف ملودی باکس، این فایل‌های محلی از گوشی پاک می‌شوند.",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp
                )
            }
        }
    }
}

/**
 * Section header: a tinted icon tile, the title and a pill showing the item count.
 */
@Composable
private fun OfflineSectionHeader(title: String, count: Int, icon: ImageVector) {
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(secondary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(16.dp), tint = secondary)
        }
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The count is converted with toPersianNumber before display, so the badge shows the
        // number in that digit form.
        Text(
            toPersianNumber(count),
            modifier = Modifier.clip(CircleShape).background(secondary.copy(alpha = 0.12f)).padding(horizontal = 7.dp, vertical = 2.dp),
            color = secondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws one offline song row with a source label and a delete button; isDownloaded decides both
 * the label and which removal the button calls.
 */
@Composable
internal fun OfflineTrack(controller: AppController, song: Song, list: List<Song>, isDownloaded: Boolean) {
    // Songs are matched by id, so a different Song object with the same id still counts as
    // current; when nothing is playing, current is null and the row is not current.
    val isCurrent = controller.player.current?.id == song.id
    // The whole list is passed along with the song, so playback starts with this song in the
    // context of the section it was tapped in.
    TrackRow(song, { controller.playSong(song, list) }, isCurrent, {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pill shows one of two labels and uses the secondary accent for downloaded songs
            // or a faint white for cached ones.
            Text(
                if (isDownloaded) "دانلود" else "کش",
                modifier = Modifier.clip(CircleShape).background(if (isDownloaded) secondary.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.06f)).padding(horizontal = 7.dp, vertical = 3.dp),
                color = if (isDownloaded) secondary else Color.White.copy(alpha = 0.45f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFF87171).copy(alpha = 0.10f)).tvClickable {
                    // Deletion goes to the store that matches the row's flag, so a cached row
                    // never removes a download and a downloaded row never removes a cache entry.
                    if (isDownloaded) controller.removeDownloadedSong(song) else controller.removeCachedSong(song)
                },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Delete, "حذف", Modifier.size(18.dp), tint = Color(0xFFF87171))
            }
        }
    })
}
