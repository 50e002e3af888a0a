package ir.velravan.nativeapp

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Media session service over the shared player; it gives the app its media notification and
 * foreground state while playing.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The player holds only the current song, so next and previous are advertised here and
        // passed to the queue in PlaybackController through PlaybackNotificationCommands.
        val player = object : ForwardingPlayer(PlaybackEngine.player(this)) {
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon()
                    .addAll(
                        Player.COMMAND_SEEK_TO_NEXT,
                        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                        Player.COMMAND_SEEK_TO_PREVIOUS,
                        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                    )
                    .build()

            override fun isCommandAvailable(command: Int): Boolean =
                availableCommands.contains(command)

            override fun seekToNext() {
                PlaybackNotificationCommands.next?.invoke()
            }

            override fun seekToNextMediaItem() {
                PlaybackNotificationCommands.next?.invoke()
            }

            override fun seekToPrevious() {
                PlaybackNotificationCommands.previous?.invoke()
            }

            override fun seekToPreviousMediaItem() {
                PlaybackNotificationCommands.previous?.invoke()
            }
        }
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Only the session is released; the shared player stays with PlaybackController.
        session?.release()
        session = null
        super.onDestroy()
    }
}
