/*
 * Accepts a text value only when it is non-null and no longer than the CFText field's maximum
 * length, and builds the error and hint strings from that same limit.
 */
package com.lanberix.streamline.co.ui.fragments.form.validators;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

public class ValidateTextListener implements SimpleDialogFragment.OnValidateValueListener {

    private L10NProvider l10n;
    private CFText cfText;

    public ValidateTextListener(L10NProvider l10n, CFText cfText) {
        this.l10n = l10n;
        this.cfText = cfText;
    }

    @Override
    public boolean isValueCorrect(Object value) {
        // A null value is rejected outright, while an empty string passes because its length is 0.
        if (value == null) {
            return false;
        }
        String text = value.toString();
        return text.length() <= cfText.getMaxLength();
    }

    @Override
    public String getValidationError() {
        // The message does not depend on the value last checked; it always reports the configured
        // maximum.
        String format = l10n.getStringFor(R.string.dialog_error_longer_than_max_line_length);
        return String.format(format, cfText.getMaxLength());
    }

    @Override
    public String getValidationDescription() {
        String format = l10n.getStringFor(R.string.max_line_length);
        return String.format(format, cfText.getMaxLength());
    }
}
