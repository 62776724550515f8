package com.lanberix.streamline.data.net

/**
 * Decrypts reply bodies marked `encrypt: true` (used by DecryptionInterceptor). The algorithm and
 * key are not in this tree, so no decryption is done here: every call refuses, and the
 * interceptor then passes the original body on unchanged.
 */
object ResponseDecryptor {

    fun decrypt(bytes: ByteArray): ByteArray {
        throw UnsupportedOperationException("Response decryption is not available in this build")
    }
}
