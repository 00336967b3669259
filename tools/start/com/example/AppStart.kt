package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stub server from stubs/ (StubServerRule), points the app at it, launches
 * the real MainActivity under Robolectric, prints the texts of the first screen and writes its
 * screenshot to target/start-screen.png, then stops the server. It asserts nothing.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        println("== Layar pertama:")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val out = File("target/start-screen.png")
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Tangkapan layar: ${out.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
        node.children.forEach { printTexts(it) }
    }
}
