package com.lanberix.streamline.co.ui.fragments.form.validators;

import static org.junit.Assert.assertEquals;

import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.core.controller.L10NProvider;

import org.junit.Test;

/**
 * An integer field's dialog shows the allowed range above the input; a field without a subtype
 * accepts any number, so it shows no range.
 */
public class ValidateIntegerListenerTest {

    @Test
    public void anIntegerFieldWithoutSubtypeShowsNoRange() {
        L10NProvider l10n = new L10NProvider() {
            public String getStringFor(int id) { return "%d .. %d"; }
            public String getStringFor(String localizedValueName) { return localizedValueName; }
            public void setLanguage(String languageCode) { }
            public String getCurrentLocaleName() { return "en"; }
            public String getLocaleNameByLanguage(String language) { return language; }
        };
        ValidateIntegerListener validator = new ValidateIntegerListener(l10n, new CFInteger());

        assertEquals("", validator.getValidationDescription());
    }
}
