/*
 * Draws the password reveal button from LoginUiState and sends taps to togglePasswordVisibility;
 * its spoken description and its inner icon both follow passwordVisible, so they flip together
 * whenever that flag changes.
 */
package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galdavik.manager.R
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

/** The reveal toggle: a crossfaded visibility icon inside an icon button. */
@Composable
internal fun PasswordVisibilityIcon(state: LoginUiState, viewModel: LoginViewModel, tint: Color) {
    // The description names what a tap will do, so it says hide while the password is visible, and
    // the button is disabled while a submit is in progress.
    GaldavikIconButton(
        icon = GaldavikIcons.visibility,
        description =
            stringResource(if (state.passwordVisible) R.string.login_hide_password else R.string.login_show_password),
        onClick = viewModel::togglePasswordVisibility,
        tint = tint,
        enabled = !state.isSubmitting,
    ) {
        // Fades over 150 ms between icons; a visible password shows visibilityOff, which matches
        // the hide description.
        Crossfade(targetState = state.passwordVisible, animationSpec = GaldavikMotion.fade(150), label = "eye") { visible ->
            GaldavikIcon(
                icon = if (visible) GaldavikIcons.visibilityOff else GaldavikIcons.visibility,
                tint = tint,
                size = 22.dp,
            )
        }
    }
}
