/*
 * Renders a workspace-selection flow from a ContextUiState passed in by the caller, while every
 * user action goes back through ContextViewModel. ContextScreen draws a fixed title and passes the
 * current state to AnimatedContent, which swaps step content per state class. The slide direction
 * comes from comparing rank values of the old and new state. ContextStepContent turns each state
 * variant into messages, skeletons, selection cards, a summary, a confirm button, an error block
 * or a final summary. SelectionCard, SummaryCard and Message are stateless leaf views shared by
 * those branches.
 */
package com.galdavik.manager.feature.context.presentation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.context.model.workspaceRoleLabel
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.components.staggeredEntrance
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.feature.context.data.repository.ContextFailureReason

// Position of a state in the selection flow; decides the slide direction between steps.
private fun rank(state: ContextUiState): Int = when (state) {
    // Idle, SessionLost and Error all rank 0, so moving into them from any later step slides
    // backward. For example, Confirm (4) to Error (0) gives 0 >= 4 false, so direction is -1.
    ContextUiState.Idle,
    ContextUiState.SessionLost,
    is ContextUiState.Error -> 0

    is ContextUiState.Loading -> when (state.step) {
        // Loading is ranked by the step being loaded, so it sits next to the selection it leads
        // to. SelectCompany (1) to Loading(Agencies) (1) compares equal, and the >= in the
        // transition makes equal ranks slide forward.
        ContextStep.Companies -> 0
        ContextStep.Agencies -> 1
        else -> 2
    }

    is ContextUiState.SelectCompany -> 1
    is ContextUiState.SelectAgency -> 2
    is ContextUiState.SelectRole -> 3
    is ContextUiState.Confirm -> 4
    is ContextUiState.Ready -> 5
}

/**
 * Takes the state as its own parameter rather than reading it from viewModel. From viewModel it
 * only reads canSelectContext and passes method references as click handlers.
 */
