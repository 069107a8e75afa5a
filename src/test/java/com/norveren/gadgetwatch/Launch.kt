/*
 * Host for the README run command, not part of the test run: it starts the stand-in server, lets
 * Robolectric launch GadgetApplication and MainActivity, presses the names given in -Dlaunch.press
 * (comma-separated, in order) as a person would, saves a PNG of the screen to -Dlaunch.png and
 * prints the screen's visible text. It holds no app logic.
 */
package com.norveren.gadgetwatch

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launch {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        settle()
        System.getProperty("launch.press").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { name ->
            val node = compose.onAllNodesWithText(name).onFirst()
            runCatching { node.performScrollTo() }
            node.performClick()
            settle()
        }
        val file = File(System.getProperty("launch.png", "target/screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
    }

    // Lets the station's start, the first frames and any answers arrive.
    private fun settle() = repeat(5) {
        compose.waitForIdle()
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() {
            StandIn.start()
        }
    }
}
