package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.TrendPeriod
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.ArtistMediaCard
import ir.velravan.nativeapp.ui.components.EmptyState
import ir.velravan.nativeapp.ui.components.EndOfListFooter
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.PlaylistMediaCard
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.rememberScreenLazyListState
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/** Spinner while a list's first page loads and nothing is shown yet, else the error with a retry. */
@Composable
private fun SeeAllPlaceholder(loading: Boolean, error: String?, onRetry: (() -> Unit)?) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        if (loading) CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
        else if (error != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(error, color = Color(0xFFFCA5A5), fontSize = 13.sp, textAlign = TextAlign.Center)
            if (onRetry != null) Text("تلاش دوباره", Modifier.padding(top = 16.dp).tvClickable(onClick = onRetry).padding(8.dp), color = secondary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        } else EmptyState("موردی یافت نشد.")
    }
}

@Composable
fun SongSeeAllScreen(controller: AppController, route: Route.SongSeeAllRoute) {
    val songs = controller.seeAllSongs
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(route.title, { controller.back() })
        if (songs.isEmpty()) {
            SeeAllPlaceholder(controller.seeAllLoading, controller.seeAllError) {
                controller.loadSongSeeAll(tags = route.tags, subType = route.subType, sortBy = route.sortBy)
            }
            return@Column
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = rememberScreenLazyListState("seeall:songs:${route.title}"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
        ) {
            items(songs.size, key = { songs[it].id }) { i -> SongSeeAllItemContent(songs, controller, songs)(this, i) }
            item {
                val paging = controller.paging("seeall:songs")
                LoadMoreFooter(loading = paging.loading, hasMore = paging.hasMore) {
                    controller.loadMoreSongSeeAll(tags = route.tags, subType = route.subType, sortBy = route.sortBy)
                }
                if (!paging.hasMore && !paging.loading) EndOfListFooter()
            }
        }
    }
}

/** Playlists of a see-all link; the controller's list when it has one, else the ones the link gave. */
@Composable
fun PlaylistSeeAllScreen(controller: AppController, title: String, provided: List<PlaylistItem>) {
    val items = controller.seeAllPlaylists.ifEmpty { provided }
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(title, { controller.back() })
        if (items.isEmpty()) {
            SeeAllPlaceholder(controller.seeAllLoading, controller.seeAllError, null)
            return@Column
        }
        LazyVerticalGrid(
            GridCells.Adaptive(150.dp),
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(items.size, key = { items[it].id }) { i ->
                val item = items[i]
                Box(contentAlignment = Alignment.Center) { PlaylistMediaCard(item) { controller.openPlaylist(item.id, true, item.title) } }
            }
        }
    }
}

@Composable
fun ArtistSeeAllScreen(controller: AppController, route: Route.ArtistSeeAllRoute) {
    val artists = controller.seeAllArtists
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(route.title, { controller.back() })
        if (artists.isEmpty()) {
            SeeAllPlaceholder(controller.seeAllLoading, controller.seeAllError) { controller.loadArtistSeeAll(route.subType, route.tagId) }
            return@Column
        }
        LazyVerticalGrid(
            GridCells.Adaptive(150.dp),
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(artists.size, key = { artists[it].id }) { i ->
                val artist = artists[i]
                Box(contentAlignment = Alignment.Center) { ArtistMediaCard(artist) { controller.openArtistDetail(artist.id, artist.name, artist.coverUrl) } }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                val paging = controller.paging("seeall:artists")
                Column {
                    LoadMoreFooter(loading = paging.loading, hasMore = paging.hasMore) {
                        controller.loadMoreArtistSeeAll(route.subType, route.tagId)
                    }
                    if (!paging.hasMore && !paging.loading) EndOfListFooter()
                }
            }
        }
    }
}

@Composable
fun CommentsSeeAllScreen(controller: AppController, route: Route.CommentsSeeAllRoute) {
    val comments = controller.seeAllComments
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(route.title, { controller.back() })
        if (comments.isEmpty()) {
            SeeAllPlaceholder(controller.seeAllLoading, controller.seeAllError) { controller.loadCommentsSeeAll(route.anonymous) }
            return@Column
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = rememberScreenLazyListState("seeall:comments:${route.anonymous}"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(comments.size, key = { comments[it].id }) { i ->
                CommentCard(comments[i], { controller.playSong(it) }, Modifier.fillMaxWidth())
            }
            item {
                val paging = controller.paging("seeall:comments")
                LoadMoreFooter(loading = paging.loading, hasMore = paging.hasMore) { controller.loadMoreCommentsSeeAll(route.anonymous) }
                if (!paging.hasMore && !paging.loading) EndOfListFooter()
            }
        }
    }
}

/** The whole trending list of the period the controller holds, with its period chips. */
@Composable
fun TrendingSeeAllScreen(controller: AppController) {
    val items = controller.trendItems
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("پرطرفدارترین\u200cها", { controller.back() })
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TrendPeriod.entries.forEach { p ->
                val selected = p == controller.trendPeriod
                Text(
                    p.label,
                    Modifier.clip(RoundedCornerShape(50)).background(if (selected) secondary else Color.White.copy(alpha = 0.06f))
                        .tvClickable { controller.changeTrendPeriod(p) }.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (selected) primary else textMain, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        if (items.isEmpty()) {
            SeeAllPlaceholder(controller.trendLoading, controller.trendError) { controller.loadTrend() }
            return@Column
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = rememberScreenLazyListState("seeall:trending:${controller.trendPeriod.apiValue}"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
        ) {
            items(items.size, key = TrendingSeeAllKey({ i, song -> "$i:${song.id}" }, items), contentType = TrendingSeeAllContentType(items)) { i ->
                TrendingSeeAllItemContent(items, controller)(this, i)
            }
            item {
                LoadMoreFooter(loading = controller.trendLoadingMore, hasMore = controller.trendHasMore) { controller.loadMoreTrend() }
                if (!controller.trendHasMore && !controller.trendLoadingMore) EndOfListFooter()
            }
        }
    }
}
