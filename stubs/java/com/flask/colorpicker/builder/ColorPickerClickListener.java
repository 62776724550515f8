// Stand-in for QuadFlask's com.flask.colorpicker.builder.ColorPickerClickListener (served by no
// registry here): told the colour picked when the positive button is pressed.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
