/*
 * Builds the Compose screens for followed artists, downloaded and cached songs, and recently
 * played songs. Each screen reads its lists, loading flags and errors from the shared
 * AppController and calls back into it to navigate, play, page and delete. Each starts its first
 * load in a LaunchedEffect keyed on Unit, so the load runs once each time the screen enters
 * composition, and it then recomposes as the controller's state changes. All four lists are
 * deduplicated by id before display, so the ids used as LazyColumn keys stay unique. The row
 * helpers and DeleteSongButton hold no state and take their actions as lambdas.
 */
package ir.velravan.nativeapp.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PlaybackCache
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.EndOfListFooter
import ir.velravan.nativeapp.ui.components.ArtistVerifiedBadge
import ir.velravan.nativeapp.ui.components.MusicSortButton
import ir.velravan.nativeapp.ui.components.MusicSortMode
import ir.velravan.nativeapp.ui.components.MusicSortSheet
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.LoginRequiredGate
import ir.velravan.nativeapp.ui.components.EmptyState
import ir.velravan.nativeapp.ui.components.StorageClearActions
import ir.velravan.nativeapp.ui.components.rememberScreenLazyListState
import ir.velravan.nativeapp.ui.components.sortSongs
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/**
 * Shows the artists the user follows, with states for error, first load and empty, then a paged
 * list with a load-more footer. When the user is not signed in, the same content is handed to
 * LoginRequiredGate instead of being drawn directly.
 */
@Composable
fun FollowedArtistsScreen(controller: AppController) {
    // Requests the followed list once on entry. This screen does not check for an existing list
    // first, unlike RecentSongsScreen.
    LaunchedEffect(Unit) {
        controller.loadFollowedArtists()
    }

    // distinctBy keeps the first artist for each id. Without it, a repeated artist would give two
    // LazyColumn items the same key, which Compose rejects at runtime.
    val followedArtists = controller.followedArtists.distinctBy { it.id }
    // The content is built once as a lambda so that both branches at the bottom render the same
    // tree without duplicating it.
    val screenContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenTopBar("هنرمندان دنبال‌شده", { controller.back() }, titleColor = Color.White, bottomDp = 16)
            // Links to the general artist list with subType "local" and no tag, whether or not the
            // user follows anyone.
            Text(
                text = "مشاهدهٔ همهٔ هنرمندان",
                color = secondary.copy(alpha = 0.9f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .tvClickable(
                        onClick = {
                            controller.openArtistSeeAll(
                                title = "همهٔ هنرمندان",
                                subType = "local",
                                tagId = null,
                            )
                        },
                    )
                    .padding(top = 2.dp, bottom = 8.dp),
            )
            // The branch order matters. An error wins over loading, but only while nothing is on
            // screen. Once any artists are loaded, a later error or a page load falls through to
            // the list, and the footer shows progress instead.
            if (controller.followedArtistsError != null && followedArtists.isEmpty()) {
                Text(
                    text = controller.followedArtistsError.orEmpty(),
                    color = Color(0xFFFCA5A5),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                )
            } else if (controller.followedArtistsLoading && followedArtists.isEmpty()) {
                // fillMaxSize inside the Column takes the height left below the top bar and link,
                // so the spinner sits centred in that space.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
                }
            } else if (followedArtists.isEmpty()) {
                // Reached only when there is no error, no first load in progress, and the
                // deduplicated list is empty.
                Text(
                    text = "هنوز هنرمندی را دنبال نکرده‌اید.",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 40.dp),
                )
            } else {
                // The string key names this list's saved scroll position and is separate from the
                // keys used by the other screens.
                val listState = rememberScreenLazyListState("artists:followed")
                // weight(1f) gives the list exactly the height left in the Column, so it scrolls
                // within that space instead of measuring itself against the whole screen.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 34.dp),
                ) {
                    // Each item is keyed by artist id, so the row state moves with the artist when
                    // the list reorders or an unfollow removes an entry. The two actions are
                    // remembered per controller and artist pair, so a row gets new action objects
                    // only when its artist changes.
                    itemsIndexed(followedArtists, key = { _, artist -> artist.id }) { _, artist ->
                        FollowedArtistRow(
                            item = artist,
                            onClick = remember(controller, artist) { OpenArtistDetailAction(controller, artist) },
                            onUnfollow = remember(controller, artist) { UnfollowArtistAction(controller, artist) },
                        )
                    }
                    // The footer is the last lazy item, so LoadMoreFooter is composed only once
                    // the user scrolls to the end of the artists.
                    item {
                        // Paging state is looked up under the "followed:artists" key on every
                        // read. The footer therefore reflects whatever that entry holds at
                        // recomposition.
                        val loadingPage = controller.paging("followed:artists").loading
                        val hasMorePage = controller.paging("followed:artists").hasMore
                        LoadMoreFooter(
                            loading = loadingPage,
                            hasMore = hasMorePage,
                            onLoadMore = { controller.loadMoreFollowedArtists() },
                        )
                        // The end marker needs both flags false. For example, hasMore=false with
                        // loading=true shows only the loading footer, and hasMore=false with
                        // loading=false adds EndOfListFooter below it.
                        if (!controller.paging("followed:artists").hasMore && !controller.paging("followed:artists").loading) {
                            EndOfListFooter()
                        }
                    }
                }
            }
        }
    }
    // isAuthenticated is read during composition, so signing in or out switches between the gate
    // and the plain content on the next recomposition.
    if (!controller.isAuthenticated) {
        LoginRequiredGate(
            title = "برای دیدن هنرمندان دنبال‌شده وارد شوید",
            message = "با ورود به حساب کاربری، فهرست هنرمندانی که دنبال می‌کنی همیشه در دسترس خواهد بود.",
            onLogin = { controller.goToLogin() },
            content = { screenContent() },
        )
    } else {
        screenContent()
    }
}

