package com.lanberix.streamline.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.dialog.SiteLoginOutDialogFragment;
import com.lanberix.streamline.ui.dialog.TableDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The media screen as a form's photo field opens it (FlexObjectEditorFragment: new photo, single,
 * editable): it goes straight to the device's camera app with a file of its own as the output, and
 * hands the taken photo back to its caller as a MediaFileDescriptor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaActivityTest {

    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    /** A device with its storage mounted and the camera allowed; the media screen started for a new photo. */
    private static MediaActivity openForNewPhoto(AppDriver app) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new MediaActivity.IntentBuilder(app.main, FlexMediaType.PHOTO)
                .setSignature(false).setEditable(true).setMultiMedia(false).build();
        app.main.startActivityForResult(intent, 100);
        Intent started = shadowOf(app.main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MediaActivity.class, started).setup().visible().get();
    }

    private static ShadowActivity.IntentForResult camera(AppDriver app, MediaActivity media) throws InterruptedException {
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        app.waitFor("the camera app", () -> (camera[0] = shadowOf(media).getNextStartedActivityForResult()) != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera[0].intent.getAction());
        assertNotNull("the camera app is told where to write", camera[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return camera[0];
    }

    /**
     * One run of the device's FileProvider per process (it keeps its roots), so one test: the
     * first photo is cancelled in the camera app, the second is taken.
     */
    @Test
    public void cancelledPhotoLeavesNothingAndATakenOneIsHandedBackToTheCaller() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        MediaActivity cancelled = openForNewPhoto(app);
        ShadowActivity.IntentForResult first = camera(app, cancelled);
        File empty = cancelled.tempMediaFile;
        assertTrue(empty.exists());
        shadowOf(cancelled).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        app.waitFor("the cancelled screen to close", cancelled::isFinishing);
        assertFalse("the empty output file is removed", empty.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        MediaActivity media = openForNewPhoto(app);
        ShadowActivity.IntentForResult camera = camera(app, media);

        // The camera app writes its JPEG into the screen's output file and answers OK.
        File photo = media.tempMediaFile;
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, null);
        app.waitFor("the photo in the list", () -> media.mediaAdapter.getCount() == 2);

        Toolbar toolbar = media.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        app.waitFor("the screen to close", media::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        ArrayList<MediaFileDescriptor> files = shadowOf(media).getResultIntent()
                .getParcelableArrayListExtra(MediaActivity.EXTRA_MEDIA_SOURCE_ARRAY);
        assertEquals(1, files.size());
        assertEquals(photo.getName(), files.get(0).getOriginalFileName());
        File stored = DependencyInjector.getInstance(StorageManagerImpl.class).getFile(files.get(0).getOriginalFileName());
        assertEquals("the photo stays where the caller will look for it", photo.length(), stored.length());
        assertTrue(stored.length() > 0);
    }

    /** The media screen started for a new audio recording. */
    private static ActivityController<MediaActivity> openForNewAudio(AppDriver app) {
        app.main.startActivityForResult(new MediaActivity.IntentBuilder(app.main, FlexMediaType.AUDIO)
                .setSignature(false).setEditable(true).setMultiMedia(false).build(), 100);
        return Robolectric.buildActivity(MediaActivity.class,
                shadowOf(app.main).getNextStartedActivityForResult().intent).setup().visible();
    }

    /** Taps record, which asks for the microphone, and declines it. */
    private static void declineMicrophone(MediaActivity media) {
        media.findViewById(R.id.buttonMain).performClick();
        assertEquals(PermissionRequestCode.MEDIA_ACTIVITY__RECORD_AUDIO.ordinal(), shadowOf(media).getLastRequestedPermission().requestCode);
        media.onRequestPermissionsResult(PermissionRequestCode.MEDIA_ACTIVITY__RECORD_AUDIO.ordinal(),
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** The user declines the microphone once: the screen explains why it needs it, as Android offers. */
    @Test
    public void declinedMicrophoneIsExplained() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        shadowOf(app.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MediaActivity media = openForNewAudio(app).get();
        declineMicrophone(media);
        DialogFragment[] dialog = new DialogFragment[1];
        app.waitFor("the dialog", () -> (dialog[0] = (DialogFragment) media.getSupportFragmentManager()
                .findFragmentByTag("permission_dialog_helper_attention_dialog")) != null);
        TextView message = dialog[0].requireDialog().findViewById(R.id.message);
        assertEquals(media.getString(R.string.media_audio_required), message.getText().toString());
        dialog[0].requireDialog().findViewById(R.id.buttonPositive).performClick();
        assertNull("nothing is recorded without the microphone", media.tempMediaFile);
    }

    /**
     * The screen turns while it explains the declined microphone: it comes back without the
     * explanation, whose buttons the old screen held, and asks for the microphone again on record.
     */
    @Test
    public void microphoneExplanationClosesWhenTheScreenTurns() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        shadowOf(app.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ActivityController<MediaActivity> screen = openForNewAudio(app);
        declineMicrophone(screen.get());
        app.waitFor("the dialog", () -> screen.get().getSupportFragmentManager()
                .findFragmentByTag("permission_dialog_helper_attention_dialog") != null);

        MediaActivity turned = screen.recreate().get();
        app.waitFor("the dialog closed", () -> turned.getSupportFragmentManager()
                .findFragmentByTag("permission_dialog_helper_attention_dialog") == null);
        declineMicrophone(turned);
    }

    /** The screen turns while it records: the old screen lets go of the microphone. */
    @Test
    public void recordingIsReleasedWhenTheScreenTurns() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MediaActivity> screen = openForNewAudio(app);
        screen.get().findViewById(R.id.buttonMain).performClick();
        MediaRecorder recorder = screen.get().mediaRecorder;
        assertNotNull("recording", recorder);

        screen.recreate();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /**
     * The app's providers put their dialogs over whatever screen is in front, this one too: a
     * ticket to acknowledge (TicketProvider's acknowledge sync) closes when the screen turns, as
     * it would over the main screen.
     */
    @Test
    public void ticketToAcknowledgeOverTheScreenClosesWhenItTurns() throws Exception {
        Ticket ticket = new Ticket();
        ticket.id = 1;
        ticket.title = "Pump leaks";
        turnWithDialog(() -> DependencyInjector.getInstance(TicketProvider.class).showAcknowledgeDialog(ticket),
                TableDialogFragment.class.getSimpleName());
    }

    /** So does SiteProviderImpl's question whether to check in at a site the user has come to. */
    @Test
    public void siteCheckInQuestionOverTheScreenClosesWhenItTurns() throws Exception {
        turnWithDialog(() -> DependencyInjector.getInstance(DialogProviderImpl.class).show(new SiteLoginOutDialogFragment(
                new Site("127.0.0.1", 1, "S-001", "Main office"), SiteLoginOutDialogFragment.Mode.LOGIN), "site login dialog"),
                "site login dialog");
    }

    private static void turnWithDialog(Runnable show, String tag) throws InterruptedException {
        AppDriver app = AppDriver.startToLoginScreen();
        ActivityController<MediaActivity> screen = openForNewAudio(app);
        show.run();
        app.waitFor("the dialog over the screen", () -> screen.get().getSupportFragmentManager().findFragmentByTag(tag) != null);

        MediaActivity turned = screen.recreate().get();
        app.waitFor("the dialog closed", () -> turned.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }
}
