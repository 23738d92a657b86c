package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.tween
import com.galdavik.manager.core.designsystem.brand.HeroReveal
import com.galdavik.manager.core.designsystem.brand.easeEnter
import kotlinx.coroutines.delay

/** Waits 280 ms, then animates the first tag to fully shown. */
internal suspend fun revealFirstTag(reveal: HeroReveal) {
    delay(280L)
    // Suspends until the tween ends, so this returns about 830 ms (280 + 550) after starting.
    reveal.tag1.animateTo(1f, tween(550, easing = easeEnter))
}
