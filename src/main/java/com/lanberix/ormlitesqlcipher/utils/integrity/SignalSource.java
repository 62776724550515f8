package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;

/**
 * Makes up one group of detectors. A source queries one area, such as the build fingerprint or the attestation. It receives a mutable container and
 * never knows about a policy or a verdict.
 */
public interface SignalSource {
	/**
	 * Returns the name of the source for the log.
	 * @return The human readable name.
	 */
	String getName();

	/**
	 * Collects signals into the container.
	 * @param context The context of the application.
	 * @param signals The container for the signals to be reported.
	 */
	void collect(Context context, Signals signals);
}
