/*
 * Yes/no flex value that accepts only "true" or "false" as text, in any letter case.
 */
package com.lanberix.streamline.core.model.flex;

public class FlexCheck extends FlexValue {
    @Override
    public FlexType getType() {
        return FlexType.CHECK;
    }

    @Override
    public boolean isValueSupported(String value) {
        return value.equalsIgnoreCase("false") || value.equalsIgnoreCase("true");
    }
}
