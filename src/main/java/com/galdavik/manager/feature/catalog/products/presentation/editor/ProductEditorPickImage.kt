package com.galdavik.manager.feature.catalog.products.presentation.editor

import android.content.ContentResolver
import android.net.Uri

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
