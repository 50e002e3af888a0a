package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.ui.components.ArtistMediaCard

import kotlin.jvm.functions.Function4

/**
 * Item content for the artists row. index must be a valid position in items.
 */
class ArtistDetailArtistCell(
    private val items: List<ArtistItem>,
    private val controller: AppController,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        val artist = items[index]
        // The click handler is remembered per controller and artist, and is rebuilt only when one
        // of them changes.
        ArtistMediaCard(
            artist = artist,
            onClick = remember(controller, artist) {
                ArtistDetailArtistClick(
                    controller,
                    artist,
                )
            },
        )
    }
}
