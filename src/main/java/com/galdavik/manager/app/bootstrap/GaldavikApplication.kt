/*
 * Holds one AppContainer per process, built on first access to container.
 */
package com.galdavik.manager.app.bootstrap

import android.app.Application

class GaldavikApplication : Application() {
    internal val container by lazy { AppContainer() }
}
