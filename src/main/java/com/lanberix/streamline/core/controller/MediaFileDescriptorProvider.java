package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.model.MediaFileDescriptor;

public interface MediaFileDescriptorProvider {

    /**
     * Gets {@link MediaFileDescriptor} instantly, not from database. Not for using in main thread
     */
    MediaFileDescriptor getMediaFileDescriptor(String localFilePath);

    void saveMediaFileDescriptor(MediaFileDescriptor mediaFileDescriptor);

    /**
     * Looks up by component GUID instead of file path. The three flags select which use the
     * descriptor is needed for.
     */
    MediaFileDescriptor getMediaFileDescriptor(
            String componentGuid,
            boolean isNeededForLog,
            boolean isNeededForProcessing,
            boolean isNeededForDisplaying
    );
}
