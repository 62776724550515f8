/*
 * Defines three map-search modes: disabled, by fields, or geo.
 */
package com.lanberix.streamline.co_core.ext;

public enum SearchOnMap {
    DISABLED, FIELDS, GEO
}
