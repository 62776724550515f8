/*
 * Declares file storage under a root folder with subfolders for media, logs, tables, temp files,
 * compressed files, PDFs and barcodes. Files are addressed by name and, where given, a FileType
 * that selects the variant. File creation and compression declare NotEnoughFreeSpaceException,
 * which callers must handle. Writes, appends, stream opening and copying declare IOException or
 * FileNotFoundException.
 */
package com.lanberix.streamline.core.controller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public interface StorageManager {
    /**
     * Each value is a single path segment with no separator.
     */
    final String FOLDER_ROOT = "Streamline";
    final String FOLDER_MEDIA = "Media";
    final String FOLDER_LOGS = "Logs";
    final String FOLDER_TABLES = "Tables";
    final String FOLDER_TEMP = "Temp";
    final String FOLDER_COMPRESSED = "Compressed";
    final String FOLDER_PDF = "PDF";
    final String FOLDER_BARCODE = "Barcode";

    boolean createFile(final String fileName) throws IOException, NotEnoughFreeSpaceException;
    boolean createFile(final String fileName, FileType type) throws IOException, NotEnoughFreeSpaceException;
    boolean createTempFile(final String fileName) throws IOException, NotEnoughFreeSpaceException;
    File rename(String oldFilePath, String newFilePath);
    void writeToFile(String fileName, String text) throws IOException;
    void writeToFile(String fileName, FileType type, String text) throws IOException;
    void writeToFile(String fileName, byte[] array) throws IOException;
    void appendToFile(String fileName, byte[] array, int offset, int length) throws IOException;
    void appendToFile(String fileName, byte[] array) throws IOException;
    void appendToFile(String fileName, String text) throws IOException;
    /**
     * IllegalArgumentException is unchecked, so listing it in throws does not force callers to
     * catch it; the other two exceptions do.
     */
    boolean compressFile(String fileName, double compressionFactor) throws IllegalArgumentException, IOException, NotEnoughFreeSpaceException;
    boolean compressFile(File sourceFile, double compressionFactor) throws IllegalArgumentException, IOException, NotEnoughFreeSpaceException;
    boolean makeTemporary(String fileName) throws FileNotFoundException;
    void deleteFile(String fileName);
    void deleteFile(String fileName, FileType type);
    boolean isFileStorageAvailable();
    void onExternalStorageStateChanged();
    void cleanStorageSpace();
    File getZipFolder();
    File getLogsFolder();
    File getMediaFolder();
    File getFile(String fileName);
    File getFile(String fileName, StorageManager.FileType type);
    void clearLogs(long criticalTime);
    File getZipLogsForPeriod(Date from, Date to);
    long calculateCRC(final File file);
    /**
     * isFileExist takes a path, while fileExists takes a name plus a FileType, so the two are not
     * interchangeable.
     */
    boolean isFileExist(String filePath);
    boolean fileExists(String fileName, FileType type);
    FileInfo getFileInfo(String fileName) throws FileNotFoundException;

    /**
     * The caller holds each returned stream and is responsible for closing it.
     */
    InputStream openInputStream(String fileName) throws FileNotFoundException;
    InputStream openInputStream(String fileName, FileType type) throws FileNotFoundException;

    OutputStream openOutputStream(String fileName) throws FileNotFoundException;
    OutputStream openOutputStream(String fileName, FileType type) throws FileNotFoundException;
    OutputStream openOutputStream(String fileName, FileType type, boolean append) throws FileNotFoundException;

    void copy(File source, File dest) throws IOException;

    /**
     * Enum ordinals follow declaration order, so inserting a constant shifts the ordinals of those
     * after it for any code that stores ordinals.
     */
    enum FileType {
        ORIGINAL, TEMPORARY, COMPRESSED_MEDIA, BARCODE
    }

    /**
     * Width and height are Strings, while lastModified and length are longs. All fields are public
     * and mutable, and only the default constructor exists.
     */
    public class FileInfo {
        public String width;
        public String height;
        public long lastModified;
        public long length;
    }

    /**
     * This exception is checked because it extends Exception, so every method declaring it forces
     * callers to catch or rethrow it. It carries no fields of its own.
     */
    public class NotEnoughFreeSpaceException extends Exception {
    }
}
