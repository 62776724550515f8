package com.lanberix.streamline.co_core.ext.core_assignment;

/**
 * How the end items of a root are drawn: as the fibres of a cable (circles) or as ports.
 */
public enum Mode {
    CABLE,
    PORT
}
