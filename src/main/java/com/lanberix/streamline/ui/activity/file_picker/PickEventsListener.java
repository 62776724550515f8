package com.lanberix.streamline.ui.activity.file_picker;

import java.io.File;

/**
 * Lets the adapter read and change the picked state kept by its owner instead of storing it.
 */
public interface PickEventsListener {

    /**
     * Notifying the event of item checked/unchecked change.
     *
     * @param file The checked file
     * @param isChecked true if file is checked otherwise - false
     */
    void onItemCheckChanged(File file, boolean isChecked);

    /**
     * Query if file picked.
     *
     * @param file The file to check
     * @return true if file is picked otherwise - false
     */
    boolean isItemPicked(File file);
}
