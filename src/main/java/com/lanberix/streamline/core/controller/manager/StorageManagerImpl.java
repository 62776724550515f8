/*
 * Maps file names onto folders under the app's external files directory and creates, reads,
 * writes, moves, deletes, compresses and checksums files there. Name-based operations resolve a
 * path through getFileInExternalStorage and getFolderByFileName, so the folder rules in the latter
 * decide where each file lives, and resolving a path creates its folders as a side effect. Writes,
 * stream openings and getFileInfo go through getExistedFile, so the file must already exist and
 * createFile has to come first. isExternalStorageAvailable caches the mount state and is refreshed
 * only by onExternalStorageStateChanged; deletes and makeTemporary read the cache, while
 * createFile checks the live state. Log archives are built by creating an empty zip named after a
 * date range and passing it to LoggerFactory.
 */
package com.lanberix.streamline.core.controller.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.domain.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * @see StorageManager
 */

@Global
public class StorageManagerImpl implements StorageManager {

    static final Logger log = LoggerFactory.getLogger(StorageManagerImpl.class);

    // dependencies
    @Dependency
    protected Context context;

    /**
     * Computed once when the object is built; deleteFile and makeTemporary trust this cached
     * value, so it stays stale until onExternalStorageStateChanged is called.
     */
    protected boolean isExternalStorageAvailable = isFileStorageAvailable();

    @Override
    public boolean createFile(String filename) throws IOException, NotEnoughFreeSpaceException {
        return createFile(filename, FileType.ORIGINAL);
    }

    @Override
    public boolean createTempFile(String filename) throws IOException, NotEnoughFreeSpaceException {
        return createFile(filename, FileType.TEMPORARY);
    }

    /**
     * Fails with NotEnoughFreeSpaceException whenever storage is not mounted, because canWrite
     * checks only the mount state and not free bytes. An existing file counts as success, so
     * repeated calls are harmless, and the target folder is created by getFolderByFileName before
     * createNewFile runs.
     */
    @Override
    public boolean createFile(String filename, FileType fileType) throws IOException, NotEnoughFreeSpaceException {
        Logger logger = log;

        logger.toDebug(String.format("Create file %s %s", fileType, filename));
        boolean success = false;
        if (!canWrite()) {
            throw new NotEnoughFreeSpaceException();
        }

        File file = new File(getFolderByFileName(getExternalStorage(), filename, fileType), filename);
        if (file.exists()) {
            logger.toTrace(String.format("File '%s' of type '%s' is already exists, so ignore creation", filename, fileType));
            success = true;
        } else {
            success = file.createNewFile();
            logger.toTrace(String.format("File created: %s", success));
        }
        return success;
    }

    /**
     * Resolves through the Temp-first lookup, so when a name exists both in Temp and in its
     * regular folder only the Temp copy is removed; the delete result is ignored and nothing
     * happens while the cached storage flag is false.
     */
    @Override
    public void deleteFile(String filename) {
        log.toDebug(String.format("Delete file: %s", filename));

        if (isExternalStorageAvailable) {
            File file = getFileInExternalStorage(filename);
            file.delete();
        }
    }

    @Override
    public void deleteFile(String filename, FileType fileType) {
        log.toDebug(String.format("Delete file: %s, type: %s", filename, fileType));

        if (isExternalStorageAvailable) {
            File file = getFileInExternalStorage(filename, fileType);
            file.delete();
        }
    }

    /**
     * Takes a full path rather than a name run through the folder rules and keeps the file in the
     * same directory; on failure the old File is returned, so callers detect failure by comparing
     * the result with the input.
     */
    @Override
    public File rename(String filePath, String newFileName) {
        File oldFile = new File(filePath);
        File newFile = new File(oldFile.getParent(), newFileName);

        if (oldFile.renameTo(newFile)) {
            return newFile;
        }
        return oldFile;
    }

