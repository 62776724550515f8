package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the Android Key Attestation record. The hardware keystore signs a certificate whose extension tells how the device booted. The record is
 * fetched in a worker thread with a hard timeout, so a stalling vendor keystore cannot hold up the caller.
 */
public class KeyAttestationSignalSource implements SignalSource {
	private static final Logger logger = LoggerFactory.getLogger(KeyAttestationSignalSource.class);

	private static final String KEY_STORE = "AndroidKeyStore";

	/** The OID of the attestation extension. */
	private static final String ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17";

	/** The fixed context tag number of the root of trust inside the authorization lists, RootOfTrust in the schema. */
	private static final int TAG_ROOT_OF_TRUST = 704;

	/** The position of the security level inside the key description sequence, right after the attestation version. */
	private static final int INDEX_SECURITY_LEVEL = 1;
	/** The position of the software enforced authorization list inside the key description sequence. */
	private static final int INDEX_SOFTWARE_ENFORCED = 6;
	/** The position of the TEE enforced authorization list inside the key description sequence. */
	private static final int INDEX_TEE_ENFORCED = 7;

	/** The software security level, the key never reaches a hardware backed keystore. */
	private static final int SECURITY_LEVEL_SOFTWARE = 0;

	/** VerifiedBootState.Verified, the boot chain is verified with the vendor key. */
	private static final int VERIFIED_BOOT_STATE_VERIFIED = 0;

	/** The names of the VerifiedBootState values, in order. */
	private static final String[] VERIFIED_BOOT_STATES = {"verified", "self signed", "unverified", "failed"};

	/** How long a vendor keystore gets to return the attestation record before it is given up on. */
	private static final long ATTESTATION_TIMEOUT_MS = 1500;

	/**
	 * The nanoTime suffix gives each run its own alias, so a key left behind by a failed delete is
	 * not picked up again.
	 */
	private static final String KEY_ALIAS_PREFIX = "integrity-attestation-";

	/** The size of the freshness challenge baked into the attested key. */
	private static final int CHALLENGE_SIZE = 32;

	@Override
	public String getName() {
		return "key attestation";
	}

	@Override
	public void collect(Context context, Signals signals) {
		// The attestation challenge used in generateAttestedKey needs API N. Below that, both
		// signals are unknown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			final String reason = "attestation needs API " + Build.VERSION_CODES.N + ", this is API " + Build.VERSION.SDK_INT;
			signals.unknown(Signal.VERIFIED_BOOT_BROKEN, reason);
			signals.unknown(Signal.ATTESTATION_NOT_HARDWARE_BACKED, reason);
			return;
		}

