/*
 * Robolectric tests of GalleryActivity opened the way Gallery.Builder launches it, over one white
 * JPEG written to a temporary folder. Each test starts the app with AppDriver and calls
 * openWithAPhoto, which builds the activity from the intent the builder started for result and
 * waits for its adapter. The tests then drive crop and save, the chronometer, new pictures handed
 * to the presenter, or a recreation from saved state. The main looper's clock is advanced by hand
 * where timing matters, and tearDown ends the app session after every test.
 */
package com.lanberix.gallery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.R;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The gallery as a record's photo field opens it, with one photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryActivityTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so photo files
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, to end the session that each test opens with
        // AppDriver.startToLoginScreen.
        AppDriver.logoutAndStop();
    }

    private GalleryActivity openWithAPhoto(AppDriver app) throws Exception {
        // A real, decodable 400 by 200 JPEG, so the gallery has an actual image to load and crop.
        File photo = folder.newFile("IMG_1.jpg");
        Bitmap white = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The builder starts GalleryActivity for result from app.main, so the intent is taken from
        // that activity's shadow below.
        new Gallery.Builder("srv", app.main, Mode.PHOTO)
                .addItem(new GalleryItem(Mode.PHOTO, "srv", "", photo.getAbsolutePath())).show(1);
        // setup runs create, start and resume, and visible attaches the window so views get laid
        // out and clicks reach them.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(app.main).getNextStartedActivityForResult().intent).setup().visible().get();
        // The adapter is filled after the activity starts, so it may still be null here; waitFor
        // polls until it holds the single photo.
        app.waitFor("the photo", () -> gallery.adapter != null && gallery.adapter.getCount() == 1);
        return gallery;
    }

    /** The device's storage is not mounted, so the cropped photo cannot be stored. */
    @Test
    public void cropThatCannotBeStoredEndsTheProgress() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        GalleryActivity gallery = openWithAPhoto(app);
        gallery.findViewById(R.id.buttonCrop).performClick();
        gallery.fab.performClick();
        // The view is looked up once, before waiting, and then its visibility is polled until it
        // is GONE.
        View progress = gallery.findViewById(R.id.toolbarProgress);
        app.waitFor("the progress to end", () -> progress.getVisibility() == View.GONE);
    }

    /** A video recording stopped and a new one started within the second. */
    @Test
    public void restartedRecordingCountsOncePerSecond() throws Exception {
        GalleryActivity gallery = openWithAPhoto(AppDriver.startToLoginScreen());
        gallery.chronometer.start();
        // idleFor advances the paused main looper's clock by 500 ms and runs whatever falls due,
        // so the stop happens half a second in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        gallery.chronometer.stop();
        gallery.chronometer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only one more second passes after the restart, so the expected text is one whole second,
        // 00:01.
        assertEquals("00:01", gallery.chronometer.getText().toString());
    }

    /** A photo taken, then the screen turned: leaving still asks before the new photo is lost. */
    @Test
    public void aPhotoTakenBeforeTheScreenTurnsStillCountsAsAChange() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        GalleryActivity gallery = openWithAPhoto(app);
        // Hands the presenter JPEG bytes as a camera would deliver them; the gallery then holds
        // two pages, the original and the new photo.
        gallery.presenter.onPictureTaken(greyJpeg());
        app.waitFor("the new photo", () -> gallery.adapter.getCount() == 2);

        Bundle saved = new Bundle();
        // Saving into a bundle and building a second activity from it with the same intent repeats
        // a rotation: the saved state is all the new instance gets from the old one.
        gallery.onSaveInstanceState(saved);
        GalleryActivity turned = Robolectric.buildActivity(GalleryActivity.class, gallery.getIntent())
                .setup(saved).visible().get();
        // Advances the clock four seconds so delayed main-thread work of the restored activity
        // runs before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        app.waitFor("the photos", () -> turned.adapter != null && turned.adapter.getCount() == 2);
        // false means the presenter will not leave at once, so the user is asked before the new
        // photo is lost.
        assertFalse(turned.presenter.canNavigateBack());
    }

    /** Two photos taken within the same second: each keeps a file of its own. */
    @Test
    public void twoPhotosTakenInOneSecondKeepTwoFiles() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        GalleryActivity gallery = openWithAPhoto(app);
        gallery.presenter.onPictureTaken(greyJpeg());
        // Called twice with no clock advance in between, so both pictures arrive within one
        // second; positions 1 and 2 are the two new pages after the original at 0.
        gallery.presenter.onPictureTaken(greyJpeg());
        app.waitFor("the new photos", () -> gallery.adapter.getCount() == 3);
        assertNotEquals(path(gallery, 1), path(gallery, 2));
    }

    private static byte[] greyJpeg() {
        // Same size as the white photo but grey, and returned as bytes in memory rather than
        // written to a file.
        Bitmap grey = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    private static String path(GalleryActivity gallery, int position) {
        // Each adapter page is expected to be a GalleryItemFragment; the local path of its item is
        // what the test compares.
        return ((GalleryItemFragment) gallery.adapter.getItem(position)).getItem().localAbsolutePath;
    }
}
