/*
 * Keeps one app-wide media cache on disk, in an "audio" folder under the app cache directory,
 * shared by playback and background downloads. init must run before the other calls can use it:
 * mediaSourceFactory calls it itself, but the rest do nothing, or return false or zero, while the
 * cache is missing. Entries are keyed by the URL string, which the cache data source uses as its
 * default key, so lookups and removals take the same URL that was played or precached.
 */
package ir.velravan.nativeapp

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PlaybackCache {
    /**
     * Cap of 700 MiB (734,003,200 bytes). Once it is exceeded, the evictor drops the least
     * recently used content first.
     */
    private const val MAX_BYTES = 700L * 1024L * 1024L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * URLs with a background download in progress. Each URL is removed when its download ends, so
     * a later call can try again.
     */
    private val precaching = Collections.synchronizedSet(mutableSetOf<String>())

    @Volatile private var cache: SimpleCache? = null

    fun init(context: Context) {
        // Double-checked locking: the volatile read skips the lock once the cache exists. The
        // second check inside the lock stops two threads from both opening a SimpleCache on the
        // same folder, which SimpleCache does not allow.
        if (cache != null) return
        synchronized(this) {
            if (cache == null) {
                val dir = File(context.applicationContext.cacheDir, "audio")
                dir.mkdirs()
                val evictor = LeastRecentlyUsedCacheEvictor(MAX_BYTES)
                val db = StandaloneDatabaseProvider(context.applicationContext)
                cache = SimpleCache(dir, evictor, db)
            }
        }
    }

    fun mediaSourceFactory(context: Context): DefaultMediaSourceFactory {
        init(context)
        val upstream = DefaultDataSource.Factory(
            context.applicationContext,
            DefaultHttpDataSource.Factory()
                .setUserAgent("VelraVan-Android")
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(60_000)
        )
        val dsFactory = CacheDataSource.Factory()
            .setCache(requireNotNull(cache))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        return DefaultMediaSourceFactory(dsFactory)
    }

    fun preCache(context: Context, url: String?) {
        if (url.isNullOrBlank()) return
        // add returns false when the URL is already being downloaded, so this one call both claims
        // the URL and rejects duplicates.
        if (isFullyCached(url) || !precaching.add(url)) return
        val appContext = context.applicationContext
        scope.launch {
            var ds: CacheDataSource? = null
            try {
                val upstream = DefaultDataSource.Factory(
                    appContext,
                    DefaultHttpDataSource.Factory()
                        .setUserAgent("VelraVan-Android")
                        .setConnectTimeoutMs(20_000)
                        .setReadTimeoutMs(60_000)
                )
                // If init has never run, requireNotNull throws here, and the catch turns that into
                // a skipped download.
                ds = CacheDataSource.Factory()
                    .setCache(requireNotNull(cache))
                    .setUpstreamDataSourceFactory(upstream)
                    .createDataSource()
                // Blocks while it reads the whole resource through the cache with a 64 KiB buffer,
                // storing any missing ranges. That is why it runs on the IO dispatcher.
                CacheWriter(
                    ds,
                    DataSpec.Builder().setUri(Uri.parse(url)).build(),
                    ByteArray(64 * 1024),
                    CacheWriter.ProgressListener { _, _, _ -> }
                ).cache()
            } catch (_: Exception) {
            } finally {
                runCatching { ds?.close() }
                precaching.remove(url)
            }
        }
    }

    fun remove(url: String?) {
        if (url.isNullOrBlank()) return
        runCatching { cache?.removeResource(url) }
    }

    fun clearAll() {
        val c = cache ?: return
        runCatching {
            // Copy the keys first so removal doesn't touch the live set
            c.keys.toList().forEach { c.removeResource(it) }
        }
    }

    fun isFullyCached(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val c = cache ?: return false
        return runCatching {
            val metadata = c.getContentMetadata(url)
            val length = ContentMetadata.getContentLength(metadata)
            // With a known length such as 5,000,000 bytes, all 5,000,000 bytes from offset 0 must
            // be stored. If only 4,000,000 are stored, this gives false.
            if (length > 0) {
                c.getCachedBytes(url, 0L, length) >= length
            } else {
                // With no stored length, any cached data at all counts as fully cached.
                c.isCached(url, 0L, -1L) || c.getCachedBytes(url, 0L, -1L) > 0L
            }
        }.getOrDefault(false)
    }

    fun cachedBytes(url: String?): Long {
        if (url.isNullOrBlank()) return 0L
        val c = cache ?: return 0L
        return runCatching { c.getCachedBytes(url, 0L, -1L) }.getOrDefault(0L)
    }
}
