package com.galdavik.manager

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppDriver()

    @After fun tearDown() = app.close()

    @Test
    fun startsOnSignIn() {
        app.launch()
        app.idle(3000)
        println("TEXTS: " + app.texts())
        app.waitFor("Iniciar sesión")
    }
}
