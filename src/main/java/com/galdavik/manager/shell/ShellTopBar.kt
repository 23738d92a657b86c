/*
 * Draws a fixed-height bar from a ShellIdentity and two callbacks, and holds no state of its own.
 * The caller picks the leading action: passing a non-null onBack swaps the menu button for a back
 * button. The two text lines are both derived from the same nullable identity fields, so the
 * subtitle avoids repeating whatever the title already shows.
 */
package com.galdavik.manager.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem

/**
 * The workspace bar: the menu button, or a back button when [onBack] is given, beside the current
 * workplace (location, else company) and the role the user works as.
 */
@Composable
internal fun ShellTopBar(
    shell: ShellIdentity,
    onMenu: () -> Unit,
    onBack: (() -> Unit)?,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onBack takes precedence, so while it is non-null this bar never calls onMenu.
        if (onBack != null) {
            // The texts "Volver" and "Abrir menú" are the content descriptions that the UI tests
            // find and click.
            GaldavikIconButton(icon = GaldavikIcons.back, description = "Volver", onClick = onBack)
        } else {
            GaldavikIconButton(icon = GaldavikIcons.menu, description = "Abrir menú", onClick = onMenu)
        }
        Spacer(Modifier.width(4.dp))
        // Weight 1f gives the texts all the width left after the button and spacer, which is what
        // lets long names end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back from agencyName to companyName to "GALDAVIK", and it is marked
            // as a heading for screen readers.
            BasicText(
                text = shell.agencyName ?: shell.companyName ?: "GALDAVIK",
                modifier = Modifier.semantics { heading() },
                style = typography.subtitle.copy(color = colors.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The company joins the subtitle only when an agency took the title. For example,
            // agency "Sede Miraflores", company "Bodegas Andinas" and role "Administrador de Sede"
            // give "Bodegas Andinas · Administrador de Sede". With no agency, the result is just
            // "Administrador de Sede". With neither company nor role, it is an empty line.
            BasicText(
                text = listOfNotNull(shell.companyName.takeIf { shell.agencyName != null }, shell.experienceLabel)
                    .joinToString(" · "),
                style = typography.bodySmall.copy(color = colors.textSecondary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
