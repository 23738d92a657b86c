/*
 * Hands out animation specs and durations that turn into instant snaps, or zero, when the system
 * switches animators off. Each function checks enabled() at call time, so a spec built while
 * animations were on stays animated until it is built again.
 */
package com.galdavik.manager.core.designsystem.theme

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * 品牌動畫系統。所有 Composable 動畫應透過此處取得規格，
 * 以求一致的「彈性 / 平滑」手感，並於使用者關閉系統動畫時自動降級。
 */
object GaldavikMotion {

    // ---- 動畫時長（毫秒） ----
    const val Micro = 150
    const val Entrance = 200
    const val Major = 280

    // ---- 按壓縮放 ----
    const val PressedScale = 0.97f
    /**
     * A lighter press shrink: 0.985 keeps 98.5% of the size, where PressedScale keeps 97%.
     */
    const val PressedScaleSubtle = 0.985f

    /** 品牌平滑緩出 */
    val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

    /** 系統動畫是否啟用（開發者選項「移除動畫」時回傳 false）。 */
    fun enabled(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ValueAnimator.areAnimatorsEnabled() else true

    /** 依系統設定回傳時長；關閉動畫時為 0。 */
    fun duration(ms: Int): Int = if (enabled()) ms else 0

    // ---- 彈簧 ----
    fun <T> snappy(threshold: T? = null): FiniteAnimationSpec<T> =
        if (enabled()) spring(1f, 800f, threshold) else snap()

    /**
     * Uses the same critical damping as snappy but lower stiffness, so it settles more slowly
     * without overshoot.
     */
    fun <T> smooth(threshold: T? = null): FiniteAnimationSpec<T> =
        if (enabled()) spring(1f, 380f, threshold) else snap()

    /**
     * Has the lowest stiffness of the springs that do not bounce, so it settles slowest.
     */
    fun <T> gentle(threshold: T? = null): FiniteAnimationSpec<T> =
        if (enabled()) spring(1f, 220f, threshold) else snap()

    /** 微彈 */
    fun <T> bouncy(threshold: T? = null): FiniteAnimationSpec<T> =
        if (enabled()) spring(0.62f, 420f, threshold) else snap()

    /** 緩出 tween */
    fun <T> fade(durationMillis: Int = Entrance): FiniteAnimationSpec<T> =
        if (enabled()) tween(durationMillis, easing = EaseOut) else snap()
}
