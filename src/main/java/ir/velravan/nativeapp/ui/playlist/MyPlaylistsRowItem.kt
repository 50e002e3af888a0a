/*
 * Draws one row of a playlist grid inside a lazy list, where items is already grouped into rows
 * and invoke renders the row at the given index. Each card in the row gets equal width with 16dp
 * gaps. Each card also gets a click handler built from the shared controller and a long-press
 * handler tied to the caller-owned deleteTarget state.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem

    class MyPlaylistsRowItem(
        private val items: List<List<PlaylistItem>>,
        private val controller: AppController,
        private val deleteTarget: MutableState<PlaylistItem?>,
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // index must be a valid row position in items, otherwise this lookup throws.
            val rowItems = items[index]
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
              // An empty row draws nothing, and rows with more than one card get no spacer.
              for (item in rowItems) {
                // weight(1f) on every card splits the width equally; two cards in a 400dp row each
                // get (400 - 16) / 2 = 192dp.
                Box(modifier = Modifier.weight(1f)) {
                  // The remember keys rebuild each handler only when controller or item changes,
                  // so recomposition reuses the same handler objects; deleteTarget is not a key.
                  MyPlaylistCard(
                    item = item,
                    onClick = remember(controller, item) { OpenMyPlaylistAction(controller, item) },
                    onLongPress = remember(item) { SetDeleteTargetAction(item, deleteTarget) }
                  )
                }
              }
              // A lone card keeps half the width; the spacer fills the other half.
              if (rowItems.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
              }
            }
        }
      }