    /**
     * Moves a file from its regular folder into Streamline/Temp, for example "a.jpg" from
     * Streamline/Media. Because the lookup checks Temp first, a file already there resolves to the
     * same path as the target and returns true without moving.
     */
    @Override
    public boolean makeTemporary(String filename) throws FileNotFoundException {
        Logger logger = log;

        logger.toDebug(String.format("Make file temporary: %s", filename));

        File file = null;
        if (isExternalStorageAvailable) {
            file = getFileInExternalStorage(filename);
        }
        // When the cached flag says storage is unavailable, file stays null and this always ends
        // in FileNotFoundException.
        if (file == null || !file.exists()) {
            logger.toError(String.format("File not found: %s", filename));
            throw new FileNotFoundException();
        }

        File fileInTempStorage = getFileInExternalStorage(filename, FileType.TEMPORARY);
        if (file.equals(fileInTempStorage)) {
            return true;
        }
        boolean success = moveFile(file, fileInTempStorage);
        logger.toTrace(String.format("File '%s' moved from external storage to temporary external folder, success: %b", filename, success));

        return success;
    }

    /**
     * All append variants write to the ORIGINAL folder for the name; none of them creates the
     * file.
     */
    @Override
    public void appendToFile(String filename, String data) throws IOException {
        writeToFile(filename, data, true);
    }

    @Override
    public void appendToFile(String filename, byte[] data) throws IOException {
        writeToFile(filename, data, true);
    }

    @Override
    public void appendToFile(String filename, byte[] data, int offset, int len) throws IOException {
        writeToFile(filename, data, offset, len, true);
    }

    @Override
    public boolean compressFile(String filePath, double maxSize) throws IOException, NotEnoughFreeSpaceException {
        File file = getFile(filePath);
        return compressFile(file, maxSize);
    }

    /**
     * Only names that FileHelper.isPhoto accepts are compressed; any other file returns false and
     * is left untouched.
     */
    @Override
    public boolean compressFile(File origin, double maxSize) throws IOException, NotEnoughFreeSpaceException {
        boolean isCompressed = false;
        if (FileHelper.isPhoto(origin.getName())) {
            isCompressed = compressPhoto(origin, maxSize);
        }
        return isCompressed;
    }

    /**
     * Writes a JPEG copy under the same name to Streamline/Media/Compressed and leaves the
     * original in place. Any error inside the try, including a failed decode, is logged and yields
     * false, while the finally block still releases the resources.
     */
    protected boolean compressPhoto(File origin, double maxSize) throws IOException, NotEnoughFreeSpaceException {
        // Opened outside the try, so a missing origin propagates FileNotFoundException to the
        // caller instead of returning false.
        InputStream in = openInputStream(origin);
        Bitmap bitmapImage = null;
        OutputStream outputStream = null;
        try {
            bitmapImage = BitmapFactory.decodeStream(in);
            createFile(origin.getName(), FileType.COMPRESSED_MEDIA);
            outputStream = openOutputStream(origin.getName(), FileType.COMPRESSED_MEDIA);

            // Starting at maxSize makes the loop condition true on the first pass, so at least one
            // encoding always runs.
            double currentSize = maxSize;
            // Each pass subtracts 2 before encoding, so qualities go 100, 98, and so on down to 2
            // and then 0, at most 51 attempts; with maxSize 500000, a 900000-byte result at 100
            // leads to a retry at 98.
            int compressQuality = 102;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while (currentSize >= maxSize && compressQuality > 1) {
                try {
                    // Clearing the buffer makes each pass measure only its own encoding instead of
                    // the total of all attempts.
                    buffer.flush();
                    buffer.reset();
                } catch (IOException e) {
                    log.toError(e);
                }
                compressQuality -= 2;
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, compressQuality, buffer);
                currentSize = buffer.toByteArray().length;
            }

            // Writes the last attempt, which can still be at or above maxSize if even quality 0
            // was not small enough.
            outputStream.write(buffer.toByteArray());
        } catch (Throwable t) {
            log.toError(t);
            return false;
        } finally {
            // Runs after both success and the early return; recycle frees the bitmap's pixel
            // memory, and errors while closing are only logged, so they never change the returned
            // value.
            try {
                in.close();
                if (bitmapImage != null) {
                    bitmapImage.recycle();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) {
                log.toError(e);
            }
        }
        return true;
    }

