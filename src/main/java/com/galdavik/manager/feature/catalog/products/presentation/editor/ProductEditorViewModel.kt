/*
 * Drives a product create-or-edit screen. Opening seeds a form, either empty or copied from an
 * existing product, and loads categories. The setters change the form only while it is editable.
 * Saving validates the form, writes the product through the mutations repository, then applies any
 * pending image change. Everything the UI shows comes from one StateFlow of ProductEditorUiState.
 * The workspace context captured at open is needed for loading, saving and image calls, and after
 * close those calls return early. A SessionLost failure only raises a flag, while other failures
 * set a phase and an error reason.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.catalog.products.data.remote.CreateProductRequest
import com.galdavik.manager.feature.catalog.products.data.remote.UpdateProductRequest
import com.galdavik.manager.feature.catalog.products.data.repository.ProductEditorRepository
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailure
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.data.repository.ProductImageUpload
import com.galdavik.manager.feature.catalog.products.data.repository.ProductRepository
import com.galdavik.manager.feature.catalog.products.domain.model.ProductDetail
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImageVariant
import java.io.InputStream
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * openImage turns a selected image into a stream; it runs only inside the upload lambda built when
 * an image is replaced.
 */
class ProductEditorViewModel(
    private val reads: ProductRepository,
    private val mutations: ProductEditorRepository,
    private val openImage: (SelectedProductImage) -> InputStream,
) : ViewModel() {
    private val mutableState = MutableStateFlow(ProductEditorUiState())
    private var context: ResolvedWorkspaceContext? = null
    /**
     * Holds the most recent category load, save or image retry coroutine, so close can cancel
     * whichever was started last.
     */
    private var job: Job? = null
    val state: StateFlow<ProductEditorUiState> = mutableState.asStateFlow()

    fun openCreate(resolved: ResolvedWorkspaceContext) = open(resolved, ProductEditorMode.Create)
    fun openEdit(resolved: ResolvedWorkspaceContext, product: ProductDetail) = open(resolved, ProductEditorMode.Edit(product))

    private fun open(resolved: ResolvedWorkspaceContext, mode: ProductEditorMode) {
        // A second open while the editor is open is ignored, so an in-progress form is not reset.
        if (mutableState.value.isOpen) return
        context = resolved
        val form = when (mode) {
            ProductEditorMode.Create -> ProductEditorForm()
            is ProductEditorMode.Edit -> mode.product.toForm()
        }
        // initialForm starts equal to form; save compares the two to decide whether an update
        // request is needed at all.
        mutableState.value = ProductEditorUiState(phase = ProductEditorPhase.Loading, mode = mode, form = form, initialForm = form)
        loadCategories()
    }

    fun retryLoad() {
        // Only a failed category load is retried; an Error phase with categories present came from
        // saving, so nothing is reloaded.
        if (mutableState.value.phase == ProductEditorPhase.Error && mutableState.value.categories.isEmpty()) {
            mutableState.update { it.copy(phase = ProductEditorPhase.Loading, error = null) }
            loadCategories()
        }
    }

    private fun loadCategories() {
        val context = context ?: return
        job?.cancel()
        job = viewModelScope.launch {
            try {
                val categories = reads.categories(context)
                mutableState.update {
                    // An empty category list is treated as an Error with NotFound, because
                    // validate requires the chosen category to be in this list and no product
                    // could ever be saved.
                    it.copy(phase = if (categories.isEmpty()) ProductEditorPhase.Error else ProductEditorPhase.Ready, categories = categories, error = if (categories.isEmpty()) ProductFailureReason.NotFound else null)
                }
            } catch (cancellation: CancellationException) { throw cancellation
            } catch (failure: ProductFailure) {
                if (failure.reason == ProductFailureReason.SessionLost) sessionLost()
                else mutableState.update { it.copy(phase = ProductEditorPhase.Error, error = failure.reason) }
            }
        }
    }

    fun name(value: String) = edit { copy(name = value) }
    fun category(publicId: String) = edit { copy(categoryPublicId = publicId) }
    fun description(value: String) = edit { copy(description = value) }
    fun brand(value: String) = edit { copy(brand = value) }
    fun unit(value: String) = edit { copy(unit = value) }
    fun price(value: String) = edit { copy(price = value) }
    fun barcode(value: String) = edit { copy(barcode = value) }
    fun initialStock(value: String) = edit { copy(initialStock = value) }
    fun minimumStock(value: String) = edit { copy(minimumStock = value) }

    private fun edit(transform: ProductEditorForm.() -> ProductEditorForm) {
        // Edits are accepted only in Ready or Error; each edit returns to Ready and clears field
        // and general errors, so stale messages vanish as the user types.
        if (mutableState.value.phase !in setOf(ProductEditorPhase.Ready, ProductEditorPhase.Error)) return
        mutableState.update { it.copy(phase = ProductEditorPhase.Ready, form = it.form.transform(), fieldErrors = emptyMap(), error = null) }
    }

    fun selectImage(selected: SelectedProductImage) {
        // PartialSuccess is also allowed here, so the user can pick another image before calling
        // retryImage.
        if (mutableState.value.phase !in setOf(ProductEditorPhase.Ready, ProductEditorPhase.Error, ProductEditorPhase.PartialSuccess)) return
        // The first matching check wins: a file with a disallowed type and a size of 0 gets the
        // type message, not the unreadable one.
        val error = when {
            selected.mimeType !in ProductEditorRepository.ALLOWED_MIME -> "Elige una imagen PNG, JPEG o WebP."
            selected.sizeBytes > ProductEditorRepository.MAX_IMAGE_BYTES -> "La imagen debe pesar 5 MiB o menos."
            selected.sizeBytes <= 0 -> "No se pudo leer la imagen seleccionada."
            else -> null
        }
        // On a rejected file only imageError changes, so any earlier pending image change is kept.
        mutableState.update { if (error == null) it.copy(imageChange = ProductImageChange.Replace(selected), imageError = null) else it.copy(imageError = error) }
    }

    fun imageSelectionFailed() {
        mutableState.update { it.copy(imageError = "No se pudo leer la imagen seleccionada.") }
    }

    /**
     * Returns null when not editing, when the product has no stored image, or when loading fails;
     * a SessionLost failure also raises the flag.
     */
    suspend fun currentImage(): ImageBitmap? {
        val context = context ?: return null
        val product = (mutableState.value.mode as? ProductEditorMode.Edit)?.product ?: return null
        val image = product.image ?: return null
        return try { reads.image(context, product.publicId, image, ProductImageVariant.DETAIL)
        } catch (cancellation: CancellationException) { throw cancellation
        } catch (failure: ProductFailure) { if (failure.reason == ProductFailureReason.SessionLost) sessionLost(); null }
    }

    fun removeImage() {
        if (mutableState.value.phase !in setOf(ProductEditorPhase.Ready, ProductEditorPhase.Error, ProductEditorPhase.PartialSuccess)) return
        mutableState.update {
            // Delete is recorded only if the edited product had a stored image; otherwise removal
            // resets to Unchanged, which also drops a pending Replace.
            val hadImage = (it.mode as? ProductEditorMode.Edit)?.product?.image != null
            it.copy(imageChange = if (hadImage) ProductImageChange.Delete else ProductImageChange.Unchanged, imageError = null)
        }
    }

    fun save() {
        val state = mutableState.value
        // Saving needs loaded categories, since the category check in validate would otherwise
        // fail.
        if (state.phase !in setOf(ProductEditorPhase.Ready, ProductEditorPhase.Error) || state.categories.isEmpty()) return
        val errors = validate(state)
        // Field errors stop the save before any request, and the phase stays Ready.
        if (errors.isNotEmpty()) { mutableState.update { it.copy(phase = ProductEditorPhase.Ready, fieldErrors = errors) }; return }
        val context = context ?: return
        val mode = state.mode ?: return
        // An edit with no changes finishes as Success with the existing id and sends nothing.
        if (mode is ProductEditorMode.Edit && !state.isDirty) {
            mutableState.update { it.copy(phase = ProductEditorPhase.Success, savedProductId = mode.product.publicId) }; return
        }
        mutableState.update { it.copy(phase = ProductEditorPhase.Saving, fieldErrors = emptyMap(), error = null) }
        job = viewModelScope.launch {
            // Tracks how far the save got, so an image failure after a stored product becomes a partial success.
            var savedId: String? = null
            // formSaved is true only when a create or update request actually succeeded.
            var formSaved = false
            try {
                when (mode) {
                    // Create takes the id returned by the server. Edit sends an update only if the
                    // form differs from initialForm, so an image-only edit leaves formSaved false.
                    ProductEditorMode.Create -> { savedId = mutations.create(context, state.form.createRequest()); formSaved = true }
                    is ProductEditorMode.Edit -> { if (state.form != state.initialForm) { mutations.update(context, mode.product.publicId, state.form.updateRequest()); formSaved = true }
                        savedId = mode.product.publicId }
                }
                // The id and dataSaved are stored before the image step, so they survive an image
                // failure.
                mutableState.update { it.copy(savedProductId = savedId, dataSaved = formSaved) }
                applyImage(context, savedId, state.imageChange)
                mutableState.update { it.copy(phase = ProductEditorPhase.Success, error = null) }
            } catch (cancellation: CancellationException) { throw cancellation
            } catch (failure: ProductFailure) {
                if (failure.reason == ProductFailureReason.SessionLost) { sessionLost(); return@launch }
                // CreateOutcomeUnknown always maps to UnknownCreate. PartialSuccess needs a known
                // id, a pending image change and a written form; anything else is Error. Example:
                // an edit that changes only the image and whose upload fails has formSaved false,
                // so it ends in Error, not PartialSuccess.
                val phase = if (failure.reason == ProductFailureReason.CreateOutcomeUnknown) ProductEditorPhase.UnknownCreate else if (savedId != null && state.imageChange != ProductImageChange.Unchanged && formSaved) ProductEditorPhase.PartialSuccess else ProductEditorPhase.Error
                mutableState.update { it.copy(phase = phase, error = failure.reason, savedProductId = savedId, dataSaved = formSaved) }
            }
        }
    }

    fun retryImage() {
        val state = mutableState.value
        val context = context ?: return; val productId = state.savedProductId ?: return
        // Retry replays the image change still held in state against the saved product id, and is
        // allowed only from PartialSuccess.
        if (state.phase != ProductEditorPhase.PartialSuccess || state.imageChange == ProductImageChange.Unchanged) return
        mutableState.update { it.copy(phase = ProductEditorPhase.Saving, error = null) }
        job = viewModelScope.launch {
            try { applyImage(context, productId, state.imageChange); mutableState.update { it.copy(phase = ProductEditorPhase.Success, error = null) }
            } catch (cancellation: CancellationException) { throw cancellation
            } catch (failure: ProductFailure) { if (failure.reason == ProductFailureReason.SessionLost) sessionLost() else mutableState.update { it.copy(phase = ProductEditorPhase.PartialSuccess, error = failure.reason) } }
        }
    }

    private suspend fun applyImage(resolved: ResolvedWorkspaceContext, productId: String, change: ProductImageChange) {
        // The Replace upload gets a lambda rather than an open stream, so the stream is opened
        // only when the repository invokes it.
        when (change) {
            ProductImageChange.Unchanged -> Unit
            ProductImageChange.Delete -> mutations.deleteImage(resolved, productId)
            is ProductImageChange.Replace -> mutations.replaceImage(resolved, productId, ProductImageUpload(change.selected.mimeType, change.selected.sizeBytes) { openImage(change.selected) })
        }
    }

    fun requestBack() {
        val state = mutableState.value
        // Back does nothing while saving or after any save outcome; those phases are left through
        // close.
        if (state.phase == ProductEditorPhase.Saving || state.phase == ProductEditorPhase.PartialSuccess || state.phase == ProductEditorPhase.Success || state.phase == ProductEditorPhase.UnknownCreate) return
        // A dirty form asks for confirmation first; discard then closes.
        if (state.isDirty) mutableState.update { it.copy(confirmDiscard = true) } else close()
    }
    fun dismissDiscard() = mutableState.update { it.copy(confirmDiscard = false) }
    fun discard() = close()

    fun close() {
        // Resetting to a default state makes isOpen false again, so a later open is accepted.
        job?.cancel(); context = null; mutableState.value = ProductEditorUiState()
    }

    /**
     * Only the flag is set; the phase is left as it was.
     */
    private fun sessionLost() = mutableState.update { it.copy(sessionLost = true) }

    /**
     * Keys are the field names the UI uses to place each message; an empty map means the form is
     * valid.
     */
    private fun validate(state: ProductEditorUiState): Map<String, String> {
        val form = state.form
        return buildMap {
            if (form.name.isBlank()) put("name", "Ingresa el nombre del producto.")
            if (state.categories.none { it.publicId == form.categoryPublicId }) put("category", "Selecciona una categoría.")
            if (form.unit !in UNITS) put("unit", "Selecciona una unidad.")
            val price = form.price.toBigDecimalOrNull()
            if (price == null || price < BigDecimal.ZERO) put("price", "Ingresa un precio válido, igual o mayor a cero.")
            val stock = form.initialStock.toBigDecimalOrNull()
            // Initial stock is checked only when creating, because the update request carries no
            // stock field.
            if (state.isCreate && (stock == null || stock < BigDecimal.ZERO)) put("initialStock", "Ingresa un stock inicial válido.")
            val minimum = form.minimumStock.toBigDecimalOrNull()
            // Minimum stock is optional: blank passes, but a non-blank value must parse and be
            // zero or more.
            if (form.minimumStock.isNotBlank() && (minimum == null || minimum < BigDecimal.ZERO)) put("minimumStock", "Ingresa un stock mínimo válido.")
        }
    }

    /**
     * The BigDecimal constructors rely on validate having accepted these strings. A blank minimum
     * stock becomes null.
     */
    private fun ProductEditorForm.createRequest() = CreateProductRequest(categoryPublicId = categoryPublicId, name = name.trim(), description = description.trim(), brand = brand.trim(), unit = unit, salePrice = BigDecimal(price), manufacturerBarcode = barcode.trim(), initialStock = BigDecimal(initialStock), minimumStock = minimumStock.trim().takeIf { it.isNotEmpty() }?.let(::BigDecimal))
    private fun ProductEditorForm.updateRequest() = UpdateProductRequest(categoryPublicId, name.trim(), description.trim(), brand.trim(), unit, BigDecimal(price), minimumStock.trim().takeIf { it.isNotEmpty() }?.let(::BigDecimal))
    /**
     * Numbers are shown without trailing zeros: a price of 12.500 becomes "12.5", and 100.00
     * becomes "100" rather than "1E+2".
     */
    private fun ProductDetail.toForm() = ProductEditorForm(name = name, categoryPublicId = category.publicId, description = description.orEmpty(), brand = brand.orEmpty(), unit = unit, price = price.stripTrailingZeros().toPlainString(), barcode = barcode.orEmpty(), minimumStock = minimumStock.stripTrailingZeros().toPlainString())

    class Factory(
        private val reads: ProductRepository,
        private val mutations: ProductEditorRepository,
        private val openImage: (SelectedProductImage) -> InputStream,
    ) : ViewModelProvider.Factory {
        // Builds a ProductEditorViewModel from the shared dependencies for whatever class is
        // requested.
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ProductEditorViewModel(reads, mutations, openImage) as T
    }

    companion object {
        /**
         * validate rejects any unit outside this set.
         */
        val UNITS = setOf("UNIT", "METER", "KILOGRAM", "LITER")
    }
}
