package ir.velravan.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B -q test -Dtest=StartApp` (add `-Dapp.tv=true` for the TV
 * activity). Starts the stand-in server, points the app at it, launches the activity under
 * Robolectric, waits until the first screen has settled, saves a screenshot under target/ and
 * prints the texts on screen. Not a test: surefire's default patterns skip this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val tv = System.getProperty("app.tv") == "true"
        // The TV activity gets the landscape TV screen that TvMainActivityTest uses.
        if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-television")
        val server = StandIn.start()
        val service = AppHost.prepare()
        println("stand-in server: ${server.baseUrl}")
        val activityClass = if (tv) TvMainActivity::class.java else MainActivity::class.java
        ActivityScenario.launch<Activity>(Intent(ApplicationProvider.getApplicationContext(), activityClass)).use { scenario ->
            var texts = emptyList<String>()
            // The clock is stepped by hand: spinners and carousels animate forever.
            rule.mainClock.autoAdvance = false
            for (round in 0 until 50) {
                rule.mainClock.advanceTimeBy(200)
                org.robolectric.shadows.ShadowLooper.idleMainLooper()
                val now = collectTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                if (now.isNotEmpty() && now == texts) break
                texts = now
            }
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val file = File("target/start/${if (tv) "tv" else "phone"}-screen.png").absoluteFile
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $file")
            }
            println("on screen (${activityClass.simpleName}):")
            texts.forEach { println("  $it") }
            check(texts.isNotEmpty()) { "the app showed nothing" }
        }
        service.destroy()
        server.stop()
    }

    private fun collectTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { collectTexts(it) }
}