    @Override
    public void writeToFile(String filename, String data) throws IOException {
        writeToFile(filename, data, FileType.ORIGINAL, false);
    }

    @Override
    public void writeToFile(String filename, FileType fileType, String data) throws IOException {
        writeToFile(filename, data, fileType, false);
    }

    protected void writeToFile(String filename, String data, boolean append) throws IOException {
        writeToFile(filename, data, FileType.ORIGINAL, append);
    }

    /**
     * Requires an existing file in the folder for fileType; with append false, FileWriter
     * truncates it first. Both the logged byte count and FileWriter use the platform default
     * charset.
     */
    protected void writeToFile(String filename, String data, FileType fileType, boolean append) throws IOException {
        Logger logger = log;

        logger.toDebug(String.format("Write '%d' bytes to '%s', append: '%b'", data.getBytes().length, filename, append));

        File file = getExistedFile(filename, fileType);

        FileWriter fileWriter = new FileWriter(file, append);
        BufferedWriter out = new BufferedWriter(fileWriter);
        try {
            out.append(data);
            out.flush();
            fileWriter.flush();
        } finally {
            out.close();
            fileWriter.close();
        }
    }

    @Override
    public void writeToFile(String filename, byte[] data) throws IOException {
        writeToFile(filename, data, false);
    }

    protected void writeToFile(String filename, byte[] data, boolean append) throws IOException {
        writeToFile(filename, data, 0, data.length, append);
    }

