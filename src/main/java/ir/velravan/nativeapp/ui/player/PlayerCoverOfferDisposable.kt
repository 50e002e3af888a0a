/*
 * Result of a disposable effect: when the effect leaves composition or its keys change, dispose
 * asks the controller to dismiss the player cover offer.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.runtime.DisposableEffectResult

import ir.velravan.nativeapp.AppController

    class PlayerCoverOfferDisposable(private val controller: AppController) :
        DisposableEffectResult {
        public override fun dispose() {
            controller.dismissPlayerCoverOffer()
        }
    }
