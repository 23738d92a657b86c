/*
 * Declares Retrofit suspend calls that read one location's products: its categories, a paged and
 * filtered list, one product's detail and that product's image bytes. Every path builds on the
 * shared base, so each call needs the company and location ids. Results stay wrapped in Response,
 * which leaves status and error handling to callers.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

private const val BASE = "api/v1/workspace/companies/{companyPublicId}/locations/{locationPublicId}/products"

interface ProductApi {
    @GET("$BASE/categories")
    suspend fun categories(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String
    ): Response<List<ProductCategoryResponse>>

    /**
     * Retrofit omits null filter arguments from the query string.
     */
    @GET(BASE)
    suspend fun list(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("search") search: String?,
        @Query("categoryPublicId") categoryId: String?,
        @Query("stockState") stockState: String?,
        @Query("state") state: String?
    ): Response<ProductPageResponse>

    @GET("$BASE/{productPublicId}")
    suspend fun detail(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Path("productPublicId") productId: String
    ): Response<ProductDetailResponse>

    @Streaming
    @GET("$BASE/{productPublicId}/image/{imagePublicId}/{variant}")
    suspend fun image(
        @Path("companyPublicId") companyId: String,
        @Path("locationPublicId") locationId: String,
        @Path("productPublicId") productId: String,
        @Path("imagePublicId") imageId: String,
        @Path("variant") variant: String
    ): Response<ResponseBody>
}
