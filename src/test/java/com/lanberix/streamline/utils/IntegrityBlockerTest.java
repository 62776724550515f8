package com.lanberix.streamline.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.lanberix.ormlitesqlcipher.utils.IntegrityGuard;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.ui.activity.IntegrityBlockActivity;
import com.lanberix.streamline.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The integrity gate: IntegrityBlocker answers what IntegrityGuard's checks find. With the
 * manifest's application the start takes that answer (block screen, main screen closes itself,
 * or the normal start); a root manager on the device turns the answer to "tampered".
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityBlockerTest {

    @org.junit.After
    public void stopKoin() {
        // The next test's application starts Koin again in this JVM.
        ((com.lanberix.streamline.StreamlineApplication) org.robolectric.RuntimeEnvironment.getApplication()).stop();
    }

    @Test
    @Config(application = StreamlineApplication.class)
    public void startTakesTheGatesAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        boolean tampered = IntegrityBlocker.blockIfTampered(app);
        assertEquals("the start asked the same gate", tampered, IntegrityBlockActivity.isBlocking());
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Integrity gate on this machine: " + (tampered ? IntegrityGuard.getReportedReasons() : "passed"));

        if (tampered) {
            assertNotNull(IntegrityGuard.getReportedReasons());
            assertEquals(IntegrityBlockActivity.class.getName(), started.getComponent().getClassName());
            // Showing the block screen keeps the start's watchdog from ending the process.
            Robolectric.buildActivity(IntegrityBlockActivity.class, started).setup();
            assertTrue(IntegrityBlockActivity.isShown());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
            assertTrue("the main screen closes itself while blocked", main.isFinishing());
        } else {
            assertTrue("nothing is started in place of the app", started == null
                    || !IntegrityBlockActivity.class.getName().equals(started.getComponent().getClassName()));
            Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void rootManagerOnTheDeviceTripsTheGate() {
        Application app = RuntimeEnvironment.getApplication();
        boolean before = IntegrityBlocker.blockIfTampered(app);

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);

        assertTrue(IntegrityBlocker.blockIfTampered(app));
        String reasons = IntegrityGuard.getReportedReasons();
        assertTrue(reasons, reasons.contains("Rooted device"));
        if (!before) {
            assertEquals("only the root check answers", "Rooted device", reasons);
        }
    }
}
