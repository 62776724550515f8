/*
 * Declares safety-mode and on-shift state: local setters and getters, send methods with the
 * on-shift one in immediate and deferred forms, a background safety invoke, a configuration
 * rebuild and clear.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;

public interface ModeProvider extends BackgroundAction {

    void sendSafetyEnabled(boolean enabled) throws StatusException;

    void sendSafetyOK();

    void setSafetyEnabled(boolean safetyEnabled);

    void rebuildConfiguration();

    boolean isSafetyEnabled();

    boolean isOnShift();

    void clear();

    void sendOnShiftLater(boolean onShift) throws StatusException;

    void sendOnShiftRightNow(boolean onShift) throws StatusException;

    void setOnShift(boolean onShift);

    void backgroundSafetyInvoke();
}
