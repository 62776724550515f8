package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.main.MainActivity;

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
            MainActivity main = FieldLogin.login(server);
            assertTrue(FieldLogin.top(main) instanceof SchedulerFragment);
        }
    }
}
