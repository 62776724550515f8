/*
 * AES-GCM with 128-bit tags in three shapes: Base64 strings with an IV the caller supplies,
 * streams that carry a random 12-byte IV prefix, and Base64 strings that hold the IV followed by
 * the cipher text. It also has a reversible character inversion and SHA-1 hex hashing. The init
 * block registers BouncyCastle, which the stream methods request as "BC".
 */
package com.lanberix.streamline.data.utils

import android.os.Build

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.JvmStatic

import org.bouncycastle.jce.provider.BouncyCastleProvider

object EncryptionUtils {
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val AUTH_TAG_LENGTH = 128 // 128 bits for AES-GCM
    private const val IV_LENGTH = 12 // 12 bytes for AES-GCM

    /**
     * Runs once, when the object is first used, so "BC" is registered before either stream method
     * asks for it.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Flips all 16 bits of each char, so a second call gives back the input; 'A' (0x0041) becomes
     * 0xFFBE. A null input returns "".
     */
    @JvmStatic
    fun encryptDecrypt(input: String?): String {
        input ?: return ""
        val result = StringBuilder(input.length)
        for (i in input.indices) {
            val character = input[i]
            val xorVal = character.code.inv().toChar()
            result.append(xorVal)
        }
        return result.toString()
    }

    /**
     * Returns the Base64 of the cipher text with the 16-byte tag appended, and no IV; a 5-byte
     * string gives 21 bytes, which is 28 characters. decryptString needs the same key and IV.
     */
    @JvmStatic
    fun encryptString(stringToEncrypt: String, keys: ByteArray, iv: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val secretKey = SecretKeySpec(keys, ALGORITHM)
        val gcmParameterSpec = GCMParameterSpec(AUTH_TAG_LENGTH, iv)

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec)
        val encryptedValueWithAuthTag = cipher.doFinal(stringToEncrypt.toByteArray())

        return Base64.getEncoder().encodeToString(encryptedValueWithAuthTag)
    }

    @Throws(IllegalArgumentException::class)
    @JvmStatic
    fun decryptString(
        encryptedValueWithAuthTag: String,
        keys: ByteArray,
        iv: ByteArray
    ): String {
        // Decoding and init errors propagate unwrapped; only a doFinal failure, such as a tag
        // mismatch, becomes the exception below.
        val encryptedValue = encryptedValueWithAuthTag
            .run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Base64.getDecoder().decode(this)
                } else {
                    android.util.Base64.decode(this, android.util.Base64.DEFAULT)
                }
            }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val secretKey = SecretKeySpec(keys, ALGORITHM)
        val gcmParameterSpec = GCMParameterSpec(AUTH_TAG_LENGTH, iv)

        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
        return try {
            String(cipher.doFinal(encryptedValue))
        } catch (e: Exception) {
            throw IllegalArgumentException("Incorrect encrypted value")
        }
    }

    @JvmStatic
    fun getSHA1(input: String): String {
        val hexString = StringBuilder()
        try {
            val md = MessageDigest.getInstance("SHA-1")
            // The SHA-1 digest is 20 bytes, so the result is 40 lowercase hex characters; %02x
            // prints the byte -1 as "ff".
            val hash = md.digest(input.toByteArray())
            hash.forEach {
                hexString.append(String.format("%02x", it))
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("SHA-1 algorithm not available", e)
        }

        return hexString.toString()
    }

    private val secureRandom = SecureRandom()

    // Writes a random IV ahead of the encrypted stream
    @JvmStatic
    fun encrypt(out: OutputStream, key: SecretKey): CipherOutputStream? {
        // Closing the returned stream writes the final block and the tag. If setup fails after the
        // write, out already holds the IV.
        return try {
            val iv = ByteArray(IV_LENGTH)
            secureRandom.nextBytes(iv)
            out.write(iv)
            val cipher =
                Cipher.getInstance(TRANSFORMATION, "BC")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                GCMParameterSpec(AUTH_TAG_LENGTH, iv)
            )
            CipherOutputStream(out, cipher)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads back the IV prefix that encrypt writes. A single read must deliver all 12 bytes; a
     * short read, end of stream or any setup error returns null.
     */
    @JvmStatic
    fun decrypt(input: InputStream, key: SecretKey): CipherInputStream? {
        return try {
            val iv = ByteArray(IV_LENGTH)
            val count = input.read(iv)
            if (count != IV_LENGTH) return null
            val cipher =
                Cipher.getInstance(TRANSFORMATION, "BC")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(AUTH_TAG_LENGTH, iv)
            )
            CipherInputStream(input, cipher)
        } catch (_: Exception) {
            null
        }
    }

    // Expects Base64 of the IV followed by the cipher text
    fun decrypt(input: String, key: SecretKey): String {
        // Bytes 0 to 11 of the decoded data are the IV, and the rest is the cipher text plus the
        // 16-byte tag; 40 decoded bytes give 12 bytes of plain text. Every failure is rethrown as
        // IllegalArgumentException.
        return try {
            val encryptedData = Base64.getDecoder().decode(input)
            if (encryptedData.size < IV_LENGTH) {
                throw IllegalArgumentException("Encrypted data too short")
            }

            val iv = encryptedData.sliceArray(0 until IV_LENGTH)
            val cipherText = encryptedData.sliceArray(IV_LENGTH until encryptedData.size)

            val cipher =
                Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(AUTH_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)

            val decryptedBytes = cipher.doFinal(cipherText)
            String(decryptedBytes)
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to decrypt string: ${e.message}", e)
        }
    }
}
