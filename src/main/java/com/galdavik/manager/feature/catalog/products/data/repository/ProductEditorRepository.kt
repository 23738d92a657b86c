/*
 * Sends product create, update, image-replace and image-delete calls for a workspace and turns
 * HTTP results and transport errors into ProductFailure reasons. Each public method first checks
 * the workspace context with requireContext. It then gets a CSRF token through csrfToken and
 * retries once when the server answers 403 with the CSRF-invalid error code; create does this
 * inline, the other methods through mutation. Update and image calls run inside network, which
 * maps IOException to Connection, while create maps transport errors to CreateOutcomeUnknown.
 * Non-success responses are classified by failure, which reads the error code from the JSON error
 * body through errorCode.
 */
package com.galdavik.manager.feature.catalog.products.data.repository

import com.google.gson.Gson
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.core.network.csrf.CsrfManager
import com.galdavik.manager.core.network.error.AuthenticationFailure
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import com.galdavik.manager.feature.catalog.products.data.remote.CreateProductRequest
import com.galdavik.manager.feature.catalog.products.data.remote.ProductMutationApi
import com.galdavik.manager.feature.catalog.products.data.remote.UpdateProductRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Response

/**
 * onDebugEvent receives short "name=status" strings after each response, such as
 * "products-update=204", and does nothing by default.
 */
