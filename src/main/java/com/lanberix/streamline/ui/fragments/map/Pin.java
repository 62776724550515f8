/*
 * Describes a map pin and builds osmdroid markers from it. Chained setters fill in title, text,
 * bubble view and event listener, and makeMarker turns the current values into a new PinMarker on
 * each call. The icon comes from a given drawable, from a resource id, or from a text badge drawn
 * over the resource id.
 */
package com.lanberix.streamline.ui.fragments.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class Pin {

    protected Context context;
    protected MapView mapView;
    protected PinEventsListener listener;

    protected String title;
    protected String text;
    /**
     * -1 marks no resource id, as when the Drawable constructor is used.
     */
    protected int iconId = -1;
    protected IGeoPoint geoPoint;

    protected View bubbleView;
    protected BubbleWindow.ButtonClickListener buttonClickListener;
    protected Drawable icon;

    public Pin(Context context, MapView mapView, int iconId, IGeoPoint geoPoint) {
        this.context = context;
        this.mapView = mapView;
        this.iconId = iconId;
        this.geoPoint = geoPoint;
    }

    public Pin(Context context, MapView mapView, Drawable icon, IGeoPoint geoPoint) {
        this.context = context;
        this.mapView = mapView;
        this.icon = icon;
        this.geoPoint = geoPoint;
    }

    public Pin setTitle(String title) {
        this.title = title;
        return this;
    }

    public Pin setText(String text) {
        this.text = text;
        return this;
    }

    public Pin setBubbleView(View bubbleView, BubbleWindow.ButtonClickListener buttonClickListener) {
        this.bubbleView = bubbleView;
        this.buttonClickListener = buttonClickListener;
        return this;
    }

    public IGeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Pin setPinEventsListener(PinEventsListener listener) {
        this.listener = listener;
        return this;
    }

    public Marker makeMarker() {
        PinMarker marker = new PinMarker(mapView, this);
        marker.setListener(listener);

        // With no text, the given drawable is used, else the resource named by iconId; with text,
        // a badge is drawn over the iconId image with the text at the top right, offset by 10dp
        // and 14dp.
        Drawable iconDrawable = TextUtils.isEmpty(text) ? (icon == null ? getDrawable() : icon) : new ViewUtils.TextDrawableBuilder(context, iconId).setText(text)
                .setTextPosition(ViewUtils.TextDrawableBuilder.TextPosition.TOP_RIGHT)
                .setOffsetHorizontal(context.getResources().getDimensionPixelOffset(R.dimen.dp10))
                .setOffsetVertical(context.getResources().getDimensionPixelOffset(R.dimen.dp14)).build();

        marker.setIcon(iconDrawable);
        marker.setAnchor(.5f, .5f); // at center

        if (bubbleView != null) {
            // A bubble can open only when a bubble view was set; a null info window shows none.
            marker.setInfoWindow(new BubbleWindow(mapView, bubbleView, title, buttonClickListener));
        } else {
            marker.setInfoWindow(null);
        }

        // The listener is also stored as the marker's related object, for code that reads it back
        // from the marker.
        marker.setRelatedObject(listener);
        return marker;
    }

    private Drawable getDrawable() {
        Drawable drawable = null;
        try {
            // Returns null if the id does not name a drawable.
            drawable = ResourcesCompat.getDrawable(context.getResources(), iconId, null);
        } catch (Resources.NotFoundException nfe) {
        }
        return drawable;
    }
}
