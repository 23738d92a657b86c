package com.galdavik.manager.core.update

import java.io.File

/**
 * Where the update prompt stands for one release: offered, downloading (progress 0..1), waiting
 * for the "install unknown apps" permission or for the installer with the verified APK, or failed
 * with a message for the user.
 */
internal sealed interface UpdateStage {
    data class Available(val release: AppRelease) : UpdateStage
    data class Downloading(val release: AppRelease, val progress: Float) : UpdateStage
    data class NeedsPermission(val release: AppRelease, val apk: File) : UpdateStage
    data class Ready(val release: AppRelease, val apk: File) : UpdateStage
    data class Failed(val release: AppRelease, val message: String) : UpdateStage
}
