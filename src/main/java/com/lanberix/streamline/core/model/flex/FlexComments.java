/*
 * Free-text comments flex value that accepts any string as a valid value.
 */
package com.lanberix.streamline.core.model.flex;

public class FlexComments extends FlexValue {
    @Override
    public FlexType getType() {
        return FlexType.COMMENTS;
    }

    @Override
    public boolean isValueSupported(String value) {
        return true;
    }
}
