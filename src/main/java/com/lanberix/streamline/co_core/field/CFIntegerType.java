package com.lanberix.streamline.co_core.field;

/**
 * Sub type of integer field
 *
 * @see CFInteger
 */
public enum CFIntegerType {

	/**
	 * Constants are stored by name in CFInteger.writeExternal, so renaming one breaks reading
	 * fields that were already stored.
	 */
	BYTE,
	SHORT,
	LONG,
	BIGINT
}
