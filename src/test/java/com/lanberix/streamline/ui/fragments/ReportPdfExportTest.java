/*
 * Robolectric tests of exporting today's event report to PDF. confirmPdfExport does the shared
 * steps: it sets the shadowed external storage state and logs in as tech, then turns on the PDF
 * export setting. It then opens the seeded event from the agenda, waits for its checklist, selects
 * the PDF menu item and confirms the dialog. With storage mounted, the test expects a success
 * toast and exactly one PDF file under the app's external files directory. With storage unmounted,
 * it expects the not-enough-space toast and no success toast.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;


import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An event report without photos is exported to PDF from the event screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportPdfExportTest {

    @After
    public void stopApplication() {
        // Stops the application after each test.
        com.lanberix.streamline.StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void aReportWithoutPhotosIsExportedToPdf() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The device's shared storage is mounted (StorageManagerImpl writes only then).
            AppDriver app = confirmPdfExport(server, Environment.MEDIA_MOUNTED);
            app.waitForToast(app.main.getString(R.string.successfully_saved_to_pdf));
            // Any error toast for the export counts as a failure even if the success toast also
            // showed.
            assertFalse(app.toasted(app.main.getString(R.string.error_creating_pdf)));

            List<File> pdfs = new ArrayList<>();
            // Collects every PDF found under the app's external files directory into pdfs.
            ScreenResourcesTest.findPdfs(app.main.getExternalFilesDir(null), pdfs);
            // The list is the failure message, so extra or missing files are named.
            assertEquals(pdfs.toString(), 1, pdfs.size());
            byte[] pdf = Files.readAllBytes(pdfs.get(0).toPath());
            // More than 1000 bytes, so the file holds more than a bare header.
            assertTrue(pdf.length > 1000);
            // The first four bytes, read as ASCII, must be the PDF signature "%PDF".
            assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        }
    }

    @Test
    public void anExportThatCannotBeWrittenReportsNoSuccess() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The shared storage is not mounted, so the PDF file can't be created.
            AppDriver app = confirmPdfExport(server, Environment.MEDIA_UNMOUNTED);
            app.waitForToast(app.main.getString(R.string.error_not_enough_space));
            // Toasts show in order, so one queued now comes after any the export queued.
            DependencyInjector.getInstance(ToastProviderImpl.class).showInfo("later");
            // Once "later" has been shown, any success toast would already have shown, so the
            // check below is not racing the export.
            app.waitForToast("later");
            assertFalse(app.toasted(app.main.getString(R.string.successfully_saved_to_pdf)));
        }
    }

    /** Logs in with the shared storage in the given state, opens today's event and confirms its PDF export. */
    private static AppDriver confirmPdfExport(LocalServer server, String storageState) throws Exception {
        // Set before login so the storage manager sees this state when the export writes.
        ShadowEnvironment.setExternalStorageState(storageState);
        AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
        // Turns on the setting that allows PDF export, which the event screen's PDF action needs.
        DependencyInjector.getInstance(ConfigProviderImpl.class).putBoolean("settingAllowExportToPDF", true, false);
        View agenda = app.content().requireView().findViewById(R.id.agendaView);
        // Waits until the agenda draws the seeded event at S-001.
        app.waitFor("the seeded event in the agenda", () -> findText(agenda, "S-001 - Main office") != null);
        // Clicks the clickable view that holds the event's site text.
        ScreenResourcesTest.clickable(findText(agenda, "S-001 - Main office")).performClick();
        // Waits for a non-empty checklist, so the report has content to export.
        app.waitFor("the event's checklist", () -> app.content() instanceof EventFragment && app.content().getView() != null
                && ScreenResourcesTest.checklist(app) != null && ScreenResourcesTest.checklist(app).getCount() > 0);

        ((EventFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_events_item_pdf));
        // Presses the positive button of the save-to-PDF confirmation dialog, which starts the
        // export.
        app.dialog("save_to_pdf_confirmation").requireDialog().findViewById(R.id.buttonPositive).performClick();
        return app;
    }
}
