/*
 * Logs in as a technician on a local server, opens Info once its table has rows, and checks the
 * texts it shows.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The Info screen shows its table rows and no placeholder text of its layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InfoTableTest {

    @Test
    public void infoScreenShowsItsTableWithoutPlaceholders() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            String info = app.main.getString(R.string.info);
            app.waitFor("the logged-in menu", () -> app.menuTitles().contains(info));
            app.menuRow(info).performClick();
            // The check waits for at least one table row, not just the view, so the layout is
            // judged after the data has filled it.
            app.waitFor("the Info rows", () -> app.content() instanceof InfoFragment && app.content().getView() != null
                    && ((ViewGroup) app.content().requireView().findViewById(R.id.tableInfo)).getChildCount() > 0);
            List<String> texts = ScreenResourcesTest.shownTexts(app.content().requireView());
            // "Divider" must never be shown; the second check passes if the user's login appears
            // or more than two texts are visible.
            assertFalse(texts.toString(), texts.contains("Divider"));
            assertTrue(texts.toString(), texts.contains("tech") || texts.size() > 2);
        }
    }
}
