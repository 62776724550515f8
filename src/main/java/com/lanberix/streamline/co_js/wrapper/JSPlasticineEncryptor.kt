/*
 * Exposes string encryption and decryption to scripts by passing the text, key bytes and IV bytes
 * straight to EncryptionUtils. The declared checked JCE exceptions let Java-side callers catch
 * them.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.data.utils.EncryptionUtils

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class JSPlasticineEncryptor (
) {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Returns whatever string EncryptionUtils produces for the given key and IV, and adds no
     * checks of its own.
     */
    fun encriptString(stringToEncrypt: String, keys: ByteArray, iv: ByteArray):String {
        return EncryptionUtils.encryptString(stringToEncrypt, keys, iv)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    /**
     * Decryption declares fewer exceptions than encryption. Bad padding and illegal block size are
     * not listed.
     */
    fun decryptString(encryptedValueWithAuthTag: String, keys: ByteArray, iv: ByteArray):String {
        return EncryptionUtils.decryptString(encryptedValueWithAuthTag, keys, iv)
    }
}
