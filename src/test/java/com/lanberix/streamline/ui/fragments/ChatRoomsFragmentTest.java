package com.lanberix.streamline.ui.fragments;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Chats from the side menu: the rooms the server lists (resource and group tabs), a room's
 * messages, a message sent and stored by the server, and a message of another user fetched by the
 * room's sync button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatRoomsFragmentTest {

    @Test
    public void chatsMenuItemOpensChatRooms() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_chat);
            app.waitFor("the chat rooms screen", () -> app.content() instanceof ChatRoomsFragment);

            // The first tab lists the resource rooms with their last message, once synced.
            app.waitFor("the resource room with its last message",
                    () -> rows(list(app)).contains("S-001 alarms|Door alarm at S-001"));
            app.content().requireView().findViewById(R.id.tabGroup).performClick();
            app.waitFor("the group room", () -> rows(list(app)).contains("Field team|Morning Tom, S-001 needs a visit"));
            assertEquals(1, list(app).getAdapter().getCount());

            // Open the room: its messages are listed.
            ListView rooms = list(app);
            rooms.performItemClick(AppDriver.row(rooms, 0), 0, 0);
            app.waitFor("the chat room", () -> app.content() instanceof ChatRoomFragment);
            app.waitFor("the room's message", () -> rows(list(app)).toString().contains("Morning Tom, S-001 needs a visit|Mia Desk"));

            // Send a message: it shows in the room, the box is cleared, and the server keeps it.
            View room = app.content().requireView();
            ((EditText) room.findViewById(R.id.newMessage)).setText("On my way");
            room.findViewById(R.id.buttonSend).performClick();
            app.waitFor("the sent message", () -> rows(list(app)).toString().contains("On my way|Tom Field"));
            assertEquals("", ((EditText) room.findViewById(R.id.newMessage)).getText().toString());
            String managerSession = server.call(null, "users/login", "{\"login\":\"manager\",\"passwd\":\"manager-pass\"}")
                    .getAsJsonObject().get("session").getAsString();
            JsonObject stored = server.call(managerSession, "chats/show", "{\"id\":1,\"last_msg_id\":0,\"direction\":\"FORWARD\"}").getAsJsonObject();
            assertTrue(stored.toString(), stored.get("messages").toString().contains("On my way"));
            assertEquals(1, stored.get("unread").getAsInt());

            // Another user writes; the room's sync button brings the message in.
            server.call(managerSession, "chats/msg", "{\"id\":1,\"message\":\"Thanks, ring me at the gate\",\"date\":\"2031-01-01 10:00:00 +0000\"}");
            assertFalse(rows(list(app)).toString().contains("ring me at the gate"));
            Toolbar toolbar = app.main.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.menu_chat_room_item_sync, 0);
            app.waitFor("the other user's message", () -> rows(list(app)).toString().contains("Thanks, ring me at the gate|Mia Desk"));
        }
    }

    private static ListView list(AppDriver app) {
        return app.content().requireView().findViewById(R.id.listView);
    }

    /** The rows of the list as the adapter draws them: their texts joined by '|'. */
    private static List<String> rows(ListView list) {
        return AppDriver.rows(list, row -> {
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.name, R.id.lastMessage, R.id.message, R.id.author}) {
                TextView view = row.findViewById(id);
                if (view != null) {
                    text.append(text.length() > 0 ? "|" : "").append(view.getText());
                }
            }
            return text.toString();
        });
    }
}
