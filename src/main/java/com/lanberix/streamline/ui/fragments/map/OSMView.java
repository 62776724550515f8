/*
 * Operations a map screen exposes: access to its MapView, and adding or removing overlays grouped
 * under string tags.
 */
package com.lanberix.streamline.ui.fragments.map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public interface OSMView {

    MapView getMapView();

    void removeAllOverlaysFromMap();

    void removeOverlaysFromMap(String tag);

    void removeOverlaysFully(String tag);

    void showOverlayOnMap(String tag, Overlay overlay);
}
