/*
 * Callbacks a PinMarker raises for taps and touch down/up on a pin.
 */
package com.lanberix.streamline.ui.fragments.map;

public interface PinEventsListener {
    void onPinClick();
    void onPinStartTouch();
    void onPinEndTouch();
}
