/*
 * Builds a new cluster marker whose icon is a multi-color pie labelled with an item count, instead
 * of using the parent's marker. Each cluster member is a PinMarker holding a CustomObjectPin. The
 * items of all members are pooled, filtered with COPredicates.correctPinItems, and grouped by
 * layer color, with an optional alpha. Every kept item adds an equal share of 360 degrees, so each
 * color's slice is proportional to how many items have it. A tap passes all member markers to the
 * inherited clickListener. The parent's buildClusterMarker is not called, so no alpha is copied
 * from the members.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.graphics.Color;

import androidx.collection.SparseArrayCompat;
import androidx.core.graphics.ColorUtils;

import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectPin;
import com.lanberix.streamline.ui.fragments.map.PinMarker;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class CustomObjectClusterMaker extends ClusterMaker {

    private Context context;

    public CustomObjectClusterMaker(Context ctx) {
        super(ctx);
        this.context = ctx;
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        int markersSize = cluster.getSize();
        final List<Marker> markers = new ArrayList<>(markersSize);
        final List<CustomObjectPin.Item> pinItems = new ArrayList<>(markersSize);
        PinMarker pinMarker;
        for (int i = 0; i < markersSize; ++i) {
            // Every cluster item must be a PinMarker whose pin is a CustomObjectPin; any other
            // type throws ClassCastException here.
            pinMarker = (PinMarker) cluster.getItem(i);
            CustomObjectPin pin = (CustomObjectPin) pinMarker.getPin();
            pinItems.addAll(pin.getItems());
            markers.add(pinMarker);
        }

        Marker clusterMarker = new Marker(mapView);
        clusterMarker.setPosition(cluster.getPosition());
        // With a null info window, tapping shows no popup; only the click listener reacts.
        clusterMarker.setInfoWindow(null);
        // Uses the anchor configured on the parent clusterer, so this marker lines up like the
        // default cluster icons.
        clusterMarker.setAnchor(mAnchorU, mAnchorV);
        clusterMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                if (clickListener != null) {
                    clickListener.onClusterClick(markers);
                }
                return false;
            }
        });

        // Filtering happens after the markers list is filled, so a click still reports every
        // member, while the count and the pie use only the kept items.
        CollectionUtils.filter(pinItems, COPredicates.correctPinItems());

        // For example, 4 kept items give 90 each: two red, one blue and one green make red 180,
        // blue 90 and green 90, which add up to 360.
        float weight = 360f / pinItems.size();
        SparseArrayCompat<Float> colors = new SparseArrayCompat<>();
        for (CustomObjectPin.Item pinItem : pinItems) {
            int color = Color.parseColor(pinItem.layer.getColor());
            // A positive item alpha replaces the color's alpha byte; 0 keeps the alpha parsed from
            // the layer color.
            if (pinItem.getAlpha() > 0) {
                color = ColorUtils.setAlphaComponent(color, pinItem.getAlpha());
            }
            // The map is keyed by the full ARGB int, so the same hue with different alphas becomes
            // separate slices.
            Float weightSum = colors.get(color);
            weightSum = (weightSum == null) ? weight : weight + weightSum;
            colors.put(color, weightSum);
        }
        clusterMarker.setIcon(
                new ViewUtils.MultiColorPieDrawableBuilder(context)
                        .setText(pinItems.size() + "")
                        .withColors(colors)
                        .build());

        return clusterMarker;
    }
}
