/*
 * Shows a map dialog for choosing a location and blocks the calling thread until a button is
 * pressed, returning a JSPickLocationResult. The result starts canceled with an empty position;
 * each value change from the map copies the new coordinates into it with type "manual", and the
 * buttons set the final canceled flag before releasing a one-shot CountDownLatch the caller waits
 * on.
 */
package com.lanberix.streamline.co.ui;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.js.wrapper.JSLocationWrapper;
import com.lanberix.streamline.js.wrapper.JSPickLocationResult;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.PickLocationDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

import java.util.concurrent.CountDownLatch;

public class JSPickLocationDialog implements CustomViewDialogFragment.OnButtonListener {

    private Logger log = LoggerFactory.getLogger(JSConfirmDialog.class);
    private CountDownLatch latch;
    private Activity activity;
    private String positiveButtonText;
    private String negativeButtonText;
    private String title;

    /**
     * Default to 0.0 when the setters are not called, so the map then centres on latitude 0,
     * longitude 0.
     */
    private double initialLatitude;
    private double initialLongitude;

    private JSPickLocationResult result;

    public JSPickLocationDialog(Activity activity) {
        latch = new CountDownLatch(1);
        this.activity = activity;
        positiveButtonText = "Pick";
        negativeButtonText = "Cancel";
        title = "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInitialLatitude(double initialLatitude) {
        this.initialLatitude = initialLatitude;
    }

    public void setInitialLongitude(double initialLongitude) {
        this.initialLongitude = initialLongitude;
    }

    public JSPickLocationResult show() {
        // A fresh result on each call holds the defaults returned if the marker is never moved or
        // the wait is interrupted.
        result = new JSPickLocationResult();
        result.location = new JSLocationWrapper(Position.Companion.getEMPTY());
        result.canceled = true;

        ConfigProvider config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        // Zoom comes from the "tracking_zoom" config entry, or 0 if it is absent.
        int zoom = config.getIntBy("tracking_zoom", 0);

        final PickLocationDialog dialog;
        // The provider string is empty; this Location only carries the initial coordinates to the
        // dialog.
        Location center = new Location("");
        center.setLatitude(initialLatitude);
        center.setLongitude(initialLongitude);
        dialog = new PickLocationDialog(activity, center);

        // TextUtils.isEmpty covers both null and "", so the dialog title is set only when a
        // non-empty one was given.
        if(!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setCancelable(false);
        dialog.setPositiveButtonText("OK");
        dialog.setNegativeButtonText("CANCEL");
        dialog.setZoomLevel(zoom);
        dialog.setOnButtonListener(this);
        dialog.setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                Location newLocation = (Location) newValue;
                // Any change marks the result not canceled, even before a button is pressed; the
                // negative button later sets canceled back to true but leaves these coordinates in
                // place.
                result.canceled = false;
                result.location.latitude = newLocation.getLatitude();
                result.location.longitude = newLocation.getLongitude();
                result.location.type = "manual";
            }
        });

        final DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);

        // Show must be called off the UI thread, or the await below blocks the thread that
        // delivers the clicks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogProvider.show(dialog, "js_pick_location");
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.toError(e);
            Thread.currentThread().interrupt();
        }

        return result;
    }


    @Override
    public void onPositiveClick() {
        // Pressing the positive button without moving the marker yields canceled false with the
        // empty position still in the result.
        result.canceled = false;
        latch.countDown();
    }

    @Override
    public void onNegativeClick() {
        result.canceled = true;
        latch.countDown();
    }

    @Override
    public void onClearClick() {
        // never will be fired
    }
}
