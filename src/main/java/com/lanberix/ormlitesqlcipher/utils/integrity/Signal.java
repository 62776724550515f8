package com.lanberix.ormlitesqlcipher.utils.integrity;

/**
 * Enumerates all of the observations the defense is built from. Every indicator carries its own severity. A signal is not "the device is rooted",
 * it is an observation, the drawing of conclusions is left to the policy.
 */
public enum Signal {
	/** Group A, hard signals. One such signal blocks the engine on its own. */

	ROOT_ARTIFACT(Kind.ROOT, Severity.HARD),
	/** The package of a known root manager is installed. */
	ROOT_MANAGER_PACKAGE(Kind.ROOT, Severity.HARD),
	/** The process runs with root credentials. */
	PROCESS_RUNS_AS_ROOT(Kind.ROOT, Severity.HARD),
	/** A system property tied to root access is found. */
	ROOT_ACCESS_PROPERTY(Kind.ROOT, Severity.HARD),
	/** The hardware attestation record reports the boot state as not verified. */
	VERIFIED_BOOT_BROKEN(Kind.ROOT, Severity.HARD),
	/** Group B, the signature signal. */

	APK_SIGNER_NOT_PINNED(Kind.SIGNATURE, Severity.HARD),

	/** Group C, soft signals. One raises the suspicion, two are enough to block. */

	BUILD_TYPE_NOT_USER(Kind.ROOT, Severity.SOFT),
	/**
	 * One userdebug build trips both BUILD_TYPE_NOT_USER and BUILD_FINGERPRINT_NOT_RELEASE. That
	 * alone reaches the soft threshold of 2.
	 */
	BUILD_TAGS_TEST_KEYS(Kind.ROOT, Severity.SOFT),
	BUILD_FINGERPRINT_NOT_RELEASE(Kind.ROOT, Severity.SOFT),
	SYSTEM_DEBUGGABLE(Kind.ROOT, Severity.SOFT),
	SYSTEM_NOT_SECURE(Kind.ROOT, Severity.SOFT),
	BOOT_STATE_PROPERTY_BROKEN(Kind.ROOT, Severity.SOFT),
	ELEVATED_CAPABILITIES(Kind.ROOT, Severity.SOFT),
	SELINUX_PERMISSIVE(Kind.ROOT, Severity.SOFT),
	SYSTEM_PARTITION_OVERLAY(Kind.ROOT, Severity.SOFT),
	/** A software keystore is itself a root indicator. */
	ATTESTATION_NOT_HARDWARE_BACKED(Kind.ROOT, Severity.SOFT);

	/** The relevant group of the signal. */
	public enum Kind {
		ROOT,
		/**
		 * SIGNATURE holds only APK_SIGNER_NOT_PINNED.
		 */
		SIGNATURE
	}

	/** How much weight the signal carries. */
	public enum Severity {
		/**
		 * One HARD signal blocks on its own. SOFT signals are counted against
		 * RootPolicy.SOFT_SIGNALS_TO_BLOCK.
		 */
		HARD,
		SOFT
	}

	private final Kind kind;
	private final Severity severity;

	/**
	 * Kind and severity are fixed per constant. Moving a constant to another group changes the
	 * verdict and the flags the policy returns.
	 */
	Signal(Kind kind, Severity severity) {
		this.kind = kind;
		this.severity = severity;
	}

	public Kind getKind() {
		return kind;
	}

	public Severity getSeverity() {
		return severity;
	}
}
