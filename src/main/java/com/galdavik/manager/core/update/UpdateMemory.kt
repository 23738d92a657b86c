package com.galdavik.manager.core.update

/**
 * Process-wide update bookkeeping: when the last silent check started (epoch millis, 0 = never)
 * and the versionCode the user postponed with «Más tarde». Both are lost with the process.
 */
internal object UpdateMemory {
    var lastCheck: Long = 0L
    var postponed: Int? = null
}
