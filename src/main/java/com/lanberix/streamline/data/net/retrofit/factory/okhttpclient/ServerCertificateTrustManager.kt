package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.domain.providers.ConfigProvider
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust manager for a single server. It checks the hostname, then the optional hash pin, then the
 * platform's default chain validation. Any failure surfaces as a CertificateException, which
 * aborts the handshake.
 */
class ServerCertificateTrustManager(
    private val server: String,
    private val configProvider: ConfigProvider,
    private val pinningEnabled: Boolean
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Unused
    }

    /**
     * chain[0] is the leaf certificate. The hostname and pin checks run before the system chain
     * check, so a wrong host or an unpinned certificate is rejected even if its chain is valid.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            // Custom checks
            verifyHostname(chain!![0], server)
            checkCertificateHash(chain[0])

            // Apply default checks provided by the system to ensure chain and validity
            val trustManager = getDefaultTrustManager()
            trustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // The three catches map every failure to CertificateException, so the handshake fails
            // with a single exception type.
            throw CertificateException("Certificate validation failed: ${e.message}")
        } catch (e: NoSuchAlgorithmException) {
            throw CertificateException("Certificate validation failed: ${e.message}")
        } catch (e: KeyStoreException) {
            throw CertificateException("Certificate validation failed: ${e.message}")
        }
    }

    private fun getDefaultTrustManager(): X509TrustManager {
        // A null KeyStore makes the factory use the platform's default trusted CAs. A new manager
        // is built on every check.
        val trustManagerFactory =
            TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
        trustManagerFactory.init(null as KeyStore?)
        for (trustManager in trustManagerFactory.trustManagers) {
            if (trustManager is X509TrustManager) {
                return trustManager
            }
        }
        // Reached only if the platform offers no X509 trust manager. checkServerTrusted turns this
        // into a CertificateException.
        throw NoSuchAlgorithmException("No X509TrustManager found")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate?> {
        return arrayOfNulls(0)
    }

    /**
     * Verifies the certificate's hostnames against the expected hostname.
     *
     *
     * Checks the Subject Alternative Names (SANs) and Common Name (CN) fields of the certificate
     * for a match with the server's hostname. Subject Alternative Names (SANs) are checked first and,
     * if SANs are absent or do not match, the Common Name (CN) is then checked for compatibility.
     *
     * @param certificate The X509Certificate to validate.
     * @param hostname The hostname of the server to verify against the certificate.
     * @throws CertificateException If the hostname verification fails.
     */
    internal fun verifyHostname(certificate: X509Certificate, hostname: String) {
        try {
            if (checkSubjectAlternativeNames(certificate, hostname)) {
                return
            }
            if (checkCommonName(certificate, hostname)) {
                return
            }
            throw CertificateException("Hostname verification failed for $hostname")
        } catch (e: CertificateException) {
            // Rethrown unchanged so its message is not wrapped twice.
            throw e
        } catch (e: Exception) {
            // Any other error, such as a SAN entry failing a cast, is reported as a hostname
            // failure.
            throw CertificateException("Hostname verification failed: ${e.message}")
        }
    }

    /**
     * Checks the SANs of the certificate for a hostname match.
     *
     * This method looks through the Subject Alternative Names in the certificate to find a match with
     * the given hostname. SANs can include DNS names, IP addresses, and other identifiers.
     *
     * @param certificate The certificate whose SANs are to be checked.
     * @param hostname The hostname to match against SANs.
     * @return True if a matching SAN is found, false otherwise.
     * @throws CertificateException If an error occurs during the checking process.
     */
    private fun checkSubjectAlternativeNames(
        certificate: X509Certificate,
        hostname: String
    ): Boolean {
        val subjectAltNames = certificate.subjectAlternativeNames ?: return false
        for (altName in subjectAltNames) {
            // Each SAN entry is a two-element list of type and value. Type 2 is a DNS name, and
            // entries of any other type never match.
            val type = altName[0] as Int
            val name = altName[1] as? String ?: continue
            if (type == 2 && matchesHostname(name, hostname)) {
                // 2 is the type for DNS names
                return true
            }
        }
        return false
    }

    /**
     * Checks the Common Name (CN) of the certificate for a hostname match.
     *
     * This method extracts the Common Name from the certificate's subject field and checks it against
     * the given hostname. The CN is a part of the certificate's subject and typically contains the
     * DNS name of the server.
     *
     * @param certificate The certificate to check.
     * @param hostname The hostname to match against the CN.
     * @return True if the CN matches the hostname, false otherwise.
     */
    private fun checkCommonName(certificate: X509Certificate, hostname: String): Boolean {
        val subjectX500Principal = certificate.subjectX500Principal
        val subjectDN = subjectX500Principal.name
        // Splits the subject name into attributes. For example, "CN=a.example.com,O=Org" yields
        // the candidate "a.example.com".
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
     * Matches the certificate hostname with the server hostname to determine if they correspond.
     *
     * This method compares the hostname found in the certificate (either from SAN or CN fields)
     * with the hostname of the server being connected to. It accounts for the possibility of
     * wildcard certificates.
     *
     * @param certHostname The hostname from the certificate.
     * @param requestedHostname The hostname of the server.
     * @return True if the hostnames match according to certificate hostname verification rules, false otherwise.
     */
    private fun matchesHostname(certHostname: String, requestedHostname: String): Boolean {
        return if (certHostname.startsWith("*.")) {
            // Wildcard certificate, match the domain part
            matchesWildcardHostname(certHostname, requestedHostname)
        } else {
            // Regular hostname, match directly
            requestedHostname.equals(certHostname, ignoreCase = true)
        }
    }

    /**
     * Matches a wildcard hostname against the server hostname.
     *
     * This method is used when the certificate hostname contains a wildcard (e.g., `*.example.com`).
     * It compares the domain part of the wildcard hostname against the server hostname.
     *
     * @param wildcardHostname The wildcard hostname from the certificate.
     * @param requestedHostname The hostname of the server.
     * @return True if the wildcard hostname matches the server hostname according to certificate hostname verification rules, false otherwise.
     */
    private fun matchesWildcardHostname(
        wildcardHostname: String,
        requestedHostname: String
    ): Boolean {
        // Example with "*.example.com": domain is "example.com". "api.example.com" leaves "api"
        // and matches. "a.b.example.com" leaves "a.b" and is rejected. "example.com" itself fails
        // the endsWith check.
        val domain = wildcardHostname.substring(2) // Remove the "*." part
        if (requestedHostname.endsWith(".$domain")) {
            val subdomain = requestedHostname.substring(
                0,
                requestedHostname.length - domain.length - 1
            )
            // Ensure there is no additional subdomain level in the requested hostname
            return !subdomain.contains(".")
        }
        return false
    }

    /**
     * Checks if the hash of the certificate is in the list of pinned certificates.
     * This method is used to ensure that only certificates that are trusted in advance are accepted.
     *
     * @param certificate The certificate to check.
     * @throws CertificateException If the certificate is not allowed or no pinned certificates are configured.
     */
    @Throws(CertificateException::class)
    internal fun checkCertificateHash(certificate: Certificate) {
        // The hash is checked only when the server is one of the own hosts and the config flag is
        // also on. Otherwise this returns without checking, and only the hostname and chain checks
        // apply.
        if (pinningEnabled) {
            if (!usePinnedCertificates()) return
            val validCerts: List<String> = getPinnedCertificates()
            if (validCerts.isEmpty()) {
                throw CertificateException("none pinned certificates")
            }

            // The hash covers the whole encoded certificate, not just the public key, so a
            // reissued certificate needs a new pin.
            val keyHash = getKeyHash(certificate.encoded)
            if (validCerts.contains(keyHash) == false) {
                throw CertificateException("certificate is not allowed")
            }
            return
        }
        // Certificate pinning is not enabled, skip validation
    }

    private fun usePinnedCertificates(): Boolean {
        return configProvider.getBool(SETTING_CERTIFICATE_PINNING)
    }

    private fun getPinnedCertificates(): List<String> {
        // Pins are kept in one string separated by '|'. Each entry is compared exactly with a
        // lowercase hex SHA-256, so surrounding spaces or uppercase hex never match.
        return configProvider.getString(CONFIG_KEY__PINNED_CERTIFICATES)
            ?.split(MULTI_CHECK_DELIMITER) ?: emptyList()
    }

    /**
     * Computes and returns the SHA-256 hash of the provided encoded certificate.
     * This method is used internally by [checkCertificateHash] to compare the hash
     * against a set of predefined, trusted hashes.
     *
     * @param encoded The X.509 encoded byte array representing the certificate.
     * @return A hexadecimal string representation of the SHA-256 hash of the encoded certificate.
     */
    private fun getKeyHash(encoded: ByteArray): String {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashedKey = digest.digest(encoded)
            // Convert bytes to hexadecimal representation
            val hexString = StringBuilder()
            for (b in hashedKey) {
                // A negative byte still formats as two digits (for example -1 gives "ff"), so the
                // result is always 64 characters.
                hexString.append(String.format("%02x", b))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            // Every Java platform must support SHA-256, so this is not expected to be thrown.
            throw RuntimeException("SHA-256 algorithm not available.", e)
        }
    }

    companion object {
        private const val MULTI_CHECK_DELIMITER = '|'
        private const val SETTING_CERTIFICATE_PINNING = "settingCertificatePinning"
        private const val CONFIG_KEY__PINNED_CERTIFICATES = "settingPinnedCertificates"
    }
}
