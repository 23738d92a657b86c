/*
 * Draws the home dashboard for a signed-in shell identity. At the top is a branded header with a
 * time-based Spanish greeting, the short name, today's date and agency details, laid over an
 * animated tile mosaic. Below it come an attendance call-to-action card, four quick-access tiles
 * in two rows and, only when a products callback is given, a products card. Navigation goes back
 * to the caller through the callback parameters. The only state is remembered values: greeting,
 * date, mosaic and animation start time. Each block gets a rising staggeredEntrance index, while
 * mosaicDensity and mosaicDelay give buildMosaic each cell's tile chance and pop delay.
 */
package com.galdavik.manager.feature.home.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.role
import androidx.compose.foundation.layout.BoxWithConstraints

import com.galdavik.manager.core.designsystem.brand.BrandSceneBox
import com.galdavik.manager.core.designsystem.brand.BrandMosaic
import com.galdavik.manager.core.designsystem.brand.buildMosaic
import com.galdavik.manager.core.designsystem.components.staggeredEntrance
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.shell.ModuleIcon
import com.galdavik.manager.shell.ModuleTone
import com.galdavik.manager.shell.ShellIdentity

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil

/**
 * Modifier order matters here: the shadow is drawn first with clip = false so it spreads outside
 * the 26 dp outline, then clip trims the white background to the same corners; putting the shadow
 * after the clip would cut it away. Callers add their padding after this call so it lands inside
 * the white area.
 */
fun Modifier.galdavikCard(): Modifier = this
    .shadow(elevation = 14.dp, shape = RoundedCornerShape(26.dp), clip = false, ambientColor = Color(0x220D2A4D), spotColor = Color(0x330D2A4D))
    .clip(RoundedCornerShape(26.dp))
    .background(Color.White)

/**
 * The requests, correction and absence callbacks default to onOpenMyAttendanceMarks, so a caller
 * that passes only that one still gets three working tiles. A null onOpenProducts removes the
 * whole products section instead of showing a disabled card.
 */
