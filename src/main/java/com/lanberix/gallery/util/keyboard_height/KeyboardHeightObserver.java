/*
 * Callback contract that receives a keyboard height together with an orientation value.
 */
package com.lanberix.gallery.util.keyboard_height;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int height, int orientation);
}
