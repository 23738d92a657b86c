/*
 * Builds the app's object graph once, so one cookie jar, one Gson instance and one OkHttp client
 * back a single Retrofit instance whose API interfaces feed the repositories. The CsrfManager and
 * all five repositories share the same MemoryCookieJar, so a session cookie stored by one call is
 * sent by every other. A network interceptor feeds the attendance clock from qualifying responses.
 * Attendance reads the workspace context through contextRepository's methods, so contextRepository
 * must be built first.
 */
package com.galdavik.manager.app.bootstrap

import android.os.SystemClock
import com.galdavik.manager.BuildConfig
import com.google.gson.Gson
import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.core.network.csrf.CsrfManager
import com.galdavik.manager.feature.attendance.data.location.AttendanceServerClock
import com.galdavik.manager.feature.attendance.data.remote.AttendanceApi
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import com.galdavik.manager.feature.auth.login.data.remote.AuthenticationApi
import com.galdavik.manager.feature.auth.login.data.repository.AuthRepository
import com.galdavik.manager.feature.catalog.products.data.remote.ProductApi
import com.galdavik.manager.feature.catalog.products.data.remote.ProductMutationApi
import com.galdavik.manager.feature.catalog.products.data.repository.ProductEditorRepository
import com.galdavik.manager.feature.catalog.products.data.repository.ProductRepository
import com.galdavik.manager.feature.context.data.remote.WorkspaceContextApi
import com.galdavik.manager.feature.context.data.repository.WorkspaceContextRepository
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal class AppContainer {
    /**
     * The container cannot be built with a malformed or non-https base URL: toHttpUrl throws on a
     * malformed value, and check throws IllegalStateException on any other scheme, whatever the
     * build type.
     */
    private val baseUrl = BuildConfig.API_BASE_URL.toHttpUrl()
        .also { check(it.isHttps) { "Las builds RELEASE requieren HTTPS." } }
    private val cookies = MemoryCookieJar()
    private val gson = Gson()
    /**
     * Public so attendance code can read the server-synced time; here only the interceptor below
     * writes to it.
     */
    val attendanceClock = AttendanceServerClock()
    /**
     * As a network interceptor it sees each response fetched from the network, and
     * response.request is the request actually sent, including after redirects.
     */
    private val httpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(
            // Sincroniza el reloj de asistencia con la cabecera Date de respuestas no cacheadas de la API.
            Interceptor { chain ->
                val response = chain.proceed(chain.request())
                val callUrl = response.request.url
                // A response counts only if it is a 2xx from the exact scheme, host and port of
                // baseUrl under /api/v1/. For example, a 200 from the API host at
                // /api/v1/attendance qualifies, while a 404 there, or a 200 from another host,
                // does not.
                if (
                    response.isSuccessful &&
                    callUrl.scheme == baseUrl.scheme &&
                    callUrl.host == baseUrl.host &&
                    callUrl.port == baseUrl.port &&
                    callUrl.encodedPath.startsWith("/api/v1/") &&
                    response.header("Age") == null
                ) {
                    // A missing or unparsable Date header gives null and nothing is observed;
                    // otherwise the server instant is paired with a monotonic reading taken right
                    // after the response arrived.
                    response.headers.getDate("Date")?.let { serverTime ->
                        attendanceClock.observe(
                            instant = serverTime.toInstant(),
                            elapsedNanos = SystemClock.elapsedRealtimeNanos(),
                        )
                    }
                }
                response
            },
        )
        .cookieJar(cookies)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * All APIs share httpClient, and with it the cookie jar and the clock interceptor.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
    private val authApi = retrofit.create(AuthenticationApi::class.java)
    private val contextApi = retrofit.create(WorkspaceContextApi::class.java)
    private val attendanceApi = retrofit.create(AttendanceApi::class.java)
    private val productApi = retrofit.create(ProductApi::class.java)
    private val productMutationApi = retrofit.create(ProductMutationApi::class.java)
    /**
     * The CSRF token is fetched through authApi and handled against the same jar and base URL that
     * the API calls use.
     */
    private val csrf = CsrfManager(authApi::csrf, cookies, baseUrl)
    /**
     * The last argument is a String callback that ignores its input, like the onDebugEvent lambdas
     * below.
     */
    val authRepository = AuthRepository(authApi, cookies, csrf, baseUrl, gson, { _: String -> })
    val contextRepository = WorkspaceContextRepository(
        api = contextApi,
        csrf = csrf,
        cookies = cookies,
        gson = gson,
        currentSession = { cookies.find(baseUrl, "JSESSIONID")?.value },
        onDebugEvent = { _: String -> },
    )
    val attendanceRepository = AttendanceRepository(
        api = attendanceApi,
        csrf = csrf,
        cookies = cookies,
        baseUrl = baseUrl,
        gson = gson,
        currentContext = contextRepository::currentContext,
        invalidateContext = contextRepository::invalidateResolvedContext,
    )
    val productRepository = ProductRepository(
        api = productApi,
        cookies = cookies,
        onDebugEvent = { _: String -> },
    )
    val productEditorRepository = ProductEditorRepository(
        api = productMutationApi,
        csrf = csrf,
        cookies = cookies,
        gson = gson,
        onDebugEvent = { _: String -> },
    )
}
