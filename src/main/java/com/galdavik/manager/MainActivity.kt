/*
 * Starts the Compose UI by drawing edge to edge, asking for dark bar icons on light bars, and
 * rendering AppRoot inside GaldavikTheme.
 */
package com.galdavik.manager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowInsetsControllerCompat
import com.galdavik.manager.app.bootstrap.AppRoot
import com.galdavik.manager.core.designsystem.theme.GaldavikTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs after enableEdgeToEdge, so these icon settings replace whatever appearance that
        // call chose.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        setContent { GaldavikTheme { AppRoot() } }
    }
}
