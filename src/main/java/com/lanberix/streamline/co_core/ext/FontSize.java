/*
 * Font size choices: normal, large and small.
 */
package com.lanberix.streamline.co_core.ext;

public enum FontSize {
	NORMAL,
	LARGE,
	SMALL,
	;
}
