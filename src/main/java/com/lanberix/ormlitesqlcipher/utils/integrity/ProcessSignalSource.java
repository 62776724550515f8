/*
 * Turns the raw string probes from NativeIntegrity.getProcessSignals into four signals: root
 * credentials, elevated capabilities, a permissive SELinux mode and a system partition overlay.
 * collect first checks for an empty probe map, then hands the same map to each collector. Each
 * collector reads its own key and reports the signal as triggered or clear. When its key is absent
 * or its value cannot be parsed, it reports the signal unknown instead.
 */
package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;

import com.lanberix.ormlitesqlcipher.utils.NativeIntegrity;

import java.math.BigInteger;
import java.util.Map;

/**
 * Reads the process state through the native library. The resulting map holds the raw probes only, every judgement is made here.
 */
public class ProcessSignalSource implements SignalSource {
	/**
	 * Keys of the probe map; a key missing from the map makes its signal unknown rather than
	 * clear.
	 */
	private static final String KEY_UID = "uid";
	private static final String KEY_EUID = "euid";
	private static final String KEY_CAPABILITIES = "capeff";
	private static final String KEY_SELINUX_ENFORCE = "selinux_enforce";
	private static final String KEY_SYSTEM_OVERLAY = "system_overlay";

	/**
	 * Capabilities that have no business in an application process, bit indexes in the CapEff mask,
	 * CAP_DAC_OVERRIDE, CAP_DAC_READ_SEARCH, CAP_SETGID, CAP_SETUID, CAP_SYS_MODULE, CAP_SYS_RAWIO, CAP_SYS_PTRACE, CAP_SYS_ADMIN.
	 */
	private static final int[] FORBIDDEN_CAPABILITIES = {1, 2, 6, 7, 16, 17, 19, 21};

	@Override
	public String getName() {
		return "process";
	}

	@Override
	public void collect(Context context, Signals signals) {
		final Map<String, String> probes = NativeIntegrity.getProcessSignals();
		// An empty map marks all four signals unknown, so none of them is reported clear.
		if (probes.isEmpty()) {
			/* The native probes are unavailable, the other sources still report. */
			signals.unknown(Signal.PROCESS_RUNS_AS_ROOT, "native probes are unavailable");
			signals.unknown(Signal.ELEVATED_CAPABILITIES, "native probes are unavailable");
			signals.unknown(Signal.SELINUX_PERMISSIVE, "native probes are unavailable");
			signals.unknown(Signal.SYSTEM_PARTITION_OVERLAY, "native probes are unavailable");
			return;
		}

		collectCredentials(probes, signals);
		collectCapabilities(probes, signals);
		collectSelinux(probes, signals);
		collectSystemOverlay(probes, signals);
	}

	private void collectCredentials(Map<String, String> probes, Signals signals) {
		final String uid = probes.get(KEY_UID);
		final String euid = probes.get(KEY_EUID);
		// Only when both ids are missing is the signal unknown. One readable id is enough, e.g.
		// uid=null with euid="0" triggers, and uid="10123" with euid=null reports clear.
		if ((uid == null)
		    && (euid == null)) {
			signals.unknown(Signal.PROCESS_RUNS_AS_ROOT, "credentials are not readable");
			return;
		}
		final boolean root = ("0".equals(uid)
		                   || "0".equals(euid));
		signals.report(Signal.PROCESS_RUNS_AS_ROOT, root, "uid=" + uid + " euid=" + euid);
	}

	private void collectCapabilities(Map<String, String> probes, Signals signals) {
		final String capeff = probes.get(KEY_CAPABILITIES);
		if (capeff == null) {
			signals.unknown(Signal.ELEVATED_CAPABILITIES, "CapEff is not readable");
			return;
		}
		final BigInteger mask;
		try {
			// CapEff is hex, e.g. "0000000000200000" sets bit 21 (CAP_SYS_ADMIN) and triggers; a
			// non-hex value makes the signal unknown, not clear.
			mask = new BigInteger(capeff, 16);
		} catch (NumberFormatException e) {
			signals.unknown(Signal.ELEVATED_CAPABILITIES, "CapEff is not a mask: " + capeff);
			return;
		}
		boolean elevated = false;
		// One forbidden bit is enough, so the scan stops at the first hit.
		for (int capability : FORBIDDEN_CAPABILITIES) {
			if (mask.testBit(capability)) {
				elevated = true;
				break;
			}
		}
		signals.report(Signal.ELEVATED_CAPABILITIES, elevated, "CapEff=" + capeff);
	}

	private void collectSelinux(Map<String, String> probes, Signals signals) {
		final String enforce = probes.get(KEY_SELINUX_ENFORCE);
		if (enforce == null) {
			signals.unknown(Signal.SELINUX_PERMISSIVE, "the SELinux mode is not readable");
			return;
		}
		// Only the exact value "0" counts as permissive; "1" or any other value reports clear.
		signals.report(Signal.SELINUX_PERMISSIVE, "0".equals(enforce), "enforce=" + enforce);
	}

	private void collectSystemOverlay(Map<String, String> probes, Signals signals) {
		final String overlay = probes.get(KEY_SYSTEM_OVERLAY);
		if (overlay == null) {
			signals.unknown(Signal.SYSTEM_PARTITION_OVERLAY, "the mount table is not readable");
			return;
		}
		// Any non-empty value is overlay evidence and doubles as the detail; an empty string
		// reports clear.
		signals.report(Signal.SYSTEM_PARTITION_OVERLAY, (overlay.length() > 0), overlay);
	}
}
