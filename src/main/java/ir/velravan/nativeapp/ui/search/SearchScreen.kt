/*
 * Builds the search screen: a header with a back link and an info button, a query field with a
 * recent-searches dropdown, a strip of four result tabs, and a body that shows featured playlists
 * for a blank query or the current tab's results otherwise. Apart from sheet visibility and field
 * focus, all state lives on AppController. The field writes the query through changeSearchQuery, a
 * LaunchedEffect keyed on the query debounces it into performSearch, and the body reads
 * searchLoading, searchError and searchResults back. Each result list pages itself locally,
 * starting at 100 items and growing by 100 per load-more. When the user is not authenticated, the
 * same content is wrapped in a login gate.
 */
package ir.velravan.nativeapp.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.MainTab
import ir.velravan.nativeapp.SearchTab
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianNumber
import ir.velravan.nativeapp.ui.components.EmptyState
import ir.velravan.nativeapp.ui.components.LoginRequiredGate
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.rememberScreenLazyListState
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import ir.velravan.nativeapp.ui.theme.yekan

/**
 * The order of this list is the order in which tab cells are placed in the tab strip, each cell
 * taking an equal weight of the width.
 */
private val tabs = listOf(
    SearchTab.Artists,
    SearchTab.Music,
    SearchTab.Playlists,
    SearchTab.Albums,
)

/**
 * Entry composable for the search tab. Sheet visibility and field focus are local state, while the
 * query, the tab, the results and the recents are read from and written to the controller.
 */
