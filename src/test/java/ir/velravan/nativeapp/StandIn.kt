package ir.velravan.nativeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.stub.StubServer
import ir.velravan.stub.StubStore

/**
 * Starts a fresh stand-in server (stubs/) and points the app at it through its own setting, the pref
 * `api_base_url` of the Robolectric application. Call it before building AppController or an
 * activity; stop() the server in @After.
 */
object StandIn {
    fun start(): StubServer {
        val server = StubServer()
        AppPrefs(ApplicationProvider.getApplicationContext<Context>()).apiBaseUrl = server.start()
        return server
    }
}

/** Adds [n] local catalogue songs named "$prefix i", released one minute apart; answers their ids. */
fun StubServer.addSongs(prefix: String, n: Int) = synchronized(store) {
    (0 until n).map { i ->
        val id = "%024x".format(0xabc000000L + prefix.hashCode().toLong().and(0xffff) * 1000 + i)
        store.songs[id] = StubStore.Song(id, "$prefix $i", listOf(store.artists.keys.first()), null, "local", listOf(""), 120, 0,
            "2030-01-01T%02d:%02d:00.000Z".format(i / 60, i % 60), null, null, null, null, null)
        id
    }
}
