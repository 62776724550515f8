/*
 * Wraps either a binary transmission or a download as one list entry, so both kinds can share one
 * id and one ordering. Each constructor sets only its own source, and each getter reads the
 * transmission first, then the download.
 */
package com.lanberix.streamline.ui.fragments.tx;

import com.lanberix.streamline.domain.download.Download;
import com.lanberix.streamline.net.transmission.BinaryTransmission;

import java.util.Comparator;

class TXListItem {

    /**
     * Orders items by creation time, newest first.
     */
    public static final Comparator<TXListItem> COMPARATOR = new Comparator<TXListItem>() {
        @Override
        public int compare(TXListItem item1, TXListItem item2) {
            long time1 = item1.getCreatedAt();
            long time2 =  item2.getCreatedAt();
            // Arguments are swapped to get descending order: times 200 and 100 give compare(100,
            // 200) < 0, so the item created at 200 comes first.
            return Long.compare(time2, time1);
        }
    };

    BinaryTransmission binaryTransmission;
    Download download;

    public TXListItem(BinaryTransmission binaryTransmission) {
        this.binaryTransmission = binaryTransmission;
    }

    public TXListItem(Download download) {
        this.download = download;
    }

    public long getId() {
        if (binaryTransmission != null) {
            return binaryTransmission.getID();
        }
        if (download != null) {
            return download.getId();
        }
        // -1 only when neither source was set, such as when a null was passed to the constructor.
        return -1;
    }

    public long getCreatedAt() {
        if (binaryTransmission != null) {
            return binaryTransmission.getCreatedAt();
        }
        if (download != null) {
            return download.getCreatedAt();
        }
        return  -1;
    }
}
