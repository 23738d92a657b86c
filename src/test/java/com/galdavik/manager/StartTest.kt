/*
 * Checks the launch path. The brand opening scene shows once per process and a tap skips it to the
 * sign-in form. A second activity in the same process goes straight to sign-in, and with the
 * animator duration scale at zero the scene never shows.
 */
package com.galdavik.manager

import androidx.core.content.res.ResourcesCompat
import com.galdavik.manager.app.bootstrap.GaldavikApplication
import com.galdavik.manager.core.designsystem.brand.BrandGeometry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.animation.ValueAnimator

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppDriver()
    private val opening = "Abriendo GALDAVIK. Toca para continuar."

    @After fun tearDown() {
        // The duration scale is process-wide static state; restoring it keeps the zero set by the
        // animations-off test from reaching later tests.
        ValueAnimator.setDurationScale(1f)
        app.close()
    }

    @Test
    fun opensWithTheBrandSceneOncePerProcessThenSignIn() {
        app.launch()
        assertTrue(app.activity.application is GaldavikApplication)
        assertTrue(app.shows(opening))
        // The app's own resource ids reach the manifest's resources, fonts and assets.
        assertEquals("Bienvenido", app.activity.getString(R.string.login_welcome))
        assertNotNull(ResourcesCompat.getFont(app.activity, R.font.poppins_regular))
        assertNotNull(BrandGeometry.load(app.activity))

        app.tap(opening)
        app.waitUntil(what = "opening skipped") { !app.shows(opening) }
        app.waitFor("Iniciar sesión")

        // A second activity of the same process opens straight on the sign-in form.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.idle(200)
        assertFalse(app.shows(opening))
        // Walks the extra activity to the end of its lifecycle so it does not outlive the test.
        again.pause().stop().destroy()
    }

    @Test
    fun withAnimationsOffTheSignInFormShowsWithoutTheBrandScene() {
        // A zero scale is how animations are turned off here, and the app then skips the brand
        // scene.
        ValueAnimator.setDurationScale(0f)
        app.launch()
        app.waitFor("Iniciar sesión")
        assertFalse(app.shows(opening))
    }
}