    /**
     * Writes len bytes starting at offset into the ORIGINAL folder's copy; the logged count is the
     * whole array length, not len.
     */
    protected void writeToFile(String filename, byte[] data, int offset, int len, boolean append) throws IOException {
        log.toDebug(String.format("Write '%d' bytes to '%s', append: '%b'", data.length, filename, append));

        File file = getExistedFile(filename);
        OutputStream outputStream = new FileOutputStream(file, append);
        outputStream.write(data, offset, len);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Only length and lastModified are filled, read from the ORIGINAL location; a missing file
     * throws instead of returning null.
     */
    @Override
    public FileInfo getFileInfo(String filename) throws FileNotFoundException {
        FileInfo fileInfo = null;
        File file = getExistedFile(filename);
        // get file attributes
        fileInfo = new FileInfo();
        fileInfo.length = file.length();
        fileInfo.lastModified = file.lastModified();
        return fileInfo;
    }

    @Override
    public boolean isFileStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Write permission here means only that external storage is mounted.
     */
    protected boolean canWrite() {
        return isFileStorageAvailable();
    }

    @Override
    public InputStream openInputStream(String filename) throws FileNotFoundException {
        log.toDebug(String.format("Open input stream for %s", filename));
        File file = getExistedFile(filename);
        return openInputStream(file);
    }

    /**
     * Opens the given File directly, bypassing the folder rules; compressPhoto relies on this.
     */
    protected InputStream openInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public InputStream openInputStream(String filename, FileType fileType) throws FileNotFoundException {
        log.toDebug(String.format("Open input stream for %s", filename));
        File file = getExistedFile(filename, fileType);
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream(String filename) throws FileNotFoundException {
        return openOutputStream(filename, FileType.ORIGINAL);
    }

    @Override
    public OutputStream openOutputStream(String filename, FileType fileType) throws FileNotFoundException {
        return openOutputStream(filename, fileType, false);
    }

    /**
     * With append false, FileOutputStream truncates the existing file to zero length.
     */
    @Override
    public OutputStream openOutputStream(String filename, FileType fileType, boolean append) throws FileNotFoundException {
        log.toDebug(String.format("Open output stream for %s, with append %s", filename, append));
        File file = getExistedFile(filename, fileType);
        return new FileOutputStream(file, append);
    }

    protected File getExistedFile(String filename) throws FileNotFoundException {
        return getExistedFile(filename, FileType.ORIGINAL);
    }

    /**
     * Shared existence gate for writes, streams and info; the thrown exception carries no message,
     * so the file name appears only in the log.
     */
    protected File getExistedFile(String filename, FileType fileType) throws FileNotFoundException {
        File file = getFile(filename, fileType);
        if (!file.exists()) {
            log.toError(String.format("File not found: %s", filename));
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override
    public boolean isFileExist(String filename) {
        return fileExists(filename, FileType.ORIGINAL);
    }

    @Override
    public boolean fileExists(String filename, FileType fileType) {
        boolean isFileExist = false;
        File file = getFile(filename, fileType);
        if (file != null && file.exists()) {
            isFileExist = true;
        }
        log.toTrace(String.format("File '%s' of type '%s' exists: '%b'", filename, fileType, isFileExist));
        return isFileExist;
    }

    @Override
    public File getFile(String filePath) {
        return getFile(filePath, FileType.ORIGINAL);
    }

    /**
     * The sample name "1.log" routes to Streamline/Logs through the extension rules. date is epoch
     * milliseconds compared with lastModified, and every entry in that folder older than it is
     * deleted, whatever its extension.
     */
    @Override
    public void clearLogs(long date) {
        Logger logger = log;

        File folder = getFolderByFileName("1.log");
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < date) {
                        logger.toTrace(String.format("Delete old log: %s", file.getAbsolutePath()));
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the zip cannot be created or when LoggerFactory reports that filling it
     * failed.
     */
    @Override
    public File getZipLogsForPeriod(Date from, Date to) {
        File logZipFile = createZipFile(from, to);
        if (logZipFile == null) {
            return null;
        }

        boolean success = LoggerFactory.putLogFilesForDatesToArchive(from, to, logZipFile);

        return success ? logZipFile : null;
    }

    /**
     * Builds a name like Logs_<from>_<to>.zip with each date as yyyy-MM-dd; Locale.UK keeps the
     * digits independent of the device locale. No rule matches ".zip", so the file lands in the
     * Streamline root, and an existing file of that name is reused because createFile leaves it in
     * place.
     */
    private File createZipFile(Date from, Date to) {
        File zipFile = null;
        Logger logger = log;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        try {
            String zipFileName = generateFileName(dateFormat.format(from), dateFormat.format(to));
            createFile(zipFileName);
            zipFile = getExistedFile(zipFileName);
        } catch (IOException | NotEnoughFreeSpaceException e) {
            logger.toError(e);
        }
        return zipFile;
    }

    private String generateFileName(String from, String to) {
        StringBuilder zipName = new StringBuilder();
        zipName.append("Logs_").append(from).append("_").append(to).append(".zip");
        return zipName.toString();
    }

    @Override
    public File getFile(String path, FileType fileType) {
        return getFileInExternalStorage(path, fileType);
    }

    /**
     * Prefers a copy in Temp and falls back to the regular folder; the returned File may not
     * exist, so callers check exists themselves.
     */
    protected File getFileInExternalStorage(String path) {
        File file = getFileInExternalStorage(path, FileType.TEMPORARY);
        if (!file.exists()) {
            file = getFileInExternalStorage(path, FileType.ORIGINAL);
        }
        return file;
    }

    protected File getFileInExternalStorage(String path, FileType fileType) {
        return new File(getFolderByFileName(getExternalStorage(), path, fileType), path);
    }

    /**
     * Empties Streamline/Temp; since File.delete does not recurse, only plain files and empty
     * subfolders are removed.
     */
    @Override
    public void cleanStorageSpace() {
        File folder = getFolder(getExternalRootFolder(), "Temp");
        cleanFolder(folder);
    }

    protected void cleanFolder(File folder) {
        if (folder != null && folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Creates the destination's parent folders and removes any existing destination so the rename
     * can take its place; renameTo moves within one filesystem, which holds here because both
     * paths sit under the same external directory.
     */
    protected boolean moveFile(File originFile, File newFile) throws FileNotFoundException {
        if (!originFile.exists()) {
            throw new FileNotFoundException();
        }
        File parentDirectory = newFile.getParentFile();
        parentDirectory.mkdirs();
        if (newFile.exists()) {
            newFile.delete();
        }
        return originFile.renameTo(newFile);
    }

    /**
     * Copies the whole of src into dst in one transferFrom call, truncating any earlier contents
     * of dst; both channels are closed even if the transfer throws.
     */
    @Override
    public void copy(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1. On an I/O error the value covers only the
     * bytes read so far, which is 0 if the file could not be opened.
     */
    @Override
    public long calculateCRC(File file) {
        Logger logger = log;

        CRC32 crc32Obj = new CRC32();
        try (BufferedInputStream bufferedInputStream
                    = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = bufferedInputStream.read(buf)) >= 0) {
                crc32Obj.update(buf, 0, len);
            }
        } catch (IOException e) {
            logger.toError(e);
        }
        return crc32Obj.getValue();
    }

    /**
     * Each folder getter resolves a sample name through the extension rules: ".jpg" gives
     * Streamline/Media, ".log" gives Streamline/Logs, and ".zip" matches no rule, so getZipFolder
     * returns the Streamline root.
     */
    @Override
    public File getMediaFolder() {
        return getFolderByFileName("1.jpg");
    }

    @Override
    public File getLogsFolder() {
        return getFolderByFileName("1.log");
    }

    @Override
    public File getZipFolder() {
        return getFolderByFileName("1.zip");
    }

    /**
     * Refreshes the cached mount state that deletes and makeTemporary depend on.
     */
    @Override
    public void onExternalStorageStateChanged() {
        log.toDebug("onExternalStorageStateChanged");
        isExternalStorageAvailable = isFileStorageAvailable();
    }

    protected File getFolderByFileName(String filename) {
        return getFolderByFileName(getExternalStorage(), filename);
    }

    protected File getFolderByFileName(File mainFolder, String filename) {
        return getFolderByFileName(mainFolder, filename, FileType.ORIGINAL);
    }

    /**
     * Explicit types are checked before extensions, so a ".log" name with TEMPORARY goes to Temp,
     * not Logs. Extension rules apply to ORIGINAL and any type not listed above; for example
     * "scan.pdf" resolves to Streamline/PDF and "notes.txt" to the root. Every folder on the path
     * is created as it is resolved.
     */
    protected File getFolderByFileName(File mainFolder, String filename, FileType fileType) {
        File folderRoot = getFolder(mainFolder, "Streamline");
        File folder = folderRoot;

        if (fileType == FileType.TEMPORARY) {
            folder = getFolder(folderRoot, "Temp");
        } else if (fileType == FileType.BARCODE) {
            folder = getFolder(folderRoot, "Barcode");
        } else if (fileType == FileType.COMPRESSED_MEDIA) {
            folder = getFolder(folderRoot, "Media");
            folder = getFolder(folder, "Compressed");
        } else if (FileHelper.isAudio(filename) || FileHelper.isVideo(filename) || FileHelper.isPhoto(filename)) {
            folder = getFolder(folderRoot, "Media");
        } else if (isLog(filename)) {
            folder = getFolder(folderRoot, "Logs");
        } else if (isPDF(filename)) {
            folder = getFolder(folderRoot, "PDF");
        } else if (isTables(filename)) {
            folder = getFolder(folderRoot, "Tables");
        }

        return folder;
    }

    protected boolean isLog(String filename) {
        return filename.toLowerCase().endsWith(".log");
    }

    protected boolean isPDF(String filename) {
        return filename.toLowerCase().endsWith(".pdf");
    }

    /**
     * The comparison ignores case, so "Report.XLSX" also routes to Tables.
     */
    protected boolean isTables(String filename) {
        filename = filename.toLowerCase();
        return filename.endsWith(".csv") || filename.endsWith(".xlsx") || filename.endsWith(".xls");
    }

    /**
     * The result of mkdirs is ignored, so the path is returned whether or not the folder could be
     * created.
     */
    protected File getFolder(File parent, String childFolder) {
        File folder = new File(parent, childFolder);
        folder.mkdirs();
        return folder;
    }

    protected File getExternalRootFolder() {
        return getFolder(getExternalStorage(), "Streamline");
    }

    /**
     * Uses the app-specific external files directory, the base for every path this class builds.
     */
    protected File getExternalStorage() {
        return context.getExternalFilesDir(null);
    }
}
