// The README's start command: the host's part of running the app on this machine, where Robolectric
// stands in for the device. It starts the stand-in taxi server of stubs/server with its seed (port from
// -Dtaxi.port, else a free one), points the app at it, runs MainActivity until its first screen is up
// and saves that screen to target/start-screen.png.
package org.lanvotia.taxi.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanvotia.taxi.driver.MainActivity
import org.lanvotia.taxi.driver.ui.DriverViewModel
import org.lanvotia.taxi.driver.ui.Route
import org.lanvotia.taxi.stub.TaxiServer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        val server = TaxiServer(File("stubs/server/seed.json")).start(Integer.getInteger("taxi.port", 0))
        System.setProperty("taxi.api.base", server.baseUrl)
        println("Stand-in taxi server at ${server.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            ui.waitUntil(20_000) {
                var route = Route.LOADING
                app.onActivity { route = ViewModelProvider(it)[DriverViewModel::class.java].state.value.route }
                route != Route.LOADING
            }
            ui.waitForIdle()
            val shot = File("target/start-screen.png")
            shot.outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${shot.absolutePath}")
        }
        server.stop()
    }
}
