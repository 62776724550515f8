/*
 * Extends osmdroid bonuspack's RadiusMarkerClusterer. Each cluster marker takes its transparency
 * from its members and, when tapped, reports its member markers to an optional
 * ClusterClickListener. The color field is only stored and returned here; nothing in this class
 * uses it to draw.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

@SuppressWarnings("unused")
public class ClusterMaker extends RadiusMarkerClusterer {

    protected int color;
    protected ClusterClickListener clickListener;

    public ClusterMaker(Context ctx) {
        super(ctx);
    }

    public void setClickListener(ClusterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public Marker buildClusterMarker(final StaticCluster cluster, final MapView mapView) {
        // Starts from the parent's default cluster marker and only changes its alpha and click
        // handling.
        Marker marker = super.buildClusterMarker(cluster, mapView);
        final int size = cluster.getSize();
        // The members are copied into a list captured by the click listener, so a tap reports the
        // markers the cluster held when this marker was built.
        final List<Marker> markers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Marker item = cluster.getItem(i);
            markers.add(item);
        }
        // If any member is fully opaque, the result is 1. Otherwise it is the last member's alpha:
        // alphas 0.5, 0.3 give 0.3, while 0.5, 1.0, 0.2 give 1. An empty cluster stays at 1.
        float alpha = 1f;
        for (Marker item : markers) {
            alpha = item.getAlpha();
            if (item.getAlpha() >= 1f) {
                 alpha = 1f;
                 break;
            }
        }
        marker.setAlpha(alpha);
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                if (clickListener != null) {
                    clickListener.onClusterClick(markers);
                }
                // Returning false reports the tap as not handled.
                return false;
            }
        });
        return marker;
    }

    public interface ClusterClickListener {
        void onClusterClick(List<Marker> markers);
    }

}
