package com.lanberix.streamline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lanberix.streamline.ui.activity.IntegrityBlockActivity;
import com.lanberix.streamline.ui.activity.main.MainActivity;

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
        // A device always has the user's rotation setting, which MainActivity reads.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.USER_ROTATION, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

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
        }

        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen (" + shown.getClass().getSimpleName() + ") saved to " + png);
    }
}
