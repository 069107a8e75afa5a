/*
 * Host for the README run command, not part of the test run: it starts the stand-in server, lets
 * Robolectric launch GadgetApplication and MainActivity, presses the names given in -Dlaunch.press
 * (comma-separated, in order) as a person would, saves a PNG of the screen to -Dlaunch.png and
 * prints the screen's visible text. It holds no app logic.
 */
package com.norveren.gadgetwatch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launch {
    private val roots = mutableListOf<ViewRootForTest>()

    private fun visible() = roots.filter { it.view.isAttachedToWindow }

    // Lets the station's start, the frames and any answers arrive.
    private fun settle() = repeat(40) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(25)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })

    @Test fun run() {
        StandIn.start()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        System.getProperty("launch.press").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { name ->
            val node = visible().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
                .firstOrNull { name in it.texts() && SemanticsActions.OnClick in it.config }
            if (node == null) println("No \"$name\" to press.") else node.config[SemanticsActions.OnClick].action!!()
            settle()
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("launch.png", "target/screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")
        visible().forEach { root -> root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { it.texts().forEach(::println) } }
        ViewRootForTest.onViewCreatedCallback = null
    }
}
