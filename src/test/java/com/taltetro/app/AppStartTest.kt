/*
 * Launches MainActivity through AppTestRunner, which starts the stub server first. It waits for
 * the "Privacy Policy" text, then draws the window into target/start.png.
 */
package com.taltetro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: TaltetroApp and MainActivity show the login screen; README's start command runs this. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = appComposeRule()

    @Test fun startShowsLoginAndWritesScreenshot() {
        val app = ApplicationProvider.getApplicationContext<TaltetroApp>()
        val scenario = launchMain()
        rule.waitText("Privacy Policy")
        scenario.onActivity { a ->
            val view = a.window.decorView
            // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height if the
            // decor view has not been laid out yet.
            val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertEquals(true, app.filesDir.exists())
    }
}
