package com.lanberix.streamline.ui.activity.main;

/**
 * Lets a screen intercept the burger button; return true when the click was handled.
 */
public interface BurgerButtonClickListener {

    /**
     * @return true if action handled or suported, false otherwice
     */
    boolean onBurgerButtonClick();
}
