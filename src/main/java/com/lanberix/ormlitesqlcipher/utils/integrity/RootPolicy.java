package com.lanberix.ormlitesqlcipher.utils.integrity;

import java.util.List;

/**
 * Holds the thresholds and gives a single verdict. The policy is a pure function of the signal set.
 */
public class RootPolicy {
	/** How many triggered soft signals block. */
	static final public int SOFT_SIGNALS_TO_BLOCK = 2;

	private RootPolicy() {
	}

	/** The verdict a policy arrived at. */
	public static class Verdict {
		final private boolean blocked;
		final private String reason;
		final private boolean rooted;
		final private boolean signerNotPinned;

		Verdict(boolean blocked, String reason, boolean rooted, boolean signerNotPinned) {
			this.blocked = blocked;
			this.reason = reason;
			this.rooted = rooted;
			this.signerNotPinned = signerNotPinned;
		}

		/**
		 * Returns TRUE when the policy votes against the engine.
		 * @return Whether the engine is blocked.
		 */
		public boolean isBlocked() {
			return blocked;
		}

		/**
		 * Returns a description of the vote, the triggered signals with their details.
		 * @return The reason to log.
		 */
		public String getReason() {
			return reason;
		}

		/**
		 * Returns TRUE when a signal of the root group triggered at the blocking severity.
		 * @return Is there evidence of the root.
		 */
		public boolean isRooted() {
			return rooted;
		}

		/**
		 * Returns TRUE when a signal of the signature group triggered at the blocking severity.
		 * @return Is the package signed by a stranger.
		 */
		public boolean isSignerNotPinned() {
			return signerNotPinned;
		}
	}

	/**
	 * Votes against the engine when at least one hard signal is present, or when the total of the soft signals has reached the threshold.
	 * @param signals The collected state.
	 * @return The verdict.
	 */
	public static Verdict evaluate(Signals signals) {
		// Hard signals are checked first. When one triggers, the reason lists only hard signals,
		// and the group flags count only hard signals.
		final List<Signal> hard = signals.getTriggered(Signal.Severity.HARD);
		if (! hard.isEmpty()) {
			return blocked(signals, hard, "hard signal", Signal.Severity.HARD);
		}

		final List<Signal> soft = signals.getTriggered(Signal.Severity.SOFT);
		// Only triggered signals count, and unknown ones never do. With a threshold of 2, a single
		// soft signal passes, while two soft signals block.
		if (soft.size() >= SOFT_SIGNALS_TO_BLOCK) {
			return blocked(signals, soft, "soft signals", Signal.Severity.SOFT);
		}
		// An unblocked verdict always reports false for both group flags, even with one soft
		// signal triggered.
		return new Verdict(false, signals.describe(), false, false);
	}

	private static Verdict blocked(Signals signals, List<Signal> triggered, String why, Signal.Severity severity) {
		return new Verdict(true,
		                   describe(signals, triggered, why),
		                   ! signals.getTriggered(Signal.Kind.ROOT, severity).isEmpty(),
		                   ! signals.getTriggered(Signal.Kind.SIGNATURE, severity).isEmpty());
	}

	private static String describe(Signals signals, List<Signal> triggered, String why) {
		final StringBuilder result = new StringBuilder(why).append(": ");
		for (int i = 0; i < triggered.size(); i++) {
			final Signal signal = triggered.get(i);
			if (i > 0) {
				result.append(" + ");
			}
			// The enum constant name is printed. Example: "soft signals: BUILD_TYPE_NOT_USER(eng)
			// + SELINUX_PERMISSIVE(enforce=0)".
			result.append(signal);
			final String detail = signals.getDetail(signal);
			if (detail != null) {
				result.append('(').append(detail).append(')');
			}
		}
		return result.toString();
	}
}
