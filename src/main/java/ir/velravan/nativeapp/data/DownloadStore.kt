/*
 * Keeps downloaded songs as audio and cover files in an app music folder, with their metadata as a
 * JSON array in AppPrefs.downloadsJson. download streams the audio and reports progress, then
 * fetches the cover, then puts the new song first in the stored array. list reads that array back
 * and points each cover at a local file when one is found. delete and clearAll remove files and
 * rewrite the array. Audio is named "<id>_<title>" and covers "cover_<id>.<ext>", and delete and
 * findLocalCover find files by those prefixes.
 */
package ir.velravan.nativeapp.data

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class DownloadStore(context: Context, private val prefs: AppPrefs) {
    private val appContext = context.applicationContext
    /**
     * Audio and cover requests share this client; the read timeout limits each stalled read, while
     * the ten-minute call timeout limits a whole transfer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    /**
     * This is recomputed on each access, so mkdirs runs every time; when external storage is
     * unavailable it falls back to a music folder in internal storage.
     */
    private val directory: File
        get() {
            val base = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                ?: File(appContext.filesDir, "music")
            return File(base, "VelraVan").also { it.mkdirs() }
        }

    fun list(): List<Song> {
        // A missing array gives an empty list, and a malformed array also gives an empty list
        // through getOrDefault.
        val raw = prefs.downloadsJson ?: return emptyList()
        return runCatching {
            JSONArray(raw).objects().mapNotNull { item ->
                val song = ContentRepository.parseSong(item) ?: return@mapNotNull null
                val localCover = findLocalCover(song.id)
                // Only non-file covers are replaced, so a song whose remote cover URL was stored
                // is shown with a local cover file once one exists.
                if (localCover != null && song.coverUrl?.startsWith("file:") != true) {
                    song.copy(coverUrl = localCover.toURI().toString())
                } else {
                    song
                }
            }
        }.getOrDefault(emptyList())
    }

    fun delete(songId: String): Boolean {
        var deletedFiles = false
        // The prefixes include a separator, so deleting id 12 matches "12_x.mp3" and
        // "cover_12.jpg" but not files of id 123.
        directory.listFiles().orEmpty().forEach { file ->
            if (file.isFile && (file.name.startsWith("${songId}_") || file.name.startsWith("cover_${songId}."))) {
                if (file.delete()) deletedFiles = true
            }
        }
        val old = list()
        val updated = old.filterNot { it.id == songId }
        prefs.downloadsJson = JSONArray(updated.map { it.toJson() }).toString()
        // Returns true if any file was removed or the stored list shrank, so an entry with no
        // files on disk still counts as deleted.
        return deletedFiles || old.size != updated.size
    }

    fun clearAll() {
        directory.listFiles().orEmpty().forEach { file ->
            if (file.isFile) file.delete()
        }
        prefs.downloadsJson = JSONArray().toString()
    }

    private fun findLocalCover(songId: String): File? {
        return directory.listFiles().orEmpty().firstOrNull { file ->
            file.isFile && file.name.startsWith("cover_$songId.")
        }
    }

    /**
     * Any failure, such as a non-success response or an IO error, makes the result null instead of
     * throwing.
     */
    suspend fun download(song: Song, url: String, onProgress: (Int) -> Unit = {}): Song? = withContext(Dispatchers.IO) {
        runCatching {
            // Keep only letters, digits, dashes, spaces and underscores in the file name
            val safeName = (song.title + " - " + song.subtitle)
                .replace(Regex("""[^\p{L}\p{N}\- _]"""), "")
                .take(70)
                .ifBlank { song.id }
            // Uses the URL path's extension when it is 1 to 5 characters, so ".../a.song.flac"
            // gives ".flac"; with no dot or an unparsable URL it falls back to ".mp3".
            val extension = runCatching {
                URI(url).path.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 5 }?.let { ".$it" }
            }.getOrNull() ?: ".mp3"
            val target = File(directory, "${song.id}_$safeName$extension")
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("دانلود فایل ناموفق بود.")
                val body = response.body ?: error("فایل خالی است.")
                val total = body.contentLength()
                var copied = 0L
                var lastPercent = -1
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    FileOutputStream(target).use { output ->
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at end of stream; a 0 result is treated as the end
                            // too.
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            if (total > 0L) {
                                // For example, 32768 of 65536 bytes gives 50; the callback fires
                                // only when the whole percent changes.
                                val percent = (copied * 100 / total).toInt().coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(percent)
                                }
                            }
                        }
                    }
                }
                // With an unknown length no percentages were reported, so completion is signalled
                // once here.
                if (total <= 0L) onProgress(100)
            }

            // If the cover fails, null comes back and the song keeps its original cover URL.
            val localCover = downloadCover(song)
            val downloaded = song.copy(
                audioUrl = target.toURI().toString(),
                coverUrl = localCover?.toURI()?.toString() ?: song.coverUrl,
            )
            // The newest download goes first and replaces any entry with the same id. One
            // download at a time reads and writes the list, so none overwrites another's entry.
            synchronized(this@DownloadStore) {
                val updated = listOf(downloaded) + list().filterNot { it.id == song.id }
                prefs.downloadsJson = JSONArray(updated.map { it.toJson() }).toString()
            }
            downloaded
        }.getOrNull()
    }

    private fun downloadCover(song: Song): File? {
        val url = song.coverUrl ?: return null
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        return runCatching {
            val extension = URI(url).path.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 5 }?.let { ".$it" } ?: ".jpg"
            val target = File(directory, "cover_${song.id}$extension")
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body
                    if (body != null) {
                        FileOutputStream(target).use { output -> body.byteStream().copyTo(output) }
                    }
                }
            }
            // The file is returned only if it exists and is non-empty, so a failed response yields
            // null.
            target.takeIf { it.exists() && it.length() > 0L }
        }.getOrNull()
    }

    /**
     * Writes the keys that list hands to ContentRepository.parseSong; a null playCount is stored
     * as 0, while the other nullable fields are left out.
     */
    private fun Song.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", title)
        put("duration", duration)
        put("playCount", playCount ?: 0)
        recentPlayCount?.let { put("recentPlayCount", it) }
        ownPlayCount?.let { put("ownPlayCount", it) }
        createdAt?.let { put("createdAt", it) }
        put("audioUrl", audioUrl)
        put("cover", coverUrl)
        put("artist", JSONArray(artistNames))
        put("artistIds", JSONArray(artistIds))
        podcastId?.let { pid -> put("podcast", JSONObject().apply { put("id", pid); put("name", podcastName) }) }
    }

}
