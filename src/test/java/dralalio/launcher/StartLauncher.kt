/*
 * Drives one Robolectric run of HomeActivity from an ACTION_MAIN intent with the HOME category. It
 * drains the main looper, then walks the window's view tree to print visible texts and draws the
 * decor view into a bitmap saved as PNG. main runs the class through JUnitCore and turns the
 * outcome into the process exit code.
 */
package dralalio.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.ui.HomeActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the launcher with Robolectric as its host: the application, then the HOME activity. It
 * prints the texts the screen shows and writes a PNG of the window. Not a test: run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // setup() takes the activity through create, start, resume and visible, so the window has
        // a decor view by the time it is read.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        // Runs work posted to the main looper during start-up, so the printed texts and the
        // screenshot include it.
        ShadowLooper.idleMainLooper()
        val root = controller.get().window.decorView
        println("Home screen texts:")
        printTexts(root)
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height when the decor
        // view has no size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The launcher.screenshot system property overrides the output path; the default path is
        // relative to the working directory.
        val file = File(System.getProperty("launcher.screenshot", "target/home-screen.png")).absoluteFile
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the start test; each failure's stack trace is printed, and the exit code is 0
            // on success and 1 otherwise.
            val result = JUnitCore.runClasses(StartLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
