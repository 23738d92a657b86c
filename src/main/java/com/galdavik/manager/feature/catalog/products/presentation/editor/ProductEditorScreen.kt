/*
 * Renders the product editor entirely from a ProductEditorUiState and sends every user action to
 * ProductEditorViewModel through handler objects built from it, such as ProductEditorSave or
 * ProductEditorNameChange. ProductEditorScreen picks one list item by phase below a fixed header;
 * EditorForm draws the fields, and ImageSection is shared between the form and the partial-success
 * block, so image picking works in both. A picked image goes from the system photo picker through
 * the content resolver into the view model on a coroutine tied to this composition. Form values,
 * errors and phase are never held here; only scroll positions and the loaded preview are
 * remembered locally.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikAnimatedMessage
import com.galdavik.manager.core.designsystem.components.GaldavikChip
import com.galdavik.manager.core.designsystem.components.GaldavikDestructiveButton
import com.galdavik.manager.core.designsystem.components.GaldavikDialog
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTextField
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.presentation.unitText
import com.galdavik.manager.feature.catalog.products.presentation.userMessage
import kotlinx.coroutines.launch

/**
 * Full-screen product editor, chosen by `state.phase`: a skeleton while the categories load, a
 * retry block when they fail, the form while editing or saving, and an outcome block for a partial
 * success or an unknown create. The discard dialog shows on top while `confirmDiscard` is set.
 */
@Composable
fun ProductEditorScreen(
    state: ProductEditorUiState,
    viewModel: ProductEditorViewModel,
    onBack: () -> Unit,
    onContinue: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, which also cancels an image read
    // still running from the picker callback below.
    val scope = rememberCoroutineScope()
    // The picker returns null when the user backs out, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { context.contentResolver.pickProductImage(uri, viewModel) }
    }
    // The picker offers only images, and the form and the partial-success block both receive this
    // same launcher through ImageSection.
    val pickImage = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }

    // The Box stacks the discard dialog over the list, since the dialog is drawn after the
    // LazyColumn.
    Box(Modifier.fillMaxSize()) {
        // imePadding lifts the list above the keyboard so the lower fields stay reachable while
        // typing.
        LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(spacing.lg, spacing.sm, spacing.lg, spacing.xxl)) {
            // The header is emitted in every phase, Closed included, and its title follows
            // isCreate rather than the phase.
            item(key = "header") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GaldavikIconButton(GaldavikIcons.back, "Volver", onBack, iconSize = 20.dp)
                    BasicText(
                        if (state.isCreate) "Nuevo producto" else "Editar producto",
                        style = typography.subtitle.copy(color = colors.textPrimary),
                    )
                }
                Spacer(Modifier.height(spacing.md))
            }
            when {
                // Branch order matters: an Error that arrives after the categories loaded does not
                // match the load-error case, falls through to the form branch and shows its
                // message under the fields instead.
                state.phase == ProductEditorPhase.Loading ->
                    item(key = "loading", content = ComposableSingletonsProductEditorScreen.editorSkeleton)
                // Without categories nothing can be saved, so the only way on is to load them again.
                state.phase == ProductEditorPhase.Error && state.categories.isEmpty() -> item(key = "load-error") {
                    // A Connection failure gets the offline icon; any other reason, a null error
                    // included, gets the generic error icon.
                    GaldavikStateBlock(
                        if (state.error == ProductFailureReason.Connection) GaldavikIcons.offline else GaldavikIcons.error,
                        "No pudimos abrir el formulario",
                        state.error.userMessage(),
                        tone = GaldavikTone.Warning,
                    ) {
                        GaldavikSecondaryButton("Reintentar", ProductEditorRetryLoad(viewModel), Modifier.fillMaxWidth(), leadingIcon = GaldavikIcons.refresh)
                    }
                }
                // Only Continuar is offered here, handing control to onContinue; this block gives
                // no way to submit the create again.
                state.phase == ProductEditorPhase.UnknownCreate -> item(key = "unknown") {
                    GaldavikStateBlock(
                        GaldavikIcons.info,
                        "No sabemos si el producto se creó",
                        state.error.userMessage(),
                        tone = GaldavikTone.Warning,
                    ) {
                        GaldavikPrimaryButton("Continuar", onContinue, Modifier.fillMaxWidth())
                    }
                }
                // The data is stored; only the image is pending. Another image may still be picked
                // before retrying.
                state.phase == ProductEditorPhase.PartialSuccess -> item(key = "partial") {
                    Column {
                        GaldavikMessage("Los datos se guardaron, pero la imagen quedó pendiente. ${state.error.userMessage()}", tone = GaldavikTone.Warning)
                        Spacer(Modifier.height(spacing.lg))
                        ImageSection(state, viewModel, pickImage)
                        Spacer(Modifier.height(spacing.lg))
                        // Reintentar imagen and Continuar are both offered, so the user may leave
                        // with the data saved and the image still pending.
                        GaldavikPrimaryButton("Reintentar imagen", ProductEditorRetryImage(viewModel), Modifier.fillMaxWidth(), leadingIcon = GaldavikIcons.refresh)
                        Spacer(Modifier.height(spacing.sm))
                        GaldavikSecondaryButton("Continuar", onContinue, Modifier.fillMaxWidth())
                    }
                }
                // Closed draws nothing below the header.
                state.phase == ProductEditorPhase.Closed -> Unit
                else -> item(key = "form") { EditorForm(state, viewModel, pickImage) }
            }
        }
        // Tapping outside the dialog and pressing Seguir editando use the same dismiss handler, so
        // the two always behave alike; only Descartar uses ProductEditorDiscard.
        GaldavikDialog(visible = state.confirmDiscard, onDismissRequest = ProductEditorDismissDiscard(viewModel)) {
            BasicText("¿Descartar cambios?", style = typography.subtitle.copy(color = colors.textPrimary))
            Spacer(Modifier.height(spacing.xs))
            BasicText("Los cambios que no guardaste se perderán.", style = typography.body.copy(color = colors.textSecondary))
            Spacer(Modifier.height(spacing.lg))
            GaldavikDestructiveButton("Descartar", ProductEditorDiscard(viewModel), Modifier.fillMaxWidth())
            Spacer(Modifier.height(spacing.sm))
            GaldavikSecondaryButton("Seguir editando", ProductEditorDismissDiscard(viewModel), Modifier.fillMaxWidth())
        }
    }
}

