package ir.velravan.nativeapp.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * The lyrics line scale as a graphics-layer block. [scaleDelegate] is read
 * inside the layer block rather than in the composition body.
 */
internal class LyricsScaleBlock(private val scaleDelegate: State<Float>) :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Reading state here lets scale changes redraw the layer without recomposing the line.
        val s = scaleDelegate.value
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
    }
}
