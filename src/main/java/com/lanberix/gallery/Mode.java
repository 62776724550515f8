package com.lanberix.gallery;

/**
 * Defines the modes that gallery supports out of the box
 */
public enum Mode {
    /**
     * Sent as ordinals in intents and parcels, so the constant order must stay stable.
     */
    PHOTO,
    VIDEO
}
