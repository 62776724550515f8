/*
 * Sets up file logging into a Logs folder under the app's external files directory and hands every
 * caller one shared Logger. init must run first: it creates the folder, builds the LogConfig,
 * configures XLog with a file printer whose lines pass through LogFlattener, and wraps an
 * XLogWriter in LoggerImpl. Level checks happen in LoggerImpl against the shared LogConfig, which
 * switchLogLevel changes. The remaining helpers zip past daily files, list log files and archive a
 * date range, all relying on the yyyy-MM-dd.log names that LogFileNameGenerator and
 * getLogFileNameForDate both produce.
 */
package com.lanberix.common.log;

import android.content.Context;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.Flattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.BackupStrategy;
import com.elvishew.xlog.printer.file.naming.FileNameGenerator;
import com.lanberix.common.utils.SimpleDateFormatThreadLocal;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.IOUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.data.utils.EncryptionUtils;
import com.lanberix.streamline.domain.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoggerFactory {
    private static final String LOG_FILE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String LOG_FILE_SUFFIX = ".log";
    private static final String ZIP_FILE_SUFFIX = ".zip";
    private static final String TRACE_SHORT_NAME = "T";
    protected static final LogFlattener LOG_FLATTENER = new LogFlattener();

    protected static Logger logger;
    private static LogWriter logWriter;
    protected static File logsFolder;
    protected static LogConfig configuration;

    public static void init(final Context context){
        // Must run before initLogger, which reads logsFolder to build the file printer's path.
        logsFolder = createLogsFolderIfNotExists(context);

        configuration = new LogConfig(2046, false, 50);

        initLogger();

        logWriter = new XLogWriter();

        logger = new LoggerImpl(configuration, logWriter);
    }

    private static void initLogger(){
        final LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Integer.MIN_VALUE)
                .tag("S")
                .build();

        final Printer androidPrinter = new AndroidPrinter();

        final Printer filePrinter = new FilePrinter.Builder(logsFolder.getAbsolutePath())
                .fileNameGenerator(new LogFileNameGenerator())
                .backupStrategy(new BackupStrategy() {
                    @Override
                    public boolean shouldBackup(File file) {
                        return !file.exists();
                    }
                })
                .logFlattener(LOG_FLATTENER)
                .build();

        Printer[] printers = new Printer[]{
                filePrinter
        };

        XLog.init(config, printers);
    }

    private static File createLogsFolderIfNotExists(Context context){
        final File publicDir = context.getExternalFilesDir(null);
        final File outboxFolder =
                new File(publicDir, "Streamline");

        logsFolder = new File(outboxFolder, "Logs");
        logsFolder.mkdirs();

        return logsFolder;
    }

    /**
     * The class argument is ignored; callers all share one logger, and a stored reference keeps
     * its instance even after switchLogLevel(TESTING) replaces it.
     */
    public static Logger getLogger(Class c){
        return logger;
    }

    public static void zipOldLogs(){
        // Calls logger directly, so init must have run or this throws NullPointerException.
        logger.toDebug("Zip old files");

        // Today's file is skipped because the file printer is still writing to it; the names match
        // because LogFileNameGenerator uses the same yyyy-MM-dd.log pattern.
        final String todayLogFileName = getLogFileNameForDate(new Date());

        if(null != logsFolder){
            File[] files = logsFolder.listFiles();
            if(null != files){
                for (File file : files){
                    if( !file.getName().endsWith(LOG_FILE_SUFFIX) ){
                        continue;
                    }

                    if(file.getName().equals(todayLogFileName)){
                        continue;
                    }

                    // Leaves X.log.zip beside X.log; the original is deleted only after at least
                    // one entry was written to the archive.
                    zip(logsFolder, file);
                }
            }
        }
    }

    public static File[] getLogs(){
        if(logsFolder != null && logsFolder.listFiles() != null){
            List<File> filesList = new LinkedList<>(Arrays.asList(logsFolder.listFiles()));
            // Apache-style filter removes the elements for which evaluate returns false, keeping
            // only .log and .zip files.
            CollectionUtils.filter(filesList, new Predicate<File>() {
                @Override
                public boolean evaluate(File file) {
                    return file.getName().endsWith(LOG_FILE_SUFFIX) || file.getName().endsWith(ZIP_FILE_SUFFIX);
                }
            });

            return filesList.toArray(new File[0]);
        }

        return new File[0];
    }

    private static void zip(final File folderLogs, final File logFile) {
        try{
            logger.toTrace("Start zip "+logFile.getAbsolutePath());

            // The archive name appends .zip to the full name, so X.log becomes X.log.zip, which
            // getLogs still lists.
            File outFile = new File(folderLogs, logFile.getName().concat(ZIP_FILE_SUFFIX));
            if(!logFile.exists()){
                outFile.createNewFile();
            }

            List<String> fileName = new ArrayList<String>(1){{add(logFile.getName());}};

            if (pushFilesToZip(fileName, outFile)) {
                logFile.delete();
            }

        } catch (Exception e) {
            logger.toError(e);
        }
    }

    /**
     * Returns true only when every named file was archived; a null date, an empty range or any day
     * without a log file makes it return false.
     */
    public static boolean putLogFilesForDatesToArchive(final Date dateFrom, final Date dateTo, File zipFile){
        List<String> filesList = getFilesNamesForDates(dateFrom, dateTo);
        if(filesList.isEmpty()){
            return false;
        }

        try {
            return pushFilesToZip(filesList, zipFile);
        } catch (IOException ignore) {

        }
        return false;
    }

    private static List<String> getFilesNamesForDates(final Date dateFrom, final Date dateTo) {
        List<String> resultList = new ArrayList<>();
        if(dateFrom == null || dateTo == null){
            return resultList;
        }


        Date currentDay = new Date(dateFrom.getTime());
        //current date is less than or equal to the end date
        while(currentDay.compareTo(dateTo) <= 0){
            resultList.add(getLogFileNameForDate(currentDay));
            // Steps in 24-hour increments from dateFrom's time of day: from day D 10:00 to day D+2
            // 09:00 yields D and D+1, because D+2 10:00 is after dateTo.
            currentDay.setTime(currentDay.getTime() + TimeUnit.DAYS.toMillis(1));
        }

        return resultList;
    }

    private static String getLogFileNameForDate(Date date){
        return new SimpleDateFormat(LOG_FILE_DATE_FORMAT, Locale.US)
                .format(date)
                .concat(LOG_FILE_SUFFIX);
    }

    /**
     * Each name is resolved inside logsFolder and stored as an entry of that name; true needs a
     * finished loop and at least one closed entry, while any exception inside gives false.
     */
    private static boolean pushFilesToZip(final List<String> filesNames, File outputFile) throws IOException {
        final byte[] data = new byte[2048];

        // Opened outside the try, so a failure to create the output file propagates as IOException
        // instead of returning false.
        final FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        final ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        int countZipEntry = 0;
        try {
            for (String fileName : filesNames) {
                IOException suppressedException = null;
                BufferedInputStream input = null;
                boolean isOpenedZipEntry = false;
                try {
                    File logFile = new File(logsFolder, fileName);

                    FileInputStream fi = new FileInputStream(logFile);
                    input = new BufferedInputStream(fi);

                    ZipEntry entry = new ZipEntry(fileName);
                    zip.putNextEntry(entry);
                    isOpenedZipEntry = true;

                    //copy the log file into the archive entry
                    int count;
                    // Copies in chunks of at most 2048 bytes through the shared buffer until read
                    // returns -1 at end of file.
                    while ((count = input.read(data, 0, 2048)) != -1) {
                        zip.write(data, 0, count);
                    }

                } catch (Throwable e) {
                    IOUtils.closeQuietly(input);

                    if (isOpenedZipEntry) {
                        try {
                            zip.closeEntry();
                        } catch (IOException ignore) {
                        }
                    }
                    throw e;
                }

                IOUtils.closeQuietly(input);

                if (isOpenedZipEntry) {
                    try {
                        zip.closeEntry();
                        countZipEntry++;
                    } catch (IOException e) {
                        suppressedException = e;
                    }
                }
                if (suppressedException != null) {
                    throw suppressedException;
                }
            }
            // Finishing the archive here lets a close failure reach the catch and return false;
            // closeQuietly in finally covers the error paths.
            zip.close();
        } catch (Exception e){
            return false;
        } finally {
            IOUtils.closeQuietly(zip);
        }

        boolean isSuccess = countZipEntry > 0;
        return isSuccess;
    }


    public static class LogFileNameGenerator implements com.elvishew.xlog.printer.file.naming.FileNameGenerator {
        private Calendar mCalendar;
        SimpleDateFormatThreadLocal mLocalDateFormat = new SimpleDateFormatThreadLocal(LOG_FILE_DATE_FORMAT, Locale.US);

        public LogFileNameGenerator() {
            mCalendar = Calendar.getInstance();
        }

        @Override
        public boolean isFileNameChangeable() {
            // True makes XLog ask for a name on each log, so output moves to a new file once the
            // date changes.
            return true;
        }

        @Override
        public String generateFileName(int logLevel, long timestamp) {
            mCalendar.setTimeInMillis(timestamp);

            mLocalDateFormat.setTimeZone(TimeZone.getDefault());

            return String.format("%s" + LOG_FILE_SUFFIX, mLocalDateFormat.format(mCalendar.getTime()));
        }
    }

    /**
     * Only TESTING swaps in a fresh LogConfig and LoggerImpl; for any other level the existing
     * configuration is changed in place, which every logger sharing it sees at once.
     */
    public static void switchLogLevel(LogLevel level){
        switch (level){
            case TESTING:
                configuration = new LogConfig(2046, false, 50);
                configuration.logLevel = LogLevel.TESTING;
                logger = new LoggerImpl(configuration, logWriter);
                break;
            default:
                break;
        }

        configuration.logLevel = level;
    }

    public static LogLevel getCurrentLevel(){
        return configuration.logLevel;
    }

    public static class LogFlattener implements Flattener {

        final static String FORMAT = "%s | %s | %s | %s";
        final static SimpleDateFormatThreadLocal DATE_FORMAT = new SimpleDateFormatThreadLocal("HH:mm:ss:SSS", Locale.US);

        public LogFlattener() {
        }

        @Override
        public CharSequence flatten(int logLevel, String tag, String message) {
            // Produces time | tag | level | message, for example "14:03:07:512 | S | T | Start zip
            // ..." for a trace line under tag S.
            String rawInsertInto = String.format(FORMAT,
                    DATE_FORMAT.format(
                            Calendar.getInstance().getTime()),
                            tag,
                            getShortLevelName(logLevel),
                            message
                    );

            return EncryptionUtils.encryptDecrypt(rawInsertInto);
        }

        private String getShortLevelName(int logLevel) {
            // Maps the value 8 used by LogLevel.TRACE to "T"; every other value gets XLog's own
            // short name.
            if (logLevel == LogLevel.TRACE.getLevel()) {
                return TRACE_SHORT_NAME;
            }

            return com.elvishew.xlog.LogLevel.getShortLevelName(logLevel);
        }
    }
}
