/*
 * Logs in as "tech" through a RecordingFront placed before the LocalServer, so every request body
 * the app sends can be read back by path. The test turns safety mode on with the top-panel switch.
 * It checks the toggle request, then checks that a periodic check is enqueued under the unique
 * work name. Next it runs SafetyModeJob once on its own thread and answers the dialog that
 * appears, then turns the mode off. The last step checks that the work is cancelled. WorkManager
 * state is read directly from the unique work's infos.
 */
package com.lanberix.streamline.ui.fragments.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.data.manager.job.task.SafetyModeJob;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The safety switch of the side menu's top panel (MainMenuFragment.SafetyCheckChangedListener →
 * ModeProviderImpl): safety/toggle, the periodic SafetyModeJob it schedules and cancels, and the
 * job's "Are you OK?" question answered with safety/notify.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SafetyModeMenuTest {

    /** SafetyModeJob's id and group (JobManagerDefault's unique work name). */
    private static final String SAFETY_WORK = "job_10_10";

    /**
     * Stops the application after each test so its scheduled work and providers do not leak into
     * the next test.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void safetyModeOnSchedulesTheCheckAnsweredOkAndOffCancelsIt() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            // The app is aimed at the recorder's host and port, not the server's, so that every
            // request passes through it.
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
            ModeProviderImpl mode = DependencyInjector.getInstance(ModeProviderImpl.class);

            FieldWork.flip(app, R.drawable.ic_sliding_safety);
            app.waitForToast(app.main.getString(R.string.safety_mode_enabled));
            assertTrue(mode.isSafetyEnabled());
            // The request is sent after the toast, so it is awaited before its body is checked.
            app.waitFor("safety/toggle on the server", () -> !front.sent("safety/toggle").isEmpty());
            assertEquals("{\"enter\":true}", front.sent("safety/toggle").get(0).toString());
            // The check is periodic, so ENQUEUED here means it was scheduled rather than already
            // finished.
            app.waitFor("the periodic safety check", () -> state() == WorkInfo.State.ENQUEUED);

            // The check's run, as the JobWorker runs it off the main thread: the app asks the user.
            Thread run = new Thread(() -> new SafetyModeJob().execute(null));
            run.start();
            // Waits at most 10 s for the job. If the job is still running, the dialog lookup below
            // decides the outcome.
            run.join(10_000);
            DialogFragment question = app.dialog("mode_safety");
            // Every text in the dialog's window becomes the failure message, so a wrong question
            // shows what was asked.
            assertTrue("it asks: " + texts(question.requireDialog().getWindow().getDecorView()),
                    texts(question.requireDialog().getWindow().getDecorView()).contains(app.main.getString(R.string.are_you_ok_question)));
            // The positive answer is what must send safety/notify with status true.
            question.requireDialog().findViewById(R.id.buttonPositive).performClick();
            app.waitFor("safety/notify on the server", () -> !front.sent("safety/notify").isEmpty());
            assertEquals("{\"status\":true}", front.sent("safety/notify").get(0).toString());

            FieldWork.flip(app, R.drawable.ic_sliding_safety);
            app.waitForToast(app.main.getString(R.string.safety_mode_disabled));
            assertFalse(mode.isSafetyEnabled());
            // The second toggle is the off request. Waiting for exactly two requests confirms that
            // no extra toggle was sent.
            app.waitFor("safety/toggle off on the server", () -> front.sent("safety/toggle").size() == 2);
            assertEquals("{\"enter\":false}", front.sent("safety/toggle").get(1).toString());
            // Turning the mode off must cancel the unique periodic work, not just leave it to run
            // out.
            app.waitFor("the safety check cancelled", () -> state() == WorkInfo.State.CANCELLED);
        }
    }

    /**
     * Collects text depth-first, with each TextView's text followed by "|". A group holding text
     * views "A" and then "B" gives "A|B|".
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Returns the state of the last WorkInfo listed for the unique work, or null if none exists.
     * The blocking get() waits for WorkManager's answer, and any failure is rethrown as an
     * AssertionError.
     */
    private static WorkInfo.State state() {
        try {
            List<WorkInfo> works = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork(SAFETY_WORK).get();
            return works.isEmpty() ? null : works.get(works.size() - 1).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
