package com.lanberix.ormlitesqlcipher.utils.integrity;

/** The state of a tracked signal. */
public enum SignalState {
	/** The signal was observed. */
	TRIGGERED,
	/** The subsystem returned a definitive negative. */
	CLEAR,
	/** The signal could not be observed. */
	UNKNOWN
}
