/*
 * Robolectric test of the paint editor's MainActivity started with the three photo extras. It
 * writes a white 400 by 200 JPEG, lets the editor lay out its PaintView, dispatches a horizontal
 * touch stroke across the middle, and clicks save. It then checks that the activity finishes with
 * RESULT_OK and returns the photo's name, and that it wrote a file of the same size in which the
 * stroke darkens the centre while the top stays white. touch builds the motion events, and
 * findPaintView locates the canvas in the window's view tree.
 */
package com.lanberix.gallery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.pridavan.paintandroid.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Editing a photo the way MediaActivity opens the editor (extras photo_file_absolute_path,
 * photo_file_uri, photo_file_name): a stroke drawn on the PaintView is saved at the photo's size
 * into TEMPORARY storage and the name comes back as media_source_array.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void strokeDrawnOnThePhotoIsSavedAndReturned() throws Exception {
        // Marks external storage as mounted so the save can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with storage
        File photo = folder.newFile("IMG_1.jpg");
        Bitmap white = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        Intent intent = new Intent()
                .putExtra("photo_file_absolute_path", photo.getAbsolutePath())
                .putExtra("photo_file_uri", Uri.fromFile(photo))
                .putExtra("photo_file_name", photo.getName());
        // setup runs create, start and resume; the idle after it lets posted work finish before
        // the view is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The PaintView is found by walking the view tree rather than by id, then the looper is
        // idled again so the view has its size.
        PaintView paintView = findPaintView(editor.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the canvas is sized to the photo", paintView.getWidth() > 0 && paintView.getHeight() > 0);
        // The stroke runs at half the view's height, from x = 5 to width - 5, so it crosses the
        // middle of the picture; with the photo 200 high that is row 100 in the saved image.
        float y = paintView.getHeight() / 2f;
        touch(paintView, MotionEvent.ACTION_DOWN, 5, y);
        touch(paintView, MotionEvent.ACTION_MOVE, paintView.getWidth() - 5, y);
        touch(paintView, MotionEvent.ACTION_UP, paintView.getWidth() - 5, y);

        // Buttons: undo, cancel, save.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) paintView.getParent().getParent()).getChildAt(1);
        // The button row is taken as the second child of the PaintView's grandparent, and index 2
        // is its third child, the save button in that order.
        buttons.getChildAt(2).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result carries back only the file name, the same name the photo was passed in with.
        assertEquals(photo.getName(), result.getStringExtra("media_source_array"));

        // The saved file is looked up by that name in TEMPORARY storage, through the
        // StorageManagerImpl instance the injector holds.
        File saved = DependencyInjector.getInstance(StorageManagerImpl.class)
                .getFile(photo.getName(), StorageManager.FileType.TEMPORARY);
        Bitmap edited = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals("saved at the photo's size", 400, edited.getWidth());
        assertEquals(200, edited.getHeight());
        // Pixel (200, 100) lies on the stroke, so its red channel is low; pixel (200, 10) is near
        // the top edge, away from the stroke, and keeps the white photo's high red.
        assertTrue("the stroke is in the picture", Color.red(edited.getPixel(200, 100)) < 100);
        assertTrue("the rest is the photo", Color.red(edited.getPixel(200, 10)) > 200);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and metaState is 0, so no modifier keys are held.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched, since obtain took
        // it from there.
        event.recycle();
    }

    /**
     * Depth-first search in child order that returns the first PaintView found, the view itself
     * included, or null when the tree has none.
     */
    private static PaintView findPaintView(View view) {
        if (view instanceof PaintView) {
            return (PaintView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PaintView found = findPaintView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