@Composable
internal fun HomeScreen(
    shell: ShellIdentity,
    onOpenProducts: (() -> Unit)?,
    onOpenMyAttendance: () -> Unit,
    onOpenMyAttendanceMarks: () -> Unit,
    onOpenRequests: () -> Unit = onOpenMyAttendanceMarks,
    onOpenCorrection: () -> Unit = onOpenMyAttendanceMarks,
    onOpenAbsence: () -> Unit = onOpenMyAttendanceMarks,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // Computed once and kept by remember, so it does not change while the screen stays composed
    // across an hour boundary. Hours 5–11 give the morning text, 12–18 the afternoon text, and
    // 19–23 and 0–4 fall to the night text; for example 18:59 is afternoon and 19:00 is night.
    val greeting = remember {
        when (LocalTime.now().hour) {
            in 5..11 -> "Buenos días"
            in 12..18 -> "Buenas tardes"
            else -> "Buenas noches"
        }
    }
    // The pattern yields the full weekday, day number and month name in es-PE, where the weekday
    // comes out in lower case; replaceFirstChar capitalizes only that first letter, leaving the
    // month name lower case. Like the greeting, it is fixed for as long as the screen stays
    // composed.
    val today = remember {
        LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", GaldavikLocale)).replaceFirstChar { it.titlecase(GaldavikLocale) }
    }
    // The Box spans the screen and centers the column, which widthIn caps at 600 dp, so on wide
    // screens the content stays a readable strip in the middle. Padding comes after
    // verticalScroll, so the 16 dp side margins are inside the scrolling content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            // BoxWithConstraints is needed to read maxWidth for the cell size. The shadow is drawn
            // before clip, as in galdavikCard.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .staggeredEntrance(0)
                    .shadow(
                        18.dp,
                        RoundedCornerShape(26.dp),
                        clip = false,
                        ambientColor = Color(0x440068D4),
                        spotColor = Color(0x660068D4),
                    )
                    .clip(RoundedCornerShape(26.dp)),
            ) {
                // Pixels per dp, needed to snap the mosaic cell size to whole pixels below.
                val density = LocalDensity.current.density
                val mosaicCols = 8
                val mosaicRows = 4
                // Example: maxWidth 360 dp at density 2.75 is 990 px; 990 / 8 = 123.75, rounded up
                // to 124 px, or about 45.09 dp per cell. Because ceil rounds up, the eight cells
                // span 992 px, never narrower than the box. The mosaic is then four cells, about
                // 180.4 dp, tall, and the 168 dp minimum only applies when the text column is
                // taller than the mosaic.
                val minHeightDp = 168.dp
                // Cell size snapped to whole pixels so the mosaic columns fill the width evenly
                val cellDp = (ceil(maxWidth.value * density / mosaicCols) / density).dp
                // There are no remember keys, and the inputs are constants and a fixed seed, so
                // the mosaic is built once and reused on every recomposition, including width
                // changes.
                val mosaic = remember {
                    buildMosaic(
                        cols = mosaicCols,
                        rows = mosaicRows,
                        seed = 5L,
                        density = { row, col -> mosaicDensity(mosaicCols, row, col) },
                        delay = { row, col -> mosaicDelay(mosaicCols, row, col) },
                    )
                }
                // Captured once so recompositions do not move the start time; it is null when
                // GaldavikMotion.enabled() is false, and that null is what BrandMosaic receives as
                // popAt.
                val mosaicStart = remember {
                    if (GaldavikMotion.enabled()) System.currentTimeMillis() else null
                }
                BrandSceneBox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minHeightDp),
                ) {
                    // Width fills the header and height is cellDp times the row count, so cell
                    // height matches the pixel-snapped cell width.
                    BrandMosaic(
                        cells = mosaic,
                        cols = mosaicCols,
                        rows = mosaicRows,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cellDp * mosaicRows),
                        popAt = mosaicStart,
                        true,
                        true,
                    )
                    Column(
                        modifier = Modifier
                            .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 18.dp),
                    ) {
                        BasicText(
                            text = "$greeting,",
                            style = typography.subtitle.copy(color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp),
                        )
                        // Limited to one ellipsized line so a long name cannot push the date and
                        // agency chip further down the header.
                        BasicText(
                            text = shell.shortName,
                            style = typography.hero.copy(color = Color.White),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        BasicText(
                            text = today,
                            style = typography.bodySmall.copy(color = Color.White.copy(alpha = 0.85f)),
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.16f))
                                .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            GaldavikIcon(Icons.Rounded.Storefront, tint = Color.White, size = 16.dp)
                            Spacer(Modifier.width(6.dp))
                            // listOfNotNull drops a missing agencyName or experienceLabel, so one
                            // value shows alone without a separator, two show as "A · B", and both
                            // missing leave the chip with only its icon.
                            BasicText(
                                text = listOfNotNull(shell.agencyName, shell.experienceLabel).joinToString(" · "),
                                style = typography.bodySmall.copy(color = Color.White),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The attendance card uses entrance index 1, right after the header's 0.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .staggeredEntrance(1)
                    .galdavikCard()
                    .padding(18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ModuleIcon(Icons.Rounded.LocationOn, ModuleTone.Green, size = 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        BasicText(
                            text = "Marcar asistencia",
                            style = typography.title.copy(color = colors.textPrimary, fontSize = 19.sp),
                        )
                        BasicText(
                            text = "Entrada, refrigerio o salida con tu ubicación y una foto.",
                            style = typography.bodySmall.copy(color = colors.textSecondary),
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // This button calls onOpenMyAttendance, the only entry to marking; the tiles below
                // use the other callbacks.
                GaldavikPrimaryButton(
                    text = "Ir a marcar",
                    onClick = onOpenMyAttendance,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = GaldavikIcons.forward,
                )
            }
            // SectionLabel's 24 dp top padding provides the gap above each section, so no Spacer
            // goes before it.
            SectionLabel("Asistencia", modifier = Modifier.staggeredEntrance(2))
            // weight(1f) on both tiles gives them equal widths with a 12 dp gap, and Alignment.Top
            // keeps their tops level when one title wraps to two lines and makes that tile taller.
            Row(
                modifier = Modifier.fillMaxWidth().staggeredEntrance(3),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                QuickTile(
                    vector = Icons.Rounded.CalendarMonth,
                    tone = ModuleTone.Blue,
                    title = "Mis marcaciones",
                    detail = "Tu calendario",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenMyAttendanceMarks,
                )
                QuickTile(
                    vector = Icons.Rounded.Inbox,
                    tone = ModuleTone.Yellow,
                    title = "Mis solicitudes",
                    detail = "En revisión y resueltas",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenRequests,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth().staggeredEntrance(4),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                QuickTile(
                    vector = Icons.Rounded.EditCalendar,
                    tone = ModuleTone.Cyan,
                    title = "Corregir marcación",
                    detail = "Olvidé o me equivoqué",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenCorrection,
                )
                QuickTile(
                    vector = Icons.Rounded.EventBusy,
                    tone = ModuleTone.Orange,
                    title = "Justificar ausencia",
                    detail = "Con foto o imagen",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenAbsence,
                )
            }
            // When this block is skipped, entrance indices 5 and 6 are simply not used.
            if (onOpenProducts != null) {
                SectionLabel("Gestión de tu sede", modifier = Modifier.staggeredEntrance(5))
                // galdavikClickable comes before galdavikCard and is given the same 26 dp shape,
                // so its pressed effect follows the card outline. The semantics merge turns the
                // icon and both texts into a single button node for accessibility.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .staggeredEntrance(6)
                        .galdavikClickable(shape = RoundedCornerShape(26.dp), pressedScale = 0.985f, onClick = onOpenProducts)
                        .galdavikCard()
                        .semantics(mergeDescendants = true) { role = Role.Button }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ModuleIcon(GaldavikIcons.products, ModuleTone.Deep, size = 46.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        BasicText(
                            text = "Productos",
                            style = typography.subtitle.copy(color = colors.textPrimary),
                        )
                        BasicText(
                            text = "Catálogo, precios y stock de tu sede.",
                            style = typography.bodySmall.copy(color = colors.textSecondary),
                        )
                    }
                    // The chevron is only a visual cue; the tap is handled by the whole Row.
                    GaldavikIcon(GaldavikIcons.chevronRight, tint = colors.textSecondary.copy(alpha = 0.7f))
                }
            }
            // Bottom space so the last card's shadow is not cut off at the scroll end.
            Spacer(Modifier.height(28.dp))
        }
    }
}

@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        modifier = modifier.padding(start = 4.dp, top = 24.dp, bottom = 10.dp),
        style = GaldavikDesignSystem.typography.subtitle.copy(color = GaldavikDesignSystem.colors.textPrimary),
    )
}

