package com.lanberix.streamline.ui.widget.crouton;

/**
 * Told when a {@link Crouton} appears on screen and when it has been removed.
 */
public interface LifecycleCallback {
    void onDisplayed();

    void onRemoved();
}
