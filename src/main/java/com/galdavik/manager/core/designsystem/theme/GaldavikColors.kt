package com.galdavik.manager.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Galdavik 시맨틱 색 계약. 화면 코드는 색을 하드코딩하지 않고 이 계약만 참조한다.
 * 신규 색 추가 시 [GaldavikPalette] + 이 계약을 함께 확장.
 */
@Immutable
data class GaldavikColors(
    // ── 프라이머리 ──────────────────────────────────────
    val primary: Color = GaldavikPalette.blue,              // CTA/액센트
    val primaryPressed: Color = GaldavikPalette.bluePress,
    val onPrimary: Color = GaldavikPalette.white,           // 프라이머리 위 텍스트
    val deep: Color = GaldavikPalette.deep,                 // 진한 톤
    // ── surface 위계 ────────────────────────────────────
    val background: Color = GaldavikPalette.canvas,         // 앱 바탕
    val surface: Color = GaldavikPalette.white,             // 1st surface
    val surfaceSubtle: Color = GaldavikPalette.canvas,      // 2nd surface
    val tone: Color = GaldavikPalette.tone,                 // soft-tone fill
    val toneStrong: Color = GaldavikPalette.toneStrong,     // pressed/선택 fill
    val textPrimary: Color = GaldavikPalette.ink,           // 헤드라인
    val textBody: Color = GaldavikPalette.text,             // 본문
    val textSecondary: Color = GaldavikPalette.muted,       // caption
    val border: Color = GaldavikPalette.line,               // 구분선
    val disabledFill: Color = Color(0xFFE6ECF3),          // 비활성 CTA/칩 fill
    val disabledContent: Color = Color(0xFF8593A3),       // 비활성 라벨
    // ── Semantic ─────────────────────────────────────────
    val error: Color = GaldavikPalette.red,
    val errorContainer: Color = Color(0xFFFDE8E8),        // error 톤 soft fill
    val success: Color = GaldavikPalette.green,
    val successContainer: Color = Color(0xFFE3F5EF),      // 성공 soft fill
    val accent: Color = Color(0xFF00A3BF),                // 보조 액센트
    val warning: Color = GaldavikPalette.orange,
    val warningContainer: Color = Color(0xFFFFF1E0),      // 경고 soft fill
    val warningContent: Color = Color(0xFFB25E00),        // warningContainer 위 본문 잉크(가독)
    val caution: Color = GaldavikPalette.yellow,            // 주의 액센트
    val primaryLight: Color = lerp(GaldavikPalette.blue, GaldavikPalette.white, 0.12f), // 라이트 프라이머리
    val track: Color = Color(0xFFEDF2F8),                 // Slider 등 비활성 트랙
) {
    /** 프라이머리 그라디언트. 현재 솔리드(primary 단색). */
    val primaryGradient: Brush get() = Brush.verticalGradient(listOf(primary, primary))

    /** 히어로 그라디언트: sceneTop → primary → sceneBottom. */
    val heroGradient: Brush
        get() = Brush.linearGradient(listOf(GaldavikPalette.sceneTop, primary, GaldavikPalette.sceneBottom))
}
