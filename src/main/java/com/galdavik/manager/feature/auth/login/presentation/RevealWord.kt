package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.tween
import com.galdavik.manager.core.designsystem.brand.HeroReveal
import com.galdavik.manager.core.designsystem.brand.easeEnter

/** Animate the hero word in. */
internal suspend fun revealWord(reveal: HeroReveal) =
    reveal.word.animateTo(1f, tween(600, easing = easeEnter))
