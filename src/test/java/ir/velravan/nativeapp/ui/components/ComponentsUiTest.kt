package ir.velravan.nativeapp.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.VelraVanTheme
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
        val s = Song("s1", "Bahar", null, listOf("Sara"), duration = 125, playCount = 1200)
        composeRule.setContent { VelraVanTheme { TrackRow(s, onClick = {}) } }
        composeRule.onNodeWithText("۲:۰۵ · ۱۲۰۰ پخش").assertExists()
        composeRule.onNodeWithText("Sara").assertExists()
    }
}