@Composable
fun SearchScreen(controller: AppController) {
    // Destructured state pairs: the first value is read during composition and the setter is
    // handed to callbacks, and remember keeps both across recompositions.
    val (sheetVisible, setSheetVisible) = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val (searchFocused, setSearchFocused) = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val searchFocusRequester = androidx.compose.runtime.remember { FocusRequester() }

    // Keyed on Unit, so it runs once each time the screen enters composition: it asks the
    // controller for featured playlists and, on TV, moves focus into the query field.
    LaunchedEffect(Unit) {
        controller.loadSearchFeatured()
        if (controller.isTv) {
            // Waits briefly before requesting focus. The requester is attached to the field only
            // on TV, and runCatching keeps any exception from requestFocus from escaping the
            // effect.
            kotlinx.coroutines.delay(280)
            runCatching { searchFocusRequester.requestFocus() }
        }
    }
    // Restarts on every query change, which cancels the previous run's pending delay. Typing a, ab
    // and abc less than 400 ms apart therefore ends in a single performSearch with abc, while a
    // blank query is sent on at once as an empty search with no delay.
    LaunchedEffect(controller.searchQuery) {
        val query = controller.searchQuery
        if (query.isBlank()) {
            controller.performSearch("")
        } else {
            // Debounce before searching a non-blank query.
            kotlinx.coroutines.delay(400)
            controller.performSearch(query)
        }
    }

    // Held as a lambda so that one layout can be shown either inside the login gate or on its own
    // below, without writing it twice.
    val searchContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(primary),
    ) {
        // Header block: the status-bar inset padding keeps it below the system bar, and it stacks
        // the title row, the field, the recents dropdown and the tab strip in that order.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(primary.copy(alpha = 0.98f))
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = 8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back link: tapping it switches the controller's main tab to Home.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .tvClickable { controller.selectTab(MainTab.Home) }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "بازگشت",
                        modifier = Modifier.size(20.dp),
                        tint = secondary,
                    )
                    Text("جست و جو", color = secondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(modifier = Modifier.weight(1f))
                // Circular info button; it only raises sheetVisible, which brings up the bottom
                // sheet at the end of this composable.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.05f))
                        .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape)
                        .tvClickable { setSheetVisible(true) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.85f))
                }
            }
            Spacer(Modifier.height(12.dp))
            // The field reports focus into searchFocused through onFocus and onBlur, and that flag
            // gates the recents dropdown below.
            SearchInputField(
                query = controller.searchQuery,
                focused = searchFocused,
                onFocus = { setSearchFocused(true) },
                onBlur = { setSearchFocused(false) },
                onQueryChange = { controller.changeSearchQuery(it) },
                onClear = {
                    controller.changeSearchQuery("")
                    focusManager.clearFocus()
                },
                onSearch = {
                    // A submitted query is kept among the recent searches.
                    controller.addRecentSearch(controller.searchQuery)
                    focusManager.clearFocus()
                    setSearchFocused(false)
                },
                requester = if (controller.isTv) searchFocusRequester else null,
            )
            // Recents appear only while the field is focused, the query is blank and at least one
            // recent exists, so typing a character hides them.
            if (searchFocused && controller.searchQuery.isBlank() && controller.searchRecents.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF242424))
                        .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                        .padding(8.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("جست و جو های اخیر", color = Color.White.copy(alpha = 0.45f), fontSize = 10.sp)
                        Text(
                            "پاک کردن همه",
                            color = secondary,
                            fontSize = 10.sp,
                            modifier = Modifier.tvClickable { controller.clearRecentSearches() },
                        )
                    }
                    // One row per recent entry, in the controller's order. This is a plain loop,
                    // not a lazy list, so every entry is composed.
                    for (item in controller.searchRecents) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .tvClickable {
                                    // Picking a recent fills the field and searches right away
                                    // instead of waiting out the debounce. The query change still
                                    // restarts the query effect.
                                    controller.changeSearchQuery(item)
                                    setSearchFocused(false)
                                    focusManager.clearFocus()
                                    controller.performSearch(item)
                                }
                                .padding(horizontal = 8.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(
                                Icons.Filled.History,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = Color.White.copy(alpha = 0.4f),
                            )
                            Text(
                                text = item,
                                color = textMain,
                                fontSize = 12.sp,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The close icon removes only this entry from the recents.
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "حذف",
                                modifier = Modifier
                                    .size(15.dp)
                                    .tvClickable { controller.removeRecentSearch(item) },
                                tint = Color.White.copy(alpha = 0.4f),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (tab in tabs) {
                    // Selection is derived from controller.searchTab on every recomposition, so
                    // the highlight moves when changeSearchTab updates it.
                    val selected = tab == controller.searchTab
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .tvClickable { controller.changeSearchTab(tab) }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = tab.label,
                            color = if (selected) secondary else Color(0xFFB7B7B7),
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The underline is 2 dp tall for every tab and 30 dp wide only on the
                        // selected one, so all labels keep the same height and stay aligned.
                        Box(
                            Modifier
                                .width(if (selected) 30.dp else 0.dp)
                                .height(2.dp)
                                .clip(CircleShape)
                                .background(if (selected) secondary else Color.Transparent)
                        )
                    }
                }
            }
        }
        // The body takes all the height left under the header through weight(1f).
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // A blank query, including one made only of spaces, shows the idle content; anything
            // else shows the results for the current tab.
            if (controller.searchQuery.isBlank()) {
                SearchIdleContent(controller)
            } else {
                SearchResultsContent(controller)
            }
        }
    }
    }

    // Signed-out users get the same search content passed as the gate's trailing content, together
    // with a title, a message and a login callback.
    if (!controller.isAuthenticated) {
        LoginRequiredGate(
            title = "برای جست‌وجو وارد شوید",
            message = "با ورود به حساب کاربری، تجربه جست‌وجو و پیشنهاد شخصی‌سازی‌شده در اختیار شما قرار می‌گیرد.",
            onLogin = { controller.goToLogin() },
        ) {
            searchContent()
        }
    } else {
        searchContent()
    }

    if (sheetVisible) {
        // skipPartiallyExpanded makes the sheet open straight to its full height, with no
        // half-expanded stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A dismiss request resets sheetVisible, which removes the sheet from composition.
        ModalBottomSheet(
            onDismissRequest = { setSheetVisible(false) },
            sheetState = sheetState,
            containerColor = Color(0xFF171717),
        ) {
        }
    }
}

