/*
 * Carries the WebP bytes together with the encoded bitmap's width and height.
 */
package com.galdavik.manager.feature.attendance.data.camera

internal data class EncodedPhoto(val bytes: ByteArray, val width: Int, val height: Int)
