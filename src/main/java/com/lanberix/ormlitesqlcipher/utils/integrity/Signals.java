package com.lanberix.ormlitesqlcipher.utils.integrity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The per-snapshot accumulator that a {@link SignalSource} reports into.
 * <p>
 * Every signal starts {@link SignalState#UNKNOWN} and is recorded explicitly by the source that
 * produced it; a snapshot builder is then free to ask which signals are still unknown. An
 * {@link SignalState#TRIGGERED} signal is never softened by a later report of the same signal once
 * something has already tripped it.
 * </p>
 */
public class Signals {

	/**
	 * An absent key means nothing reported the signal yet; getState reads that as UNKNOWN, so the
	 * map never needs pre-filling.
	 */
	private final Map<Signal, SignalState> states = new EnumMap<Signal, SignalState>(Signal.class);
	private final Map<Signal, String> details = new EnumMap<Signal, String>(Signal.class);

	/**
	 * Reports the signal as triggered, with a detail describing why for the log.
	 */
	public void triggered(Signal signal, String detail) {
		put(signal, SignalState.TRIGGERED, detail);
	}

	/**
	 * Reports the signal as clear.
	 */
	public void clear(Signal signal) {
		put(signal, SignalState.CLEAR, null);
	}

	/**
	 * Reports the signal's value as unknown, with a detail describing why.
	 */
	public void unknown(Signal signal, String detail) {
		put(signal, SignalState.UNKNOWN, detail);
	}

	/**
	 * Reports the signal as triggered when {@code isTriggered} is true and clear otherwise.
	 */
	public void report(Signal signal, boolean isTriggered, String detail) {
		if (isTriggered) {
			triggered(signal, detail);
		} else {
			clear(signal);
		}
	}

	private void put(Signal signal, SignalState state, String detail) {
		// Once TRIGGERED, only another TRIGGERED report is recorded. A later CLEAR or UNKNOWN is
		// dropped along with its detail, so triggered(x) then clear() leaves TRIGGERED with detail
		// x.
		if (states.get(signal) == SignalState.TRIGGERED && state != SignalState.TRIGGERED) {
			// Something already tripped this signal, so a later source must not soften it.
			return;
		}
		states.put(signal, state);
		// A null detail keeps whatever detail an earlier report left, so a clear() after
		// unknown(...) still returns the old detail.
		if (detail != null) {
			details.put(signal, detail);
		}
	}

	/**
	 * Returns the reported state of the signal, or {@link SignalState#UNKNOWN} if nothing reported it.
	 */
	public SignalState getState(Signal signal) {
		SignalState state = states.get(signal);
		return state == null ? SignalState.UNKNOWN : state;
	}

	/**
	 * Returns the detail the source gave for the signal, or null if it gave none.
	 */
	public String getDetail(Signal signal) {
		return details.get(signal);
	}

	/**
	 * Returns the signals of the given severity that are currently triggered.
	 */
	public List<Signal> getTriggered(Signal.Severity severity) {
		return getTriggered(null, severity);
	}

	/**
	 * Returns the signals of the given kind and severity that are currently triggered.
	 * <p>
	 * When {@code kind} is null the kind is not considered, so this returns the same set as
	 * {@link #getTriggered(Signal.Severity)}.
	 * </p>
	 */
	public List<Signal> getTriggered(Signal.Kind kind, Signal.Severity severity) {
		List<Signal> triggered = new ArrayList<Signal>();
		// Results follow enum declaration order, not the order signals were reported.
		for (Signal signal : Signal.values()) {
			if ((kind == null || signal.getKind() == kind) && signal.getSeverity() == severity
					&& getState(signal) == SignalState.TRIGGERED) {
				triggered.add(signal);
			}
		}
		return triggered;
	}

	/**
	 * Returns a single log-line summary of the signals that are not clear.
	 */
	public String describe() {
		StringBuilder description = new StringBuilder();
		for (Signal signal : Signal.values()) {
			SignalState state = getState(signal);
			// Both UNKNOWN and TRIGGERED are listed; a signal nobody reported appears as UNKNOWN
			// without a detail.
			if (state == SignalState.CLEAR) {
				continue;
			}
			if (description.length() > 0) {
				description.append(", ");
			}
			description.append(signal).append('=').append(state);
			String detail = getDetail(signal);
			if (detail != null) {
				description.append('(').append(detail).append(')');
			}
		}
		// For example "A=TRIGGERED(x), B=UNKNOWN"; when every signal is CLEAR the fixed text is
		// returned instead of an empty string.
		return description.length() == 0 ? "no signals" : description.toString();
	}

}
