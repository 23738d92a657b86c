/*
 * Keeps JSON-serialized values in per-slot files under the no-backup attendance directory, each
 * sealed with AES-GCM using one Android Keystore key that is created on first use. Each file holds
 * the 12-byte IV followed by the ciphertext and its tag, and the slot name is authenticated as
 * associated data, so a file renamed into another slot fails to decrypt. Writes go through
 * AtomicFile, and every public method is synchronized on the store.
 */
package com.galdavik.manager.feature.attendance.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AttendancePrivateStore(context: Context) {
    private val directory = File(context.applicationContext.noBackupFilesDir, "attendance")
    private val gson = Gson()

    @Synchronized
    fun exists(slot: String): Boolean {
        // A leftover .bak file from an interrupted AtomicFile write also counts, because openRead
        // restores it.
        return AtomicFile(File(directory, slot)).baseFile.exists() ||
            File(directory, "$slot.bak").exists()
    }

    @Synchronized
    fun <T> read(slot: String, type: Class<T>): T? =
        try {
            val stored = AtomicFile(File(directory, slot)).openRead().use(InputStream::readBytes)
            // The first 12 bytes are the GCM IV, the rest is the sealed payload.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, stored, 0, 12))
            cipher.updateAAD(slot.toByteArray(StandardCharsets.UTF_8))
            // A 100-byte file gives 88 bytes of ciphertext plus its 128-bit tag, which decrypt to
            // 72 bytes of JSON; a tag mismatch throws instead of returning null.
            val payload = cipher.doFinal(stored, 12, stored.size - 12)
            gson.fromJson(String(payload, StandardCharsets.UTF_8), type)
        } catch (_: FileNotFoundException) {
            null
        }

    @Synchronized
    fun save(slot: String, value: Any) {
        check(directory.isDirectory || directory.mkdirs())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider makes a new one for each save, and cipher.iv reads it
        // back below.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(slot.toByteArray(StandardCharsets.UTF_8))
        val payload = gson.toJson(value).toByteArray(StandardCharsets.UTF_8)
        val sealed = cipher.doFinal(payload)
        val file = AtomicFile(File(directory, slot))
        val output = file.startWrite()
        try {
            output.write(cipher.iv)
            output.write(sealed)
            file.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial file so the previous contents stay readable.
            file.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun remove(slot: String) {
        AtomicFile(File(directory, slot)).delete()
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generateKey()
        }
    }

    private companion object {
        const val KEY_ALIAS = "galdavik_attendance_private_v1"
    }
}
