/*
 * Draws the workspace navigation drawer and filters its entries by a free-text search. ShellDrawer
 * keeps only the search query itself; the selection, the attendance fold state, the logout state
 * and the open progress all come from the caller, and each tap is reported back through the
 * on-callbacks. navGroups builds the groups once per products flag, fold normalizes both the query
 * and each item's text before matching, and NavRow draws one entry and marks it as current. The
 * slide-in effect reads openProgress while the layer draws.
 */
package com.galdavik.manager.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikAnimatedMessage
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikTextField
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.shell.navigation.WorkspaceDestination
import java.text.Normalizer

/**
 * The workspace menu: who is signed in and where, the modules as searchable groups (Products only
 * with a products context; the attendance group folds), change of context and log out.
 */
@Composable
internal fun ShellDrawer(
    shell: ShellIdentity,
    selected: WorkspaceDestination,
    logoutState: LogoutState,
    attendanceExpanded: Boolean,
    openProgress: () -> Float,
    onClose: () -> Unit,
    onToggleAttendance: () -> Unit,
    onSelect: (WorkspaceDestination) -> Unit,
    onLogout: () -> Unit,
    onChangeContext: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // The query lives only in this composition, so it is lost whenever the drawer leaves
    // composition.
    var query by remember { mutableStateOf("") }
    // The groups are rebuilt only when the products flag flips, not on each recomposition.
    val groups = remember(shell.productsContext != null) { navGroups(shell.productsContext != null) }
    // Example: the query " Marcación  foto" folds to lower case without accents and splits into
    // marcacion and foto, with the blank pieces dropped. An empty query yields no terms, and all
    // over no terms is true, so every item is kept.
    val terms = fold(query).split(' ').filter { it.isNotBlank() }
    // While searching, every group shows its matching items, folded or not.
    val shown = groups
        .map { group -> group to group.items.filter { item -> terms.all { it in fold("${item.title} ${item.subtitle.orEmpty()} ${item.keywords}") } } }
        .filter { (_, items) -> items.isNotEmpty() }
    // openProgress is called inside the graphicsLayer block rather than during composition, so
    // changes to its value are applied when the layer draws.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            // The content trails the panel slightly while it slides in.
            .graphicsLayer {
                // At p = 0 the content is at 0.4 alpha and 24 dp to the left; at p = 0.5 it is at
                // 0.7 alpha and 12 dp to the left; at p = 1 it is fully opaque and in place.
                val p = openProgress()
                alpha = 0.4f + 0.6f * p
                translationX = -(1f - p) * 24.dp.toPx()
            },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ModuleIcon(GaldavikIcons.building, ModuleTone.Deep, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // trim drops the space left over when either name is empty, so a first name alone
                // shows without a trailing space.
                BasicText(
                    text = "${shell.identity.firstName} ${shell.identity.lastName}".trim(),
                    style = typography.subtitle.copy(color = colors.textPrimary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The agency name takes precedence over the company name, and null parts are
                // dropped before joining, so with only an experience label the line holds just
                // that label.
                BasicText(
                    text = listOfNotNull(shell.agencyName ?: shell.companyName, shell.experienceLabel).joinToString(" · "),
                    style = typography.bodySmall.copy(color = colors.textSecondary),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            GaldavikIconButton(icon = GaldavikIcons.close, description = "Cerrar", onClick = onClose)
        }
        Spacer(Modifier.height(14.dp))
        GaldavikTextField(
            value = query,
            onValueChange = { query = it },
            label = "Buscar",
            placeholder = "Buscar en el menú",
            leadingContent = { tint -> GaldavikIcon(GaldavikIcons.search, tint = tint, size = 20.dp) },
        )
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // shown can be empty only while search terms are present, because the attendance group
            // always has items; the message echoes the trimmed query.
            if (shown.isEmpty()) {
                BasicText(
                    text = "Sin resultados para «${query.trim()}».",
                    modifier = Modifier.padding(vertical = 16.dp, horizontal = 4.dp),
                    style = typography.body.copy(color = colors.textSecondary),
                )
            }
            // Keying by group.key keeps each group's chevron animation and visibility state with
            // that group when filtering removes a group before it.
            shown.forEach { (group, items) -> key(group.key) {
                val label = group.label
                // An unlabeled group is always listed flat; a labeled group folds behind a header
                // row that calls onToggleAttendance, and in navGroups only the attendance group
                // has a label.
                if (label == null) {
                    items.forEach { NavRow(it, selected, onSelect) }
                } else {
                    // Any search term forces the group open, so matches are never hidden inside a
                    // folded group.
                    val expanded = attendanceExpanded || terms.isNotEmpty()
                    // The chevron turns from 0 to 180 degrees when the group opens and back when
                    // it closes.
                    val turn by animateFloatAsState(if (expanded) 180f else 0f, GaldavikMotion.smooth(), label = "Galdavik group chevron")
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .galdavikClickable(shape = GaldavikDesignSystem.shapes.control, onClick = onToggleAttendance)
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(
                            text = label,
                            modifier = Modifier.weight(1f),
                            style = typography.overline.copy(color = colors.textSecondary),
                        )
                        GaldavikIcon(GaldavikIcons.expandMore, tint = colors.textSecondary, modifier = Modifier.rotate(turn), size = 20.dp)
                    }
                    // Opening fades and expands together; closing uses a shorter fade while the
                    // group shrinks.
                    AnimatedVisibility(
                        visible = expanded,
                        enter = fadeIn(GaldavikMotion.fade()) + expandVertically(GaldavikMotion.smooth()),
                        exit = fadeOut(GaldavikMotion.fade(GaldavikMotion.Micro)) + shrinkVertically(GaldavikMotion.smooth()),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            items.forEach { NavRow(it, selected, onSelect) }
                        }
                    }
                }
            } }
        }
        Spacer(Modifier.height(8.dp))
        GaldavikSecondaryButton(
            text = "Cambiar sede o rol",
            onClick = onChangeContext,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = GaldavikIcons.building,
        )
        Spacer(Modifier.height(8.dp))
        // During Submitting the logout button changes its text and shows its loading state.
        GaldavikSecondaryButton(
            text = if (logoutState == LogoutState.Submitting) "Cerrando sesión…" else "Cerrar sesión",
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            loading = logoutState == LogoutState.Submitting,
            leadingIcon = GaldavikIcons.logout,
        )
        // The failure message shows only in the Failed state; null otherwise lets it animate away.
        GaldavikAnimatedMessage(
            text = if (logoutState == LogoutState.Failed) "No se pudo cerrar sesión. Revisa tu conexión e inténtalo otra vez." else null,
            tone = GaldavikTone.Error,
            topSpacing = 8.dp,
        )
    }
}

