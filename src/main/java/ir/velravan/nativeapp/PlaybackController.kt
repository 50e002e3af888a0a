/*
 * Runs playback for the UI on one ExoPlayer obtained from PlaybackEngine, and keeps the queue,
 * current song, position, shuffle, repeat and sleep-timer values as Compose state that only this
 * class writes. A play request enters through playFromList, playSingle or playAtIndex and reaches
 * resolveAndPlay. That method plays a fully cached or local URI at once, stops when offline, or
 * otherwise fetches a stream URL from MelodiApi on the IO dispatcher and loads it on the main
 * thread. The player listener and a half-second ticker feed playing state, position and duration
 * back, and the end of a track goes through onTrackEnded into the queue logic. Caller callbacks
 * decide whether playback may happen (canPlay, canResume, isOnline) and receive events (notify,
 * onPlayStarted, onPaywall).
 */
package ir.velravan.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.PaywallException
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * canPlay is checked for the chosen song before any state changes, canResume only by togglePlay
 * when not playing, and isOnline only when a song has neither a fully cached nor a local source.
 */
class PlaybackController(
    context: Context,
    private val prefs: AppPrefs,
    private val api: MelodiApi,
    private val notify: (String) -> Unit,
    private val onPlayStarted: (Song) -> Unit = {},
    private val onPaywall: () -> Unit = {},
    private val canPlay: (Song) -> Boolean = { true },
    private val canResume: () -> Boolean = { true },
    private val isOnline: () -> Boolean = { true }
) {
    // This application context, not the context passed in, is what ensureService and preCache
    // receive.
    private val appContext = context.applicationContext
    // Because of the Main dispatcher, resolve results, the ticker and the sleep timer all write
    // Compose state on the main thread. The SupervisorJob keeps one failed child from cancelling
    // the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Assigned in the also block below, so release can remove exactly the listener that was added.
    private lateinit var listener: Player.Listener
    private val player: ExoPlayer = PlaybackEngine.player(context).also { exo ->
        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                if (playing) startTicker()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // The player reports milliseconds, and negative values such as an unset
                    // duration become 0. For example, 215_400 ms gives 215 seconds.
                    durationSeconds = (exo.duration.coerceAtLeast(0L) / 1000).toInt()
                    resolving = false
                }
                if (playbackState == Player.STATE_ENDED) {
                    onTrackEnded()
                }
            }

            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // Only positive session ids reach the equalizer; 0 is skipped.
                if (audioSessionId > 0) AudioEqualizer.attach(audioSessionId)
            }

            // Leaves queue and current untouched, so a later togglePlay sees playerError and
            // resolves the song again.
            override fun onPlayerError(error: PlaybackException) {
                resolving = false
                isPlaying = false
                notify("پخش این آهنگ ممکن نیست.")
            }
        }.also { listener = it })
    }

    // Compose state read by the UI; the private setters mean only the methods below change it.
    var queue by mutableStateOf(emptyList<Song>())
        private set
    // -1 means no current entry. The queue-editing methods below adjust it so it keeps pointing at
    // the same song.
    var currentIndex by mutableStateOf(-1)
        private set
    var current by mutableStateOf<Song?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var positionSeconds by mutableStateOf(0)
        private set
    // Starts from the song's own duration and is replaced once the player knows the real one.
    var durationSeconds by mutableStateOf(0)
        private set
    var isFullScreen by mutableStateOf(false)
        private set
    // True only while a network lookup of the stream URL is pending.
    var resolving by mutableStateOf(false)
        private set
    var shuffleEnabled by mutableStateOf(false)
        private set
    var repeatMode by mutableStateOf(0) // 0 off, 1 one, 2 all
        private set
    // Wall-clock milliseconds at which the sleep timer fires, or null when no timer is set.
    var sleepEndsAt by mutableStateOf<Long?>(null)
        private set

    private var sleepJob: Job? = null

    private var ticker: Job? = null
    // Incremented by resolveAndPlay and stopAndClear; compared against a captured copy inside the
    // resolve coroutine.
    private var resolveSeq = 0

    // Points the notification's previous and next commands at this controller, and starts the
    // service. A failing equalizer attach is swallowed so construction still completes.
    init {
        PlaybackNotificationCommands.previous = { playPrevious() }
        PlaybackNotificationCommands.next = { playNext() }
        PlaybackEngine.ensureService(appContext)
        runCatching { AudioEqualizer.attach(player.audioSessionId) }
    }

    fun playFromList(items: List<Song>, index: Int, openFullScreen: Boolean = true) {
        // Returns without touching any state for an empty list, an out-of-range index or a song
        // that canPlay rejects.
        if (items.isEmpty() || index !in items.indices || !canPlay(items[index])) return
        queue = items
        currentIndex = index
        current = items[index]
        positionSeconds = 0
        // Placeholder from the song's metadata until the player or ticker reports a real duration.
        durationSeconds = current?.duration ?: 0
        isFullScreen = openFullScreen
        resolveAndPlay(items[index])
    }

    // Replaces the queue with a one-element queue and always opens full screen.
    fun playSingle(song: Song) {
        if (!canPlay(song)) return
        queue = listOf(song)
        currentIndex = 0
        current = song
        positionSeconds = 0
        durationSeconds = song.duration
        isFullScreen = true
        resolveAndPlay(song)
    }

    // Keeps the queue and isFullScreen as they are; next, previous and removal all go through
    // here.
    fun playAtIndex(index: Int) {
        val song = queue.getOrNull(index) ?: return
        if (!canPlay(song)) return
        currentIndex = index
        current = song
        positionSeconds = 0
        durationSeconds = song.duration
        resolveAndPlay(song)
    }

    // Sources are tried in order: a fully cached http(s) URL, then a local URI, then the offline
    // check, and only then the network.
    private fun resolveAndPlay(song: Song) {
        // Each resolve takes a new sequence number. Any result or error that arrives after a newer
        // resolve, or after stopAndClear, sees a different resolveSeq and is dropped, so a slow
        // request can't replace the song the user picked later, even a cached or local one.
        val seq = ++resolveSeq
        // file: and content: are matched case-insensitively, and a leading slash counts as an
        // absolute path.
        val localUrl = song.audioUrl?.takeIf {
            it.startsWith("file:", true) || it.startsWith("content:", true) || it.startsWith("/")
        }
        // For example, an https URL that PlaybackCache reports as fully cached is played directly,
        // without asking the API for a fresh link.
        val cached = song.audioUrl?.takeIf {
            (it.startsWith("http://", true) || it.startsWith("https://", true)) &&
                PlaybackCache.isFullyCached(it)
        }
        if (cached != null) {
            resolving = false
            current = song
            val item = MediaItem.Builder()
                .setUri(cached)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist(song.subtitle)
                        .setArtworkUri(song.coverUrl?.let(Uri::parse))
                        .setDurationMs(if (song.duration > 0) song.duration * 1000L else null)
                        .build()
                )
                .build()
            PlaybackEngine.ensureService(appContext)
            player.setMediaItem(item)
            player.prepare()
            player.playWhenReady = true
            // Set before the listener confirms it, so the UI shows playing at once.
            isPlaying = true
            startTicker()
            PlaybackCache.preCache(appContext, current?.audioUrl)
            onPlayStarted(current ?: song)
            return
        }
        if (localUrl != null) {
            resolving = false
            current = song
            val item = MediaItem.Builder()
                .setUri(Uri.parse(localUrl))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist(song.subtitle)
                        .setArtworkUri(song.coverUrl?.let(Uri::parse))
                        .setDurationMs(if (song.duration > 0) song.duration * 1000L else null)
                        .build()
                )
                .build()
            PlaybackEngine.ensureService(appContext)
            player.setMediaItem(item)
            player.prepare()
            player.playWhenReady = true
            isPlaying = true
            startTicker()
            PlaybackCache.preCache(appContext, current?.audioUrl)
            onPlayStarted(current ?: song)
            return
        }
        // Neither source is usable offline. current is kept, so a later togglePlay can try again.
        if (!isOnline()) {
            resolving = false
            isPlaying = false
            notify("این آهنگ دانلود یا کش نشده و اکنون آفلاین هستید.")
            return
        }
        resolving = true
        scope.launch {
            try {
                // Only the API call runs on IO; everything after it is back on the main thread.
                val play = withContext(Dispatchers.IO) { api.playMusic(song.id, prefs.authToken) }
                if (seq != resolveSeq) return@launch
                // error throws IllegalStateException, which the catch below turns into a notify
                // with this message.
                val url = play.best ?: error("لینک پخش دریافت نشد.")
                current = song.copy(audioUrl = url)
                // The resolved URL is written into every queue entry with this id. Once that URL
                // is fully cached, replaying the entry takes the cached branch and skips the
                // network.
                queue = queue.map { if (it.id == song.id) it.copy(audioUrl = url) else it }
                val item = MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(song.title)
                            .setArtist(song.subtitle)
                            .setArtworkUri(song.coverUrl?.let(Uri::parse))
                            .setDurationMs(if (song.duration > 0) song.duration * 1000L else null)
                            .build()
                    )
                    .build()
                PlaybackEngine.ensureService(appContext)
                player.setMediaItem(item)
                player.prepare()
                player.playWhenReady = true
                isPlaying = true
                startTicker()
                PlaybackCache.preCache(appContext, url)
                onPlayStarted(current ?: song)
                // The detail fetch runs after playback has started, and any failure is ignored.
                // Its fields are copied only if no newer resolve has begun and the same song is
                // still current, and the resolved audioUrl is kept.
                runCatching { withContext(Dispatchers.IO) { api.musicDetail(song.id, prefs.authToken) } }
                    .getOrNull()
                    ?.takeIf { seq == resolveSeq }
                    ?.let { element ->
                        val detailed = ContentRepository.parseSong(element.unwrapData(), song.id) ?: return@let
                        if (current?.id == song.id) {
                            current = current?.copy(
                                lyrics = detailed.lyrics,
                                syncedLyrics = detailed.syncedLyrics,
                                likesCount = detailed.likesCount,
                                dislikesCount = detailed.dislikesCount,
                                isLiked = detailed.isLiked,
                                isDisliked = detailed.isDisliked,
                                isSaved = detailed.isSaved,
                                albumName = detailed.albumName
                            )
                        }
                    }
            } catch (e: Exception) {
                // A failure from a resolve that has since been replaced must not pause the song
                // now playing.
                if (seq != resolveSeq) return@launch
                resolving = false
                isPlaying = false
                player.pause()
                // A paywall goes to onPaywall instead of a message; any other error shows its own
                // text or a fallback.
                if (e is PaywallException) {
                    onPaywall()
                } else {
                    notify(e.message ?: "پخش این آهنگ ممکن است نیاز به اشتراک داشته باشد.")
                }
            }
        }
    }

    // Only one ticker runs at a time, and it keeps looping until release cancels it or the scope
    // is cancelled.
    private fun startTicker() {
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (isActive) {
                // A paused but ready player still updates, so the position shown after a seek
                // stays correct.
                if (player.isPlaying || player.playbackState == Player.STATE_READY) {
                    positionSeconds = (player.currentPosition.coerceAtLeast(0L) / 1000).toInt()
                    val duration = (player.duration.takeIf { it > 0 && it != C.TIME_UNSET }
                        ?: 0L) / 1000
                    // When the player's duration is unset or 0, the song's metadata is used. For
                    // example, C.TIME_UNSET maps to 0 and falls back to current.duration.
                    durationSeconds = duration.toInt().takeIf { it > 0 } ?: current?.duration ?: 0
                }
                delay(500)
            }
        }
    }

    fun togglePlay() {
        val song = current ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            if (!canResume()) return
            // The song is resolved again when nothing is loaded, the player has errored or it is
            // idle, such as after a failed offline attempt. Otherwise the player simply resumes.
            if (player.mediaItemCount == 0 || player.playerError != null ||
                player.playbackState == Player.STATE_IDLE
            ) {
                resolveAndPlay(song)
            } else {
                player.play()
            }
        }
    }

    fun seekTo(seconds: Int) {
        player.seekTo(seconds.coerceAtLeast(0) * 1000L)
        // Written at once so the UI does not wait up to half a second for the ticker.
        positionSeconds = seconds.coerceAtLeast(0)
    }

    fun playNext() {
        if (queue.isEmpty()) return
        // From the last index it wraps to 0 only under repeat-all; otherwise it does nothing.
        // Shuffle is not consulted here, because it reorders the queue itself.
        val next = when {
            currentIndex < queue.lastIndex -> currentIndex + 1
            repeatMode == 2 -> 0
            else -> return
        }
        playAtIndex(next)
    }

    fun playPrevious() {
        // Never wraps; at index 0 or with no current entry it does nothing.
        if (currentIndex > 0) playAtIndex(currentIndex - 1)
    }

    // Called from the listener on STATE_ENDED.
    fun onTrackEnded() {
        when (repeatMode) {
            1 -> {
                // Repeat-one replays the same item without resolving it again. The seek keeps
                // playWhenReady, so a pause that came as the song ended stays.
                player.seekTo(0L)
            }
            // playNext handles the wrap back to the start of the queue.
            2 -> playNext()
            else -> {
                // With repeat off, the last track ends playback without moving currentIndex.
                if (currentIndex < queue.lastIndex) playNext() else isPlaying = false
            }
        }
    }

    fun toggleShuffle() {
        if (queue.isEmpty()) return
        shuffleEnabled = !shuffleEnabled
        // Turning shuffle on reorders the whole queue and finds the current song again, using 0 if
        // none is found. Turning it off keeps the shuffled order.
        if (shuffleEnabled) {
            val currentSong = current
            val reordered = queue.shuffled()
            val index = reordered.indexOfFirst { it.id == currentSong?.id }.takeIf { it >= 0 } ?: 0
            queue = reordered
            currentIndex = index
        }
    }

    fun cycleRepeat() {
        // Cycles 0 → 1 → 2 → 0.
        repeatMode = (repeatMode + 1) % 3
    }

    fun addToQueue(song: Song) {
        // Appends without checking for duplicates.
        queue = queue + song
        notify("به صف پخش اضافه شد.")
    }

    fun addToPlayNext(song: Song) {
        // For example, with three songs and currentIndex 2, the song goes in at 3 (the end). With
        // currentIndex -1 it goes in at 0.
        val insertAt = (currentIndex + 1).coerceIn(0, queue.size)
        queue = queue.toMutableList().apply { add(insertAt, song) }
        notify("به عنوان آهنگ بعدی پخش می‌شود.")
    }

    fun removeFromQueue(index: Int) {
        if (index !in queue.indices) return
        val removingCurrent = index == currentIndex
        queue = queue.filterIndexed { i, _ -> i != index }
        when {
            queue.isEmpty() -> {
                player.stop()
                current = null
                currentIndex = -1
                isPlaying = false
                positionSeconds = 0
                durationSeconds = 0
            }
            // The song that slides into the removed slot plays, or the new last one. For example,
            // removing index 4 of five while index 4 is current plays index 3.
            removingCurrent -> playAtIndex(index.coerceAtMost(queue.lastIndex))
            // Removing an earlier entry shifts the current song down by one.
            index < currentIndex -> currentIndex -= 1
        }
    }

    // Swaps with the neighbour at index + direction. currentIndex follows whichever of the two it
    // pointed at.
    fun moveQueueItem(index: Int, direction: Int) {
        val target = index + direction
        if (index !in queue.indices || target !in queue.indices) return
        queue = queue.toMutableList().apply {
            val item = this[index]
            this[index] = this[target]
            this[target] = item
        }
        when (currentIndex) {
            index -> currentIndex = target
            target -> currentIndex = index
        }
    }

    fun moveQueueItemTo(from: Int, to: Int) {
        if (from !in queue.indices || to !in queue.indices || from == to) return
        queue = queue.toMutableList().apply {
            val item = removeAt(from)
            add(to, item)
        }
        currentIndex = when {
            currentIndex == from -> to
            from < currentIndex && to >= currentIndex -> currentIndex - 1
            // For example, moving 3 to 0 with C current at 2 gives [D,A,B,C], so the index becomes
            // 3.
            to <= currentIndex && from > currentIndex -> currentIndex + 1
            else -> currentIndex
        }
    }

    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        // A new timer replaces any earlier one.
        val endsAt = System.currentTimeMillis() + minutes * 60_000L
        sleepEndsAt = endsAt
        sleepJob = scope.launch {
            // 0 or negative minutes still wait one second before pausing.
            delay((minutes * 60_000L).coerceAtLeast(1_000L))
            // Acts only if this timer is still the latest one set and has not been cancelled.
            if (sleepEndsAt == endsAt) {
                player.pause()
                isPlaying = false
                sleepEndsAt = null
                notify("تایمر خواب به پایان رسید و پخش متوقف شد.")
            }
        }
    }

    fun cancelSleepTimer() {
        sleepJob?.cancel()
        sleepJob = null
        sleepEndsAt = null
    }

    fun openFullScreen() {
        if (current != null) isFullScreen = true
    }

    fun closeFullScreen() {
        isFullScreen = false
    }

    fun stopAndClear() {
        // Bumping resolveSeq makes any in-flight resolve drop its result. The ticker and sleep
        // timer are left running.
        resolveSeq += 1
        player.stop()
        player.clearMediaItems()
        queue = emptyList()
        current = null
        currentIndex = -1
        isPlaying = false
        isFullScreen = false
        positionSeconds = 0
        durationSeconds = 0
        resolving = false
    }

    // Ends the ticker, any pending resolve and the sleep timer, but does not release the player
    // itself.
    fun release() {
        ticker?.cancel()
        // The player is shared: a released controller stops hearing it and starts nothing more.
        player.removeListener(listener)
        scope.cancel()
    }
}
