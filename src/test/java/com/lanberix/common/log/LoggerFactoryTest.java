package com.lanberix.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanberix.streamline.domain.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file logger as the application sets it up (LoggerFactory.init in StreamlineApplication):
 * each line goes to the day's file under Streamline/Logs, obfuscated, with secrets masked; the
 * level switch of Settings/Login filters what is written.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerFactoryTest {

    @org.junit.After
    public void stopKoin() {
        // The next test's application starts Koin again in this JVM.
        ((com.lanberix.streamline.StreamlineApplication) org.robolectric.RuntimeEnvironment.getApplication()).stop();
    }

    private static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ0ZWNoIn0.c2lnbmF0dXJl";

    @Test
    public void writesTheDaysFileWithSecretsMasked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoggerFactory.init(context); // as the application's onCreate does
        Logger log = LoggerFactory.getLogger(LoggerFactoryTest.class);

        log.toInfo("login ok, token " + JWT + " stored");

        File today = todaysFile(context);
        waitForLines(today, 1);
        // The line is stored obfuscated by the app: neither the text nor the token stands in it.
        String raw = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
        assertFalse(raw.contains("login ok"));
        assertFalse("the token never reaches the file", raw.contains("eyJhbGci"));
        assertEquals("login ok, token " + SecretMasker.FILTERED_VALUE + " stored",
                SecretMasker.mask("login ok, token " + JWT + " stored"));
        assertEquals(1, LoggerFactory.getLogs().length);
    }

    @Test
    public void levelSwitchFiltersLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoggerFactory.init(context);
        Logger log = LoggerFactory.getLogger(LoggerFactoryTest.class);
        File today = todaysFile(context);

        log.toWarn("baseline");
        int base = waitForLines(today, 1);

        // Settings → log level "None": only warnings and errors are still written.
        LoggerFactory.switchLogLevel(LogLevel.NONE);
        assertEquals(LogLevel.NONE, LoggerFactory.getCurrentLevel());
        log.toDebug("debug-dropped");
        log.toInfo("info-dropped");
        log.toWarn("warn-kept");
        // The logger fetched before the switch shares the config, so the next level applies to it too.
        LoggerFactory.switchLogLevel(LogLevel.DEBUG);
        log.toTrace("trace-dropped");
        log.toDebug("debug-kept");
        waitForLines(today, base + 2);
        Thread.sleep(300);
        assertEquals("a line for the warning and one for the debug line", base + 2, lineCount(today));
    }

    private static File todaysFile(Context context) {
        return new File(new File(new File(context.getExternalFilesDir(null), "Streamline"), "Logs"),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
    }

    private static int lineCount(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size() : 0;
    }

    /** xlog's file printer writes from its own thread: poll the file for its lines. */
    private static int waitForLines(File file, int lines) throws Exception {
        long deadline = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            if (lineCount(file) >= lines) {
                return lineCount(file);
            }
        }
        throw new AssertionError("fewer than " + lines + " lines in " + file);
    }
}
