/*
 * Declares the Retrofit calls that change the products of one company location: creating a
 * product, updating it, and replacing or deleting its image. Each call fills the company and
 * location ids into the shared path. Each call also sends the token the caller passes in the
 * X-XSRF-TOKEN header. Results come back wrapped in Response, so the caller checks the status
 * itself.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

private const val BASE = "api/v1/workspace/companies/{companyPublicId}/locations/{locationPublicId}/products"

interface ProductMutationApi {
    @POST(BASE)
    suspend fun create(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Body request: CreateProductRequest,
    ): Response<CreatedProductResponse>

    /**
     * Response<Void> carries only the status and headers, with no body expected.
     */
    @PUT("$BASE/{productPublicId}")
    suspend fun update(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Path("productPublicId") productId: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Body request: UpdateProductRequest,
    ): Response<Void>

    /**
     * The part passed in supplies its own form field name and file name.
     */
    @Multipart
    @PUT("$BASE/{productPublicId}/image")
    suspend fun replaceImage(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Path("productPublicId") productId: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Part file: MultipartBody.Part,
    ): Response<ProductImageResponse>

    @DELETE("$BASE/{productPublicId}/image")
    suspend fun deleteImage(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Path("productPublicId") productId: String,
        @Header("X-XSRF-TOKEN") csrf: String,
    ): Response<Void>
}
