/*
 * Encrypts and decrypts strings with AES in CBC mode using PKCS5 padding, keyed by a SHA-256 hash
 * of a passphrase. Each encryption draws a fresh random IV and puts it in front of the ciphertext
 * before Base64-encoding the result. Decryption splits that same layout apart again. Both methods
 * log failures and return null instead of throwing.
 */
package com.dranotia.android.utils

import android.util.Base64
import com.dranotia.android.domain.usecase.logging.MistLogger
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESEncryptionCrypter(encryptionKey: String) : Crypter {
    private var secretKey: SecretKeySpec? = null
    private lateinit var key: ByteArray

    /**
     * The key is the SHA-256 digest of the passphrase's UTF-8 bytes, so it is always 32 bytes,
     * giving AES-256. If hashing fails, secretKey stays null, and later cipher.init calls fail
     * inside their try blocks, so encrypt and decrypt return null.
     */
    init {
        try {
            key = encryptionKey.toByteArray(charset("UTF-8"))
            val sha = MessageDigest.getInstance("SHA-256")
            key = sha.digest(key)
            secretKey = SecretKeySpec(key, "AES")
        } catch (e: NoSuchAlgorithmException) {
            e.message?.let { MistLogger.error(it) }
        } catch (e: UnsupportedEncodingException) {
            e.message?.let { MistLogger.error(it) }
        }
    }

    override fun encrypt(stringToEncrypt: String): String? {
        var encString: String? = null
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The IV is one cipher block long, 16 bytes for AES, and is random on every call.
            // Encrypting the same text twice therefore gives different output.
            val iv = ByteArray(cipher.blockSize)
            SecureRandom().nextBytes(iv)
            val ivParameterSpec = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)
            val encryptedBytes: ByteArray = cipher.doFinal(stringToEncrypt.toByteArray())
            // The output layout is IV followed by ciphertext. decrypt depends on this order when
            // it splits the decoded bytes.
            val combinedArray = getCombinedArray(iv, encryptedBytes)
            encString = Base64.encodeToString(combinedArray, Base64.NO_WRAP)
        } catch (e: Exception) {
            MistLogger.error("Error while encrypting: $e")
        }
        return encString
    }

    override fun decrypt(stringToDecrypt: String): String? {
        var decString: String? = null
        try {
            val decodedBytes = Base64.decode(stringToDecrypt, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The first block is taken as the IV and the rest as ciphertext. Input that decodes to
            // fewer than 16 bytes makes copyOfRange throw; the catch block below turns that into
            // null.
            val encryptedData: ByteArray = decodedBytes.copyOfRange(cipher.blockSize, decodedBytes.size)
            val iv: ByteArray = decodedBytes.copyOfRange(0, cipher.blockSize)
            val ivParameterSpec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
            val decryptedData: ByteArray = cipher.doFinal(encryptedData)
            decString = String(decryptedData, Charsets.UTF_8)
        } catch (e: Exception) {
            MistLogger.error("Error while decrypting: $e")
        }
        return decString
    }

    /**
     * Concatenates the two arrays. For example, a 16-byte IV and 32 bytes of ciphertext give 48
     * bytes, and index 20 takes two[4].
     */
    private fun getCombinedArray(one: ByteArray, two: ByteArray): ByteArray {
        val combined = ByteArray(one.size + two.size)
        for (i in combined.indices) {
            combined[i] = if (i < one.size) one[i] else two[i - one.size]
        }
        return combined
    }
}
