package com.lanberix.streamline.co_core.ext.core_assignment;

/**
 * Stroke of a link line. SOLID draws without a dash effect.
 */
public enum LineType {
    SOLID,
    DOTTED,
    DASHED,
    DOT_DASH,
    TWO_DASH,
    LONG_DASH
}
