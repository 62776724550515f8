package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertNotNull;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.login.AppDriver;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;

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
            AppDriver app = AppDriver.startToLoginScreen();
            AppDriver.pointAt(server);
            app.login("tech", "tech-pass");
            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);
            app.waitFor("the first screen after login",
                    () -> users.hasApprovedLoggedUser() && app.content() != null && !(app.content() instanceof LoginFragment));

            MainMenuPresenterImpl menu = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
            MainMenuListItem chats = null;
            for (MainMenuListItem item : menu.getFilteredBottomMenu("")) {
                if (item.id == R.drawable.ic_sliding_chat) {
                    chats = item;
                }
            }
            assertNotNull("the side menu has Chats", chats);
            menu.onMenuItemClick(chats);
            app.waitFor("the chat rooms screen", () -> app.content() instanceof ChatRoomsFragment);
        }
    }
}
