/*
 * Fetches products, categories, product details and images for the context's company and location
 * through ProductApi, and maps the responses into domain models. list, categories, detail and
 * image each run inside network, which turns IOException into a Connection ProductFailure. Each of
 * them checks the workspace context with requireContext before any request is made. Responses pass
 * through bodyOrThrow, which maps HTTP status codes to failure reasons and clears the cookie jar
 * on 401. The toModel mappers then reject null or blank required fields as InvalidResponse, and
 * decoded images are kept in a shared cache guarded by synchronizing on the map.
 */
package com.galdavik.manager.feature.catalog.products.data.repository

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.feature.catalog.products.data.remote.ProductApi
import com.galdavik.manager.feature.catalog.products.data.remote.ProductCategoryResponse
import com.galdavik.manager.feature.catalog.products.data.remote.ProductDetailResponse
import com.galdavik.manager.feature.catalog.products.data.remote.ProductImageResponse
import com.galdavik.manager.feature.catalog.products.data.remote.ProductItemResponse
import com.galdavik.manager.feature.catalog.products.data.remote.ProductPageResponse
import com.galdavik.manager.feature.catalog.products.domain.model.ProductAvailability
import com.galdavik.manager.feature.catalog.products.domain.model.ProductCategory
import com.galdavik.manager.feature.catalog.products.domain.model.ProductDetail
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImage
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImageVariant
import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem
import com.galdavik.manager.feature.catalog.products.domain.model.ProductPage
import com.galdavik.manager.feature.catalog.products.domain.model.ProductQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * onDebugEvent receives a short status string after each API response, and its default ignores it.
 */
