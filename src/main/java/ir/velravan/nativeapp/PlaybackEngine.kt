/*
 * Builds a single ExoPlayer for the app that reads media through the shared PlaybackCache. It also
 * connects a MediaController to PlaybackService so that the service's session gets bound.
 */
package ir.velravan.nativeapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/** Lazily created shared ExoPlayer and the controller connection to the playback service. */
object PlaybackEngine {
    @Volatile private var instance: ExoPlayer? = null
    @Volatile private var controllerFuture: ListenableFuture<MediaController>? = null

    fun player(context: Context): ExoPlayer {
        synchronized(this) {
            // The lock covers both the check and the build, so concurrent first calls still
            // produce one player.
            instance?.let { return it }
            val app = context.applicationContext
            val p = ExoPlayer.Builder(app)
                .setMediaSourceFactory(PlaybackCache.mediaSourceFactory(app))
                .build()
                .apply {
                    // true lets the player handle audio focus itself, pausing or ducking when
                    // another app takes focus.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                            .build(),
                        true
                    )
                    // Pauses when output becomes noisy, such as when headphones are unplugged.
                    setHandleAudioBecomingNoisy(true)
                    // Holds wake and Wi-Fi locks during playback so streaming continues with the
                    // screen off.
                    setWakeMode(C.WAKE_MODE_NETWORK)
                    playWhenReady = false
                }
            instance = p
            return p
        }
    }

    fun ensureService(context: Context) {
        val app = context.applicationContext
        runCatching {
            app.startService(Intent(app, PlaybackService::class.java))
        }
        if (controllerFuture == null) {
            runCatching {
                val token = SessionToken(
                    app,
                    ComponentName(app, PlaybackService::class.java)
                )
                val future = MediaController.Builder(app, token).buildAsync()
                controllerFuture = future
                // Calling get on the main executor consumes the connection result, and runCatching
                // swallows a failed connection.
                future.addListener({ runCatching { future.get() } }, ContextCompat.getMainExecutor(app))
            }
        }
    }
}
