package ir.velravan.nativeapp

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.EmojiStat
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.applyAccentIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(
    internal val prefs: AppPrefs,
    internal val scope: CoroutineScope,
) {
    companion object

    private val pagingStates: SnapshotStateMap<String, PagingState> = mutableStateMapOf()
    var playerComments by mutableStateOf<List<CommentItem>>(emptyList())
        private set
    var playerCommentsLoading by mutableStateOf(false)
        private set
    var playerCommentsError by mutableStateOf<String?>(null)
        private set
    var commentReactionBusyId by mutableStateOf<String?>(null)
        private set
    var emojiStats by mutableStateOf<List<EmojiStat>>(emptyList())
        private set
    var emojiStatsLoading by mutableStateOf(false)
        private set
    var emojiSubmitting by mutableStateOf(false)
        private set

    val hasActiveSubscription: Boolean
        get() = profile?.subscription?.isActive == true

    val isPaywallRestricted: Boolean
        get() = isAuthenticated && !hasActiveSubscription && hasLimitHit

    var sendingComment by mutableStateOf(false)
        private set

    /**
     * An unknown key returns a fresh default state without storing it.
     */
    fun paging(key: String) = pagingStates[key] ?: PagingState()

    private fun setPaging(key: String, state: PagingState) {
        pagingStates[key] = state
    }

    var onRequestStoragePermission: (() -> Unit)? = null

    var loginPrompt by mutableStateOf<LoginPromptInfo?>(null)
        private set
    var paywallOpen by mutableStateOf(false)
        private set
    var paywallForDownload by mutableStateOf(false)
        private set
    var hasLimitHit by mutableStateOf(false)
        private set
    private lateinit var guestPlayedIds: MutableSet<String>

    val isAuthenticated: Boolean
        get() = prefs.authToken != null

    /** true اگر توکن JWT منقضی شده باشد (بدون نیاز به شبکه) */
    private fun isJwtExpired(token: String?): Boolean {
        if (token == null) return false
        return runCatching {
            val parts = token.split(".")
            // Because runCatching is inline, this return exits isJwtExpired itself. A token
            // without a payload segment is treated as not expired.
            if (parts.size < 2) return false
            val payloadB64 = parts[1]
            // JWT segments are base64url without padding. Any decode or JSON failure falls through
            // to getOrDefault(false).
            val decoded = Base64.decode(payloadB64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val json = JSONObject(String(decoded))
            val exp = json.optLong("exp", 0L)
            // The exp claim is in seconds, so it is scaled to milliseconds. A token within 5 s of
            // expiry already counts as expired. For example, exp = 1_700_000_000 becomes
            // 1_700_000_000_000 ms. A missing or zero exp never counts as expired.
            exp > 0 && exp * 1000L <= System.currentTimeMillis() + 5_000L // 5s buffer
        }.getOrDefault(false)
    }

    /** اگر نشست منقضی شده، خروج */
    fun checkSessionValidity() {
        if (prefs.authToken != null && isJwtExpired(prefs.authToken)) {
            onSessionExpired()
        }
    }

    internal fun onSessionExpired() {
        // Once not authenticated, this returns early, so repeated expiry signals log out and toast
        // at most once.
        if (!isAuthenticated) return
        logout()
        showToast("نشست شما منقضی شد. لطفا دوباره وارد شوید.")
    }

    private fun guestCanPlay(song: Song): Boolean {
        if (isAuthenticated) return true
        // A song already counted can always be replayed, even after the limit is reached.
        if (song.id in guestPlayedIds) return true
        // Up to three distinct songs are allowed. The fourth new song triggers the login prompt
        // instead.
        if (guestPlayedIds.size < 3) return true
        requestLogin(
            title = "برای ادامه گوش دادن وارد شوید",
            description = "مهمان می‌تواند ۳ آهنگ را رایگان گوش کند. برای پخش نامحدود وارد حساب کاربری خود شوید.",
        )
        return false
    }

    private fun recordGuestPlay(songId: String) {
        if (!isAuthenticated && songId !in guestPlayedIds) {
            guestPlayedIds.add(songId)
            // The whole set is persisted as one comma-joined string after every new id.
            prefs.guestPlayedIds = guestPlayedIds.joinToString(",")
        }
    }

    fun requestLogin(
        title: String = "برای ادامه وارد شوید",
        description: String = "برای استفاده از این بخش باید وارد حساب کاربری خود شوید.",
    ) {
        loginPrompt = LoginPromptInfo(title, description)
    }

    fun dismissLoginPrompt() {
        loginPrompt = null
    }

    fun confirmLoginPrompt() {
        loginPrompt = null
        goToLogin()
    }

    fun onPlaybackPaywall() {
        if (!isAuthenticated) {
            requestLogin(
                title = "برای ادامه گوش دادن وارد شوید",
                description = "با ورود به حساب کاربری، پخش نامحدود و امکانات بیشتری در اختیار شما قرار می‌گیرد.",
            )
            return
        }
        hasLimitHit = true
        // The limit flag is kept both in memory and in prefs.
        prefs.hasLimitHit = true
        paywallForDownload = false
        paywallOpen = true
    }

    fun dismissPaywall() {
        paywallOpen = false
        paywallForDownload = false
    }

    fun subscribeFromPaywall() {
        paywallOpen = false
        paywallForDownload = false
        openSubscription()
    }

    fun requirePlusFeature(): Boolean {
        if (!isAuthenticated) {
            requestLogin(
                title = "ورود لازم است",
                description = "برای استفاده از این قابلیت وارد حساب کاربری خود شوید.",
            )
            return false
        }
        if (isPaywallRestricted) {
            paywallOpen = true
            return false
        }
        return true
    }

    fun allowPlusRestrictedPlayerAction(): Boolean {
        // Guests pass here, unlike requirePlusFeature, which prompts them to log in.
        if (!isAuthenticated) return true
        if (isPaywallRestricted) {
            paywallOpen = true
            return false
        }
        return true
    }

    fun requireSubscriptionForDownload() {
        if (!isAuthenticated) {
            requestLogin(
                title = "برای دانلود وارد شوید",
                description = "دانلود آهنگ‌ها فقط با اشتراک پلاس و پس از ورود به حساب امکان‌پذیر است.",
            )
            return
        }
        if (!hasActiveSubscription) {
            paywallOpen = true
        }
    }

fun showToast(message: String) {
        toastMessage = message
        scope.launch {
            delay(2_600)
            // The toast is cleared only if it is still the same message, so an older timer never
            // cuts a newer toast short.
            if (toastMessage == message) toastMessage = null
        }
    }

    fun selectAccent(index: Int) {
        // Out-of-range indices are clamped, so 12 becomes 9 and -1 becomes 0.
        val clamped = index.coerceIn(0, 9)
        prefs.accentIndex = clamped
        applyAccentIndex(clamped)
    }

    fun markIntroSeen() {
        prefs.introSeen = true
        showIntro = false
        replayIntro = false
    }

    fun replayIntro() {
        replayIntro = true
        showIntro = true
    }

    fun requestOtp(rawMobile: String) {
        // Digits are normalized and truncated to 11 before validation. Extra trailing digits are
        // dropped silently, so "091234567890" is checked as "09123456789".
        val mobile = normalizeDigits(rawMobile).take(11)
        if (mobile.isBlank()) {
            showToast("لطفا شماره موبایل خود را وارد کنید.")
            return
        }
        if (!Regex("^09\\d{9}$").matches(mobile)) {
            showToast("شماره موبایل باید با 09 شروع شده و ۱۱ رقم باشد.")
            return
        }
        scope.launch {
            loading = true
            try {
                withContext(Dispatchers.IO) { requestOtpOnIo(mobile) }
                // Verify state changes only after the request succeeds. On failure the user stays
                // on the current screen with an error toast.
                pendingMobile = mobile
                activeSessions = null
                screen = AppScreen.Verify
                showToast("کد تایید ارسال شد.")
            } catch (e: Exception) {
                showToast(e.message ?: "ارسال کد ناموفق بود.")
            } finally {
                loading = false
            }
        }
    }

}
