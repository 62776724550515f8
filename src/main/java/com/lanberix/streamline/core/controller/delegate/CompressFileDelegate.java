package com.lanberix.streamline.core.controller.delegate;

public interface CompressFileDelegate{
    /**
     * Config key whose string value selects the photo size limit.
     */
    String KEY_PHOTO_FILE_MAX_SIZE = "settingPhotoFileMaxSize";

    /**
     * @param fullPath name of the file to compress
     * @return true if file is compressed, false otherwise
     */
    boolean compressFileIfNeeded(String fullPath);
}
