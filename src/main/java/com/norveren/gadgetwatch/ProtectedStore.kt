/*
 * Persists a Saved value as encrypted JSON. save serialises it, encrypts it with AES-GCM under a
 * Keystore key created on first use, and atomically replaces a single file, and load reverses
 * those steps. Both run on the IO dispatcher and share the lazily created key, the JSON settings
 * and the associated data. These must agree between the two calls, or decryption fails.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Encrypts the complete saved payload, including conversations, before writing
 * to disk. The key never leaves the Android Keystore; each file starts with its
 * random GCM initialisation vector.
 */
class ProtectedStore(context: Context) : SavedStore {
    /**
     * The file sits in the no-backup directory, so platform backups skip it. AtomicFile lets save
     * swap in a finished file rather than overwrite the old one in place.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "conversations.enc"))
    /**
     * ignoreUnknownKeys lets load read files that hold fields Saved no longer declares.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val key by lazy { loadOrCreateKey() }

    override suspend fun load(): Saved = withContext(Dispatchers.IO) {
        // When no file exists yet, load returns a default Saved instead of failing.
        if (!file.baseFile.exists()) return@withContext Saved()
        val data = file.readFully()
        // A ciphertext must contain at least the IV and the GCM tag.
        require(data.size >= IV_BYTES + TAG_BYTES && data.size <= MAX_ENCRYPTED_BYTES)
        // The first 12 bytes are the IV written by save, and the tag length is 16 × 8 = 128 bits.
        // A file shorter than 28 bytes or larger than 8,388,608 bytes has already failed the
        // require above with IllegalArgumentException.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TAG_BYTES * 8, data.copyOfRange(0, IV_BYTES)),
        )
        cipher.updateAAD(AAD)
        // doFinal checks the tag over the ciphertext and the AAD, so a changed file or a different
        // AAD throws instead of returning bytes.
        val plain = cipher.doFinal(data.copyOfRange(IV_BYTES, data.size))
        json.decodeFromString<Saved>(plain.decodeToString())
    }

    override suspend fun save(saved: Saved) {
        withContext(Dispatchers.IO) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider chooses a random one, which is then read back from
            // cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(AAD)
            val plain = json.encodeToString(saved).encodeToByteArray()
            val data = cipher.iv + cipher.doFinal(plain)
            // The size is checked before the file is opened, so an oversized payload leaves the
            // previous file untouched.
            if (data.size > MAX_ENCRYPTED_BYTES) {
                throw IllegalArgumentException("Protected data exceeds the storage limit.")
            }
            val output = file.startWrite()
            try {
                output.write(data)
                file.finishWrite(output)
            } catch (error: Exception) {
                // failWrite discards the partial new file, so the last complete save stays on
                // disk.
                file.failWrite(output)
                throw error
            }
        }
    }

    private fun loadOrCreateKey(): SecretKey {
        // The key stored under KEY_ALIAS is reused if present, so files written in earlier runs
        // stay readable.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEY_ALIAS = "gadget-watch-v1"
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
        const val MAX_ENCRYPTED_BYTES = 8 * 1024 * 1024
        val AAD = "gadget-watch-v1".encodeToByteArray()
    }
}
