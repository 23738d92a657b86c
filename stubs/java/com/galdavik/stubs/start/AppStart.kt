// The start: Robolectric is the app's host here. Does the host's part and no more: starts the API
// stand-in, installs the device stand-ins, launches MainActivity from the merged manifest, lets
// it run for a few seconds of its clock, prints the texts on screen and writes a PNG of it to
// target/app-start.png. Run with the README's start command (-Dtest=AppStart).
package com.galdavik.stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.galdavik.manager.MainActivity
import com.galdavik.stubs.api.StubServer
import com.galdavik.stubs.device.DeviceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        DeviceStandIn.install(RuntimeEnvironment.getApplication())
        StubServer.start()
        val roots = mutableListOf<ViewRootForTest>()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames follow the host's clock, as on a device.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Some of the app's delays run on real time, so the host gives both clocks time.
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(10) }

        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.children.flatMap(::texts)
        println("On screen: " + roots.flatMap { texts(it.semanticsOwner.rootSemanticsNode) }.filter(String::isNotBlank))

        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/app-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
        StubServer.shutdown()
    }
}