@Composable
private fun NavRow(
    item: NavItem,
    selected: WorkspaceDestination,
    onSelect: (WorkspaceDestination) -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // A request detail belongs to the requests entry.
    val current = item.destination == selected ||
        (item.destination == WorkspaceDestination.MyRequests && selected == WorkspaceDestination.RequestDetail)
    val shape = GaldavikDesignSystem.shapes.control
    // The current entry gets the tone background and the primary title color, and is exposed as
    // selected to accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (current) colors.tone else colors.surface)
            .galdavikClickable(shape = shape, onClick = { onSelect(item.destination) })
            .semantics { this.selected = current }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each entry's icon uses the item's own tone at 36 dp, smaller than the 44 dp tile in the
        // header.
        ModuleIcon(item.icon, item.tone, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            BasicText(
                text = item.title,
                style = typography.label.copy(color = if (current) colors.primary else colors.textPrimary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Entries without a subtitle stay a single line.
            item.subtitle?.let {
                BasicText(
                    text = it,
                    style = typography.bodySmall.copy(color = colors.textSecondary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The tag sits in a pill tinted at 14 percent of the item's tone color.
        item.tag?.let {
            BasicText(
                text = it,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(item.tone.color.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                style = typography.overline.copy(color = colors.textPrimary),
            )
        }
    }
}

/** Products is listed only when the workspace grants a products context. */
private fun navGroups(products: Boolean): List<NavGroup> = listOf(
    NavGroup(
        key = "workspace",
        label = null,
        items = listOfNotNull(
            NavItem(WorkspaceDestination.Home, GaldavikIcons.home, ModuleTone.Blue, "Inicio", "inicio resumen panel"),
            if (products) {
                // This entry also carries the Sede tag, the only tag in these groups.
                NavItem(
                    WorkspaceDestination.ProductsManagement, GaldavikIcons.products, ModuleTone.Deep, "Productos",
                    "productos catalogo precios stock inventario", subtitle = "Catálogo, precios y stock", tag = "Sede",
                )
            } else {
                // listOfNotNull drops this null, so without a products context the workspace group
                // holds only Inicio.
                null
            },
        ),
    ),
    NavGroup(
        key = "attendance",
        label = "Asistencia",
        items = listOf(
            NavItem(
                WorkspaceDestination.MyAttendance, GaldavikIcons.attendance, ModuleTone.Green, "Marcar asistencia",
                "marcar asistencia entrada salida refrigerio foto ubicacion gps", subtitle = "Entrada, refrigerio o salida",
            ),
            NavItem(
                WorkspaceDestination.MyAttendanceMarks, GaldavikIcons.attendanceMarks, ModuleTone.Blue, "Mis marcaciones",
                "marcaciones historial calendario semana mes año", subtitle = "Tu calendario",
            ),
            NavItem(
                WorkspaceDestination.MyRequests, Icons.Rounded.Inbox, ModuleTone.Yellow, "Mis solicitudes",
                "solicitudes estado revision documentos", subtitle = "En revisión y resueltas",
            ),
            NavItem(
                WorkspaceDestination.AttendanceCorrection, Icons.Rounded.EditCalendar, ModuleTone.Cyan, "Corregir marcación",
                "corregir correccion olvido error hora", subtitle = "Olvidé o me equivoqué",
            ),
            NavItem(
                WorkspaceDestination.AttendanceAbsence, Icons.Rounded.EventBusy, ModuleTone.Orange, "Justificar ausencia",
                "justificar ausencia falta permiso descanso medico", subtitle = "Con foto o imagen",
            ),
        ),
    ),
)

/** Lower case without accents, so "marcación" is found by "marcacion". */
private fun fold(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
