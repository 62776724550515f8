package com.lanberix.streamline.co_core.ext.core_assignment;

/**
 * Side of the connector graph a root item (and everything under it) is drawn on.
 */
public enum Position {
    LEFT,
    RIGHT
}