/**
 * Lays out one followed artist: a fixed-width pill, a flexible spacer, then a clickable group
 * holding the name and cover.
 */
@Composable
private fun FollowedArtistRow(item: ArtistItem, onClick: () -> Unit, onUnfollow: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // This pill calls onUnfollow, which unfollows the artist. The right-hand group calls onClick,
        // which opens the artist. The row has two separate tap targets.
        Box(
            modifier = Modifier
                .height(36.dp)
                .width(90.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
                .tvClickable(onClick = onUnfollow),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "دنبال شده",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The pill is a fixed 90dp. The row's remaining width is split 1:2 between this spacer and
        // the artist group. For example, in a 360dp row, 90dp for the pill plus two 14dp gaps
        // leaves 242dp: about 81dp of spacer and 161dp for the group.
        Spacer(Modifier.weight(1f))

        // tvClickable covers the whole group, so tapping the name, the label or the cover opens
        // the artist.
        Row(
            modifier = Modifier
                .weight(2f)
                .tvClickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // weight(1f) lets the text column shrink before the fixed 64dp cover does. This lets a
            // long name ellipsize on its single line instead of pushing the image out.
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A missing totalPlays counts as 0. The badge needs strictly more than 500, so
                    // exactly 500 plays shows none.
                    if ((item.totalPlays ?: 0) > 500) {
                        ArtistVerifiedBadge(15.dp)
                    }
                }
                // This second line is a fixed label, the same for every artist.
                Text("هنرمند", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // The placeholder seed is the artist id rather than the URL, so the placeholder is tied to
            // the artist.
            NetworkImage(
                url = item.coverUrl,
                contentDescription = item.name,
                modifier = Modifier
                    .size(64.dp),
                size = 16.dp,
                placeholderSeed = item.id,
            )
        }
    }
}

/**
 * Lists downloaded songs and fully cached songs in two sections, each with its own header, delete
 * buttons and playback. Clear-all actions sit above the list.
 */
@Composable
fun DownloadedSongsScreen(controller: AppController) {
    // Both calls run once on entry, downloads first, then the cached list is refreshed. The cached
    // section below depends on the second call having updated cachedSongs.
    LaunchedEffect(Unit) {
        controller.loadDownloadedSongs()
        controller.refreshCachedSongs()
    }
    val downloaded = controller.downloadedSongs.distinctBy { it.id }
    // The set of downloaded ids gives constant-time membership checks in the cached filter. It
    // also means a song that is both downloaded and cached appears only in the downloads section.
    val downloadedIds = downloaded.map { it.id }.toSet()
    // Cached songs that are not downloaded and are fully cached for offline playback
    val cached = controller.cachedSongs.distinctBy { it.id }.filter { song ->
        song.id !in downloadedIds && PlaybackCache.isFullyCached(song.audioUrl)
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTopBar("آهنگ های دانلود شده", { controller.back() })
        // Each clear button is enabled only when the matching section has rows. cacheEnabled
        // follows the filtered list, so partly cached songs, or cached songs that are also
        // downloaded, do not enable it.
        StorageClearActions(
            onClearCache = { controller.clearAllCachedSongs() },
            onClearDownloads = { controller.clearAllDownloads() },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            cacheEnabled = cached.isNotEmpty(),
            downloadsEnabled = downloaded.isNotEmpty(),
        )
        // The empty state needs both sections empty. If either has a song, the list is shown with
        // only the non-empty section.
        if (downloaded.isEmpty() && cached.isEmpty()) {
            EmptyState(
                title = "هنوز آهنگی دانلود نکرده‌اید.",
                subtitle = "آهنگ‌های دانلودشده و کش‌شده برای پخش آفلاین اینجا نمایش داده می‌شوند.",
                icon = Icons.Filled.Download,
            )
        } else {
            // A single LazyColumn holds both sections, so they scroll together under one saved
            // scroll position.
            val downloadedListState = rememberScreenLazyListState("downloaded-songs")
            LazyColumn(
                state = downloadedListState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header and rows are added only when the section has songs, so an empty
                // section leaves no orphan header.
                if (downloaded.isNotEmpty()) {
                    item {
                        DownloadedSectionHeader("دانلودشده‌ها", downloaded.size, Icons.Filled.Download)
                    }
                    // The "download-" prefix keeps these keys apart from the cached section's
                    // "cache-" keys in the same LazyColumn. For example, id 7 becomes "download-7"
                    // here and could only be "cache-7" below.
                    items(downloaded, key = { "download-${it.id}" }) { song ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The delete button calls removeDownloadedSong for this song only.
                            // Tapping the title instead starts playback with the full downloads
                            // list passed alongside the song.
                            DeleteSongButton(onClick = { controller.removeDownloadedSong(song) })
                            Text(
                                text = song.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .weight(1f)
                                    .tvClickable(onClick = { controller.playSong(song, downloaded) }),
                            )
                        }
                    }
                }
                // This section uses the filtered cached list, so its count, rows and play queue
                // all exclude downloaded and partly cached songs.
                if (cached.isNotEmpty()) {
                    item {
                        DownloadedSectionHeader("کش‌شده‌ها", cached.size, Icons.Filled.MusicNote)
                    }
                    items(cached, key = { "cache-${it.id}" }) { song ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The delete button calls removeCachedSong for this song only. Tapping
                            // the title starts playback with the filtered cached list passed
                            // along, not the downloads.
                            DeleteSongButton(onClick = { controller.removeCachedSong(song) })
                            Text(
                                text = song.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .weight(1f)
                                    .tvClickable(onClick = { controller.playSong(song, cached) }),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a section title with its icon and a pill showing the row count. The count is the size of
 * the deduplicated, filtered list passed in.
 */
@Composable
private fun DownloadedSectionHeader(title: String, count: Int, icon: ImageVector) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Icon(icon, contentDescription = null, tint = secondary, modifier = Modifier.size(16.dp))
        Text(title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The number is converted with toPersianDigits before display, so it matches the digit
        // style used in the rest of the interface.
        Text(
            toPersianDigits(count.toString()),
            modifier = Modifier
                .clip(CircleShape)
                .background(secondary.copy(alpha = 0.12f))
                .padding(horizontal = 7.dp, vertical = 2.dp),
            color = secondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A round delete control, internal so other screens in the module can reuse it. It only forwards
 * taps to onClick and does no removal itself.
 */
@Composable
internal fun DeleteSongButton(onClick: () -> Unit) {
    // One colour drives both the faint 10% background and the full-strength icon tint, keeping the
    // two in step.
    val redDelete = Color(0xFFF87171)
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(redDelete.copy(alpha = 0.1f))
            .tvClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Delete,
            contentDescription = "حذف آهنگ",
            tint = redDelete,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Shows recently played songs with a local sort choice, an error line, and a paged list ending in
 * a load-more footer. The sort sheet is drawn outside the Column, after it.
 */
@Composable
fun RecentSongsScreen(controller: AppController) {
    // Loads only when the controller holds no recent songs yet. Returning to the screen keeps the
    // existing list and its pages instead of reloading them.
    LaunchedEffect(Unit) {
        if (controller.recentSongs.isEmpty()) {
            controller.loadRecentSongs()
        }
    }
    // The sort mode lives in plain remember, not saved state. It starts at Newest and goes back to
    // it whenever the screen leaves composition.
    var sortMode by remember { mutableStateOf(MusicSortMode.Newest) }
    var sortSheetOpen by remember { mutableStateOf(false) }
    // Deduplication runs before sorting, and both run again on every recomposition. The displayed
    // order therefore always follows the current sortMode and the latest controller list.
    val recent = sortSongs(controller.recentSongs.distinctBy { it.id }, sortMode)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTopBar("اخیراً شنیده‌شده", { controller.back() }, bottomDp = 15)
        Text(
            "آخرین آهنگ‌هایی که گوش داده‌ای اینجا جمع می‌شوند.",
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 12.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )

        // Unlike the followed-artists screen, the error line is shown above whatever follows, even
        // when songs are already listed.
        if (controller.recentSongsError != null) {
            Text(
                controller.recentSongsError.orEmpty(),
                color = Color(0xFFFCA5A5),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
            )
        }

        // The spinner tests the raw controller list, not the sorted one, so it appears only before
        // any songs have arrived.
        if (controller.recentSongsLoading && controller.recentSongs.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
        } else if (recent.isEmpty()) {
            Text(
                text = "هنوز هیچ پخشی ثبت نشده است.",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
            )
        } else {
            // The sort button is composed only in the non-empty branch, so there is nothing to
            // sort while loading or empty.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                MusicSortButton(onClick = { sortSheetOpen = true })
            }
            val listState = rememberScreenLazyListState("recent-played")
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Playback gets the sorted list, so the play order matches what is shown under the
                // current sort mode.
                itemsIndexed(recent, key = { _, song -> song.id }) { _, song ->
                    Text(
                        text = song.title,
                        color = Color.White,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvClickable(onClick = { controller.playSong(song, recent) }),
                    )
                }
                // The footer uses recentSongsLoadingMore rather than recentSongsLoading. A page
                // fetch therefore shows progress here without bringing back the full-screen
                // spinner.
                item {
                    LoadMoreFooter(
                        loading = controller.recentSongsLoadingMore,
                        hasMore = controller.recentSongsHasMore,
                        onLoadMore = { controller.loadMoreRecentSongs() },
                    )
                    // EndOfListFooter appears only when no more pages remain and no page fetch is
                    // running.
                    if (!controller.recentSongsHasMore && !controller.recentSongsLoadingMore) {
                        EndOfListFooter()
                    }
                }
            }
        }
    }
    // Choosing an option updates sortMode, which re-sorts the list on the next recomposition. Only
    // onDismiss clears the flag that keeps the sheet composed.
    if (sortSheetOpen) {
        MusicSortSheet(
            selected = sortMode,
            onDismiss = { sortSheetOpen = false },
            onSelect = { sortMode = it },
        )
    }
}
