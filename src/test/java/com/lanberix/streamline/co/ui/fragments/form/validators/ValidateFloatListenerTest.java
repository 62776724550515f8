package com.lanberix.streamline.co.ui.fragments.form.validators;

import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFFloatType;

import org.junit.Test;

/**
 * A DOUBLE field's dialog checks the typed text: a number that parses as a double is checked
 * against the range, not thrown out of the validator.
 */
public class ValidateFloatListenerTest {

    @Test
    public void aDoubleWithATrailingSpaceIsAcceptedWithinTheRange() {
        CFFloat field = new CFFloat();
        field.setSubType(CFFloatType.DOUBLE);
        // No config provider: the engine is read as 1, so the subtype's range applies.
        ValidateFloatListener validator = new ValidateFloatListener(null, null, field);

        assertTrue(validator.isValueCorrect("5 "));
    }
}
