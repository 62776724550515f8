/*
 * Reads eight Android system properties through NativeIntegrity and turns them into four signals:
 * debuggable, not secure, broken boot state and root access. Each step reads its properties and
 * reports UNKNOWN with a reason when none of them came back; otherwise it reports triggered or
 * clear, with a detail listing the values it saw. The Context argument is not used. Because
 * Signals never softens a TRIGGERED state, a clear report here cannot undo a trigger another
 * source already recorded for the same signal.
 */
package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;

import com.lanberix.ormlitesqlcipher.utils.NativeIntegrity;

/**
 * Reads the device's build-health properties and reports what they imply about its boot state and
 * root capability.
 * <p>
 * Production is built to boot verified and locked, with verity enforced and no sign of root.
 * </p>
 */
public class SystemPropertySignalSource implements SignalSource {

	private static final String PROPERTY_DEBUGGABLE = "ro.debuggable";
	private static final String PROPERTY_SECURE = "ro.secure";
	private static final String PROPERTY_VERIFIED_BOOT_STATE = "ro.boot.verifiedbootstate";
	private static final String PROPERTY_FLASH_LOCKED = "ro.boot.flash.locked";
	private static final String PROPERTY_VBMETA_DEVICE_STATE = "ro.boot.vbmeta.device_state";
	private static final String PROPERTY_VERITY_MODE = "ro.boot.veritymode";
	private static final String PROPERTY_ADB_ROOT = "service.adb.root";
	private static final String PROPERTY_ROOT_ACCESS = "persist.sys.root_access";

	@Override
	public String getName() {
		return "system properties";
	}

	@Override
	public void collect(Context context, Signals signals) {
		collectDebuggable(signals);
		collectSecure(signals);
		collectBootState(signals);
		collectRootAccess(signals);
	}

	private void collectDebuggable(Signals signals) {
		String debuggable = NativeIntegrity.getSystemProperty(PROPERTY_DEBUGGABLE);
		if (debuggable == null) {
			signals.unknown(Signal.SYSTEM_DEBUGGABLE, PROPERTY_DEBUGGABLE + " is not readable");
			return;
		}
		// Only the exact value "1" triggers, so "0", an empty string or any other value reports
		// clear.
		signals.report(Signal.SYSTEM_DEBUGGABLE, "1".equals(debuggable), PROPERTY_DEBUGGABLE + "=" + debuggable);
	}

	private void collectSecure(Signals signals) {
		String secure = NativeIntegrity.getSystemProperty(PROPERTY_SECURE);
		if (secure == null) {
			signals.unknown(Signal.SYSTEM_NOT_SECURE, PROPERTY_SECURE + " is not readable");
			return;
		}
		// Only the exact value "0" triggers; any other readable value counts as secure.
		signals.report(Signal.SYSTEM_NOT_SECURE, "0".equals(secure), PROPERTY_SECURE + "=" + secure);
	}

	private void collectBootState(Signals signals) {
		String verifiedBootState = NativeIntegrity.getSystemProperty(PROPERTY_VERIFIED_BOOT_STATE);
		String flashLocked = NativeIntegrity.getSystemProperty(PROPERTY_FLASH_LOCKED);
		String vbmetaDeviceState = NativeIntegrity.getSystemProperty(PROPERTY_VBMETA_DEVICE_STATE);
		String verityMode = NativeIntegrity.getSystemProperty(PROPERTY_VERITY_MODE);

		// The signal is UNKNOWN only when all four properties are unreadable; a single readable
		// property is enough to judge it.
		if (verifiedBootState == null && flashLocked == null && vbmetaDeviceState == null && verityMode == null) {
			signals.unknown(Signal.BOOT_STATE_PROPERTY_BROKEN, "boot properties are not readable");
			return;
		}
		// Unreadable properties are skipped and any one readable bad value trips the signal. For
		// example, if only the verity mode is readable and it is "logging", broken is true.
		boolean broken = (verifiedBootState != null && !"green".equalsIgnoreCase(verifiedBootState))
				|| (flashLocked != null && "0".equals(flashLocked))
				|| (vbmetaDeviceState != null && "unlocked".equalsIgnoreCase(vbmetaDeviceState))
				|| (verityMode != null && !"enforcing".equalsIgnoreCase(verityMode));
		StringBuilder detail = new StringBuilder();
		append(detail, PROPERTY_VERIFIED_BOOT_STATE, verifiedBootState);
		append(detail, PROPERTY_FLASH_LOCKED, flashLocked);
		append(detail, PROPERTY_VBMETA_DEVICE_STATE, vbmetaDeviceState);
		append(detail, PROPERTY_VERITY_MODE, verityMode);
		signals.report(Signal.BOOT_STATE_PROPERTY_BROKEN, broken, detail.toString());
	}

	private void collectRootAccess(Signals signals) {
		String adbRoot = NativeIntegrity.getSystemProperty(PROPERTY_ADB_ROOT);
		String rootAccess = NativeIntegrity.getSystemProperty(PROPERTY_ROOT_ACCESS);
		if (adbRoot == null && rootAccess == null) {
			signals.unknown(Signal.ROOT_ACCESS_PROPERTY, "root access properties are not set");
			return;
		}
		// For example, service.adb.root "0" with persist.sys.root_access unset reports clear,
		// while persist.sys.root_access "3" reports rooted.
		boolean rooted = "1".equals(adbRoot) || (rootAccess != null && !"0".equals(rootAccess));
		StringBuilder detail = new StringBuilder();
		append(detail, PROPERTY_ADB_ROOT, adbRoot);
		append(detail, PROPERTY_ROOT_ACCESS, rootAccess);
		signals.report(Signal.ROOT_ACCESS_PROPERTY, rooted, detail.toString());
	}

	/**
	 * Null values are left out, so the detail names only the properties that were read, separated
	 * by spaces, such as "ro.boot.flash.locked=1 ro.boot.veritymode=enforcing".
	 */
	private void append(StringBuilder detail, String key, String value) {
		if (value == null) {
			return;
		}
		if (detail.length() > 0) {
			detail.append(' ');
		}
		detail.append(key).append('=').append(value);
	}
}
