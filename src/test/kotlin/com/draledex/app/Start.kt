/*
 * The start: MainActivity under Robolectric with the backend stand-in, driven by commands read from
 * standard input, one a line, each waiting until the app is idle (README). Not a test: surefire
 * leaves it out, and the `start` script runs it with JUnit's runner.
 */
package com.draledex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No width qualifier: with one, a dialog with a text field never idles under Robolectric.
@Config(qualifiers = "h720dp-xhdpi")
class Start {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private var shots = 0

    @Test fun run() {
        val app = App(compose).launch()
        // This device has a screen lock, so the till opens; `screenlock` passes its prompt.
        app.screenLock(true)
        println("DraleDex is running on the stand-in at ${System.getProperty("draledex.api")}. Commands: show, tap TEXT [#N], type FIELD = TEXT, back, link URI, browser [QUERY], scan TEXT, pick FILE [FILE ...], screenlock, app, restart, quit")
        val input = System.`in`.bufferedReader()
        for (line in generateSequence { input.readLine() }) {
            val cmd = line.trim().substringBefore(' ')
            val arg = line.trim().substringAfter(' ', "")
            try {
                when (cmd) {
                    "show" -> { app.screen().forEach { println("  $it") }; println("  [screen: ${png(app)}]") }
                    // "tap TEXT #N" taps the Nth control that shows TEXT.
                    "tap" -> Regex("(.*) #(\\d+)").matchEntire(arg)?.destructured?.let { (text, n) -> app.tap(text, n.toInt() - 1) } ?: app.tap(arg)
                    // FIELD ends at the " = " after which a field of that name shows (a placeholder may hold
                    // one); nothing after the "=" (the line is trimmed) empties the field.
                    "type" -> Regex(" =( |$)").findAll(arg).map { arg.take(it.range.first) to arg.drop(it.range.last + 1) }.toList()
                        .let { splits -> splits.firstOrNull { app.field(it.first) != null } ?: splits.firstOrNull() }
                        ?.let { (field, text) -> app.type(field, text) } ?: error("type FIELD = TEXT")
                    "back" -> app.back()
                    "link" -> app.link(arg)
                    "browser" -> println(app.browser(arg) ?: "(nothing opened)")
                    "scan" -> app.scan(arg)
                    // Several files are separated by spaces, unless the whole line names one file.
                    "pick" -> (if (File(arg).isFile) listOf(File(arg)) else arg.split(" ").filter { it.isNotEmpty() }.map(::File))
                        .onEach { require(it.isFile) { "No file ${it.path}" } }.let { app.pick(it.first(), *it.drop(1).toTypedArray()) }
                    "screenlock" -> app.unlockScreen()
                    "app" -> app.toApp()
                    "restart" -> app.restart()
                    "quit" -> return
                    "" -> {}
                    else -> println("! unknown command: $cmd")
                }
                println("ok")
            } catch (e: Throwable) {
                println("! ${e.message ?: e}")
            }
        }
    }

    /** Writes the screen to target/screens/N.png. */
    private fun png(app: App): String {
        val view = app.resumed()!!.window.decorView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val file = File("target/screens/${++shots}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}
