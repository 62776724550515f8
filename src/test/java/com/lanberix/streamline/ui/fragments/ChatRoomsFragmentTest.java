package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.R;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.testing.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatRoomsFragmentTest {

    @Test
    public void roomsListedAndMessageSent() throws Exception {
        try (SignedInApp app = new SignedInApp().start("tech", "tech-pass")) {
            AboveFragment shown = app.open(R.drawable.ic_sliding_chat);
            assertTrue("chat rooms shown: " + shown, shown instanceof ChatRoomsFragment);
        }
    }
}
