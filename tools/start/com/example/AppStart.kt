package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stub server from stubs/, points the app at it, launches
 * the real MainActivity under Robolectric, prints the texts of the first screen and writes its
 * screenshot to target/start-screen.png, then stops the server. It asserts nothing.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        private val server = StubServer().start().also { System.setProperty("app.server.origin", it.origin) }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        try {
            rule.waitForIdle()
            val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("== Layar pertama:")
            printTexts(root)
            val out = File("target/start-screen.png")
            val view = rule.activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Tangkapan layar: ${out.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
        node.children.forEach { printTexts(it) }
    }
}
