/*
 * Date-only variant of the date-time dialog, selecting the DATE type.
 */
package com.lanberix.streamline.ui.dialog;

public class DateDialogFragment extends DateTimeDialogFragment {

    @Override
    protected SimpleDialogFragment.DialogType getDialogType() {
        return SimpleDialogFragment.DialogType.DATE;
    }
}
