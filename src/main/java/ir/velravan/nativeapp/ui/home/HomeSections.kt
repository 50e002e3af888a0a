package ir.velravan.nativeapp.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.R
import ir.velravan.nativeapp.TrendPeriod
import ir.velravan.nativeapp.data.AppUpdateInfo
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.CardShape
import ir.velravan.nativeapp.ui.components.CollectionHeader
import ir.velravan.nativeapp.ui.components.HomePanel
import ir.velravan.nativeapp.ui.components.LocalTvMode
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.SectionTitle
import ir.velravan.nativeapp.ui.components.SeeAllLink
import ir.velravan.nativeapp.ui.components.SongMediaCard
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.TvSeeAllCard
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/** Gap between the cards of every horizontal row on the home page. */
private val RowGap = Arrangement.spacedBy(12.dp)

/** Fixed top bar of the home tab: the logo and, when signed in, the user's name. */
@Composable
fun HomeHeader(controller: AppController) {
    Row(
        Modifier.fillMaxWidth().background(primary).windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Image(painterResource(R.drawable.logo), null, Modifier.height(30.dp), contentScale = ContentScale.Fit)
        Box(Modifier.weight(1f))
        controller.profile?.let { Text(it.displayName, color = textMain.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1) }
    }
}

/** Large playlist cards: a tap plays the playlist, the link under the title opens it. */
@Composable
fun HeroCarousel(items: List<PlaylistItem>, onPlay: (PlaylistItem) -> Unit, onOpen: (PlaylistItem) -> Unit) {
    if (items.isEmpty()) return
    LazyRow(horizontalArrangement = RowGap) {
        items(items.size, key = { items[it].id }) { i ->
            val item = items[i]
            Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                NetworkImage(item.coverUrl, item.title, Modifier.fillMaxWidth().height(170.dp).tvClickable { onPlay(item) }, 20.dp, item.id)
                Text(item.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("مشاهده پلی\u200cلیست", Modifier.tvClickable { onOpen(item) }, color = secondary, fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun SocialResponsibilityBanner() {
    Row(
        Modifier.fillMaxWidth().clip(CardShape).background(secondary.copy(alpha = 0.10f)).border(1.dp, secondary.copy(alpha = 0.25f), CardShape).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Favorite, null, Modifier.size(20.dp), tint = secondary)
        Text("مسئولیت اجتماعی", color = textMain.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}

/** Tells of a newer version; the card opens its download link through [onClick]. */
@Composable
fun UpdateNotice(info: AppUpdateInfo, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(CardShape).background(Color.White.copy(alpha = 0.06f)).tvClickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.SystemUpdate, null, Modifier.size(24.dp), tint = secondary)
        Column(Modifier.weight(1f)) {
            Text("نسخه جدید ${info.version} آماده دریافت است", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (info.description.isNotBlank()) Text(info.description, color = textMain.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 3)
        }
        Text("دریافت", color = secondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PlainCollection(title: String, icon: ImageVector, songs: List<Song>, onClick: (Song) -> Unit, onSeeAll: () -> Unit) {
    val tv = LocalTvMode.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CollectionHeader(title, icon, onSeeAll)
        LazyRow(horizontalArrangement = RowGap) {
            items(songs.size, key = PlainCollectionKeyAt({ it.id }, songs), contentType = PlainCollectionContentTypeAt(PlainCollectionNullContentType, songs)) { i ->
                PlainCollectionItemContent(songs, onClick, i)
            }
            if (tv) item { TvSeeAllCard(onClick = onSeeAll) }
        }
    }
}

/** The four shortcut tiles; [onAction] gets "playlists", "artists", "saved" or "recent". */
@Composable
fun ShortcutGrid(onAction: (String) -> Unit) {
    val tiles = listOf(
        Triple("playlists", "پلی\u200cلیست\u200cهای من", Icons.Filled.QueueMusic),
        Triple("artists", "هنرمندان دنبال\u200cشده", Icons.Filled.Person),
        Triple("saved", "آهنگ\u200cهای ذخیره\u200cشده", Icons.Filled.Bookmark),
        Triple("recent", "اخیرا پخش\u200cشده", Icons.Filled.History),
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        tiles.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { (action, label, icon) ->
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.06f)).tvClickable { onAction(action) }.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(icon, null, Modifier.size(20.dp), tint = secondary)
                        Text(label, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
fun BannerImage(@DrawableRes res: Int, contentDescription: String, onClick: () -> Unit) {
    Image(
        painterResource(res), contentDescription,
        Modifier.fillMaxWidth().clip(CardShape).tvClickable(onClick = onClick),
        contentScale = ContentScale.FillWidth,
    )
}

/** A titled block of rows; each row shows its songs, artists or playlists by [GroupedRow.kind]. */
@Composable
fun GroupedSection(
    title: String,
    rows: List<GroupedRow>,
    onSongClick: (Song, List<Song>) -> Unit = { _, _ -> },
    onArtistClick: (ArtistItem) -> Unit = {},
    onPlaylistClick: (PlaylistItem) -> Unit = {},
    onSeeAll: (GroupedRow) -> Unit,
) {
    val tv = LocalTvMode.current
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionTitle(title)
        rows.forEach { row ->
            CollectionHeader(row.title, row.icon, if (row.seeAll) { { onSeeAll(row) } } else null)
            LazyRow(horizontalArrangement = RowGap) {
                when (row.kind) {
                    RowKind.Songs -> items(row.songs.size, key = GroupedSongItemsKey({ (it as Song).id }, row.songs),
                        contentType = GroupedSongItemsContentType(GroupedSongItemsNullContentType, row.songs)) { i ->
                        GroupedSongItemsContent(row.songs, onSongClick, row)(this, i)
                    }
                    RowKind.Artists -> items(row.artists.size, key = GroupedArtistItemsKey({ (it as ArtistItem).id }, row.artists),
                        contentType = GroupedArtistItemsContentType(GroupedArtistItemsNullContentType, row.artists)) { i ->
                        GroupedArtistItemsContent(row.artists, onArtistClick, i)
                    }
                    RowKind.Playlists -> items(row.playlists.size, key = GroupedPlaylistItemsKey({ (it as PlaylistItem).id }, row.playlists),
                        contentType = GroupedPlaylistItemsContentType(GroupedPlaylistItemsNullContentType, row.playlists)) { i ->
                        GroupedPlaylistItemsContent(row.playlists, onPlaylistClick)(this, i)
                    }
                }
                if (row.seeAll && tv) item { TvSeeAllCard { onSeeAll(row) } }
            }
        }
    }
}

/** Ranked songs of the chosen period; the chips switch the period, see all opens the full list. */
@Composable
fun TrendingPanel(
    items: List<Song>,
    loading: Boolean,
    error: String?,
    period: TrendPeriod,
    onPeriodChange: (TrendPeriod) -> Unit,
    onPlay: (Song, List<Song>) -> Unit,
    onSeeAllList: (TrendPeriod) -> Unit,
) {
    HomePanel("پرطرفدارترین\u200cها", "آهنگ\u200cهایی که این روزها بیشتر شنیده می\u200cشوند", Icons.Filled.TrendingUp) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TrendPeriod.entries.forEach { p ->
                Text(
                    p.label,
                    Modifier.clip(RoundedCornerShape(50)).background(if (p == period) secondary else Color.White.copy(alpha = 0.06f))
                        .tvClickable { onPeriodChange(p) }.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (p == period) primary else textMain, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        when {
            loading && items.isEmpty() -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            error != null && items.isEmpty() -> Text(error, color = Color(0xFFFCA5A5), fontSize = 12.sp)
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items.take(5).forEach { song -> TrackRow(song, onClick = { onPlay(song, items) }, compact = true) }
            }
        }
        if (items.isNotEmpty()) SeeAllLink(onClick = { onSeeAllList(period) })
    }
}

/** A comment and, when it names one, the song it is about; tapping the song plays it. */
@Composable
fun CommentCard(item: CommentItem, onPlayMusic: (Song) -> Unit, modifier: Modifier = Modifier.width(260.dp)) {
    Column(
        modifier.clip(CardShape).background(Color.White.copy(alpha = 0.05f)).border(1.dp, Color.White.copy(alpha = 0.08f), CardShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(item.userLabel, color = secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(item.text, color = textMain, fontSize = 13.sp, lineHeight = 21.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        item.music?.let { song ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f)).tvClickable { onPlayMusic(song) }.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NetworkImage(song.coverUrl, song.title, Modifier.size(40.dp), 10.dp, song.id)
                Column(Modifier.weight(1f)) {
                    Text(song.title, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song.subtitle, color = textMain.copy(alpha = 0.55f), fontSize = 10.sp, maxLines = 1)
                }
                Icon(Icons.Filled.MusicNote, null, Modifier.size(18.dp), tint = secondary)
            }
        }
    }
}

@Composable
fun CommentsSection(title: String, subtitle: String, comments: List<CommentItem>, onSongClick: (Song) -> Unit, onSeeAll: () -> Unit) {
    val tv = LocalTvMode.current
    if (comments.isEmpty()) return
    HomePanel(title, subtitle, Icons.Filled.Forum) {
        LazyRow(horizontalArrangement = RowGap) {
            items(comments.size, key = CommentsItemsKey({ (it as CommentItem).id }, comments),
                contentType = CommentsItemsContentType(CommentsItemsNullContentType, comments)) { i ->
                CommentsItemsContent(comments, onSongClick)(this, i)
            }
            if (tv) item { TvSeeAllCard(onClick = onSeeAll) }
        }
        if (!tv) SeeAllLink(onClick = onSeeAll)
    }
}

@Composable
fun PlaylistCollection(title: String, icon: ImageVector, items: List<PlaylistItem>, onClick: (PlaylistItem) -> Unit, onSeeAll: () -> Unit) {
    val tv = LocalTvMode.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CollectionHeader(title, icon, onSeeAll)
        LazyRow(horizontalArrangement = RowGap) {
            items(items.size, key = PlaylistCollectionKeyAt({ it.id }, items), contentType = PlaylistCollectionContentTypeAt(PlaylistCollectionNullContentType, items)) { i ->
                PlaylistCollectionItemContent(items, onClick, i)
            }
            if (tv) item { TvSeeAllCard(onClick = onSeeAll) }
        }
    }
}

@Composable
fun MoodsPanel(items: List<PlaylistItem>, onClick: (PlaylistItem) -> Unit) {
    if (items.isEmpty()) return
    HomePanel("حال و هوا", "پلی\u200cلیست\u200cهایی برای هر حس و حال", Icons.Filled.Tune) {
        LazyRow(horizontalArrangement = RowGap) {
            items(items.size, key = MoodsPanelKeyAt({ it.id }, items), contentType = MoodsPanelContentTypeAt(MoodsPanelNullContentType, items)) { i ->
                MoodsPanelItemContent(items, onClick, i)
            }
        }
    }
}

@Composable
fun RemixPanel(songs: List<Song>, onPlay: (Song) -> Unit, onSeeAll: () -> Unit) {
    val tv = LocalTvMode.current
    if (songs.isEmpty()) return
    HomePanel("ریمیکس", "تازه\u200cترین ریمیکس\u200cها", Icons.Filled.MusicNote) {
        LazyRow(horizontalArrangement = RowGap, contentPadding = PaddingValues(0.dp)) {
            items(songs.size, key = { songs[it].id }) { i -> SongMediaCard(songs[i]) { onPlay(songs[i]) } }
            if (tv) item { TvSeeAllCard(onClick = onSeeAll) }
        }
        if (!tv) SeeAllLink(onClick = onSeeAll)
    }
}
