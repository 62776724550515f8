package com.lanberix.streamline.ui.fragments.main_menu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanberix.streamline.R;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the field-work menu tests do on the top panel, and what they read off the wire. */
final class FieldWork {

    private FieldWork() {
    }

    /** Turns the top item's switch by hand (a touch, then the click), once its lock after a change is over. */
    static void flip(AppDriver app, int icon) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Switch toggle = app.topMenuItem(icon).findViewById(R.id.switchToggle);
        assertTrue("the switch is shown", toggle.getVisibility() == View.VISIBLE);
        assertTrue("the switch is enabled", toggle.isEnabled());
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        toggle.dispatchTouchEvent(down);
        down.recycle();
        toggle.performClick();
    }

    /** Waits for a toast; the app's clock runs meanwhile, as the app shows its toasts one after another. */
    static void toast(AppDriver app, String what, String text) throws InterruptedException {
        app.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return app.toasted(text);
        });
    }

    static DialogFragment dialog(AppDriver app, String tag) throws InterruptedException {
        app.waitFor("the dialog " + tag, () -> {
            DialogFragment d = (DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The params of the requests with this command that the server answered with success, in order. */
    static List<JsonObject> sent(RecordingFront front, String command) {
        List<JsonObject> out = new ArrayList<>();
        for (RecordingFront.Exchange e : front.exchanges) {
            if (e.request == null || e.reply == null) {
                continue;
            }
            JsonArray requests = array(e.request);
            for (JsonElement r : requests) {
                JsonObject request = r.getAsJsonObject();
                if (!command.equals(request.get("command").getAsString())) {
                    continue;
                }
                for (JsonElement a : array(e.reply)) {
                    JsonObject reply = a.getAsJsonObject();
                    if (reply.get("id").equals(request.get("id")) && reply.get("status").getAsInt() == 0) {
                        out.add(request.getAsJsonObject("params"));
                    }
                }
            }
        }
        return out;
    }

    private static JsonArray array(JsonElement e) {
        if (e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        JsonArray one = new JsonArray();
        one.add(e);
        return one;
    }
}
