package com.lanberix.streamline.ui.fragments;


import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatRoomsFragmentTest {

    @Test
    public void chatsMenuItemOpensChatRooms() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_chat);
            app.waitFor("the chat rooms screen", () -> app.content() instanceof ChatRoomsFragment);
        }
    }
}
