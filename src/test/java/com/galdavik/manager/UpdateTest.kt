package com.galdavik.manager

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentDialog
import com.galdavik.manager.core.update.UpdateMemory
import com.galdavik.stubs.api.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.random.Random

/** Job 9: the update prompt, against the release host of the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = AppDriver()
    private val context get() = RuntimeEnvironment.getApplication()
    private val started get() = shadowOf(context)
    private val apkUri = "content://com.galdavik.manager.files/updates/galdavik-4.apk"

    @Before fun setUp() {
        // The update bookkeeping lives for the process, which Robolectric keeps across tests.
        UpdateMemory.lastCheck = 0L
        UpdateMemory.postponed = null
    }

    @After fun tearDown() = app.close()

    /** The check runs at most every 30 minutes: the user comes back once that interval is over. */
    private fun comeBackLater() {
        UpdateMemory.lastCheck = 0L
        app.controller.pause().resume()
        app.idle(100)
    }

    /** The check also runs before sign-in: the prompt shows over the sign-in screen. */
    private fun atSignIn() {
        app.launch()
        app.tap("Abriendo GALDAVIK. Toca para continuar.")
        app.waitFor("Iniciar sesión")
    }

    @Test
    fun downloadsVerifiedReleaseWithProgressAndOpensInstaller() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        atSignIn()
        app.type("Correo electrónico", "cajero@manager.example")
        app.type("Contraseña", "Cajero#2024")
        app.click("Iniciar sesión")
        app.waitFor("Ir a marcar")
        // Large enough that the download spans many frames.
        val apk = Random(7).nextBytes(32_000_000)
        StubServer.publishRelease(4, "1.3", apk, mandatory = false, notes = "Mejoras de marcación")
        comeBackLater()
        app.waitFor("Nueva versión 1.3")
        assertTrue(app.shows("Mejoras de marcación") && app.shows("Más tarde"))

        app.click("Actualizar")
        val seen = mutableSetOf<String>()
        app.waitUntil(what = "installer opened") { seen += app.texts(); started.peekNextStartedActivity() != null }
        assertTrue("Descargando GALDAVIK 1.3" in seen)
        assertTrue(seen.any { Regex("""\d+ %""").matches(it) })
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(apkUri, install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(context.cacheDir, "updates/galdavik-4.apk").readBytes())
        app.waitFor("Lista para instalar")

        // «Instalar» opens the installer again with the same verified file.
        app.click("Instalar")
        assertEquals(apkUri, started.nextStartedActivity.dataString)
    }

    @Test
    fun asksInstallPermissionThenInstallsOnReturn() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        atSignIn()
        StubServer.publishRelease(4, "1.3", Random(1).nextBytes(20_000), mandatory = false)
        comeBackLater()
        app.click("Actualizar")
        app.waitFor("Falta un permiso")
        assertNull(started.peekNextStartedActivity())

        app.click("Dar permiso")
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.galdavik.manager", settings.dataString)

        // Back from the settings screen with the permission granted: the install goes on untapped.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        app.controller.pause().resume()
        app.waitFor("Lista para instalar")
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(apkUri, install.dataString)
    }

    @Test
    fun laterPostponesButMandatoryReleaseCannotBeDismissed() {
        atSignIn()
        val apk = Random(2).nextBytes(20_000)
        StubServer.publishRelease(4, "1.3", apk, mandatory = false)
        comeBackLater()
        app.click("Más tarde")
        app.waitUntil(what = "prompt closed") { !app.shows("Nueva versión 1.3") }

        // The postponed version does not prompt again (a bounded wait: the check is a local call).
        comeBackLater()
        repeat(20) { app.idle(48); Thread.sleep(50) }
        assertFalse(app.shows("Nueva versión 1.3"))

        // The same version made mandatory ignores the postponement and offers no way out.
        StubServer.publishRelease(4, "1.3", apk, mandatory = true)
        comeBackLater()
        app.waitFor("Nueva versión 1.3")
        assertFalse(app.shows("Más tarde"))
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        app.idle(200)
        assertTrue(app.shows("Nueva versión 1.3") && app.shows("Actualizar"))
    }

    @Test
    fun refusesDownloadNotMatchingPublishedChecksum() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        atSignIn()
        StubServer.publishRelease(4, "1.3", Random(3).nextBytes(20_000), mandatory = false, sha256 = "0".repeat(64))
        comeBackLater()
        app.click("Actualizar")
        app.waitFor("No se pudo actualizar")
        assertTrue(app.shows("No se pudo descargar la actualización. Revisa tu conexión e inténtalo otra vez."))
        assertTrue(app.shows("Reintentar"))
        assertNull(started.peekNextStartedActivity())
        assertFalse(File(context.cacheDir, "updates/galdavik-4.apk").exists())
    }
}
