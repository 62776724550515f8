/*
 * Compresses a photo file only when a configured size limit applies and the file reaches it.
 * compressFileIfNeeded reads the max-size setting label, getMaxFileLength turns it into a byte
 * limit, and compress asks the storage manager to shrink the file. The result is true only when
 * the storage manager's compression call returns without an IOException or a not-enough-space
 * error.
 */
package com.lanberix.streamline.core.controller.delegate;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;

import java.io.File;
import java.io.IOException;

@Global
public class CompressFileDelegateImpl implements CompressFileDelegate{

    /**
     * These labels must match the config value exactly. Any label not listed in getMaxFileLength
     * gives a limit of 0 and no compression.
     */
    protected static final String SETTING_NO_COMPRESSION = "No compression";
    protected static final String SETTING_1_5_MB = "1.5 Mb";
    protected static final String SETTING_1_MB = "1 Mb";
    protected static final String SETTING_500_KB = "500 Kb";
    protected static final String SETTING_300_KB = "300 Kb";
    protected static final String SETTING_200_KB = "200 Kb";
    protected static final String SETTING_100_KB = "100 Kb";

    private final static Logger log = LoggerFactory.getLogger(CompressFileDelegate.class);

    @Override
    public boolean compressFileIfNeeded(String fullPath){
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        String compressTo = configProvider.getStringBy(KEY_PHOTO_FILE_MAX_SIZE);

        boolean compressed = false;
        // An explicit "No compression" returns early. Unrecognized labels also end as false,
        // through the zero limit below.
        if(compressTo.equals(SETTING_NO_COMPRESSION)){
            return false;
        }

        double max = getMaxFileLength(compressTo);
        if(max > 0){
            compressed = compress(fullPath, max);
        }

        return compressed;
    }

    /**
     * Uses binary units: "1.5 Mb" gives 1024*1024*1.5 = 1572864.0 bytes, and "300 Kb" gives
     * 307200.0.
     */
    protected double getMaxFileLength(String settingName){
        final double KB = 1024.0;
        final double MB = KB * KB;

        switch(settingName){
            case SETTING_1_5_MB:
                return MB * 1.5;
            case SETTING_1_MB:
                return MB;
            case SETTING_500_KB:
                return KB * 500.0;
            case SETTING_300_KB:
                return KB * 300.0;
            case SETTING_200_KB:
                return KB * 200.0;
            case SETTING_100_KB:
                return KB * 100.0;
            default:
                return 0;
        }
    }

    protected boolean compress(String fullPath, double max){
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);

        if(!storageManager.isFileExist(fullPath)){
            return false;
        }

        File origFile = storageManager.getFile(fullPath);

        long origFileLength = origFile.length();
        // A file exactly at the limit is still compressed; for example, a 307200-byte file with
        // the 300 Kb setting goes on to compression.
        if(origFileLength < max){
            return false;
        }

        try{
            storageManager.compressFile(fullPath, max);
            return true;
        }
        catch(IOException | StorageManager.NotEnoughFreeSpaceException e){
            log.toError(e);
            return false;
        }
    }
}
