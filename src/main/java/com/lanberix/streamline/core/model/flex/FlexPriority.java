/*
 * Marks a variant-based flex value as a priority by reporting the PRIORITY type.
 */
package com.lanberix.streamline.core.model.flex;

public class FlexPriority extends FlexVariant {

    @Override
    public FlexType getType() {
        return FlexType.PRIORITY;
    }

}
