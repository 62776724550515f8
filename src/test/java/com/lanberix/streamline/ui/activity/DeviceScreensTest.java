/*
 * Drives two child screens under Robolectric with native graphics on a fixed 360x640dp xhdpi
 * configuration. Each test brings MainActivity up through startMain and has it call
 * startActivityForResult, which Robolectric only records. The test then builds the child activity
 * from that recorded intent and works it through views found by find, through touch or through
 * click. It reads the outcome from the child's shadow. The signature test also hands that result
 * back to MainActivity so its listener fires.
 */
package com.lanberix.streamline.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.ui.activity.file_picker.FilePickerActivity;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.fragments.signature.views.DrawingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Device screens started from the main screen: the signature pad (as JSPlasticineUtils.sign starts
 * it, result back through MainActivity's signature listener) and the deprecated file picker (as
 * CustomAttachmentsFragment starts it, with the "server" extra).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The next test's application starts Koin again (one application per test). */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    /** MainActivity started as StartTest does, waited on until its first screen is up. */
    private MainActivity startMain() throws InterruptedException {
        // Stores user rotation 0 before the activity exists, so MainActivity is created under a
        // known rotation setting.
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        // Acquiring and closing a client for each authority makes the providers registered under
        // them be created before MainActivity is built.
        app.getContentResolver().acquireContentProviderClient("com.lanberix.streamline.androidx-startup").close();
        app.getContentResolver().acquireContentProviderClient("com.lanberix.streamline.firebaseinitprovider").close();
        // Makes a bind to a service with this action fail rather than succeed.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls for up to 20 seconds until a fragment occupies R.id.content. Each pass runs the
        // posted main-looper work and sleeps 20 ms so other threads can post more.
        long deadline = System.currentTimeMillis() + 20_000;
        while (main.getSupportFragmentManager().findFragmentById(R.id.content) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Reached with no fragment only when the deadline ran out.
        assertTrue("the main screen came up", main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        return main;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0. The event comes from the pool,
        // so it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Depth-first search that returns the first match, the root before its children. With text
     * null, any view of the type matches. With text set, the root is cast to TextView, so text
     * suits only TextView types such as Button.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((android.widget.TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void signatureDrawnAndSavedIntoTheCallersFile() throws Exception {
        MainActivity main = startMain();
        // As JSPlasticineUtils.sign: a temp file named for the record, its name in "file_name".
        // A device with its external storage mounted (Robolectric's default state is not).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Fetched after startMain, so this is the instance registered while the application
        // started.
        StorageManagerImpl storage = DependencyInjector.getInstance(StorageManagerImpl.class);
        String name = "signature__12_test.jpg";
        storage.createTempFile(name);
        File target = storage.getFile(name, StorageManager.FileType.TEMPORARY);
        // Stays null until the listener runs, so the final assertion tells "never called" apart
        // from false.
        AtomicReference<Boolean> result = new AtomicReference<>();
        main.setOnSignatureListener(result::set);
        Intent intent = new Intent(main, SignatureActivity.class);
        intent.putExtra("file_name", name);
        main.startActivityForResult(intent, MainActivity.REQUEST_CODE_SIGNATURE);

        // The recorded intent carries the file_name extra and the request code that receiveResult
        // later pairs with.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // visible() attaches the window so layout runs; without it the pad's size stays 0 and the
        // check below fails.
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, started).setup().visible().get();
        View root = signature.findViewById(android.R.id.content);
        DrawingView pad = find(root, DrawingView.class, null);
        assertTrue("the pad is laid out", pad.getWidth() > 0 && pad.getHeight() > 0);
        // One stroke: down at (20,20), moves to (120,80) and (200,140), up at (200,140).
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 80);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 140);
        touch(pad, MotionEvent.ACTION_UP, 200, 140);
        // The Done button is found by its label rather than by an id.
        find(root, Button.class, signature.getString(R.string.done)).performClick();

        assertTrue(signature.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        assertTrue("the JPEG is written into the caller's file", target.length() > 0);
        // Delivers the child's result to MainActivity for the recorded request. Idling then runs
        // any work that handling posted before the listener's value is read.
        shadowOf(main).receiveResult(started, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, result.get());
    }

    @Test
    public void filePickerListsAFolderAndReturnsThePickedFile() throws Exception {
        MainActivity main = startMain();
        File folder = new File(Environment.getExternalStorageDirectory(), "picker-test");
        // Either branch passes, so a folder left by an earlier run is accepted; the same holds for
        // report.txt below.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File picked = new File(folder, "report.txt");
        assertTrue(picked.createNewFile() || picked.isFile());
        assertTrue(new File(folder, "other.txt").createNewFile());

        // As CustomAttachmentsFragment.startPickFilesDeprecated.
        Intent intent = new Intent(main, FilePickerActivity.class);
        // The picker is given "server" under the key CustomAttachmentsFragment uses.
        intent.putExtra("server", "server");
        main.startActivityForResult(intent, 1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().visible().get();

        ListView list = picker.findViewById(R.id.listView);
        // Opening the folder lists its contents: report.txt and other.txt, hence the count of 2.
        click(list, folder);
        assertEquals("the folder's files are listed", 2, list.getAdapter().getCount());
        click(list, picked);
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        // Passes if the menu handled the Done action or the picker is already finishing.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_item_done, 0) || picker.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<String> paths = shadowOf(picker).getResultIntent()
                .getStringArrayListExtra(FilePickerActivity.KEY_PICKED_FILES_ABSOLUTE_PATH_LIST);
        // Only the picked file's absolute path comes back; the folder opened earlier is not
        // included.
        assertEquals(java.util.Collections.singletonList(picked.getAbsolutePath()), paths);
    }

    private static void click(ListView list, File file) {
        // Idles first so pending updates reach the adapter before its items are compared.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by File equality, so the adapter's items must be File objects equal
            // to the given one.
            if (file.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(AppDriver.row(list, i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row holds the file.
        throw new AssertionError(file + " is not listed");
    }
}