/**
 * The modifier has no default because each caller passes weight(1f) from its Row scope. Each tile
 * is at least 128 dp tall, its title can wrap to two lines without an ellipsis, and the detail is
 * cut to one ellipsized line. Modifier order and semantics match the products card in HomeScreen.
 */
@Composable
private fun QuickTile(
    vector: ImageVector,
    tone: ModuleTone,
    title: String,
    detail: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Column(
        modifier = modifier
            .heightIn(min = 128.dp)
            .galdavikClickable(shape = RoundedCornerShape(26.dp), pressedScale = 0.985f, onClick = onClick)
            .galdavikCard()
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(16.dp),
    ) {
        ModuleIcon(vector, tone, size = 42.dp)
        Spacer(Modifier.height(18.dp))
        BasicText(
            text = title,
            style = typography.label.copy(color = colors.textPrimary, fontSize = 15.sp),
            maxLines = 2,
        )
        BasicText(
            text = detail,
            style = typography.bodySmall.copy(color = colors.textSecondary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Only a top-right triangle of tiles is visible. With 8 columns: row 0 shows cols 5–7, row 1 cols
 * 6–7, row 2 col 7, and row 3 is fully transparent. Tile chance falls from 0.85 to 0.60 going down.
 */
private fun mosaicDensity(cols: Int, row: Int, col: Int): Float = when {
    row == 0 && col >= cols - 3 -> 0.85f
    row == 1 && col >= cols - 2 -> 0.70f
    row == 2 && col == cols - 1 -> 0.60f
    else -> 0f
}

/**
 * Delay grows by 60 per column toward the left and per row downward, with 120 as the floor. With
 * 8 columns: row 0, col 7 gives 120; row 0, col 0 gives 540; row 3, col 0 gives 720.
 */
private fun mosaicDelay(cols: Int, row: Int, col: Int): Float = 60f * (cols - 1 - col + row) + 120f

/**
 * Used both for the date pattern and for titlecasing, so weekday and month names and the
 * capitalization follow Spanish rules no matter what the device locale is.
 */
private val GaldavikLocale = Locale.forLanguageTag("es-PE")
