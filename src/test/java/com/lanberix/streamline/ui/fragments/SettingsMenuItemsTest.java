/*
 * Exercises the side menu's debug screen, support dialog and Exit item under Robolectric against a
 * LocalServer. The application is stopped after each test. The debug test turns debug mode on
 * before login, forces the meta sync of one object and waits for its start and end toasts. It then
 * changes the device id through a dialog and reads it back from the config store. The exit test
 * swaps in a security manager that records System.exit instead of letting it end the JVM, and
 * restores the old one afterwards.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.SupportDialogFragment;
import com.lanberix.streamline.ui.fragments.debug.DebugModeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's settings part beyond Settings itself: the debug mode screen (shown when the
 * device's settingDebugMode is on), the support feedback dialog and Exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsMenuItemsTest {

    @After
    public void stopApplication() {
        // JUnit runs this after every test, passed or failed, so each test starts without the
        // previous one's application running.
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void debugModeForcesTheMetaSyncOfOneObjectAndChangesTheDeviceId() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
            // Set before login so the menu built after login lists the debug item.
            config.putBoolean("settingDebugMode", true, false);
            AppDriver.pointAt(server);
            app.login("tech", "tech-pass");
            app.waitFor("the first screen after login", () -> DependencyInjector.getInstance(UserProviderImpl.class).hasApprovedLoggedUser()
                    && !(app.content() instanceof com.lanberix.streamline.ui.fragments.login.LoginFragment));
            // The menu title is checked first, so a missing debug item fails with the titles
            // listed rather than in openMenuItem.
            assertTrue(app.menuTitles().toString(), app.menuTitles().contains(app.main.getString(R.string.debug_mode)));
            app.openMenuItem(R.drawable.ic_bug);
            app.waitFor("the debug screen", () -> app.content() instanceof DebugModeFragment && app.content().getView() != null);

            // Opens the object picker; app.dialog finds it by its tag.
            app.content().requireView().findViewById(R.id.btn_force_sync_co_meta).performClick();
            DialogFragment pick = app.dialog("select_co_for_force_sync_dialog_tag");
            // "All" first, then the device's custom objects (data.json: Asset).
            View asset = findText(pick.requireView(), "Asset");
            assertNotNull("Asset offered", asset);
            // The "Asset" text itself has no listener, so the tap goes to the ancestor that has
            // one.
            clickable(asset).performClick();
            app.waitForToast(app.main.getString(R.string.toast_sync_co_meta_data_started));
            // The object's whole meta (fields, forms, views, layouts, rules ...) is fetched one resource after another.
            for (int tries = 0; !app.toasted(app.main.getString(R.string.toast_sync_co_meta_data_ended)); tries++) {
                try {
                    app.waitForToast(app.main.getString(R.string.toast_sync_co_meta_data_ended));
                } catch (AssertionError slow) {
                    if (tries == 2) {
                        throw slow;
                    }
                }
            }

            app.content().requireView().findViewById(R.id.btn_change_imei_setting).performClick();
            DialogFragment change = app.dialog("change_imei_setting");
            // Types the new id into the dialog's EditText before confirming.
            AppDriver.find(change.requireDialog().getWindow().getDecorView(), EditText.class).setText("356938035643809");
            change.requireDialog().findViewById(R.id.buttonPositive).performClick();
            // Read straight after the click with no wait, so the click itself must store
            // "unique_id".
            assertEquals("356938035643809", config.getStringBy("unique_id", false));
        }
    }

    @Test
    public void supportOpensTheFeedbackDialog() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // loginAs bundles start-up, pointing at the server and login into one call.
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_support);
            DialogFragment support = app.dialog("support_dialog");
            // The tag must belong to the support dialog class, not just to any dialog.
            assertTrue(support instanceof SupportDialogFragment);
            View root = support.requireDialog().getWindow().getDecorView();
            assertNotNull(findText(root, app.main.getString(R.string.feedback_dialog)));
            assertNotNull("a text to write", AppDriver.find(root, EditText.class));
            // Closes with the negative button; the wait accepts either a released dialog or a
            // hidden one.
            support.requireDialog().findViewById(R.id.buttonNegative).performClick();
            app.waitFor("the dialog closed", () -> support.getDialog() == null || !support.getDialog().isShowing());
        }
    }

    @Test
    public void exitAfterConfirmationClosesTheScreenAndEndsTheProcess() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_exit);
            // Exit asks first: the latest shown dialog is taken as the confirmation, while the
            // activity is not yet finishing.
            android.app.Dialog sure = ShadowDialog.getLatestDialog();
            assertTrue("asks first", sure != null && sure.isShowing() && !app.main.isFinishing());

            // The app ends its process (System.exit) once it has logged out: kept from ending the tests' JVM.
            List<Integer> exits = new ArrayList<>();
            // Kept so the JVM's own manager can be put back in the finally block.
            SecurityManager before = System.getSecurityManager();
            System.setSecurityManager(new SecurityManager() {
                // Both permission checks allow everything, so only exit is intercepted.
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    // The status is recorded before throwing, so the test sees the exit code even
                    // though System.exit never completes.
                    exits.add(status);
                    throw new SecurityException("exit " + status);
                }
            });
            // The finally block restores the old manager even when a wait times out.
            try {
                sure.findViewById(R.id.btn_yes).performClick();
                app.waitFor("the main screen closed", () -> app.main.isFinishing());
                app.waitFor("the process ended", () -> !exits.isEmpty());
            } finally {
                System.setSecurityManager(before);
            }
            // The app must end with status 0.
            assertEquals(0, exits.get(0).intValue());
        }
    }

    /**
     * Unlike the shared helper, this one does not assert v non-null; it returns null when no
     * ancestor has a click listener.
     */
    private static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }
}
