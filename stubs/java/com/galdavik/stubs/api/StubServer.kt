/*
 * Stand-in for the app's backend hosts api.manager.example (the API) and apk.manager.example
 * (update manifest and APK): one okhttp MockWebServer serving both over HTTPS on 127.0.0.1:443,
 * answering from the in-memory StubState. Wiring is settings only: -Djdk.net.hosts.file=stubs/hosts,
 * and start() writes the trust store to the path in javax.net.ssl.trustStore.
 */
package com.galdavik.stubs.api

import com.google.gson.GsonBuilder
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger

object StubServer {
    const val API_HOST = "api.manager.example"
    const val APK_HOST = "apk.manager.example"
    private const val DAY = 86_400_000L
    private val HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    // Held so the level sticks: MockWebServer logs every request at INFO otherwise.
    private val logger: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val lock = Any()

    /** The server's clock: it dates every answer and decides "today", freshness and expiry. */
    @Volatile
    var clock: Clock = Clock.systemUTC()

    private var state = StubState.seed(clock.instant())
    private var server: MockWebServer? = null

    /**
     * One root and one server certificate per JVM. Wall time comes through java.time, which
     * Robolectric's sandbox doesn't redirect as it does System.currentTimeMillis().
     */
    private val certificates by lazy {
        val now = Instant.now().toEpochMilli()
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Manager stand-in root")
            .validityInterval(now - DAY, now + 365 * DAY).build()
        val leaf = HeldCertificate.Builder().commonName(API_HOST)
            .addSubjectAlternativeName(API_HOST).addSubjectAlternativeName(APK_HOST)
            .validityInterval(now - DAY, now + 365 * DAY).signedBy(root).build()
        root to HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
    }

    /** Writes the trust store, then serves HTTPS on 127.0.0.1:443 until [shutdown]. */
    fun start(): Unit = synchronized(lock) {
        if (server != null) return
        writeTrustStore()
        val web = MockWebServer()
        web.protocols = listOf(Protocol.HTTP_1_1)
        web.useHttps(certificates.second.sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 443)
        server = web
    }

    /** Stops serving; the lock is not held while it waits, as calls in flight need it to finish. */
    fun shutdown() {
        synchronized(lock) { server.also { server = null } }?.shutdown()
    }

    /** Back to the seed: users, workspaces, attendance, requests, products and the default release. */
    fun reset(): Unit = synchronized(lock) { state = StubState.seed(clock.instant()) }

    /** Moves the server clock to [instant]; it keeps running from there. */
    fun setNow(instant: Instant) {
        clock = Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), instant))
    }

    /**
     * Publishes a release on the update host: the manifest names it and the APK bytes are served.
     * [sha256] overrides the checksum the manifest announces (default: the bytes' own).
     */
    fun publishRelease(versionCode: Int, versionName: String, apkBytes: ByteArray, mandatory: Boolean, notes: String? = null, sha256: String? = null) =
        synchronized<Unit>(lock) { state.release = Release(versionCode, versionName, apkBytes, mandatory, notes, sha256) }

    /** Ends every session of the user with [email]; the app's next call gets 401. */
    fun dropSessions(email: String): Unit = synchronized(lock) {
        val gone = state.sessions.values.filter { it.user.email.equals(email, ignoreCase = true) }.map { it.id }.toSet()
        state.sessions.keys.removeAll(gone)
        state.csrfTokens.values.removeAll { it in gone }
    }

    private fun writeTrustStore() {
        val path = System.getProperty("javax.net.ssl.trustStore")
            ?: File.createTempFile("manager-stubs", ".p12").apply { deleteOnExit() }.path.also { System.setProperty("javax.net.ssl.trustStore", it) }
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
            ?: "changeit".also { System.setProperty("javax.net.ssl.trustStorePassword", it) }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        // The JDK's own roots stay trusted (e.g. for dependency downloads in the same JVM).
        runCatching {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType())
            File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { jdk.load(it, null) }
            jdk.aliases().toList().forEach { alias -> jdk.getCertificate(alias)?.let { store.setCertificateEntry(alias, it) } }
        }
        store.setCertificateEntry("manager-stubs-root", certificates.first.certificate)
        File(path).absoluteFile.parentFile.mkdirs()
        File(path).outputStream().use { store.store(it, password.toCharArray()) }
    }

    private fun answer(request: RecordedRequest): MockResponse = synchronized(lock) {
        val now = clock.instant()
        val x = Exchange(request, state, now)
        val reply = try {
            when (request.getHeader("Host")?.substringBefore(':')?.lowercase()) {
                API_HOST -> AuthContextRoutes.handle(x) ?: AttendanceRoutes.handle(x) ?: ProductRoutes.handle(x)
                APK_HOST -> release(x)
                else -> null
            } ?: error(404, "NOT_FOUND", "Recurso no encontrado.")
        } catch (fail: Fail) {
            error(fail.status, fail.code, fail.message.orEmpty())
        } catch (failure: RuntimeException) {
            failure.printStackTrace()
            error(500, "INTERNAL_ERROR", "Error interno del servidor.")
        }
        val response = MockResponse().setResponseCode(reply.status).setHeader("Date", HTTP_DATE.format(now))
        x.setCookies.forEach { response.addHeader("Set-Cookie", it) }
        when (val body = reply.body) {
            null -> Unit
            is ByteArray -> response.setHeader("Content-Type", reply.contentType).setBody(Buffer().write(body))
            else -> response.setHeader("Content-Type", reply.contentType).setBody(gson.toJson(body))
        }
        response
    }

    private fun release(x: Exchange): Reply? {
        val release = x.state.release
        x.route("GET", "descargar/version.json")?.let {
            return Reply(200, mapOf("versionCode" to release.versionCode, "versionName" to release.versionName,
                "url" to "https://$APK_HOST/descargar/${release.fileName}", "sha256" to release.sha256,
                "sizeBytes" to release.bytes.size.toLong(), "notes" to release.notes, "mandatory" to release.mandatory))
        }
        x.route("GET", "descargar/*")?.takeIf { (name) -> name == release.fileName }?.let {
            return Reply(200, release.bytes, "application/vnd.android.package-archive")
        }
        return null
    }
}
