package com.lanberix.ormlitesqlcipher.sqlcipher.android.compat;

/**
 * Gives the compatibility class the statements run their queries through. SQLCipher's database
 * takes no CancellationSignal on rawQuery, so queries run through the basic one.
 */
public class ApiCompatibilityUtils {

	private static final ApiCompatibility compatibility = new BasicApiCompatibility();

	private ApiCompatibilityUtils() {
	}

	public static ApiCompatibility getCompatibility() {
		return compatibility;
	}
}
