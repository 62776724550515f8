package com.lanberix.streamline.file;

import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.Environment;

import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

/**
 * Documents picked for a custom object's attachments are copied into the app's folder
 * (CustomAttachmentsFragment.CopyFilesByUriListTask) before they are attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UriToFIleTest {

    @After
    public void stopApplication() {
        AppDriver.logoutAndStop();
    }

    /** A picked document that can no longer be read fails the copy, rather than giving an empty file as its copy. */
    @Test
    public void unreadableDocumentFailsTheCopy() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The phone's shared storage is mounted (StorageManagerImpl keeps the copies there).
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AppDriver.loginAs(server, "tech", "tech-pass");
            Uri gone = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "removed-report.pdf"));
            assertThrows(FileNotFoundException.class,
                    () -> UriToFIle.INSTANCE.copyToStreamlineFolderBlocking(Collections.singletonList(gone)));
        }
    }
}
