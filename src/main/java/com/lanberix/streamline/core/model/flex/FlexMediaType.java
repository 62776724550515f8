/*
 * Enumerates media kinds with numeric codes and maps them to and from FlexAttributeType and to and
 * from constant names.
 */
package com.lanberix.streamline.core.model.flex;

import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;

public enum FlexMediaType {
    UNKNOWN(600),
    VIDEO(100),
    PHOTO(200),
    AUDIO(300);

    int type;

    FlexMediaType(int type) {

        this.type = type;
    }

    public int getType() {
        return type;
    }

    public FlexAttributeType getAttributeType() {
        // Dispatches on the numeric code, not the constant. UNKNOWN (600) therefore falls to
        // default and throws, while each other code maps to the attribute of the same name.
        return switch (this.type) {
            case 100 -> FlexAttributeType.VIDEO;
            case 200 -> FlexAttributeType.PHOTO;
            case 300 -> FlexAttributeType.AUDIO;
            default -> throw new IllegalArgumentException("Flex attribute for specified mode don`t exist");
        };
    }

    public static FlexMediaType convert(FlexAttributeType fat) {

        return switch (fat) {
            case AUDIO -> AUDIO;
            case PHOTO -> PHOTO;
            case VIDEO -> VIDEO;
            default -> UNKNOWN;
        };
    }

    /**
     * Matches the constant name ignoring case, so "video" gives VIDEO. Any unmatched string,
     * including null, yields PHOTO rather than UNKNOWN.
     */
    public static FlexMediaType getTypeByString(String type) {
        FlexMediaType[] types = FlexMediaType.values();
        for (FlexMediaType item : types) {
            if (item.name().equalsIgnoreCase(type)) {
                return item;
            }
        }
        return PHOTO;
    }
}
