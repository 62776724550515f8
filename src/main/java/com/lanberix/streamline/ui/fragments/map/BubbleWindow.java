/*
 * Shows a map marker popup with a caller-supplied view and title in the custom_bubble layout. Its
 * draw-road button passes the marker's position to a listener and then closes the popup.
 */
package com.lanberix.streamline.ui.fragments.map;

import android.view.View;
import android.widget.RelativeLayout;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public final class BubbleWindow extends MarkerInfoWindow {

    private View contentView;
    private String title;
    ButtonClickListener listener;

    public interface ButtonClickListener {
        void onDrawRoadClickTo(GeoPoint endPoint);
    }

    public BubbleWindow(MapView mapView, View contentView, String title, ButtonClickListener listener) {
        super(R.layout.custom_bubble, mapView);

        this.contentView = contentView;
        this.title = title;
        this.listener = listener;
    }

    @Override
    public void onOpen(final Object item) {
        super.onOpen(item);

        RelativeLayout layout = ViewUtils.getRelativeLayout(mView, R.id.content);
        // Clearing first lets the same contentView be re-added on a later open, since Android
        // throws when adding a view that already has a parent.
        layout.removeAllViews();
        if (contentView != null) {
            layout.addView(contentView);
        }

        ViewUtils.getTextView(mView, R.id.drawRoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BubbleWindow.this.listener != null) {
                    // Treats the opened item as a Marker, and the popup closes whether or not a
                    // listener was given.
                    BubbleWindow.this.listener.onDrawRoadClickTo(((Marker) item).getPosition());
                }
                close();
            }
        });

        ViewUtils.getTextView(mView, R.id.title).setText(title);
    }

}