/**
 * Pill-shaped search field that holds no text state: the value comes from query and edits leave
 * through onQueryChange, so the caller owns the text.
 */
@Composable
private fun SearchInputField(
    query: String,
    focused: Boolean,
    onFocus: () -> Unit,
    onBlur: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    requester: FocusRequester?,
) {
    // Focus is read from the field's own interaction source, so the border colour and the focus
    // callbacks follow the same signal.
    val interactionSource = androidx.compose.runtime.remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Runs at first composition and on every change of isFocused. At first composition isFocused
    // is false, so onBlur is called, which keeps the caller's flag in step with the real focus.
    LaunchedEffect(isFocused) {
        if (isFocused) onFocus() else onBlur()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0xFFF2F2F2))
            .border(1.dp, if (isFocused) secondary else Color(0xFFCFCFCF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = Color(0xFF9B9B9B))
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
            textStyle = TextStyle(color = Color.Black, fontSize = 14.sp, fontFamily = yekan, textAlign = TextAlign.Right),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(secondary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint is drawn beneath the inner field in the same Box. It disappears as
                    // soon as the query holds any character, spaces included.
                    if (query.isEmpty()) {
                        Text("چی میخوای گوش بدی؟", color = Color(0xFF9B9B9B), fontSize = 14.sp)
                    }
                    inner()
                }
            },
        )
        // The clear icon is composed only when there is text to clear.
        if (query.isNotEmpty()) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "پاک کردن",
                modifier = Modifier
                    .size(18.dp)
                    .tvClickable { onClear() },
                tint = Color(0xFF9B9B9B),
            )
        }
    }
}

/**
 * Content for a blank query: a spinner, the featured playlist grid or an empty-state hint, chosen
 * in that order.
 */
@Composable
private fun SearchIdleContent(controller: AppController) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        // The spinner shows only while loading with no featured data yet, so a reload with
        // playlists already present keeps the grid on screen.
        if (controller.searchFeaturedLoading && controller.searchFeatured.isEmpty()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
        } else if (controller.searchFeatured.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("منتخب سردبیران ایرانی", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The count beside the heading is the full number of featured playlists, passed
                // through toPersianNumber.
                Text("${controller.searchFeatured.size.toPersianNumber()} پلی لیست", color = Color(0xFF9F9F9F), fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            // The list state is keyed by a fixed string, so the idle grid uses the same key
            // whatever the last query was.
            val playlistListState = rememberScreenLazyListState("search:idle")
            // Pairs playlists into rows of two: five playlists give rows of 2, 2 and 1, and
            // SearchIdleRow pads the lone cell.
            val searchFeaturedRows = controller.searchFeatured.chunked(2)
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = playlistListState,
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One lazy item per row. The lambda handed in for keys casts the row and reads the
                // id of its first playlist.
                items(searchFeaturedRows.size, key = SearchIdleItemKey({ (it as List<*>).firstOrNull()?.let { p -> (p as PlaylistItem).id }.orEmpty() }, searchFeaturedRows), contentType = SearchIdleItemContentType(SearchIdleNoContentType, searchFeaturedRows)) { rowIndex ->
                    SearchIdleRow(searchFeaturedRows, controller, rowIndex)
                }
            }
        } else {
            EmptyState("برای شروع چیزی جستجو کن.", icon = Icons.Filled.Search)
        }
    }
}

/**
 * Results body. The checks run in order, so loading hides any error, and an error hides the
 * results of every tab.
 */
