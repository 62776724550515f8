/*
 * Gathers display metadata for local files, classifies files by extension, rotates stored photos
 * and hands files to other apps. The constructor injects the dependencies. getFileInfo maps
 * localized labels to values and adds a resolution row for photos from EXIF, or a duration row for
 * audio and video through MediaMetadataRetriever. rotatePhoto reads and rewrites the same stored
 * file through StorageManager, and showFileInOtherApp shares a file through the content URI from
 * uriFromFile.
 */
package com.lanberix.streamline.core.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Global
public class FileHelper {
    private static final Logger log = LoggerFactory.getLogger(FileHelper.class);
    /**
     * Entries are lowercase to match getExtension's result; no extension appears in two of the
     * three lists, so the photo, audio, video order in getFileInfo never changes which row is
     * added.
     */
    public static final ArrayList<String> photoExtensions = new ArrayList<String>() {
        {
            this.add("jpg");
            this.add("jfif");
            this.add("jpeg");
            this.add("png");
            this.add("gif");
            this.add("bmp");
            this.add("tif");
            this.add("tiff");
        }
    };
    public static final ArrayList<String> videoExtensions = new ArrayList<String>() {
        {
            this.add("mp4");
            this.add("avi");
            this.add("flv");
            this.add("mov");
            this.add("qt");
            this.add("mpeg");
            this.add("mpg");
            this.add("wmv");
            this.add("mng");
            this.add("3gp");
            this.add("mkv");
            this.add("webm");
        }
    };
    public static final ArrayList<String> audioExtensions = new ArrayList<String>() {
        {
            this.add("mp3");
            this.add("wav");
            this.add("ogg");
            this.add("wma");
            this.add("midi");
            this.add("ea");
            this.add("au");
        }
    };
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency
    protected Context context;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;

    public FileHelper() {
        DependencyInjector.injectDependency(this);
    }

    public Map<String, String> getFileInfo(File file) {
        // A missing file returns the shared immutable empty map from Collections.
        Map<String, String> result = Collections.EMPTY_MAP;
        if (!file.exists()) {
            return result;
        } else {
            try {
                result = new HashMap<>();
                String name = this.l10n.getStringFor(R.string.name);
                result.put(name, file.getName());
                String size = this.l10n.getStringFor(R.string.size);
                String byteCount;
                // A read-only RandomAccessFile, closed by try-with-resources, supplies the length;
                // an IOException from here on returns only the rows added so far.
                try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                    byteCount = Converter.toReadableBytes(randomAccessFile.length(), true);
                }
                result.put(size, byteCount);
                if (isPhoto(file.getName())) {
                    this.addPhotoInfo(result, file);
                } else if (isAudio(file.getName())) {
                    this.addAudioInfo(result, file);
                } else if (isVideo(file.getName())) {
                    this.addVideoInfo(result, file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public Map<String, String> getFileInfo(String fileName, int size) {
        Map map = Collections.EMPTY_MAP;
        Map<String, String> result = new HashMap<>();
        String name = this.l10n.getStringFor(R.string.name);
        result.put(name, fileName);
        String sizeStr = this.l10n.getStringFor(R.string.size);
        // Zero or a negative size leaves out the size row, so only the name remains.
        if (size > 0) {
            String byteCount = Converter.toReadableBytes(size, true);
            result.put(sizeStr, byteCount);
        }
        return result;
    }

    protected void addPhotoInfo(Map<String, String> result, File file) throws IOException {
        FileHelper.PhotoResolution resolution = this.getPhotoResolution(file);
        // Added when either dimension is positive. Example: width 4000 and height 3000 give
        // "4000px : 3000px"; Locale.US keeps ASCII digits whatever the device locale.
        if (resolution.width > 0 || resolution.height > 0) {
            result.put(this.l10n.getStringFor(R.string.resolution), String.format(Locale.US, "%dpx : %dpx", resolution.width, resolution.height));
        }

    }

    public FileHelper.PhotoResolution getPhotoResolution(File file) throws IOException {
        // getFileInfo checks isPhoto first, so only direct callers can get this exception.
        if (!isPhoto(file.getName())) {
            throw new IllegalArgumentException("Only photos accepted");
        } else {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String width = exif.getAttribute("ImageWidth");
            String height = exif.getAttribute("ImageLength");
            // missing EXIF dimensions are reported as zero
            return new FileHelper.PhotoResolution(width == null ? 0 : Integer.parseInt(width), height == null ? 0 : Integer.parseInt(height));
        }
    }

    protected void addAudioInfo(Map<String, String> result, File file) {
        this.addDurationInfo(result, file);
    }

    protected void addVideoInfo(Map<String, String> result, File file) {
        this.addDurationInfo(result, file);
    }

    protected void addDurationInfo(Map<String, String> result, File file) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            String labelDuration = this.l10n.getStringFor(R.string.duration);
            // The value is parsed as a long and formatted by toReadableMillis; a null or empty
            // value puts the localized retrieval error in the duration row instead.
            String time = retriever.extractMetadata(9);
            String duration;
            if (TextUtils.isEmpty(time)) {
                duration = this.l10n.getStringFor(R.string.error_media_info_retrieve);
            } else {
                duration = Converter.toReadableMillis(Long.parseLong(time));
            }

            result.put(labelDuration, duration);
        } catch (Exception e) {
            log.toError(String.format("Cannot add duration info for %s", file.getAbsolutePath()));
            log.toError(e);
        } finally {
            if (retriever != null) {
                // Released in finally on every path; errors from release are ignored.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }

    }

    public static boolean isPhoto(String fileName) {
        String curExtension = getExtension(fileName);
        return photoExtensions.contains(curExtension);
    }

    private static String getExtension(String fileName) {
        String curExtension = "";
        // No dot, or only a leading dot as in ".nomedia", gives "". Examples: "Clip.MP4" gives
        // "mp4", "a.tar.gz" gives "gz", "name." gives "".
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
            // Locale.ROOT avoids locale-specific case rules such as the Turkish dotless i.
            curExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        }

        return curExtension;
    }

    public static boolean isAudio(String fileName) {
        String curExtension = getExtension(fileName);
        return audioExtensions.contains(curExtension);
    }

    public static boolean isVideo(String fileName) {
        String curExtension = getExtension(fileName);
        return videoExtensions.contains(curExtension);
    }

    /**
     * Decodes the whole stored image, rotates it and writes it back under the same name and file
     * type, always as JPEG at quality 98 whatever the source format. An out-of-memory error
     * becomes a StatusException with localized text; any other exception gives one with its own
     * message.
     */
    public void rotatePhoto(String fileName, StorageManager.FileType fileType, int degrees) throws StatusException {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        Bitmap sourceBitmap = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        Bitmap rotatedBitmap = null;
        OutputStream outputStream = null;

        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inPurgeable = true;
            inputStream = this.storageManager.openInputStream(fileName, fileType);
            bufferedInputStream = new BufferedInputStream(inputStream);
            // decodeStream returns null for data it can't decode; the next call then throws, and
            // the catch turns that into a StatusException.
            sourceBitmap = BitmapFactory.decodeStream(bufferedInputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Bounds follow the rotation, so at 90 degrees a 4000x3000 bitmap becomes 3000x4000;
            // the last argument turns on filtering.
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            // The output opens only after rotation succeeds, so an earlier failure never touches
            // the stored file.
            outputStream = this.storageManager.openOutputStream(fileName, fileType);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 98, outputStream);
        } catch (OutOfMemoryError e) {
            throw new StatusException(this.l10n.getStringFor(R.string.error_out_of_memory));
        } catch (Exception e) {
            throw new StatusException(e.getMessage());
        } finally {
            // Streams are closed and bitmaps recycled on success and failure; the helpers skip
            // nulls left by an early failure.
            try {
                this.closeInputStream(bufferedInputStream);
                this.closeInputStream(inputStream);
                this.recycleBitmap(sourceBitmap);
                this.closeOutputStream(byteArrayOutputStream);
                this.recycleBitmap(rotatedBitmap);
                this.closeOutputStream(outputStream);
            } catch (Exception e) {
            }

        }

    }

    private void closeInputStream(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }

    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }

    }

