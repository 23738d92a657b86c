/*
 * Holds the product catalog screen state for one resolved workspace context and drives the
 * repository calls behind it. start resets everything, then loads categories and the first page.
 * Search and filter changes rebuild the query and restart the list from page 0, while loadNextPage
 * appends later pages. Each request kind (list, next page, categories, detail) has its own job, so
 * a new request cancels only the older one of the same kind. Any SessionLost failure sets one
 * shared sessionLost flag, and other failures become error fields for their own section.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailure
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.data.repository.ProductRepository
import com.galdavik.manager.feature.catalog.products.domain.model.ProductAvailability
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImage
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImageVariant
import com.galdavik.manager.feature.catalog.products.domain.model.ProductQuery
import com.galdavik.manager.feature.catalog.products.domain.model.ProductStockState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProductViewModel(
    private val repository: ProductRepository
) : ViewModel() {
    private val mutableState = MutableStateFlow(ProductUiState())
    val state: StateFlow<ProductUiState> = mutableState.asStateFlow()
    /**
     * Null means no session: every loader and image returns early without calling the repository
     * until start sets this.
     */
    private var context: ResolvedWorkspaceContext? = null
    /**
     * Cancelling the previous job is how stale results are dropped, so each job is replaced and
     * never run in parallel with its own kind.
     */
    private var listJob: Job? = null
    private var nextPageJob: Job? = null
    private var categoryJob: Job? = null
    private var detailJob: Job? = null

    fun start(resolved: ResolvedWorkspaceContext) {
        // A repeated start with an equal context keeps the loaded pages and filters instead of
        // reloading.
        if (context == resolved) return
        // clear sets context to null, so it must run before the new context is assigned.
        clear()
        context = resolved
        loadCategories()
        refresh()
    }

    fun clear() {
        listJob?.cancel(); nextPageJob?.cancel(); categoryJob?.cancel(); detailJob?.cancel(); context = null
        repository.clearImages()
        // Replacing the whole state also resets the search input, query, notice and detail to
        // their defaults.
        mutableState.value = ProductUiState()
    }

    fun search(value: String) {
        // Ignoring an identical value avoids restarting the list and losing loaded pages.
        if (value == mutableState.value.searchInput) return
        mutableState.update {
            it.copy(
                searchInput = value,
                query = it.query.copy(search = value),
                notice = null
            )
        }
        // Each keystroke cancels the previous listJob inside refresh, so only input followed by a
        // 350 ms pause reaches the repository.
        refresh(debounce = true)
    }

    fun availability(value: ProductAvailability?) = changeQuery { it.copy(availability = value) }
    fun category(value: String?) = changeQuery { it.copy(categoryPublicId = value) }
    fun stockState(value: ProductStockState?) = changeQuery { it.copy(stockState = value) }

    private fun changeQuery(transform: (ProductQuery) -> ProductQuery) {
        val next = transform(mutableState.value.query)
        // Picking the same filter again, such as the already selected category, changes nothing
        // and skips the reload.
        if (next == mutableState.value.query) return
        mutableState.update { it.copy(query = next, notice = null) }
        refresh()
    }

    fun retry() {
        refresh()
        // Categories are requested again only when their last attempt failed.
        if (mutableState.value.categoriesError) loadCategories()
    }

    private fun refresh(debounce: Boolean = false) {
        listJob?.cancel(); nextPageJob?.cancel()
        mutableState.update {
            // loadedPage -1 marks that no page is loaded yet, and clearing loadingMore drops any
            // next-page spinner from the cancelled job.
            it.copy(phase = ProductListPhase.InitialLoading, items = emptyList(), listError = null, loadingMore = false, nextPageError = false, loadedPage = -1, totalElements = 0L, totalPages = 0L)
        }
        val sessionContext = context ?: return
        // The query is captured before launching, so the request uses the filters at the time of
        // this call.
        val query = mutableState.value.query
        listJob = viewModelScope.launch {
            // Typing in the search box waits briefly before hitting the repository
            if (debounce) delay(350)
            try {
                val page = repository.list(sessionContext, query, 0)
                // A first page reported with another number is handled like any other
                // InvalidResponse failure and shows the Error phase.
                if (page.page != 0) throw ProductFailure(ProductFailureReason.InvalidResponse)
                mutableState.update {
                    it.copy(
                        items = page.items,
                        phase = if (page.items.isEmpty()) ProductListPhase.Empty else ProductListPhase.Content,
                        loadedPage = 0,
                        totalElements = page.totalElements,
                        totalPages = page.totalPages
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancel() from a newer refresh stops this
                // coroutine instead of being treated as a failure.
                throw e
            } catch (failure: ProductFailure) {
                handleListFailure(failure.reason)
            }
        }
    }

    fun loadNextPage() {
        val current = mutableState.value
        val sessionContext = context ?: return
        // Loading more is allowed only in Content with another page available and no load running,
        // so Empty, Error and Forbidden lists never page.
        if (current.phase != ProductListPhase.Content || !current.hasNextPage || current.loadingMore) return
        if (nextPageJob?.isActive == true) return
        // For example, with loadedPage 2 this requests page 3, and the response must also report
        // page 3.
        val nextPage = current.loadedPage + 1
        val query = current.query
        mutableState.update { it.copy(loadingMore = true, nextPageError = false) }
        nextPageJob = viewModelScope.launch {
            try {
                val page = repository.list(sessionContext, query, nextPage)
                if (page.page != nextPage) throw ProductFailure(ProductFailureReason.InvalidResponse)
                mutableState.update {
                    // New items are appended after the existing ones, and the totals are replaced
                    // with the latest response.
                    it.copy(items = it.items + page.items, loadingMore = false, loadedPage = page.page, totalElements = page.totalElements, totalPages = page.totalPages)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (failure: ProductFailure) {
                // Errors other than session loss and Forbidden keep the loaded items and only set
                // nextPageError.
                if (failure.reason == ProductFailureReason.SessionLost) sessionLost()
                else if (failure.reason == ProductFailureReason.Forbidden) handleListFailure(failure.reason)
                else mutableState.update { it.copy(loadingMore = false, nextPageError = true) }
            }
        }
    }

    private fun loadCategories() {
        categoryJob?.cancel()
        val sessionContext = context ?: return
        categoryJob = viewModelScope.launch {
            try {
                val categories = repository.categories(sessionContext)
                mutableState.update { it.copy(categories = categories, categoriesError = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (failure: ProductFailure) {
                // A category failure never changes the list phase, and retry reads categoriesError
                // to decide whether to reload them.
                if (failure.reason == ProductFailureReason.SessionLost) sessionLost()
                else mutableState.update { it.copy(categoriesError = true) }
            }
        }
    }

    fun openDetail(productId: String) {
        // Only products in the currently loaded items can be opened, and unknown ids are ignored.
        if (mutableState.value.items.none { it.publicId == productId }) return
        reloadDetail(productId)
    }

    private fun reloadDetail(productId: String) {
        val sessionContext = context ?: return
        detailJob?.cancel()
        mutableState.update { it.copy(detail = ProductDetailState.Loading) }
        detailJob = viewModelScope.launch {
            try {
                val detail = repository.detail(sessionContext, productId)
                // A detail for a different id becomes Error(InvalidResponse) instead of showing
                // the wrong product.
                if (detail.publicId != productId) throw ProductFailure(ProductFailureReason.InvalidResponse)
                mutableState.update { it.copy(detail = ProductDetailState.Ready(detail)) }
            } catch (e: CancellationException) {
                throw e
            } catch (failure: ProductFailure) {
                if (failure.reason == ProductFailureReason.SessionLost) sessionLost()
                else mutableState.update { it.copy(detail = ProductDetailState.Error(failure.reason)) }
            }
        }
    }

    /**
     * Search and filters go back to defaults and the detail closes, so the list reloads unfiltered
     * from page 0; partial only changes the notice text.
     */
    fun afterCreated(partial: Boolean = false) {
        repository.clearImages()
        mutableState.update {
            it.copy(searchInput = "", query = ProductQuery(), detail = ProductDetailState.Closed, notice = if (partial) "Producto creado. La imagen quedó pendiente." else "Producto creado.")
        }
        refresh()
    }

    /**
     * Filters stay as they were, while both the list and the open product's detail reload;
     * reloadDetail skips the loaded-items check that openDetail makes.
     */
    fun afterUpdated(productId: String, partial: Boolean = false) {
        repository.clearImages()
        mutableState.update { it.copy(notice = if (partial) "Datos guardados. La imagen quedó pendiente." else "Cambios guardados.") }
        refresh()
        reloadDetail(productId)
    }

    /**
     * Unlike afterCreated, this leaves the repository images alone and sets a notice asking the
     * user to check the list.
     */
    fun afterUncertainCreate() {
        mutableState.update {
            it.copy(searchInput = "", query = ProductQuery(), detail = ProductDetailState.Closed, notice = "Revisa el listado antes de intentar crear de nuevo.")
        }
        refresh()
    }

    fun closeDetail() {
        detailJob?.cancel()
        mutableState.update { it.copy(detail = ProductDetailState.Closed) }
    }

    /**
     * It runs in the caller's coroutine and is tracked by no job, returning null when there is no
     * context or on any failure.
     */
    suspend fun image(productId: String, descriptor: ProductImage, variant: ProductImageVariant): ImageBitmap? {
        val sessionContext = context ?: return null
        return try {
            repository.image(sessionContext, productId, descriptor, variant)
        } catch (e: CancellationException) {
            throw e
        } catch (failure: ProductFailure) {
            if (failure.reason == ProductFailureReason.SessionLost) sessionLost()
            null
        }
    }

    private fun handleListFailure(reason: ProductFailureReason) {
        // A session loss leaves the phase unchanged and only raises the sessionLost flag.
        if (reason == ProductFailureReason.SessionLost) return sessionLost()
        mutableState.update {
            // Clearing loadingMore here covers a Forbidden next page, which switches the phase
            // even though the items already loaded stay in state.
            it.copy(phase = if (reason == ProductFailureReason.Forbidden) ProductListPhase.Forbidden else ProductListPhase.Error, listError = reason, loadingMore = false)
        }
    }

    private fun sessionLost() = mutableState.update { it.copy(sessionLost = true) }

    /**
     * The Factory builds a ProductViewModel with the given repository no matter which modelClass
     * is requested and casts it to T.
     */
    class Factory(private val repository: ProductRepository) : ViewModelProvider.Factory { @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = ProductViewModel(repository) as T }
}