@Composable
private fun SearchResultsContent(controller: AppController) {
    if (controller.searchLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
        }
        return
    }
    // Copied to a local so that the non-null check smart-casts it for the Text call.
    val err = controller.searchError
    if (err != null) {
        Text(err, color = Color(0xFFFCA5A5), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
        return
    }
    val res = controller.searchResults
    // Each tab shows an empty-state message when its list is empty. Otherwise artists are laid out
    // here, and the other tabs go to MusicResults or PlaylistResults.
    when (controller.searchTab) {
        SearchTab.Artists -> {
            if (res.artists.isEmpty()) {
                EmptyState("نتیجه‌ای یافت نشد.")
            } else {
                // Page size, reset to 100 whenever a different artists list arrives, so a fresh
                // search starts on the first page.
                var visibleCount by androidx.compose.runtime.remember(res.artists) { mutableIntStateOf(100) }
                // The state key carries the query and the tab, so a query of abc gives
                // search:abc:artists and each query and tab pair gets its own key.
                val artistListState = rememberScreenLazyListState("search:${controller.searchQuery}:artists")
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = artistListState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The count uses the full list size, not the visible slice.
                    item { SearchCount("${res.artists.size.toPersianNumber()} هنرمند") }
                    // Only the visible slice is split into rows of three: with 250 artists and
                    // visibleCount 100, those 100 make 34 rows, the last holding one artist.
                    val searchArtistRows = res.artists.take(visibleCount).chunked(3)
                    // Rows are keyed by their first artist's id, so a row keeps its key while its
                    // first artist stays the same.
                    items(searchArtistRows.size, key = { idx -> searchArtistRows[idx].firstOrNull()?.id.orEmpty() }) { rowIndex ->
                        ArtistRowContent(searchArtistRows, controller, rowIndex)
                    }
                    item {
                        // Load-more adds 100 and stops at the list size, so 250 artists go 100,
                        // 200, 250. At 250, canLoadMore is false and the end footer is added.
                        val canLoadMore = visibleCount < res.artists.size
                        ir.velravan.nativeapp.ui.components.LoadMoreFooter(
                            loading = false,
                            hasMore = canLoadMore,
                            onLoadMore = { visibleCount = (visibleCount + 100).coerceAtMost(res.artists.size) },
                        )
                        if (!canLoadMore) ir.velravan.nativeapp.ui.components.EndOfListFooter()
                    }
                }
            }
        }
        SearchTab.Music -> if (res.music.isEmpty()) EmptyState("نتیجه‌ای یافت نشد.") else MusicResults(controller, res.music)
        SearchTab.Playlists -> if (res.playlists.isEmpty()) EmptyState("نتیجه‌ای یافت نشد.") else PlaylistResults(controller, res.playlists)
        SearchTab.Albums -> if (res.albums.isEmpty()) EmptyState("نتیجه‌ای یافت نشد.") else PlaylistResults(controller, res.albums, isAlbum = true)
    }
}

/**
 * Song results, paged the same way as artists, with one lazy item per song keyed by song id.
 */
@Composable
private fun MusicResults(controller: AppController, list: List<Song>) {
    // Reset to 100 whenever a different song list arrives.
    var musicVisibleCount by androidx.compose.runtime.remember(list) { mutableIntStateOf(100) }
    val musicPage = list.take(musicVisibleCount)
    // The query and tab in the key give each song search its own list-state key.
    val musicListState = rememberScreenLazyListState("search:${controller.searchQuery}:music")
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = musicListState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The count shows the full list size, not the visible page.
        item { SearchCount("${list.size.toPersianNumber()} موزیک") }
        // Each item reads its song from the page, while the full list is passed along for
        // playback.
        items(musicPage.size, key = { idx -> musicPage[idx].id }) { index ->
            MusicRowContent(musicPage, controller, list, index)
        }
        item {
            // The page grows by 100 up to the list size. Once everything is visible, the end
            // footer follows the load-more footer.
            val canLoadMore = musicVisibleCount < list.size
            ir.velravan.nativeapp.ui.components.LoadMoreFooter(
                loading = false,
                hasMore = canLoadMore,
                onLoadMore = { musicVisibleCount = (musicVisibleCount + 100).coerceAtMost(list.size) },
            )
            if (!canLoadMore) ir.velravan.nativeapp.ui.components.EndOfListFooter()
        }
    }
}

/**
 * Shared by the playlists and albums tabs. isAlbum switches the count label and the list-state
 * key, so the two tabs keep separate keys.
 */