    private void closeOutputStream(OutputStream outputStream) throws IOException {
        if (outputStream != null) {
            // Flushed before closing so buffered bytes reach the target.
            outputStream.flush();
            outputStream.close();
        }

    }

    public void showFileInOtherApp(Context context, File file) {
        // A null file does nothing.
        if (file != null) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent("android.intent.action.VIEW");
            // The text after the last dot is used as the extension, or the whole name when there
            // is no dot; MimeTypeMap gives null for an unknown extension.
            String[] split = file.getName().split("\\.");
            String extension = split[split.length - 1].toLowerCase(Locale.ROOT);
            String mime = myMime.getMimeTypeFromExtension(extension);
            Uri data = uriFromFile(context, file);
            newIntent.setDataAndType(data, mime);
            // NEW_TASK allows starting from a non-activity context; the read grant lets the
            // receiving app open the content URI.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                this.toastProvider.showError(this.l10n.getStringFor(R.string.error_file_type_not_supported));
            }

        }
    }

    public boolean checkAttachmentSizeLimit(File file) {
        int limitInMb = ConfigHelper.getAttachmentSizeLimitInMegabytes(this.configProvider);
        // Example: a 10 Mb limit gives 10485760 bytes; a file of exactly that length passes, and
        // one byte more shows "<prefix> 10 Mb" and returns false.
        int limitInBytes = limitInMb * 1024 * 1024;
        if (file.length() <= (long)limitInBytes) {
            return true;
        } else {
            String prefix = this.l10n.getStringFor(R.string.attach_over_limit_error_prefix);
            this.toastProvider.showError(String.format("%s %d Mb", prefix, limitInMb));
            return false;
        }
    }

    /**
     * The authority is "com.lanberix.streamline.provider". FileProvider only resolves it against a
     * provider declared with that authority.
     */
    public static Uri uriFromFile(Context context, File file) {
        return FileProvider.getUriForFile(context, String.format("%s.provider", "com.lanberix.streamline"), file);
    }

    /**
     * Plain mutable holder for the pixel dimensions from getPhotoResolution.
     */
    public static class PhotoResolution {
        public int width;
        public int height;

        public PhotoResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