@Composable
internal fun ContextScreen(
    state: ContextUiState,
    viewModel: ContextViewModel,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing

    // safeDrawing insets are applied before the scroll, so scrolled content never moves under
    // system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.lg, vertical = spacing.xl),
    ) {
        BasicText(
            text = "Espacio de trabajo",
            modifier = Modifier.staggeredEntrance(0),
            style = typography.display.copy(colors.textPrimary),
        )
        Spacer(Modifier.height(spacing.sm))
        // Incoming content starts direction × width/3 away and outgoing content leaves toward
        // -direction × width/4. With width 300 going forward, the new step enters from +100 and
        // the old one exits to -75. contentKey is the state's class, so a new state of the same
        // class recomposes in place without this transition. This includes Loading(Companies) to
        // Loading(Agencies). clip = false lets the sliding content draw outside the bounds while
        // the size changes.
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                val direction = if (rank(targetState) >= rank(initialState)) 1 else -1
                (slideInHorizontally(GaldavikMotion.smooth(IntOffset.VisibilityThreshold)) { width -> direction * width / 3 } + fadeIn(GaldavikMotion.fade())) togetherWith
                    (slideOutHorizontally(GaldavikMotion.smooth(IntOffset.VisibilityThreshold)) { width -> -direction * width / 4 } + fadeOut(GaldavikMotion.fade(150))) using
                    SizeTransform(clip = false)
            },
            label = "Galdavik context step",
            contentKey = { it::class },
        ) { step ->
            ContextStepContent(step, viewModel)
        }
        // Given the variants covered by rank, this shows the button only for SelectCompany,
        // SelectAgency, SelectRole, Confirm and Error, and only when canSelectContext is true. It
        // checks the live state rather than the animated step, so the button appears or disappears
        // at once and does not wait for the slide.
        if (viewModel.canSelectContext &&
            state !is ContextUiState.Idle &&
            state !is ContextUiState.Loading &&
            state !is ContextUiState.SessionLost &&
            state !is ContextUiState.Ready
        ) {
            Spacer(Modifier.height(spacing.lg))
            GaldavikSecondaryButton(
                text = "Ir a Asistencias",
                onClick = viewModel::continueToAttendance,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Maps each ContextUiState variant to its content. The when covers every variant, so adding a
 * variant will not compile until a branch is added here.
 */
@Composable
private fun ContextStepContent(
    state: ContextUiState,
    viewModel: ContextViewModel,
) {
    val spacing = GaldavikDesignSystem.spacing

    Column(modifier = Modifier.fillMaxWidth()) {
        when (state) {
            ContextUiState.Idle,
            is ContextUiState.Loading -> {
                // Idle and Loading share one skeleton layout and differ only in this line of text.
                Message(
                    if (state is ContextUiState.Loading) "Consultando tu espacio de trabajo…"
                    else "Preparando tu espacio de trabajo.",
                )
                Spacer(Modifier.height(spacing.lg))
                // Always draws three 72dp placeholders, whatever the number of items that later
                // arrive.
                repeat(3) {
                    SkeletonBlock(Modifier.fillMaxWidth().height(72.dp), GaldavikDesignSystem.shapes.card)
                    Spacer(Modifier.height(spacing.sm))
                }
            }

            is ContextUiState.SelectCompany -> {
                Message("Selecciona una empresa disponible.")
                Spacer(Modifier.height(spacing.lg))
                // An empty list shows this block, and the forEachIndexed below then draws nothing.
                if (state.companies.isEmpty()) {
                    GaldavikStateBlock(
                        icon = GaldavikIcons.building,
                        title = "Sin empresas",
                        detail = "No hay empresas disponibles para esta cuenta.",
                    )
                }
                state.companies.forEachIndexed { index, company ->
                    SelectionCard(
                        title = company.name,
                        index = index,
                        onClick = remember(viewModel, company) { { viewModel.selectCompany(company) } },
                    )
                    Spacer(Modifier.height(spacing.sm))
                }
            }

            is ContextUiState.SelectAgency -> {
                // Repeats the company picked in the previous step above the agency prompt.
                Message(state.company.name)
                Spacer(Modifier.height(spacing.xs))
                Message("Selecciona una sede disponible.")
                Spacer(Modifier.height(spacing.lg))
                if (state.agencies.isEmpty()) {
                    GaldavikStateBlock(
                        icon = GaldavikIcons.building,
                        title = "Sin sedes",
                        detail = "No hay sedes disponibles para esta empresa.",
                    )
                }
                // The index gives each card its own entrance position, so cards appear in list
                // order.
                state.agencies.forEachIndexed { index, agency ->
                    SelectionCard(
                        title = agency.name,
                        index = index,
                        onClick = remember(viewModel, agency) { { viewModel.selectAgency(agency) } },
                    )
                    Spacer(Modifier.height(spacing.sm))
                }
            }

            is ContextUiState.SelectRole -> {
                Message("Selecciona una experiencia disponible.")
                Spacer(Modifier.height(spacing.lg))
                SummaryCard(state.company.name, state.agency.name)
                Spacer(Modifier.height(spacing.lg))
                // Roles have no empty-state block, so an empty list shows only the prompt and
                // SummaryCard.
                state.roles.forEachIndexed { index, role ->
                    SelectionCard(
                        title = workspaceRoleLabel(role),
                        index = index,
                        onClick = remember(viewModel, role) { { viewModel.selectRole(role) } },
                    )
                    Spacer(Modifier.height(spacing.sm))
                }
            }

            is ContextUiState.Confirm -> {
                Message("Confirma tu espacio de trabajo.")
                Spacer(Modifier.height(spacing.lg))
                SummaryCard(state.company.name, state.agency.name)
                Spacer(Modifier.height(spacing.lg))
                // The only action at this step is resolve. The entrance position 1 follows the
                // SummaryCard's 0.
                GaldavikPrimaryButton(
                    text = "Entrar como ${workspaceRoleLabel(state.role)}",
                    onClick = viewModel::resolve,
                    modifier = Modifier.fillMaxWidth().staggeredEntrance(1),
                    trailingIcon = GaldavikIcons.forward,
                )
            }

            is ContextUiState.Error -> {
                // Every ContextFailureReason maps to one fixed message. Because the when is an
                // expression, a new reason must get a branch here.
                val message = when (state.reason) {
                    ContextFailureReason.Forbidden -> "No tienes permiso para esta experiencia."
                    ContextFailureReason.Unavailable -> "La empresa o sede ya no está disponible."
                    ContextFailureReason.InvalidSelection -> "Revisa la selección e inténtalo nuevamente."
                    ContextFailureReason.Connection -> "No se pudo conectar. Revisa tu conexión."
                    ContextFailureReason.Server -> "GALDAVIK no está disponible por ahora."
                    ContextFailureReason.CsrfInvalid -> "La sesión de seguridad expiró. Inténtalo nuevamente."
                    ContextFailureReason.InvalidResponse -> "No se pudo preparar el espacio de trabajo."
                    ContextFailureReason.SessionLost -> "Tu sesión expiró."
                }
                // Connection failures get the offline icon and all other reasons get the error
                // icon. Every error offers the same retry action.
                GaldavikStateBlock(
                    icon = if (state.reason == ContextFailureReason.Connection) GaldavikIcons.offline else GaldavikIcons.error,
                    title = "Algo no salió bien",
                    detail = message,
                    tone = GaldavikTone.Warning,
                ) {
                    GaldavikSecondaryButton(
                        text = "Reintentar",
                        onClick = viewModel::retry,
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = GaldavikIcons.refresh,
                    )
                }
            }

            is ContextUiState.Ready -> {
                // Ready can arrive with a null context. The identity line is still shown, and the
                // work details fall back to a notice.
                Message(
                    if (state.context != null) "Contexto confirmado por GALDAVIK."
                    else "Sin contexto laboral validado.",
                )
                Spacer(Modifier.height(spacing.lg))
                // joinToString uses ", " as separator, so an empty role list leaves only
                // "Identidad: ".
                Message("Identidad: ${state.identity.platformRoles.joinToString()}")
                Spacer(Modifier.height(spacing.xs))
                // The let block ends in a Message call that returns Unit, so the elvis fallback
                // runs only when context is null. In that case attendanceNotice is shown, or the
                // default text when that is null too.
                state.context?.let { context ->
                    Message("Experiencia: ${workspaceRoleLabel(context.role)}")
                    Spacer(Modifier.height(spacing.xs))
                    Message("${context.company.name} · ${context.agency.name}")
                } ?: Message(
                    state.attendanceNotice
                        ?: "Sin sede o jornada asignada.",
                )
            }

            // SessionLost shows text only, and ContextScreen also hides the secondary button for
            // it.
            ContextUiState.SessionLost ->
                Message("Tu sesión expiró. Inicia sesión nuevamente.")
        }
    }
}

/**
 * One tappable row per company, agency or role. galdavikClickable comes before clip, background
 * and border, so the press scale and the click shape cover the whole card. Padding comes last, so
 * only the content is inset.
 */
@Composable
private fun SelectionCard(
    title: String,
    index: Int,
    onClick: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val shape = GaldavikDesignSystem.shapes.card
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .staggeredEntrance(index + 1)
            .galdavikClickable(
                shape = shape,
                pressedScale = 0.985f,
                onClick = onClick,
            )
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(GaldavikDesignSystem.spacing.md),
        horizontalArrangement = Arrangement.spacedBy(GaldavikDesignSystem.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 44dp badge tinted with primary at 8% alpha. It shows the building icon for every card,
        // including role cards.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(GaldavikDesignSystem.shapes.control)
                .background(colors.primary.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            GaldavikIcon(GaldavikIcons.building, tint = colors.primary, size = 22.dp)
        }
        // weight(1f) gives the title all the remaining width, which keeps the chevron pinned to
        // the end.
        BasicText(
            text = title,
            modifier = Modifier.weight(1f),
            style = GaldavikDesignSystem.typography.subtitle.copy(colors.textPrimary),
        )
        GaldavikIcon(GaldavikIcons.chevronRight, tint = colors.textSecondary, size = 22.dp)
    }
}

/**
 * Shows the chosen company and agency on the hero gradient, with text in onPrimary. The company
 * sits smaller at 88% alpha above the agency.
 */
@Composable
private fun SummaryCard(company: String, agency: String) {
    val colors = GaldavikDesignSystem.colors
    val shape = GaldavikDesignSystem.shapes.large
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .staggeredEntrance(0)
            .clip(shape)
            .background(colors.heroGradient)
            .padding(GaldavikDesignSystem.spacing.md),
        horizontalArrangement = Arrangement.spacedBy(GaldavikDesignSystem.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits on onPrimary at 18% alpha so it stays readable on the gradient.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(GaldavikDesignSystem.shapes.card)
                .background(colors.onPrimary.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            GaldavikIcon(GaldavikIcons.building, tint = colors.onPrimary, size = 26.dp)
        }
        Column {
            BasicText(
                text = company,
                style = GaldavikDesignSystem.typography.bodySmall.copy(colors.onPrimary.copy(alpha = 0.88f)),
            )
            BasicText(
                text = agency,
                style = GaldavikDesignSystem.typography.subtitle.copy(colors.onPrimary),
            )
        }
    }
}

/**
 * Shared secondary-colour body text used for every status and prompt line in the flow.
 */
@Composable
private fun Message(text: String) {
    BasicText(text, style = GaldavikDesignSystem.typography.body.copy(GaldavikDesignSystem.colors.textSecondary))
}