@Composable
private fun PlaylistResults(controller: AppController, list: List<PlaylistItem>, isAlbum: Boolean = false) {
    // Reset to 100 whenever a different list arrives, as with songs and artists.
    var resultsVisibleCount by androidx.compose.runtime.remember(list) { mutableIntStateOf(100) }
    val resultsPage = list.take(resultsVisibleCount)
    val playlistResultsListState = rememberScreenLazyListState("search:${controller.searchQuery}:${if (isAlbum) "albums" else "playlists"}")
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = playlistResultsListState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { SearchCount("${list.size.toPersianNumber()} ${if (isAlbum) "آلبوم" else "پلی لیست"}") }
        // One item per visible playlist or album, keyed by its id.
        items(resultsPage.size, key = { idx -> resultsPage[idx].id }) { index ->
            PlaylistRowContent(resultsPage, controller, isAlbum, index)
        }
        item {
            // Same 100-step paging capped at the list size; for example, 130 albums show 100 first
            // and then 130.
            val canLoadMore = resultsVisibleCount < list.size
            ir.velravan.nativeapp.ui.components.LoadMoreFooter(
                loading = false,
                hasMore = canLoadMore,
                onLoadMore = { resultsVisibleCount = (resultsVisibleCount + 100).coerceAtMost(list.size) },
            )
            if (!canLoadMore) ir.velravan.nativeapp.ui.components.EndOfListFooter()
        }
    }
}

/**
 * Artist cell with a square cover and a one-line name; the whole column is the click target.
 */
@Composable
private fun ArtistGridCard(item: ArtistItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .tvClickable { onClick() },
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Full width combined with aspectRatio(1f) makes the cover square, and the artist id seeds
        // the placeholder.
        NetworkImage(
            url = item.coverUrl,
            contentDescription = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
            placeholderSeed = item.id,
        )
        Text(
            text = item.name,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Muted count line shown as the first item of each result list.
 */
@Composable
private fun SearchCount(text: String) {
    Text(
        text = text,
        color = Color.White.copy(alpha = 0.45f),
        fontSize = 11.sp,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/** One row of the featured playlists, two side by side; a tap opens the playlist. */
@Composable
private fun SearchIdleRow(rows: List<List<PlaylistItem>>, controller: AppController, rowIndex: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Iterates the row's one or two playlists. Each cell has weight 1, so two cells split the
        // width evenly.
        for (item in rows[rowIndex]) {
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).tvClickable(onClick = SearchIdleItemOpen(controller, item)),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                NetworkImage(item.coverUrl, item.title, Modifier.fillMaxWidth().aspectRatio(1f), placeholderSeed = item.id)
                Text(item.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A lone playlist in the last row keeps the width of half a row.
        if (rows[rowIndex].size < 2) Spacer(Modifier.weight(1f))
    }
}

/** One row of three artist cells; a tap opens the artist. */
@Composable
private fun ArtistRowContent(rows: List<List<ArtistItem>>, controller: AppController, rowIndex: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        for (item in rows[rowIndex]) {
            // Each cell opens the artist detail with the artist's id, name and cover URL.
            Box(Modifier.weight(1f)) { ArtistGridCard(item) { controller.openArtistDetail(item.id, item.name, item.coverUrl) } }
        }
        // Fills the missing cells with weighted spacers: a row of one artist gets two spacers, so
        // each cell stays a third of the width.
        repeat(3 - rows[rowIndex].size) { Spacer(Modifier.weight(1f)) }
    }
}

/** A song of the music tab; a tap plays it with the whole result list as the queue. */
@Composable
private fun MusicRowContent(page: List<Song>, controller: AppController, list: List<Song>, index: Int) {
    // The index points into the visible page, while the full result list goes to playSong.
    val song = page[index]
    // A row is marked as playing when the player's current song id equals this song's id; with no
    // current song, no row is marked.
    TrackRow(song, onClick = { controller.playSong(song, list) }, isPlaying = controller.player.current?.id == song.id)
}
