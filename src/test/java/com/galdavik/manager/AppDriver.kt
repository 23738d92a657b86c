package com.galdavik.manager

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.galdavik.manager.core.designsystem.brand.BrandOpening
import com.galdavik.stubs.api.StubServer
import com.galdavik.stubs.device.DeviceStandIn
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Drives the app as a person would, through Compose's semantics tree: starts the stand-ins and
 * MainActivity, reads the texts on screen, clicks and types.
 */
class AppDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun launch(): AppDriver {
        resetProcessWideState()
        DeviceStandIn.install(RuntimeEnvironment.getApplication())
        // Each test starts the app as a new process would: the brand opening plays again.
        BrandOpening.played = false
        StubServer.start()
        StubServer.reset()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames follow the virtual clock, so endless animations (the brand scenes) don't spin idle().
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(50)
        return this
    }

    /** Starts the app, skips the brand scene and submits the sign-in form. */
    fun signIn(email: String, password: String): AppDriver {
        launch()
        tap("Abriendo GALDAVIK. Toca para continuar.")
        type("Correo electrónico", email)
        type("Contraseña", password)
        return click("Iniciar sesión")
    }

    /**
     * Process-wide state that outlives a Robolectric test: Compose's UI dispatchers keep their
     * "dispatch scheduled" flags set when Robolectric drops the queued callbacks at the end of a
     * test, so nothing dispatched to them runs again; and FileProvider caches its roots, which
     * point into the previous test's app directories.
     */
    private fun resetProcessWideState() {
        for (ui in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = ui[ContinuationInterceptor] as AndroidUiDispatcher
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
            // Runs what was left queued.
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun close() {
        ViewRootForTest.onViewCreatedCallback = null
        controller.pause().stop().destroy()
        // Drains the main looper so no Compose dispatch is lost when Robolectric clears it for the next test.
        idle(1000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper for [millis] of virtual time, giving background calls real time too. */
    fun idle(millis: Long = 16) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 16)))
            left -= 16
        }
    }

    private fun nodes(): List<SemanticsNode> =
        roots.filter { (it as View).isAttachedToWindow }.flatMap(::nodesOf)

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = texts().any { text in it }

    /** Waits up to [seconds] (real time) until [text] is on screen. */
    fun waitFor(text: String, seconds: Long = 20): AppDriver {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!shows(text)) {
            // Robolectric draws only on request: lazy lists build their rows while laid out.
            roots.forEach { (it as View).requestLayout(); (it as View).invalidate() }
            if (System.nanoTime() > end) fail("'$text' not on screen; texts: ${texts()}")
            idle(48)
            Thread.sleep(10)
        }
        return this
    }

    fun waitUntil(seconds: Long = 20, what: String = "condition", check: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!check()) {
            if (System.nanoTime() > end) fail("$what not met; texts: ${texts()}")
            idle(48)
            Thread.sleep(10)
        }
    }

    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        val all = nodes().filter(action)
        return all.firstOrNull { node -> node.words().any { it == text } || merged(node).any { it == text } }
            ?: all.firstOrNull { node -> merged(node).any { text in it } }
            ?: fail("no control for '$text'; texts: ${texts()}").let { error("unreachable") }
    }

    private fun merged(node: SemanticsNode): List<String> = node.words() + node.children.flatMap(::merged)

    /** Clicks the control showing [text]; one that reads pointer input alone gets a real tap. */
    fun click(text: String): AppDriver {
        waitFor(text)
        if (nodes().none { SemanticsActions.OnClick in it.config && merged(it).any { w -> text in w } }) return tap(text)
        val node = find(text) { SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(100)
        return this
    }

    /** Taps the middle of the node showing [text] with a real touch, for controls that read pointer input. */
    fun tap(text: String): AppDriver {
        waitFor(text)
        val root = roots.filter { (it as View).isAttachedToWindow }
            .first { r -> nodesOf(r).any { n -> n.words().any { text in it } } }
        val node = nodesOf(root).last { n -> n.words().any { text in it } }
        val center = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            val event = MotionEvent.obtain(down, time, action, center.x, center.y, 0)
            (root as View).dispatchTouchEvent(event)
            event.recycle()
            idle(16)
        }
        idle(100)
        return this
    }

    /** Drags a finger across the screen from [fromX] to [toX] at height [y], in pixels. */
    fun swipe(fromX: Float, toX: Float, y: Float): AppDriver {
        val root = roots.first { (it as View).isAttachedToWindow } as View
        val down = SystemClock.uptimeMillis()
        val steps = 12
        for (i in 0..steps + 1) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val x = fromX + (toX - fromX) * minOf(i, steps) / steps
            val event = MotionEvent.obtain(down, down + i * 16L, action, x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            idle(16)
        }
        idle(100)
        return this
    }

    /** Where the node showing [text] stands on screen. */
    fun bounds(text: String) = roots.filter { (it as View).isAttachedToWindow }.flatMap(::nodesOf)
        .last { n -> n.words().any { text in it } }.boundsInRoot

    private fun nodesOf(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    fun type(field: String, value: String): AppDriver {
        waitFor(field)
        val node = find(field) { SemanticsActions.SetText in it.config }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(50)
        return this
    }
}
