package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.domain.providers.ConfigProvider

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * This manager is responsible for handling custom SSL/TrustManager logic.
 */
class TrustAllManager(
    private val server: String,
    private val configProvider: ConfigProvider
) : X509TrustManager {

    companion object {
        private const val CONFIG_KEY__PINNED_CERTIFICATES = "settingPinnedCertificates"
        private const val MULTI_CHECK_DELIMITER = '|'
        private const val SETTING_CERTIFICATE_PINNING = "settingCertificatePinning"
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            // Only the leaf at index 0 is checked for hostname and pin. A null chain throws
            // NullPointerException, and an empty one throws an index error. Neither is caught
            // below.
            val certificate = chain?.get(0) ?: throw NullPointerException()

            // 1. Verify hostname
            verifyHostname(certificate, server)

            // 2. Check certificate hash
            checkCertificateHash(certificate)

            // 3. Validate the certificate chain using the default TrustManager
            val defaultTrustManager = getDefaultTrustManager()
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (ce: CertificateException) {
            // Every failure kind reaches the caller as CertificateException. Only the original
            // message is carried over.
            throw CertificateException("Certificate validation failed: ${ce.message}")
        } catch (nsae: NoSuchAlgorithmException) {
            throw CertificateException("Certificate validation failed: ${nsae.message}")
        } catch (kse: KeyStoreException) {
            throw CertificateException("Certificate validation failed: ${kse.message}")
        }
    }

    /**
     * Obtains the default X509TrustManager from the system's default TrustManagerFactory.
     */
    private fun getDefaultTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trust store.
        tmf.init(null as KeyStore?)
        for (trustManager in tmf.trustManagers) {
            if (trustManager is X509TrustManager) {
                return trustManager
            }
        }
        // This is thrown as NoSuchAlgorithmException so checkServerTrusted converts it to
        // CertificateException.
        throw NoSuchAlgorithmException("No X509TrustManager found")
    }

    /**
     * Verifies that the certificate matches the specified hostname.
     * Checks both Subject Alternative Names (SAN) and Common Name (CN).
     */
    private fun verifyHostname(certificate: X509Certificate, hostname: String) {
        try {
            // Try Subject Alternative Names first
            if (checkSubjectAlternativeNames(certificate, hostname)) {
                return
            }

            // Fall back to Common Name check if SAN doesn't match
            if (checkCommonName(certificate, hostname)) {
                return
            }

            throw CertificateException(
                "Hostname verification failed for $hostname"
            )
        } catch (ce: CertificateException) {
            // This is rethrown unchanged so its message is not wrapped twice. Other errors, such
            // as failed casts, become CertificateException.
            throw ce
        } catch (e: Exception) {
            throw CertificateException("Hostname verification failed: ${e.message}")
        }
    }

    /**
     * Checks if the certificate's Subject Alternative Names match the hostname.
     */
    @Throws(CertificateParsingException::class)
    private fun checkSubjectAlternativeNames(certificate: X509Certificate, hostname: String): Boolean {
        // This is null when the certificate has no SAN extension, and then the Common Name is
        // tried.
        val subjectAltNames = certificate.subjectAlternativeNames ?: return false

        return subjectAltNames.any { altName ->
            val nameType = altName[0] as Int
            // This cast runs for every entry before the type test. A non-String value gives null,
            // and that entry does not match.
            val name = altName[1] as? String

            // Type 2 is DNS name
            nameType == 2 && name != null && matchesHostname(name, hostname)
        }
    }

    /**
     * Checks if any Common Name of the certificate matches the hostname.
     */
    private fun checkCommonName(certificate: X509Certificate, hostname: String): Boolean {
        val subjectX500Principal = certificate.subjectX500Principal
        // The subject is in RFC 2253 form, e.g. "CN=host.example.com,O=Org". Every CN attribute is
        // tried, and any match is enough.
        val subjectDN = subjectX500Principal.name

        // Extract CN from distinguished name
        val cnFields = subjectDN.split(",")
        for (field in cnFields) {
            val trimmedField = field.trim()
            if (trimmedField.startsWith("CN=")) {
                val cn = trimmedField.substring(3)
                if (matchesHostname(cn, hostname)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Matches a hostname against a certificate's DNS name, supporting wildcards.
     */
    private fun matchesHostname(certHostname: String, requestedHostname: String): Boolean {
        // Handle wildcard certificates (e.g., *.example.com)
        if (certHostname.startsWith("*.")) {
            return matchesWildcardHostname(certHostname, requestedHostname)
        }
        // Exact match (case-insensitive)
        return requestedHostname.equals(certHostname, ignoreCase = true)
    }

    /**
     * Validates wildcard certificate matching rules.
     * Wildcard certificates (*.example.com) match only one subdomain level.
     */
    private fun matchesWildcardHostname(wildcardHostname: String, requestedHostname: String): Boolean {
        // For example, "*.example.com" gives "example.com". Then "example.com" itself fails the
        // suffix test because the dot is required.
        val domain = wildcardHostname.substring(2) // Remove "*."

        // Check if the requested hostname ends with the domain
        if (!requestedHostname.endsWith(".$domain")) {
            return false
        }

        // Ensure wildcard matches only one level (no additional dots in the subdomain part)
        val subdomain = requestedHostname.substring(0, requestedHostname.length - domain.length - 1)
        return !subdomain.contains(".")
    }

    private fun checkCertificateHash(certificate: Certificate) {
        // Pinning applies only when the config flag is true. Otherwise this step passes.
        if (!usePinnedCertificates()) return

        val validHashes = getPinnedCertificates()
        if (validHashes.isEmpty()) throw CertificateException("none pinned certificates")

        val encoded = certificate.encoded
        // The hash covers the whole DER-encoded certificate, not only its key. A reissued
        // certificate with the same key hashes differently.
        val hash = getKeyHash(encoded)

        // The comparison is exact. Pinned entries must be 64-char lowercase hex without spaces,
        // because entries are not trimmed after splitting on '|'.
        if (validHashes.contains(hash)) {
            return
        } else {
            throw CertificateException("certificate is not allowed")
        }
    }

    private fun usePinnedCertificates(): Boolean {
        return configProvider.getBool(SETTING_CERTIFICATE_PINNING)
    }

    private fun getPinnedCertificates(): List<String> {
        val value = configProvider.getString(CONFIG_KEY__PINNED_CERTIFICATES)
        return value?.split(MULTI_CHECK_DELIMITER) ?: emptyList()
    }

    /**
     * Computes the SHA-256 hash of the encoded certificate as a lowercase hex string.
     */
    private fun getKeyHash(encoded: ByteArray): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashedKey = digest.digest(encoded)
            hashedKey.joinToString("") { "%02x".format(it) }
        } catch (e: NoSuchAlgorithmException) {
            // SHA-256 is required on every Java platform, so this is not a CertificateException
            // path.
            throw RuntimeException("SHA-256 algorithm not available.", e)
        }
    }

    override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
}
