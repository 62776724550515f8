package com.lanberix.ormlitesqlcipher.utils.integrity;

import android.content.Context;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;

/**
 * The single switch that decides whether the integrity engine is enforced, callers read it through {@link #isEnforced(Context)}.
 */
public class EnforcementGate {
	private static final Logger logger = LoggerFactory.getLogger(EnforcementGate.class);

	private EnforcementGate() {
	}

	/**
	 * The context is ignored, and the result is true on every call.
	 */
	public static boolean isEnforced(Context context) {
		/* The engine is enforced always, there is no build flag behind this. */
		return true;
	}
}
