/*
 * Supplies a fresh ByteArrayInputStream over the same bytes on each call, so the content can be
 * read again from the start.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.io.ByteArrayInputStream

internal class UploadStreamSource(private val bytes: ByteArray) : () -> ByteArrayInputStream {
    override fun invoke(): ByteArrayInputStream = ByteArrayInputStream(bytes)
}
