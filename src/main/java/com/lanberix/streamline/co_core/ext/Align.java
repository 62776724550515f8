package com.lanberix.streamline.co_core.ext;

/**
 * Defines horizontal alignment of a layout cell
 */
public enum Align {
	/**
	 * Only three values; there is no centre option.
	 */
	HORIZONTAL,
	LEFT,
	RIGHT
}
