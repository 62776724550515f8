/*
 * Exposes string encryption and decryption to scripts by delegating both to EncryptionUtils with
 * caller-supplied key and IV bytes.
 */
package com.lanberix.streamline.co_js

import android.os.Build

import androidx.annotation.RequiresApi

import com.lanberix.streamline.data.utils.EncryptionUtils

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class JSPlasticineEncryptor {
    @RequiresApi(Build.VERSION_CODES.O)
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encriptString(stringToEncrypt: String, keys: ByteArray, iv: ByteArray): String {
        return EncryptionUtils.encryptString(stringToEncrypt, keys, iv)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun decryptString(encryptedValueWithAuthTag: String, keys: ByteArray, iv: ByteArray): String {
        return EncryptionUtils.decryptString(encryptedValueWithAuthTag, keys, iv)
    }
}
