package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.tween
import com.galdavik.manager.core.designsystem.brand.HeroReveal
import com.galdavik.manager.core.designsystem.brand.easeEnter
import kotlinx.coroutines.delay

/** Waits 360 ms, then animates the second tag to fully shown. */
internal suspend fun revealSecondTag(reveal: HeroReveal) {
    delay(360L)
    // Suspends until the tween ends, so this returns about 910 ms (360 + 550) after starting.
    reveal.tag2.animateTo(1f, tween(550, easing = easeEnter))
}
