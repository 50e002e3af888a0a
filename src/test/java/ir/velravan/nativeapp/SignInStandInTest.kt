package ir.velravan.nativeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.ApiException
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInStandInTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = StandIn.start() }
    @After fun tearDown() { server.stop() }

    @Test
    fun otpSignInThenProfileAndWrongCodeRefused() = runBlocking {
        val prefs = AppPrefs(ApplicationProvider.getApplicationContext<Context>())
        val api = MelodiApi()
        // StandIn.start wrote the server's address into the pref, so the address prepareBaseUrl
        // answers must equal the server's.
        assertEquals(server.baseUrl, api.prepareBaseUrl(prefs.apiBaseUrl))
        val mobile = "09121234567"
        api.requestOtp(mobile)
        val code = server.lastOtp(mobile)!!
        // Any code but the issued one: "54321" if the server happened to issue "12345", else
        // "12345".
        val wrong = runCatching { api.loginOtp(mobile, if (code == "12345") "54321" else "12345", prefs.deviceId) }.exceptionOrNull()
        assertTrue(wrong is ApiException)
        assertEquals("کد تأیید اشتباه است.", wrong!!.message)
        val login = api.loginOtp(mobile, code, prefs.deviceId)
        val profile = ContentRepository.parseProfile(api.profile(login.accessToken))
        assertEquals(mobile, profile.mobile)
        assertEquals(synchronized(server.store) { server.store.userByMobile(mobile)!!.id }, profile.id)
        assertEquals(null, profile.subscription)
    }
}
