/*
 * Checks the TrackRow component on its own: its line of duration and play count in Persian digits,
 * its play button, and how the accent picked through AppController recolours a playing row and is
 * kept in AppPrefs. The compose rule is chained behind a rule that registers ComponentActivity
 * with Robolectric's package manager. tearDown sets the accent back to the default and stops a
 * server if one was started, so each test starts with the default accent.
 */
package ir.velravan.nativeapp.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PlaybackService
import ir.velravan.nativeapp.StandIn
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.AccentPalette
import ir.velravan.nativeapp.ui.theme.DefaultAccentIndex
import ir.velravan.nativeapp.ui.theme.VelraVanTheme
import ir.velravan.nativeapp.ui.theme.applyAccentIndex
import ir.velravan.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentsUiTest {
    private val composeRule = createComposeRule()

    // The compose rule's ComponentActivity must be known to the package manager under Robolectric.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(composeRule)

    @Test
    fun trackRowShowsDurationAndPlaysInPersianDigits() {
        // 125 seconds formats as 2:05, and it appears with the play count of 1200 in one text,
        // written in Persian digits.
        val s = Song("s1", "Bahar", null, listOf("Sara"), duration = 125, playCount = 1200)
        var plays = 0
        // plays counts onClick calls, so the test can see that the play button fires the row's
        // click.
        composeRule.setContent { VelraVanTheme { TrackRow(s, onClick = { plays++ }) } }
        composeRule.onNodeWithText("۲:۰۵ · ۱۲۰۰ پخش").assertExists()
        composeRule.onNodeWithText("Sara").assertExists()
        // The play button plays the row's song too.
        composeRule.onNodeWithContentDescription("پخش").performClick()
        composeRule.runOnIdle { assertEquals(1, plays) }
    }

    /**
     * Only the accent test starts a server, so tearDown stops it only when it has been set.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() {
        applyAccentIndex(DefaultAccentIndex)
        server?.stop()
    }

    // The colour the composed text is laid out with.
    private fun textColour(text: String): Color {
        // GetTextLayoutResult adds the node's layout to the list; the colour in the style it was
        // laid out with is what the test compares.
        val layouts = mutableListOf<TextLayoutResult>()
        composeRule.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.color
    }

    @Test
    fun accentChoiceRecoloursAndIsKeptInPrefs() {
        server = StandIn.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // No playback here: the player's session service is left unbound.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
        val controller = AppController(app)
        // The playing row's title takes the accent.
        val s = Song("s1", "Bahar", null, listOf("Sara"))
        composeRule.setContent { VelraVanTheme { TrackRow(s, isPlaying = true) } }
        // Before any choice, the playing title uses the default accent.
        assertEquals(AccentPalette[DefaultAccentIndex].color, textColour("Bahar"))

        // selectAccent must change the drawn colour and also write index 3 to AppPrefs.
        composeRule.runOnIdle { controller.selectAccent(3) }
        assertEquals(AccentPalette[3].color, textColour("Bahar"))
        assertEquals(3, AppPrefs(app).accentIndex)

        // A fresh start takes the kept choice back from prefs.
        composeRule.runOnIdle { applyAccentIndex(DefaultAccentIndex) }
        assertEquals(AccentPalette[DefaultAccentIndex].color, textColour("Bahar"))
        // Building a new AppController must read index 3 back from prefs and apply it, which
        // recolours the row again.
        composeRule.runOnIdle { AppController(app) }
        assertEquals(AccentPalette[3].color, textColour("Bahar"))
    }
}