/**
 * The form in Ready, Error, Saving and Success. Fields take edits only in Ready and Error; the
 * barcode and the initial stock are set only on create, because an update carries neither.
 */
@Composable
private fun EditorForm(state: ProductEditorUiState, viewModel: ProductEditorViewModel, onPickImage: () -> Unit) {
    val spacing = GaldavikDesignSystem.spacing
    val form = state.form
    val errors = state.fieldErrors
    // Saving and Success lock every text field and put the save button into its loading form;
    // Ready and Error are the only phases that accept edits.
    val editable = state.phase == ProductEditorPhase.Ready || state.phase == ProductEditorPhase.Error
    val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    Column {
        // Errors are looked up by field key, so a key that differs from the one stored in
        // fieldErrors leaves the field without its message and error state.
        GaldavikTextField(
            value = form.name, onValueChange = ProductEditorNameChange(viewModel), label = "Nombre",
            supportingText = errors["name"], isError = "name" in errors, enabled = editable,
        )
        Spacer(Modifier.height(spacing.md))
        FieldLabel("Categoría")
        // The handler is built once and each chip calls it with its own publicId; when
        // categoryPublicId matches no listed category, no chip shows as selected.
        val categoryChange = ProductEditorCategoryChange(viewModel)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(spacing.xs)) {
            for (category in state.categories) {
                GaldavikChip(category.name, form.categoryPublicId == category.publicId, { categoryChange(category.publicId) })
            }
        }
        // The chip rows have no error slot of their own, so the category and unit errors are drawn
        // below them by FieldError.
        FieldError(errors["category"])
        Spacer(Modifier.height(spacing.md))
        GaldavikTextField(value = form.brand, onValueChange = ProductEditorBrandChange(viewModel), label = "Marca", enabled = editable)
        Spacer(Modifier.height(spacing.md))
        GaldavikTextField(
            value = form.description, onValueChange = ProductEditorDescriptionChange(viewModel), label = "Descripción",
            singleLine = false, enabled = editable,
        )
        Spacer(Modifier.height(spacing.md))
        FieldLabel("Unidad")
        val unitChange = ProductEditorUnitChange(viewModel)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(spacing.xs)) {
            // The chip order follows ProductEditorViewModel.UNITS, and unitText gives each chip
            // its label.
            for (unit in ProductEditorViewModel.UNITS) {
                GaldavikChip(unit.unitText(), form.unit == unit, { unitChange(unit) })
            }
        }
        FieldError(errors["unit"])
        Spacer(Modifier.height(spacing.md))
        GaldavikTextField(
            value = form.price, onValueChange = ProductEditorPriceChange(viewModel), label = "Precio de venta (S/)",
            supportingText = errors["price"], isError = "price" in errors, enabled = editable, keyboardOptions = decimal,
        )
        Spacer(Modifier.height(spacing.md))
        // On edit the barcode is shown but can never be edited, whatever the phase.
        GaldavikTextField(
            value = form.barcode, onValueChange = ProductEditorBarcodeChange(viewModel), label = "Código de barras",
            enabled = editable && state.isCreate,
        )
        // On edit the initial stock field is left out entirely rather than disabled.
        if (state.isCreate) {
            Spacer(Modifier.height(spacing.md))
            GaldavikTextField(
                value = form.initialStock, onValueChange = ProductEditorInitialStockChange(viewModel), label = "Stock inicial",
                supportingText = errors["initialStock"], isError = "initialStock" in errors, enabled = editable, keyboardOptions = decimal,
            )
        }
        Spacer(Modifier.height(spacing.md))
        GaldavikTextField(
            value = form.minimumStock, onValueChange = ProductEditorMinimumStockChange(viewModel), label = "Stock mínimo (opcional)",
            supportingText = errors["minimumStock"], isError = "minimumStock" in errors, enabled = editable, keyboardOptions = decimal,
        )
        Spacer(Modifier.height(spacing.lg))
        ImageSection(state, viewModel, onPickImage)
        // The form-wide error appears only in the Error phase; null in every other phase lets the
        // message animate away.
        GaldavikAnimatedMessage(
            if (state.phase == ProductEditorPhase.Error) state.error.userMessage() else null,
            tone = GaldavikTone.Error,
            topSpacing = spacing.md,
        )
        Spacer(Modifier.height(spacing.lg))
        // Because loading is the inverse of editable, the button shows as busy in Saving and also
        // in Success.
        GaldavikPrimaryButton(
            if (state.isCreate) "Crear producto" else "Guardar cambios",
            ProductEditorSave(viewModel),
            Modifier.fillMaxWidth(),
            loading = !editable,
        )
    }
}

