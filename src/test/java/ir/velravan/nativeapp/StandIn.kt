package ir.velravan.nativeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.stub.StubServer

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