		final RootOfTrust rootOfTrust;
		try {
			rootOfTrust = attestUnderTimeout();
		} catch (TimeoutException e) {
			signals.unknown(Signal.VERIFIED_BOOT_BROKEN, "attestation timed out");
			signals.unknown(Signal.ATTESTATION_NOT_HARDWARE_BACKED, "attestation timed out");
			return;
		} catch (Exception e) {
			/* A device without a hardware keystore, a failed key generation, or a record the schema does not fit. */
			final String reason = "attestation is unavailable: " + e.getMessage();
			logger.debug("KeyAttestationSignalSource: {}", reason);
			signals.unknown(Signal.VERIFIED_BOOT_BROKEN, reason);
			signals.unknown(Signal.ATTESTATION_NOT_HARDWARE_BACKED, reason);
			return;
		}
		report(rootOfTrust, signals);
	}

	/**
	 * Copies the parsed record into the signal set, a software keystore is itself a root indicator.
	 * @param rootOfTrust The root of trust read from the record.
	 * @param signals The signal set to report into.
	 */
	private void report(RootOfTrust rootOfTrust, Signals signals) {
		// Any level other than 0 counts as hardware backed.
		final boolean hardwareBacked = (rootOfTrust.securityLevel != SECURITY_LEVEL_SOFTWARE);
		signals.report(Signal.ATTESTATION_NOT_HARDWARE_BACKED, !hardwareBacked, "security level " + rootOfTrust.securityLevel);

		final String detail = "deviceLocked=" + rootOfTrust.deviceLocked + " verifiedBootState=" + describeBootState(rootOfTrust.verifiedBootState);
		// The hardware signal is reported first. A software record then leaves the boot signal
		// unknown rather than clear.
		if (!hardwareBacked) {
			/* A software attestation proves nothing about the boot chain. */
			signals.unknown(Signal.VERIFIED_BOOT_BROKEN, "software attestation only, " + detail);
			return;
		}
		// Both conditions must hold to pass, the device locked and the state Verified. A locked
		// device with a self signed boot state (1) still triggers.
		final boolean broken = ((rootOfTrust.deviceLocked == false)
		                     || (rootOfTrust.verifiedBootState != VERIFIED_BOOT_STATE_VERIFIED));
		signals.report(Signal.VERIFIED_BOOT_BROKEN, broken, detail);
	}

	/**
	 * Turns the verified boot state into the name used by the attestation schema.
	 * @param state The VerifiedBootState value from the root of trust.
	 * @return The name, or the raw value when it is outside of the known range.
	 */
	private String describeBootState(int state) {
		// A value outside 0 to 3 is printed as is, so 7 shows as "7".
		if ((state < 0) || (state >= VERIFIED_BOOT_STATES.length)) {
			return String.valueOf(state);
		}
		return VERIFIED_BOOT_STATES[state];
	}

	/**
	 * Runs the attestation in a worker thread held by ATTESTATION_TIMEOUT_MS.
	 * @return The root of trust.
	 * @throws TimeoutException The vendor keystore did not answer in time, the worker is interrupted.
	 */
	private RootOfTrust attestUnderTimeout() throws Exception {
		// Each call makes its own single thread executor, so no worker is shared between calls.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			final Future<RootOfTrust> attestation = executor.submit(new Callable<RootOfTrust>() {
				@Override
				public RootOfTrust call() throws Exception {
					return attest();
				}
			});
			// This throws a TimeoutException after 1500 ms. Any failure inside attest comes out
			// wrapped in an ExecutionException.
			return attestation.get(ATTESTATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} finally {
			// shutdownNow interrupts a worker that is still running. The finally in attest deletes
			// the key once the worker unwinds.
			executor.shutdownNow();
		}
	}

	/**
	 * Generates a key, asks for its attestation certificate and deletes the key again, the record is all that is needed.
	 * @return The root of trust carried by the record.
	 * @throws Exception The keystore is unavailable or the record cannot be read.
	 */
	private RootOfTrust attest() throws Exception {
		final String alias = KEY_ALIAS_PREFIX + System.nanoTime();
		final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
		// The Android keystore has to be loaded with a null parameter before any entry can be
		// read.
		keyStore.load(null);
		try {
			generateAttestedKey(alias);
			final Certificate[] chain = keyStore.getCertificateChain(alias);
			if ((chain == null)
			    || (chain.length == 0)) {
				throw new IOException("The keystore returned no attestation chain");
			}
			// The head of the chain is the leaf certificate. The rest of the chain is not checked
			// here.
			return readRootOfTrust((X509Certificate) chain[0]);
		} finally {
			deleteKey(keyStore, alias);
		}
	}

	/**
	 * Generates a keypair carrying the attestation extension.
	 * @param alias The alias of the new key.
	 * @throws Exception The keystore rejected the request.
	 */
	private void generateAttestedKey(String alias) throws Exception {
		// A fresh random challenge goes into every generated key.
		final byte[] challenge = new byte[CHALLENGE_SIZE];
		(new SecureRandom()).nextBytes(challenge);

		// Setting an attestation challenge is what makes the keystore attach the attestation
		// extension to the chain.
		final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
		        .setDigests(KeyProperties.DIGEST_SHA256)
		        .setAttestationChallenge(challenge)
		        .build();
		final KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE);
		generator.initialize(spec);
		generator.generateKeyPair();
	}

	/**
	 * Deletes the throwaway attestation key, a failure is only logged.
	 * @param keyStore The keystore.
	 * @param alias The alias to delete.
	 */
	private void deleteKey(KeyStore keyStore, String alias) {
		try {
			keyStore.deleteEntry(alias);
		} catch (Exception e) {
			logger.error("KeyAttestationSignalSource: cannot delete the attestation key: {}", e.getMessage());
		}
	}

	/**
	 * Reads the root of trust out of the leaf certificate, the head of the chain carries the extension.
	 * @param leaf The leaf attestation certificate.
	 * @return The root of trust.
	 * @throws IOException The extension is missing or the record does not fit the schema.
	 */
	private RootOfTrust readRootOfTrust(X509Certificate leaf) throws IOException {
		// getExtensionValue returns the extension value still wrapped in a DER octet string. The
		// first parseSingle below unwraps it, and the second reads the key description sequence.
		final byte[] encoded = leaf.getExtensionValue(ATTESTATION_EXTENSION_OID);
		if (encoded == null) {
			throw new IOException("The leaf certificate carries no attestation extension");
		}
		final byte[] keyDescription = Asn1Element.parseSingle(encoded).getContent();
		final List<Asn1Element> fields = Asn1Element.parseSingle(keyDescription).getChildren();
		// Index 7 must exist, so the key description needs at least 8 fields.
		if (fields.size() <= INDEX_TEE_ENFORCED) {
			throw new IOException("The key description has only " + fields.size() + " fields");
		}

		final int securityLevel = fields.get(INDEX_SECURITY_LEVEL).asInt();
		// The TEE list is searched first. The software list is used only when the TEE list has no
		// root of trust.
		Asn1Element rootOfTrust = findRootOfTrust(fields.get(INDEX_TEE_ENFORCED));
		if (rootOfTrust == null) {
			/* A software keystore puts the authorization lists into software enforced. */
			rootOfTrust = findRootOfTrust(fields.get(INDEX_SOFTWARE_ENFORCED));
		}
		if (rootOfTrust == null) {
			throw new IOException("The key description carries no root of trust");
		}

		final List<Asn1Element> rootAttributes = rootOfTrust.getChildren();
		// Index 1 is deviceLocked and index 2 is verifiedBootState. Fields after the third are
		// ignored.
		if (rootAttributes.size() < 3) {
			throw new IOException("The root of trust has only " + rootAttributes.size() + " fields");
		}
		return new RootOfTrust(securityLevel,
		                       rootAttributes.get(1).asBoolean(),
		                       rootAttributes.get(2).asInt());
	}

	/**
	 * Looks for the root of trust inside one authorization list.
	 * @param authorizationList The list to search.
	 * @return The root of trust sequence, or NULL when the list does not carry one.
	 * @throws IOException The list is not a sequence of authorizations.
	 */
	private Asn1Element findRootOfTrust(Asn1Element authorizationList) throws IOException {
		// getChildren throws when the authorization list is not a constructed element.
		for (Asn1Element authorization : authorizationList.getChildren()) {
			if (authorization.isContextTag(TAG_ROOT_OF_TRUST)) {
				// The explicit context tag wraps exactly one sequence, and that sequence is what
				// gets returned. The first matching tag wins.
				return Asn1Element.parseSingle(authorization.getContent());
			}
		}
		return null;
	}

	/** The root of trust of a verified boot, as far as it matters here. */
	private static class RootOfTrust {
		final private int securityLevel;
		final private boolean deviceLocked;
		final private int verifiedBootState;

		RootOfTrust(int securityLevel, boolean deviceLocked, int verifiedBootState) {
			this.securityLevel = securityLevel;
			this.deviceLocked = deviceLocked;
			this.verifiedBootState = verifiedBootState;
		}
	}
}
