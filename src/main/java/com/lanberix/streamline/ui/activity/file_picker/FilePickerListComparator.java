/*
 * Orders picker entries with directories before files, then by name ignoring case within each
 * group. Example: folder "b" comes before file "A.txt" (returns -1), and "a.txt" comes before
 * "B.txt".
 */
package com.lanberix.streamline.ui.activity.file_picker;

import java.io.File;
import java.util.Comparator;

public class FilePickerListComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
        boolean o1IsDirectory = o1.isDirectory();
        boolean o2IsDirectory = o2.isDirectory();

        boolean isFileAndFolCompare = o1IsDirectory && o2IsDirectory;
        boolean isFileAndFileCompare = !o1.isDirectory() && !o2.isDirectory();
        boolean isFileAndFolCompareOrFileAndFileCompare = isFileAndFolCompare || isFileAndFileCompare;

        return isFileAndFolCompareOrFileAndFileCompare ? o1.getName().compareToIgnoreCase(o2.getName()) :
               (o1.isDirectory() ? -1 : 1);

    }
}
