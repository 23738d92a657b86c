package com.galdavik.manager

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    private val app = AppDriver()

    @After fun tearDown() = app.close()

    private fun step(name: String, action: () -> Unit) {
        com.galdavik.stubs.device.DeviceStandIn.gpsFix(app.activity)
        val r = runCatching(action)
        app.idle(800); Thread.sleep(400)
        println("== $name ${r.exceptionOrNull()?.message?.take(80) ?: "ok"}\n   " + app.texts())
    }

    @Test
    fun explore() {
        app.launch()
        app.tap("Abriendo GALDAVIK. Toca para continuar.")
        app.type("Correo electrónico", "cajero@manager.example")
        app.type("Contraseña", "Cajero#2024")
        app.click("Iniciar sesión")
        app.waitFor("Ir a marcar")
        step("ir a marcar") { app.click("Ir a marcar") }
        step("wait") { }
        step("iniciar") { app.click("Iniciar jornada") }
        step("wait") { }
        step("marcar") { com.galdavik.stubs.device.DeviceStandIn.gpsFix(app.activity); app.click("MARCAR ENTRADA") }
        step("wait") { }
        step("wait") { }
        step("capturar") { app.click("Capturar fotografía") }
        step("wait") { }
        step("confirmar") { app.click("Confirmar foto") }
        step("wait") { }
        step("wait") { }
        step("wait") { }
    }
}
