/*
 * Models a flex value that holds a media source and infers its media kind from the value's file
 * name through FileHelper checks. Photo is tested before video and audio, so a name that matches
 * several checks gets the first match. A name that matches none yields UNKNOWN, which
 * isValueSupported rejects. The signature and portal flags are read from JSON but are left out
 * when Gson writes JSON with @Expose filtering, because they use serialize = false.
 * hasSameMediaSource first rules out null and empty input, then delegates the comparison to
 * MediaActivity.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.ui.activity.MediaActivity;

/**
 * Flex media
 *
 */
public class FlexMedia extends FlexValue {

    public static final String KEY_MEDIA_TYPE = "media_type";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_IS_FROM_PORTAL = "is_from_portal";

    @Expose
    @SerializedName(KEY_MEDIA_TYPE)
    protected FlexMediaType mediaType;

    @Expose(serialize = false)
    @SerializedName(KEY_SIGNATURE)
    protected boolean isSignature;

    @Expose(serialize = false)
    @SerializedName(KEY_IS_FROM_PORTAL)
    protected boolean isFromPortal;

    public FlexMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(FlexMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isSignature() {
        return isSignature;
    }

    public void setSignature(boolean signature) {
        this.isSignature = signature;
    }

    public boolean isFromPortal() {
        return isFromPortal;
    }

    public void setFromPortal(boolean fromPortal) {
        this.isFromPortal = fromPortal;
    }

    @Override
    public boolean isEmpty() {
        // Only null or the exact empty string count as empty here, unlike the base check on
        // toString, so a non-String value whose text is empty is treated as filled.
        return value == null || "".equals(value);
    }

    @Override
    public FlexType getType() {
        return FlexType.MEDIA;
    }

    @Override
    public boolean isValueSupported(String v) {
        FlexMediaType fmt = getTypeByName(v);

        return fmt != FlexMediaType.UNKNOWN;
    }

    public static FlexMediaType getTypeByName(String v) {
        // Order matters: when FileHelper reports more than one match, photo wins over video, and
        // video wins over audio.
        if (FileHelper.isPhoto(v)) {
            return FlexMediaType.PHOTO;
        } else if (FileHelper.isVideo(v)) {
            return FlexMediaType.VIDEO;
        } else if (FileHelper.isAudio(v)) {
            return FlexMediaType.AUDIO;
        }

        return FlexMediaType.UNKNOWN;
    }

    public boolean hasSameMediaSource(Object currentMediaSource) {

        // Returns false instead of comparing when either side has nothing to compare, so two empty
        // sources never count as the same.
        if (currentMediaSource == null || isEmpty()) {
            return false;
        }

        return MediaActivity.isMediaSourceSame(value.toString(), currentMediaSource.toString());
    }
}
