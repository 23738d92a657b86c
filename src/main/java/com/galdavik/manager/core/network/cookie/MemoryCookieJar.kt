/*
 * Keeps OkHttp cookies in a list held in memory. A new cookie replaces any stored one with the
 * same name, domain and path, and expired cookies are dropped before each save or load. Lookups
 * match against a URL with OkHttp's domain and path rules, and all list access runs inside
 * synchronized methods.
 */
package com.galdavik.manager.core.network.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class MemoryCookieJar : CookieJar {
    private val stored = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        removeExpired()
        cookies.forEach { cookie ->
            stored.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            // A cookie already past its expiry removes the stored copy without being added, so a
            // response can delete a cookie this way.
            if (cookie.expiresAt > System.currentTimeMillis()) {
                stored.add(cookie)
            }
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        removeExpired()
        return stored.filter { it.matches(url) }
    }

    fun find(url: HttpUrl, name: String): Cookie? {
        return loadForRequest(url).find { it.name == name }
    }

    @Synchronized
    fun remove(url: HttpUrl, name: String) {
        stored.removeAll { it.name == name && it.matches(url) }
    }

    @Synchronized
    fun clear() {
        stored.clear()
    }

    private fun removeExpired() {
        val now = System.currentTimeMillis()
        stored.removeAll { it.expiresAt <= now }
    }
}
