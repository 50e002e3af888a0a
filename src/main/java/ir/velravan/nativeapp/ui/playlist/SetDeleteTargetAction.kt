package ir.velravan.nativeapp.ui.playlist

import androidx.compose.runtime.MutableState
import ir.velravan.nativeapp.data.PlaylistItem

/** Long-press handler: marks the item as the one the delete dialog asks about. */
internal class SetDeleteTargetAction(private val item: PlaylistItem, private val deleteTarget: MutableState<PlaylistItem?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = item
    }
}
