package live.exploreruk.weather

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (see the README): the Open-Meteo stand-in, then MainActivity under
 * Robolectric as its host. Prints what the screen shows, and saves a PNG of it where
 * Robolectric's native graphics run (-Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    init { Served.point() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        check(pumpUntil { rule.activity.vmState().forecast != null && !rule.activity.vmState().loading })
        rule.waitForIdle()
        val png = if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            File("target/screen.png").also { f ->
                f.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } else null
        val texts = SemanticsMatcher("shows text") { SemanticsProperties.Text in it.config }
        val seen = LinkedHashMap<Int, String>()
        // The list composes only what is on screen, so it is read item by item.
        for (i in 0 until 8) {
            rule.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(i)
            rule.onAllNodes(texts).fetchSemanticsNodes().forEach { n ->
                seen[n.id] = n.config[SemanticsProperties.Text].joinToString(" ")
            }
        }
        println("\n=== The home screen ===\n" + seen.values.joinToString("\n"))
        println(png?.let { "\nScreenshot: ${it.absolutePath}" } ?: "\nNo screenshot: native graphics are off (see the README).")
    }
}
