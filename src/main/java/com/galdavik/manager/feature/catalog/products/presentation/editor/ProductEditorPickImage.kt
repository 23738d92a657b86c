package com.galdavik.manager.feature.catalog.products.presentation.editor

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

/**
 * Reads the picked image and reports exactly one outcome to the view model.
 */
internal suspend fun ContentResolver.pickProductImage(
    uri: Uri,
    viewModel: ProductEditorViewModel,
) {
    // Cancellation propagates; any other failure counts as a failed selection.
    val image = try {
        inspectImage(uri)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        null
    }
    // A null result, whether caught or returned, reports failure rather than selecting.
    if (image == null) viewModel.imageSelectionFailed() else viewModel.selectImage(image)
}

/**
 * Reads the MIME type and the byte size of a picked image on the IO dispatcher. The size comes
 * from the provider, or else from counting the bytes. Returns null when either is unknown.
 */
internal suspend fun ContentResolver.inspectImage(uri: Uri): SelectedProductImage? = withContext(Dispatchers.IO) {
    val mimeType = getType(uri) ?: return@withContext null
    val declared = query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
    }
    val size = declared ?: openInputStream(uri)?.use { input ->
        val buffer = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
        }
        total
    } ?: return@withContext null
    SelectedProductImage(uri.toString(), mimeType, size)
}
