package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;

import java.security.MessageDigest;

/**
 * Reads the identity this running package variant is built with and measures it against the variants
 * this device is built to recognize.
 * <p>
 * The device is built with two variants: the development build and the release build. Each build's
 * signature is pinned as the SHA-256 fingerprint of its certificate. Any other signer is a package
 * variant this device does not legitimately run.
 * </p>
 */
public final class SigningIdentity {

	private static final Logger logger = LoggerFactory.getLogger(SigningIdentity.class);

	/**
	 * The SHA-256 fingerprint of the certificate the device's debug build is signed with.
	 */
	private static final String DEVELOPMENT_CERTIFICATE_SHA256 = "26a74a10588701ed5b87e46f1c8a36bdcb7fc1cdacc025346c9d4c5612cf88ab";

	/**
	 * The SHA-256 fingerprint of the certificate the device's release build is signed with.
	 * <p>
	 * Retrieve the fingerprint using:
	 * <pre>
	 * keytool -exportcert -keystore &lt;keystore&gt; -alias &lt;alias&gt; | openssl dgst -sha256
	 * </pre>
	 * </p>
	 */
	private static final String RELEASE_CERTIFICATE_SHA256 = "205c98f5b334c993e133f6d5be6517269fe852f82d75e6ab46ae40e3226af29b";

	/**
	 * How many leading characters of an identity's fingerprint form its short name.
	 */
	private static final int SHORT_FORM_LENGTH = 12;

	/**
	 * Lowercase digits, so the pinned fingerprints must be lowercase for the equals comparison to
	 * match.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private SigningIdentity() {
		// utility class
	}

	/**
	 * Returns the SHA-256 fingerprint of every signer of this running package variant, read at
	 * runtime, or null when they cannot be read.
	 */
	public static String[] currentSigners(Context context) {
		if (context == null) {
			return null;
		}
		try {
			final PackageManager packageManager = context.getPackageManager();
			// GET_SIGNING_CERTIFICATES and SigningInfo require API level 28.
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNING_CERTIFICATES);
			final SigningInfo signingInfo = packageInfo.signingInfo;
			final Signature[] signers = signingInfo == null ? null
					: signingInfo.getApkContentsSigners();
			// No signers is reported the same way as a read failure: null.
			if (signers == null || signers.length == 0) {
				return null;
			}
			String[] fingerprints = new String[signers.length];
			for (int i = 0; i < signers.length; i++) {
				fingerprints[i] = sha256Hex(signers[i].toByteArray());
			}
			return fingerprints;
		} catch (Exception e) {
			logger.error("SigningIdentity: cannot read the signature: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Returns true when the running package's signing lineage has rotated.
	 * <p>
	 * A lineage has rotated only when the package has exactly one signer and its signing-certificate
	 * history lists more than that one signer. A lineage with several signers has not rotated.
	 * </p>
	 */
	public static boolean isRotated(Context context) {
		if (context == null) {
			return false;
		}
		try {
			final PackageManager packageManager = context.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNING_CERTIFICATES);
			final SigningInfo signingInfo = packageInfo.signingInfo;
			// hasMultipleSigners is checked first because the certificate history only describes a
			// single-signer lineage; with several signers the result is false without reading it.
			return signingInfo != null
					&& !signingInfo.hasMultipleSigners()
					&& signingInfo.getSigningCertificateHistory().length > 1;
		} catch (Exception e) {
			logger.error("SigningIdentity: cannot read the lineage: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Returns true when the signature is exactly the pinned development certificate.
	 */
	public static boolean isDevelopmentSigner(String[] signers) {
		return isSignedOnlyBy(signers, DEVELOPMENT_CERTIFICATE_SHA256);
	}

	/**
	 * Returns true when the signature is exactly the pinned release certificate.
	 */
	public static boolean isReleaseSigner(String[] signers) {
		return isSignedOnlyBy(signers, RELEASE_CERTIFICATE_SHA256);
	}

	/**
	 * Returns true when every signer is a known authorized build. A single unknown signer is enough
	 * to make the variant not pinned.
	 */
	public static boolean isPinned(String[] signers) {
		if (signers == null || signers.length == 0) {
			return false;
		}
		for (String signer : signers) {
			// Each signer is wrapped in a one-element array so isSignedOnlyBy's single-signer
			// check applies per signer; a mix of development and release signers therefore still
			// counts as pinned.
			if (!isDevelopmentSigner(new String[]{signer}) && !isReleaseSigner(new String[]{signer})) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a single short name for the signature: the short forms of each signer's fingerprint,
	 * joined with " + ".
	 */
	public static String describe(String[] signers) {
		if (signers == null || signers.length == 0) {
			return "no signer";
		}
		StringBuilder description = new StringBuilder();
		for (String signer : signers) {
			if (description.length() > 0) {
				description.append(" + ");
			}
			description.append(shortForm(signer));
		}
		return description.toString();
	}

	/**
	 * Returns the short display form of a SHA-256 fingerprint: its leading characters.
	 */
	public static String shortForm(String sha256) {
		// A null fingerprint still yields a printable name.
		if (sha256 == null) {
			return "unknown";
		}
		// A 64-character fingerprint shortens to its first 12 characters; anything 12 or shorter
		// is returned whole.
		return sha256.length() <= SHORT_FORM_LENGTH ? sha256 : sha256.substring(0, SHORT_FORM_LENGTH);
	}

	private static boolean isSignedOnlyBy(String[] signers, String pinned) {
		// Requires exactly one signer, so two signers fail here even when both match.
		return signers != null && signers.length == 1 && pinned.equals(signers[0]);
	}

	private static String sha256Hex(byte[] certificate) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(certificate);
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// The mask drops sign extension: byte 0xAB (-85) >> 4 is -6, and & 0x0f gives 0xA, so
			// it prints "ab". A 32-byte hash gives 64 characters.
			hex.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return hex.toString();
	}
}