class ProductRepository(
    private val api: ProductApi,
    private val cookies: MemoryCookieJar,
    private val onDebugEvent: (String) -> Unit = {}
) {
    // Access-ordered LRU cache of decoded images, holding at most 12 entries.
    private val images = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        // This runs after each insertion, and returning true once size exceeds 12 drops the least
        // recently accessed entry. For example, putting a 13th key evicts whichever key was read
        // or written longest ago.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 12
    }

    fun clearImages() = synchronized(images) { images.clear() }

    // The page number is passed through unchanged, and the size is always PAGE_SIZE. A search of
    // only spaces becomes null, so no search filter is sent, and null stockState or availability
    // filters are sent as null.
    suspend fun list(context: ResolvedWorkspaceContext, query: ProductQuery, page: Int) = network {
        requireContext(context)
        val response = api.list(
            companyId = context.company.publicId,
            locationId = context.agency.publicId,
            page = page,
            size = PAGE_SIZE,
            search = query.search.trim().takeIf(String::isNotEmpty),
            categoryId = query.categoryPublicId,
            stockState = query.stockState?.name,
            state = query.availability?.name
        )
        onDebugEvent("products-list=${response.code()} page=$page")
        response.bodyOrThrow().toModel()
    }

    suspend fun categories(context: ResolvedWorkspaceContext) = network {
        requireContext(context)
        val response = api.categories(context.company.publicId, context.agency.publicId)
        onDebugEvent("products-categories=${response.code()}")
        response.bodyOrThrow().map { it.toModel() }
    }

    suspend fun detail(context: ResolvedWorkspaceContext, productId: String) = network {
        requireContext(context)
        val response = api.detail(context.company.publicId, context.agency.publicId, productId)
        onDebugEvent("products-detail=${response.code()}")
        response.bodyOrThrow().toModel()
    }

    suspend fun image(
        context: ResolvedWorkspaceContext,
        productId: String,
        descriptor: ProductImage,
        variant: ProductImageVariant
    ): ImageBitmap? = network {
        requireContext(context)
        // The key joins company, location, product, image id and variant, so the same image under
        // another workspace or variant is fetched and cached separately.
        val key = "${context.company.publicId}/${context.agency.publicId}/$productId/${descriptor.publicId}/${variant.name}"
        // Because the map is access-ordered, even a get reorders its entries, so reads take the
        // same lock as writes.
        synchronized(images) { images[key] }?.let { return@network it }
        val response = api.image(
            context.company.publicId,
            context.agency.publicId,
            productId,
            descriptor.publicId,
            variant.name
        )
        onDebugEvent("products-image=${response.code()} variant=${variant.name}")
        val body = response.bodyOrThrow()
        // The stream is decoded on the IO dispatcher, and use closes the body even if decoding
        // throws. If decoding yields null, the method returns null and caches nothing, so a later
        // call requests the image again.
        val bitmap = withContext(Dispatchers.IO) {
            body.use { BitmapFactory.decodeStream(it.byteStream())?.asImageBitmap() }
        } ?: return@network null
        // Two concurrent misses for the same key can both fetch the image, and the later write
        // replaces the earlier one.
        synchronized(images) { images[key] = bitmap }
        bitmap
    }

    private fun requireContext(context: ResolvedWorkspaceContext) {
        // Only a resolved context with LOCATION scope and the LOCATION_ADMINISTRATOR role passes;
        // anything else throws Forbidden before a request is sent.
        if (!context.resolved || context.scope != "LOCATION" || context.role != "LOCATION_ADMINISTRATOR") {
            throw ProductFailure(ProductFailureReason.Forbidden)
        }
    }

    private fun <T> Response<T>.bodyOrThrow(): T {
        if (!isSuccessful) {
            // Codes without their own branch fall to else: 502 becomes Unavailable and 409 becomes
            // InvalidResponse.
            val reason = when (code()) {
                400 -> ProductFailureReason.InvalidRequest
                401 -> {
                    // On 401 the stored cookies are cleared before SessionLost is thrown.
                    cookies.clear()
                    ProductFailureReason.SessionLost
                }
                403 -> ProductFailureReason.Forbidden
                404 -> ProductFailureReason.NotFound
                503 -> ProductFailureReason.Unavailable
                else -> if (code() >= 500) ProductFailureReason.Unavailable else ProductFailureReason.InvalidResponse
            }
            // The error body is closed so the response's resources are released before the
            // exception leaves this method.
            errorBody()?.close()
            throw ProductFailure(reason)
        }
        // A successful response with a null body, such as a 204, is treated as InvalidResponse.
        return body() ?: throw ProductFailure(ProductFailureReason.InvalidResponse)
    }

    private fun ProductPageResponse.toModel(): ProductPage {
        val pageIndex = page ?: invalid()
        val pageSize = size ?: invalid()
        val total = totalElements ?: invalid()
        val pages = totalPages ?: invalid()
        // Example: a size of 0 or 150 rejects the whole page. The item count is not checked
        // against size or totalElements.
        if (pageIndex < 0 || pageSize !in 1..100 || total < 0 || pages < 0) invalid()
        return ProductPage(
            items = (items ?: invalid()).map { it.toModel() },
            page = pageIndex,
            size = pageSize,
            totalElements = total,
            totalPages = pages
        )
    }

    // A blank id, code, name or category name, or a null price, fails this item. Because list maps
    // every item, one bad item fails the whole page.
    private fun ProductItemResponse.toModel() = ProductItem(
        publicId = required(productPublicId),
        code = required(galdavikCode),
        name = required(name),
        categoryName = required(categoryName),
        price = salePrice ?: invalid(),
        availability = localAvailability.availability(),
        image = image?.toModel()
    )

    // Description, brand and barcode may be null, while category, stock and minimumStock are
    // required.
    private fun ProductDetailResponse.toModel() = ProductDetail(
        publicId = required(productPublicId),
        code = required(galdavikCode),
        name = required(name),
        description = description,
        brand = brand,
        unit = required(unit),
        price = salePrice ?: invalid(),
        barcode = manufacturerBarcode,
        category = (category ?: invalid()).toModel(),
        stock = stock ?: invalid(),
        minimumStock = minimumStock ?: invalid(),
        availability = localAvailability.availability(),
        image = image?.toModel()
    )

    private fun ProductCategoryResponse.toModel() = ProductCategory(required(publicId), required(name))

    private fun ProductImageResponse.toModel() = ProductImage(
        required(publicId),
        runCatching { ProductImageVariant.valueOf(required(variant)) }.getOrElse { invalid() }
    )

    // A null, blank or unrecognized availability string becomes InvalidResponse.
    private fun String?.availability() = runCatching { ProductAvailability.valueOf(required(this)) }
        .getOrElse { invalid() }

    // Whitespace-only strings count as missing.
    private fun required(value: String?) = value?.takeIf { it.isNotBlank() } ?: invalid()
    private fun invalid(): Nothing = throw ProductFailure(ProductFailureReason.InvalidResponse)

    // Cancellation is rethrown unchanged, and only IOException is converted. Other exceptions,
    // including ProductFailure from the block, propagate as they are.
    private suspend fun <T> network(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: IOException) {
        throw ProductFailure(ProductFailureReason.Connection)
    }

    companion object {
        /**
         * PAGE_SIZE is sent with every list request, though a returned page may report any size
         * from 1 to 100.
         */
        const val PAGE_SIZE = 8
    }
}
