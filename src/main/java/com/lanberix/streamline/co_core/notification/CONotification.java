/*
 * Represents one displayed notification about a custom object view, carrying text, the records it
 * refers to and a result target. The notification manager reads getId, getTitle and getMessage.
 * onNotified posts the object ID on the event bus, but only when a bus singleton is registered.
 * The sync task builds these objects from server messages, and the helper looks them up by object
 * and view ID.
 */
package com.lanberix.streamline.co_core.notification;

import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.events.CONotificationEvent;
import com.lanberix.streamline.notification.Notification;

import java.util.List;

public class CONotification implements Notification {

    private int coID;
    private int viewID;
    private String title;
    private String message;
    private List<CONotificationRecord> records;
    private CustomActionResultTarget target;

    public CONotification(int coID, int viewID, String title, String message, List<CONotificationRecord> records,
        CustomActionResultTarget target) {
        this.coID = coID;
        this.viewID = viewID;
        this.title = title;
        this.message = message;
        this.records = records;
        this.target = target;
    }

    @Override
    public int getId() {
        // Object.hashCode is used as the ID and is not overridden here, so the ID is per instance;
        // two notifications with identical data need not get the same ID.
        return hashCode();
    }

    @Override
    public String getTitle() {
        // A null or empty title falls back to a localized default string looked up through the
        // injector.
        if (TextUtils.isEmpty(title)) {
            return DependencyInjector.getInstance(L10NProviderImpl.class).getStringFor(R.string.notification_title);
        }

        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void onNotified() {
        // Checking for the singleton first means no event is posted and nothing fails when no bus
        // has been registered.
        if (DependencyInjector.containsSingleton(GreenRobotEventBus.class)) {
            DependencyInjector.getInstance(GreenRobotEventBus.class).post(new CONotificationEvent(coID));
        }
    }

    public int getCoID() {
        return coID;
    }

    public int getViewID() {
        return viewID;
    }

    public List<CONotificationRecord> getRecords() {
        return records;
    }

    public CustomActionResultTarget getTarget() {
        return target;
    }
}
