/*
 * Renders the app's start screen once under Robolectric and reports what it shows. The test skips
 * itself unless the test property names PhoneStart. It then seeds the online preference and an
 * optional view link, launches MainActivity and waits until MapsModel is neither busy nor
 * locating. Next it draws every window root into one bitmap, saved as a PNG, and prints each
 * semantics node's texts and descriptions. The order matters: the model is read only after launch,
 * and drawing runs on the UI thread after the compose rule is idle.
 */
package io.github.quatetix.maps

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The phone start (README): MainActivity under Robolectric with native graphics, launched with the optional
 * -Dlink (geo: or google.navigation:) as its data and -Donline=true for online maps; writes
 * target/phone-start.png and prints the texts on the screen. Runs only when named: -Dtest=PhoneStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PhoneStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // An absent property becomes "", which contains nothing, so an ordinary suite run marks
        // this test as skipped rather than failed.
        assumeTrue(System.getProperty("test").orEmpty().contains("PhoneStart"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Written with commit, so the value is stored before the activity starts and reads it;
        // String.toBoolean stores false for any text but "true" in any case, and an absent
        // property leaves the preference as it was.
        System.getProperty("online")?.let { app.getSharedPreferences("maps", 0).edit().putBoolean("online", it.toBoolean()).commit() }
        val intent = Intent(app, MainActivity::class.java)
        // A blank link is dropped, so the activity starts as from the launcher; setAction returns
        // the same intent, whose data is then set to the parsed URI.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            var model: MapsModel? = null
            // onActivity runs the block before returning, so model is set by the time the wait
            // below dereferences it with !!.
            scenario.onActivity { model = ViewModelProvider(it)[MapsModel::class.java] }
            // Throws after 15 seconds if the model is still busy or locating.
            rule.waitUntil(timeoutMillis = 15_000) { !model!!.busy && !model!!.locating }
            rule.waitForIdle()
            // A sheet or dialog is a window of its own: every root is drawn, bottom first.
            val roots = WindowManagerGlobal.getInstance().windowViews
            // The bitmap takes the size of the first, bottom root; anything drawn by later roots
            // outside that size is clipped.
            val bitmap = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
            // Roots are drawn in list order on one canvas, so a later window covers an earlier
            // one.
            rule.runOnUiThread { val canvas = Canvas(bitmap); roots.forEach { it.draw(canvas) } }
            val out = File("target/phone-start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}\nTexts on the screen:")
            // An empty substring matches every node that has any text or content description; the
            // unmerged tree makes each node report only its own values.
            rule.onAllNodes(hasText("", substring = true) or hasContentDescription("", substring = true), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node ->
                    val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty().let { if (it.isEmpty()) emptyList() else listOf(it) } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
                    // A node with text "Search" and description "Menu" prints "  Search · [Menu]";
                    // a node whose lists are all empty prints nothing.
                    if (texts.isNotEmpty()) println("  " + texts.joinToString(" · "))
                }
        }
    }
}
