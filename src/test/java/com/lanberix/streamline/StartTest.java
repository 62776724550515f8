package com.lanberix.streamline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lanberix.streamline.ui.activity.IntegrityBlockActivity;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README: mvn test -Dtest=StartTest): the manifest's StreamlineApplication,
 * then the launcher activity, to the first screen, with the integrity gate in force. Saves a PNG
 * of that screen and prints where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StreamlineApplication.class)
public class StartTest {

    @Test
    public void startShowsTheFirstScreen() throws Exception {
        // The device state that Robolectric lacks: the user's rotation setting (MainActivity reads
        // it), the manifest's content providers created at process start (androidx.startup starts
        // WorkManager there, Firebase starts FirebaseApp), and no Custom Tabs browser to bind to.
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        app.getContentResolver().acquireContentProviderClient("com.lanberix.streamline.androidx-startup").close();
        app.getContentResolver().acquireContentProviderClient("com.lanberix.streamline.firebaseinitprovider").close();
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first screen comes from the start's background task: wait for it in R.id.content.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!IntegrityBlockActivity.isBlocking() && first(main) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        Activity shown = main;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && IntegrityBlockActivity.class.getName().equals(started.getComponent().getClassName())) {
                shown = Robolectric.buildActivity(IntegrityBlockActivity.class, started).setup().get();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (IntegrityBlockActivity.isBlocking()) {
            assertTrue("the block screen is shown", IntegrityBlockActivity.isShown());
            assertTrue("the main screen closes itself while blocked", main.isFinishing());
        } else {
            assertTrue("a first run shows the login screen", first(main) instanceof LoginFragment);
        }

        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Object screen = shown == main && first(main) != null ? first(main) : shown;
        System.out.println("First screen (" + screen.getClass().getSimpleName() + ") saved to " + png);
    }

    private static Fragment first(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