class ProductEditorRepository(
    private val api: ProductMutationApi,
    private val csrf: CsrfManager,
    private val cookies: MemoryCookieJar,
    private val gson: Gson,
    private val onDebugEvent: (String) -> Unit = {},
) {
    // Returns the new product's public id only for status 201 with a non-blank productPublicId; a
    // 201 whose body lacks the id throws CreateOutcomeUnknown instead.
    suspend fun create(
        context: ResolvedWorkspaceContext,
        request: CreateProductRequest,
    ): String {
        requireContext(context)
        // The token is fetched outside the try, so token failures surface as the ProductFailure
        // mapped by csrfToken rather than as CreateOutcomeUnknown.
        val token = csrfToken()
        val response = try {
            api.create(
                context.company.publicId,
                context.agency.publicId,
                token,
                request,
            ).also {
                onDebugEvent("products-create=${it.code()}")
            }.let { first ->
                // A rejected CSRF token is refreshed and the request retried once.
                if (
                    first.code() == 403 &&
                    first.errorCode() == CSRF_INVALID
                ) {
                    csrf.invalidate()
                    api.create(
                        context.company.publicId,
                        context.agency.publicId,
                        csrfToken(),
                        request,
                    ).also {
                        onDebugEvent(
                            "products-create-csrf-retry=${it.code()}",
                        )
                    }
                } else {
                    first
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            throw ProductFailure(
                ProductFailureReason.CreateOutcomeUnknown,
            )
        }
        // Reached only when the retried request is also rejected with the CSRF-invalid code.
        if (
            response.code() == 403 &&
            response.errorCode() == CSRF_INVALID
        ) {
            throw ProductFailure(ProductFailureReason.CsrfInvalid)
        }
        if (response.code() == 201) {
            return response.body()?.productPublicId
                ?.takeIf(String::isNotBlank)
                ?: throw ProductFailure(
                    ProductFailureReason.CreateOutcomeUnknown,
                )
        }
        val reason = response.failure()
        // A server error leaves it unknown whether the product was created.
        if (response.code() >= 500) {
            throw ProductFailure(
                ProductFailureReason.CreateOutcomeUnknown,
            )
        }
        throw ProductFailure(reason)
    }

    // Succeeds only on 204; any other status, 200 included, goes through failure.
    suspend fun update(
        context: ResolvedWorkspaceContext,
        productId: String,
        request: UpdateProductRequest,
    ) = network {
        requireContext(context)
        val response = mutation { token ->
            api.update(
                context.company.publicId,
                context.agency.publicId,
                productId,
                token,
                request,
            )
        }
        onDebugEvent("products-update=${response.code()}")
        if (response.code() != 204) {
            throw ProductFailure(response.failure())
        }
    }

    suspend fun replaceImage(
        context: ResolvedWorkspaceContext,
        productId: String,
        upload: ProductImageUpload,
    ) = network {
        requireContext(context)
        // Validation runs before the body is built, so rejected uploads never reach the network.
        if (upload.mimeType !in ALLOWED_MIME) {
            throw ProductFailure(
                ProductFailureReason.UnsupportedImage,
            )
        }
        // Accepts 1 to 5,242,880 bytes; a zero-byte upload is also reported as ImageTooLarge.
        if (upload.sizeBytes !in 1..MAX_IMAGE_BYTES) {
            throw ProductFailure(ProductFailureReason.ImageTooLarge)
        }
        // The else branch is reached only by image/webp, because the MIME check above has already
        // filtered out other types.
        val extension = when (upload.mimeType) {
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            else -> "webp"
        }
        val part = MultipartBody.Part.createFormData(
            "file",
            "producto.$extension",
            object : RequestBody() {
                override fun contentType(): MediaType? =
                    upload.mimeType.toMediaType()

                override fun contentLength(): Long = upload.sizeBytes

                // Copies the stream in 8 KiB chunks and stops once more than MAX_IMAGE_BYTES have
                // been read. It also requires the final count to equal the declared contentLength.
                // Both IOExceptions propagate through mutation to network and become Connection.
                override fun writeTo(sink: BufferedSink) {
                    // openStream is called on every write, which lets the CSRF retry in mutation
                    // send the same part again.
                    upload.openStream().use { input ->
                        val buffer = ByteArray(8 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read.toLong()
                            if (total > MAX_IMAGE_BYTES) {
                                throw IOException(
                                    "Image exceeds upload limit",
                                )
                            }
                            sink.write(buffer, 0, read)
                        }
                        if (total != upload.sizeBytes) {
                            throw IOException("Image size changed")
                        }
                    }
                }
            },
        )
        val response = mutation { token ->
            api.replaceImage(
                context.company.publicId,
                context.agency.publicId,
                productId,
                token,
                part,
            )
        }
        onDebugEvent("products-image-put=${response.code()}")
        if (response.code() != 200) {
            throw ProductFailure(
                response.failure(image = true),
            )
        }
        // A 200 alone is not enough; the body must carry a non-blank publicId, otherwise
        // InvalidResponse is thrown.
        if (response.body()?.publicId.isNullOrBlank()) {
            throw ProductFailure(
                ProductFailureReason.InvalidResponse,
            )
        }
    }

    // Succeeds only on 204; image-specific statuses are classified with image = true.
    suspend fun deleteImage(
        context: ResolvedWorkspaceContext,
        productId: String,
    ) = network {
        requireContext(context)
        val response = mutation { token ->
            api.deleteImage(
                context.company.publicId,
                context.agency.publicId,
                productId,
                token,
            )
        }
        onDebugEvent("products-image-delete=${response.code()}")
        if (response.code() != 204) {
            throw ProductFailure(
                response.failure(image = true),
            )
        }
    }

    // Makes at most two calls. A second CSRF rejection throws CsrfInvalid, and any other response
    // is returned for the caller to check.
    private suspend fun <T> mutation(
        call: suspend (String) -> Response<T>,
    ): Response<T> {
        val first = call(csrfToken())
        if (
            first.code() != 403 ||
            first.errorCode() != CSRF_INVALID
        ) {
            return first
        }
        // The manager is invalidated before the second token is requested, matching the retry
        // inside create.
        csrf.invalidate()
        val second = call(csrfToken())
        return if (
            second.code() == 403 &&
            second.errorCode() == CSRF_INVALID
        ) {
            throw ProductFailure(ProductFailureReason.CsrfInvalid)
        } else {
            second
        }
    }

    // IOException maps to Connection. AuthenticationFailure reasons map to SessionLost, Connection
    // or Unavailable, and any other reason maps to CsrfInvalid.
    private suspend fun csrfToken(): String = try {
        csrf.ensureCsrf()
    } catch (_: IOException) {
        throw ProductFailure(ProductFailureReason.Connection)
    } catch (failure: AuthenticationFailure) {
        throw ProductFailure(
            when (failure.reason) {
                AuthenticationFailureReason.SessionLost -> {
                    // A lost session clears the stored cookies, as a 401 does in failure.
                    cookies.clear()
                    ProductFailureReason.SessionLost
                }
                AuthenticationFailureReason.Connection -> {
                    ProductFailureReason.Connection
                }
                AuthenticationFailureReason.Server -> {
                    ProductFailureReason.Unavailable
                }
                else -> ProductFailureReason.CsrfInvalid
            },
        )
    }

    // Branch order matters: 401 comes first, then the CSRF code at any status, then specific
    // statuses. Because 503 is tested before the image rule, an image 503 gives Unavailable, an
    // image 500 gives Storage and a non-image 502 gives Unavailable. Unmatched statuses such as
    // 422 give InvalidResponse.
    private fun Response<*>.failure(
        image: Boolean = false,
    ): ProductFailureReason {
        val code = errorCode()
        return when {
            code() == 401 -> ProductFailureReason.SessionLost.also {
                cookies.clear()
            }
            code == CSRF_INVALID ->
                ProductFailureReason.CsrfInvalid
            code() == 400 ->
                ProductFailureReason.InvalidRequest
            code() == 403 -> ProductFailureReason.Forbidden
            code() == 404 -> ProductFailureReason.NotFound
            code() == 409 -> ProductFailureReason.Conflict
            code() == 413 ->
                ProductFailureReason.ImageTooLarge
            code() == 415 ->
                ProductFailureReason.UnsupportedImage
            code() == 503 ->
                ProductFailureReason.Unavailable
            image && code() >= 500 ->
                ProductFailureReason.Storage
            code() >= 500 ->
                ProductFailureReason.Unavailable
            else -> ProductFailureReason.InvalidResponse
        }
    }

    // Returns null when there is no error body, when the JSON cannot be parsed or when the code
    // field is absent; use closes the body afterwards.
    private fun Response<*>.errorCode(): String? =
        errorBody()?.use {
            runCatching {
                gson.fromJson(it.charStream(), ErrorBody::class.java)?.code
            }.getOrNull()
        }

    // Throws Forbidden before any network call unless the context is resolved, has scope
    // "LOCATION" and has role "LOCATION_ADMINISTRATOR".
    private fun requireContext(
        context: ResolvedWorkspaceContext,
    ) {
        if (
            !context.resolved ||
            context.scope != "LOCATION" ||
            context.role != "LOCATION_ADMINISTRATOR"
        ) {
            throw ProductFailure(ProductFailureReason.Forbidden)
        }
    }

    // Cancellation is rethrown unchanged, and ProductFailure thrown inside the block propagates
    // untouched; only IOException is converted.
    private suspend fun <T> network(
        block: suspend () -> T,
    ): T = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: IOException) {
        throw ProductFailure(ProductFailureReason.Connection)
    }

    private data class ErrorBody(val code: String?)

    companion object {
        private const val CSRF_INVALID = "AUTH_CSRF_INVALID"
        /**
         * 5 MiB, or 5,242,880 bytes, used by both the upfront size check and the streaming guard.
         */
        const val MAX_IMAGE_BYTES = 5L * 1024L * 1024L
        /**
         * Drives the upfront MIME validation; only these three types reach the extension choice.
         */
        val ALLOWED_MIME = setOf(
            "image/png",
            "image/jpeg",
            "image/webp",
        )
    }
}
