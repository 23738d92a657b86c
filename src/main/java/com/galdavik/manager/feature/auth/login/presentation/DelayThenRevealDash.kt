/*
 * Runs the dash stage of the hero reveal as one suspending sequence, so the caller resumes only
 * after both the wait and the tween finish.
 */
package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.tween
import com.galdavik.manager.core.designsystem.brand.HeroReveal
import com.galdavik.manager.core.designsystem.brand.easeSpring
import kotlinx.coroutines.delay

/** After a short delay, animate the dash in. */
internal suspend fun delayThenRevealDash(reveal: HeroReveal) {
    delay(220)
    reveal.dash.animateTo(1f, tween(500, easing = easeSpring))
}
