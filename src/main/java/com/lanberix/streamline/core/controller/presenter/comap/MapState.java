/*
 * Holds a map projection and a zoom level. Both are set once in the constructor and only read
 * afterwards, because the class has no setters.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import org.osmdroid.views.Projection;

public class MapState {
    private Projection projection;
    private int zoomLevel;

    public MapState(final Projection projection, int zoomLevel) {
        this.projection = projection;
        this.zoomLevel = zoomLevel;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
