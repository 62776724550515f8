/*
 * A map pin that groups several custom-object entries placed at one coordinate. Each Item pairs a
 * layer with a point, and callers set its drawable, title, search-result flag and alpha after
 * construction.
 */
package com.lanberix.streamline.core.controller.presenter.comap;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapLayer;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.ui.fragments.map.Pin;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

public class CustomObjectPin extends Pin {
    /**
     * getItems returns this list itself rather than a copy, so changes made through it and through
     * add affect the same pin. The capacity of 5 only sizes the first backing array.
     */
    private List<CustomObjectPin.Item> items = new ArrayList<>(5);

    public static class Item {
        public Drawable drawable;
        public CustomObjectMapLayer layer;
        public CustomObjectMapPoint point;
        public String title;
        private boolean searchResult = false;
        /**
         * Stays 0 until setAlpha is called, and searchResult stays false until setSearchResult is
         * called.
         */
        private int alpha;

        public Item(CustomObjectMapLayer layer, CustomObjectMapPoint point) {
            this.layer = layer;
            this.point = point;
        }

        public void setSearchResult(boolean searchResult) {
            this.searchResult = searchResult;
        }

        public boolean isSearchResult() {
            return searchResult;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public int getAlpha() {
            return alpha;
        }
    }

    public CustomObjectPin(final Context context, final MapView mapView, final IGeoPoint coords) {
        super(context, mapView, -1, coords);
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Writes the icon field inherited from Pin directly, so the icon can be swapped after the pin
     * is built.
     */
    public void setIcon(final Drawable icon) {
        this.icon = icon;
    }

    public void add(final Item item) {
        items.add(item);
    }
}
