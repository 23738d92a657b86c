/*
 * Describes an app release read from JSON through Gson, with each property mapped to the key of
 * the same name. Every field has a default, and notes is the only nullable one.
 */
package com.galdavik.manager.core.update

import com.google.gson.annotations.SerializedName

data class AppRelease(
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("sha256") val sha256: String = "",
    @SerializedName("sizeBytes") val sizeBytes: Long = 0L,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("mandatory") val mandatory: Boolean = false,
)
