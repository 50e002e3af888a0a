package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key

/**
 * Positions live only in memory, for the process lifetime.
 */
object ScreenScrollMemory {
    private val vertical = mutableMapOf<String, Int>()
    private val lazy = mutableMapOf<String, Pair<Int, Int>>()

    fun vertical(key: String): Int = vertical[key] ?: 0
    /**
     * Unknown keys give index 0, offset 0: list top.
     */
    fun lazy(key: String): Pair<Int, Int> = lazy[key] ?: 0 to 0

    fun saveVertical(key: String, value: Int) {
        vertical[key] = value
    }

    fun saveLazy(key: String, index: Int, offset: Int) {
        lazy[key] = index to offset
    }
}

/**
 * Remember vertical [ScrollState] and persist scroll position for this screen key.
 * Restores from [ScreenScrollMemory] on mount; saves on scroll, and when the composable leaves
 * composition.
 */
@Composable
fun rememberScreenScroll(storeKey: String): ScrollState {
    // Keyed so a different storeKey gets a fresh state restored from its own saved position.
    val scroll = key(storeKey) { rememberScrollState(initial = ScreenScrollMemory.vertical(storeKey)) }
    // Reruns on every scroll change. The maxValue check skips saving while there is no scrollable
    // range, so that a 0 does not overwrite the stored position.
    LaunchedEffect(scroll.value, scroll.maxValue) {
        if (scroll.maxValue > 0) {
            ScreenScrollMemory.saveVertical(storeKey, scroll.value)
        }
    }
    DisposableEffect(storeKey) {
        // The closure holds the storeKey and scroll from when the effect started, so a key change
        // saves the old position under the old key.
        onDispose {
            if (scroll.maxValue > 0) {
                ScreenScrollMemory.saveVertical(storeKey, scroll.value)
            }
        }
    }
    return scroll
}

/** [rememberLazyListState] with persistence under [storeKey]. */
@Composable
fun rememberScreenLazyListState(storeKey: String): LazyListState {
    // Read on every recomposition, but only used as the initial value when the keyed state is
    // created.
    val (idx, off) = ScreenScrollMemory.lazy(storeKey)
    // Keyed so a different storeKey gets a fresh state restored from its own saved position.
    val state = key(storeKey) { rememberLazyListState(idx, off) }
    LaunchedEffect(
        state.firstVisibleItemIndex,
        state.firstVisibleItemScrollOffset,
        state.layoutInfo.totalItemsCount,
    ) {
        // Skips saving while the list reports no items, so the stored index and offset are not
        // reset to 0, 0.
        if (state.layoutInfo.totalItemsCount > 0) {
            ScreenScrollMemory.saveLazy(
                storeKey,
                state.firstVisibleItemIndex,
                state.firstVisibleItemScrollOffset,
            )
        }
    }
    DisposableEffect(storeKey) {
        onDispose {
            if (state.layoutInfo.totalItemsCount > 0) {
                ScreenScrollMemory.saveLazy(
                    storeKey,
                    state.firstVisibleItemIndex,
                    state.firstVisibleItemScrollOffset,
                )
            }
        }
    }
    return state
}
