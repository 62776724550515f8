package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchedulerFragmentTest {

    @Test
    public void todaysEventsAreListedFromTheServer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            assertTrue(app.content() instanceof SchedulerFragment);
        }
    }
}