/**
 * The stored image (edit only) while unchanged, a note for a picked or removed one, and the pick
 * and remove buttons.
 */
@Composable
private fun ImageSection(state: ProductEditorUiState, viewModel: ProductEditorViewModel, onPickImage: () -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    val shape = RoundedCornerShape(12.dp)
    // product is null on create, so the preview keys are null and the stored-image case of
    // hasImage gives false.
    val product = (state.mode as? ProductEditorMode.Edit)?.product
    // The preview starts as null and is reloaded from viewModel.currentImage whenever the product
    // or its stored image reference changes; until the load returns, the placeholder icon shows.
    val current by produceState<ImageBitmap?>(null, product?.publicId, product?.image) {
        value = viewModel.currentImage()
    }
    val change = state.imageChange
    // Example: on create with Unchanged there is no product, so hasImage is false, the button
    // reads Elegir imagen and no remove button appears.
    val hasImage = when (change) {
        ProductImageChange.Unchanged -> product?.image != null
        is ProductImageChange.Replace -> true
        ProductImageChange.Delete -> false
    }
    // PartialSuccess is included so that a different image can be picked before Reintentar imagen;
    // in Saving, Success and every other phase both image buttons are disabled.
    val canPick = state.phase == ProductEditorPhase.Ready || state.phase == ProductEditorPhase.Error ||
        state.phase == ProductEditorPhase.PartialSuccess
    Column {
        FieldLabel("Imagen")
        Box(
            Modifier.fillMaxWidth().height(180.dp).clip(shape).background(colors.surfaceSubtle).border(1.dp, colors.border, shape),
            contentAlignment = Alignment.Center,
        ) {
            val bitmap = current
            // The size is rounded up to whole kilobytes: 1 byte gives 1 KB, 1024 gives 1 KB, and
            // 1025 gives (1025 + 1023) / 1024 = 2 KB.
            val note = when (change) {
                is ProductImageChange.Replace -> "Nueva imagen seleccionada · ${(change.selected.sizeBytes + 1023) / 1024} KB"
                ProductImageChange.Delete -> "La imagen se quitará al guardar."
                ProductImageChange.Unchanged -> null
            }
            when {
                // A note wins over the bitmap, so a newly picked image is described rather than
                // previewed, and the stored image shows only while the image is unchanged.
                note != null -> BasicText(note, style = typography.body.copy(color = colors.textSecondary))
                bitmap != null -> Image(bitmap, "Imagen del producto", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else -> GaldavikIcon(GaldavikIcons.image, colors.textSecondary.copy(alpha = .45f), size = 30.dp)
            }
        }
        // Image errors come from imageError, kept apart from the form-wide error, so they can also
        // show in PartialSuccess.
        GaldavikAnimatedMessage(state.imageError, tone = GaldavikTone.Error, topSpacing = spacing.xs)
        Spacer(Modifier.height(spacing.sm))
        GaldavikSecondaryButton(
            if (hasImage) "Cambiar imagen" else "Elegir imagen", onPickImage, Modifier.fillMaxWidth(),
            enabled = canPick, leadingIcon = GaldavikIcons.image,
        )
        // Removal is offered only while hasImage is true, so after a Delete only the Elegir imagen
        // button remains.
        if (hasImage) {
            Spacer(Modifier.height(spacing.sm))
            GaldavikSecondaryButton(
                "Quitar imagen", ProductEditorRemoveImage(viewModel), Modifier.fillMaxWidth(),
                enabled = canPick, leadingIcon = GaldavikIcons.close,
            )
        }
    }
}

/**
 * A label for controls that carry none of their own, followed by a small gap.
 */
@Composable
private fun FieldLabel(text: String) {
    val colors = GaldavikDesignSystem.colors
    BasicText(text, style = GaldavikDesignSystem.typography.label.copy(color = colors.textPrimary))
    Spacer(Modifier.height(GaldavikDesignSystem.spacing.xs))
}

@Composable
private fun FieldError(text: String?) {
    // A null error draws nothing at all, not even the spacer, so rows without an error keep their
    // normal spacing.
    if (text == null) return
    Spacer(Modifier.height(GaldavikDesignSystem.spacing.xxs))
    BasicText(text, style = GaldavikDesignSystem.typography.bodySmall.copy(color = GaldavikDesignSystem.colors.error))
}

/**
 * Loading placeholder: label and field pairs standing in for the form.
 */
@Composable
internal fun EditorSkeleton() {
    val spacing = GaldavikDesignSystem.spacing
    Column(Modifier.fillMaxWidth()) {
        // Five label and field pairs: a short bar at 30 percent width and 11 dp tall, then a 52 dp
        // block shaped like a control.
        repeat(5) {
            SkeletonBlock(Modifier.fillMaxWidth(.3f).height(11.dp))
            Spacer(Modifier.height(8.dp))
            SkeletonBlock(Modifier.fillMaxWidth().height(52.dp), GaldavikDesignSystem.shapes.control)
            Spacer(Modifier.height(spacing.lg))
        }
    }
}
