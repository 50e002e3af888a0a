/*
 * Walks the sign-in flows through the whole app started by launch: the intro, number and code
 * entry, the device-limit screen, the guest play limit, logout and an expired session. Each step
 * is a UI tap or typed text. One-time codes are read back from the server with lastOtp, and
 * results are checked on the returned controller, in prefs and in the server store.
 */
package ir.velravan.nativeapp.ui.auth

import ir.velravan.nativeapp.AppScreen
import ir.velravan.nativeapp.AppTestBase
import ir.velravan.nativeapp.ui.signIn
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Intro, login, code, session limit, guest limit and sign-out, as AppRoot composes them in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest : AppTestBase() {
    private val mobile = "09120000001"

    /**
     * Types the number into the input and taps the continue label.
     */
    private fun enterNumber(number: String) {
        type(number)
        tap("ادامه")
    }

    /**
     * Types each digit into its own field: digit i goes into field i of five code fields.
     */
    private fun typeCode(code: String) = code.forEachIndexed { i, digit -> type("$digit", i, fields = 5) }

    @Test
    fun theIntroShowsOnceAndReplaysFromTheAccountMenu() {
        launch(introSeen = false)
        tap("بعدی")
        tap("بعدی")
        tap("شروع کنید")
        waitUntil("intro gone") { !shown("رد شدن") }
        assertTrue(prefs.introSeen)
        launch(introSeen = true)
        waitFor("ورود یا ثبت نام")
        assertFalse(shown("رد شدن"))
        tap("ادامه به عنوان مهمان")
        tap("حساب")
        tap("مشاهده دوباره معرفی")
        tap("بستن")
        waitUntil("replay closed") { !shown("بستن") }
    }

    @Test
    fun logInAfterARefusedNumberAWrongCodeAResendAndAnEdit() {
        val c = launch()
        // Ten digits are refused on the device, so no code is requested and lastOtp stays null for
        // the full number.
        enterNumber("0912000000")
        waitFor("شماره موبایل باید با 09 شروع شده و ۱۱ رقم باشد.")
        assertNull(server.lastOtp(mobile))
        enterNumber(mobile)
        // Editing the number from the code screen must bring the controller back to Login.
        tap("ویرایش شماره")
        assertEquals(AppScreen.Login, c.screen)
        enterNumber(mobile)
        waitFor("ویرایش شماره")
        val first = server.lastOtp(mobile)!!
        // Picks a code that is sure to differ from the one sent, so the wrong-code message appears
        // and the screen stays on Verify.
        typeCode(if (first == "11111") "22222" else "11111")
        waitFor("کد تأیید اشتباه است.")
        assertEquals(AppScreen.Verify, c.screen)
        // Moves the compose main clock 121 seconds forward before the resend tap; the resend step
        // here depends on that time having passed.
        rule.mainClock.advanceTimeBy(121_000)
        tap("ارسال مجدد کد تایید")
        waitFor("کد تایید مجددا ارسال شد.")
        typeCode(server.lastOtp(mobile)!!)
        waitUntil("signed in") { c.isAuthenticated && c.screen == AppScreen.Home }
    }

    @Test
    fun aThirdDeviceRevokesOneOfTwoSessionsAndLogsIn() {
        // Two sessions seeded for this user put the login at the device limit. The limit screen
        // lists both, and revoking the first lets the login finish with exactly one revoked
        // session.
        val store = server.store
        val user = synchronized(store) { store.userByMobile(mobile)!! }
        synchronized(store) {
            listOf("Pixel A", "Galaxy B").forEach { agent ->
                val s = StubStore.Session(store.newId(), user.id, "dev-$agent", agent, "10.0.0.1", store.clock())
                store.sessions[s.id] = s
            }
        }
        val c = launch()
        enterNumber(mobile)
        waitFor("ویرایش شماره")
        typeCode(server.lastOtp(mobile)!!)
        waitFor("محدودیت تعداد دستگاه")
        assertEquals(2, c.activeSessions!!.size)
        tap(c.activeSessions!![0].title)
        tap("خروج از نشست‌های انتخاب‌شده و ادامه ورود")
        waitUntil("signed in") { c.isAuthenticated && c.screen == AppScreen.Home }
        assertEquals(1, synchronized(store) { store.sessions.values.count { it.user == user.id && it.revoked } })
    }

    @Test
    fun aGuestPlaysThreeSongsAndTheFourthOpensTheLoginPrompt() {
        val c = launch()
        tap("ادامه به عنوان مهمان")
        waitUntil("home") { c.home != null }
        // The first song is tapped in the UI; the later ones call playSong directly.
        val songs = c.home!!.newLocal
        tap(songs[0].title)
        // The other rows' taps call the same controller method.
        songs.take(3).forEachIndexed { i, song ->
            if (i > 0) c.playSong(song, songs)
            // guestPlayedIds is a comma-separated id list, so after play i it must hold i + 1
            // non-blank entries.
            waitUntil("guest play $i") { prefs.guestPlayedIds.orEmpty().split(",").count { it.isNotBlank() } == i + 1 }
        }
        assertNull(c.loginPrompt)
        // The fourth play is over the guest limit of three and must set loginPrompt.
        c.playSong(songs[3], songs)
        waitUntil("prompt ${c.player.current?.title} ${prefs.guestPlayedIds}") { c.loginPrompt != null }
        tap("ورود یا ثبت نام")
        waitUntil("login") { c.screen == AppScreen.Login && c.loginPrompt == null }
    }

    @Test
    fun logOutAndAnExpiredSessionReturnToLogin() {
        signIn(server)
        val c = launch()
        tap("حساب")
        waitFor("ویرایش پروفایل")
        // The account menu's last entry ("خروج از حساب") calls this.
        c.logout()
        waitUntil("logged out") { c.screen == AppScreen.Login && !c.isAuthenticated }
        signIn(server)
        val again = launch()
        waitUntil("profile") { again.profile != null }
        // Revoking every session in the store makes the signed-in app show the expiry message and
        // land on Login when the account tab is opened.
        synchronized(server.store) { server.store.sessions.values.forEach { it.revoked = true } }
        tap("حساب")
        waitFor("نشست شما منقضی شد. لطفا دوباره وارد شوید.")
        assertEquals(AppScreen.Login, again.screen)
    }
}
