/*
 * Filter modes; FilterCondition starts with SKIP.
 */
package com.lanberix.streamline.co_core.ext;

public enum FilterType {
	SKIP,
	BY_SITE,
	BY_SITE_CATEGORY,
}
