/*
 * Lists the stored map-cache areas and shows them on a map, shading everything except the area the
 * user picked. LoadInitialDataTask builds the adapter, reads the current position and the cache
 * list in the background, then fills the list, centres the map and subscribes to
 * MapCacheDownloadingEvent, which onEvent uses to refresh download progress. A list tap stores the
 * item's bounding box in currentCachedBoundingBox, which CacheedAreaOverlay reads on every shadow
 * draw to cut a clear window. Rename, delete and delete-all each open a dialog, run a
 * ProgressTaskDialog, and update the adapter and map only in onCompleted.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MapCacheProvider;
import com.lanberix.streamline.core.controller.provider.MapCacheProviderImpl;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.MapCacheDownloadingEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.adapter.MapCachedAreasAdapter;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MapCachedAreasFragment extends AboveFragment implements LanberixEventSubscriber {

    /**
     * Registered for MapCacheDownloadingEvent only at the end of LoadInitialDataTask.onCompleted,
     * and unregistered in onDetach.
     */
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;
    @Dependency(type = MapCacheProviderImpl.class)
    protected MapCacheProvider mapCacheProvider;

    protected ListView listView;
    protected TextView listLoading;
    protected TextView selectAreaMemo;
    private PositionsRepository positionsRepository = DependencyInjector.getInstance(
            RepositoryProvider.class).getPositionsRepository();

    /**
     * Stays null until LoadInitialDataTask.doInBackground creates it, which is why
     * isMenuItemAvailable checks for null.
     */
    protected MapCachedAreasAdapter adapter;
    protected MapView mapView;
    /**
     * The selected area, read by the overlay on each draw; null means the whole map is shaded, and
     * both delete tasks reset it to null.
     */
    protected BoundingBox currentCachedBoundingBox;

    public MapCachedAreasFragment() {
        super(MapCachedAreasFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.cached_areas);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.delete;
    }

    /**
     * Any item of the delete menu opens a confirmation; only the positive button starts
     * DeleteAllCacheTask, the other two callbacks do nothing.
     */
    @Override
    public void onMenuItemSelected(MenuItem item) {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                .setVisualValue(l10n.getStringFor(R.string.map_cache_delete_all_message))
                .setTitle(l10n.getStringFor(R.string.delete))
                .makeNegativeButton("No")
                .makePositiveButton("Yes")
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        new DeleteAllCacheTask().execute();
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onClearClick() {
                    }
                }).build();
        dialogProvider.show(dialogFragment, "delete_all_cache");
    }

    /**
     * The delete menu is offered only while at least one cached area is listed; the tasks call
     * invalidateActionbarMenu so this is checked again after the list changes.
     */
    @Override
    public boolean isMenuItemAvailable(MenuItem menuItem) {
        return adapter != null && adapter.getCount() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_cached_areas_fragment, null);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new CacheItemClickListener());
        mapView = (MapView) view.findViewById(R.id.map);
        listLoading = (TextView) view.findViewById(R.id.listLoading);
        selectAreaMemo = (TextView) view.findViewById(R.id.selectAreaMemo);

        return view;
    }

    /**
     * The overlay is attached before loading starts, so the map is shaded from its first draw even
     * while no area is selected.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mapView.getOverlayManager().add(new CacheedAreaOverlay(getActivity()));

        new LoadInitialDataTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventBus.unregister(this);
    }

    @Override
    public Class getSubscriberClass() {
        return MapCachedAreasFragment.class;
    }

    /**
     * Only MapCacheDownloadingEvent is subscribed, so the cast holds. The list item with the same
     * id gets the new download state copied into it and is re-prepared by the provider; if no id
     * matches, the list is left as it is but is still notified.
     */
    @Override
    public void onEvent(LanberixEvent event) {
        MapCacheDownloadingEvent downloadingEvent = (MapCacheDownloadingEvent) event;
        MapCacheItem item = downloadingEvent.cacheItem;

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getId() == item.getId()) {
                adapter.getItem(i).updateDownloadingState(item);
                mapCacheProvider.prepareItemForList(adapter.getItem(i));

                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps a single selection: every row's flag is cleared before the tapped one is set. The
     * area's box is stored for the overlay, the map zooms to it without animation, and invalidate
     * forces the overlay to cut the new window.
     */
    final class CacheItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.getItem(i).selected = false;
            }
            MapCacheItem cacheItem = adapter.getItem(position);
            cacheItem.selected = true;
            adapter.notifyDataSetChanged();
            currentCachedBoundingBox = cacheItem.getBoundingBox();

            ViewUtils.setVisible(selectAreaMemo, false);
            mapView.zoomToBoundingBox(cacheItem.getBoundingBox(), false);
            mapView.invalidate();
        }
    }

    /**
     * Deletes one cached area through the provider off the UI thread; the list changes only once
     * that has succeeded.
     */
    final class DeleteTask extends ProgressTaskDialog {
        MapCacheItem item;

        public DeleteTask(MapCacheItem item) {
            this.item = item;
        }

        @Override
        protected void doInBackground() throws StatusException {
            mapCacheProvider.delete(item);
        }

        @Override
        public void onCompleted() {
            adapter.remove(item);
            adapter.notifyDataSetChanged();
            // The list may now be empty, so the menu availability and the list's visibility are
            // recomputed.
            getMainView().invalidateActionbarMenu();
            ViewUtils.setVisible(listView, adapter.getCount() > 0);
            // Cleared even when the deleted item was not the selected one, so the whole map
            // becomes shaded again.
            currentCachedBoundingBox = null;
            mapView.invalidate();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

    /**
     * The new title is set on the local item only after the provider rename succeeds; on failure
     * the item keeps its old title and an error toast is shown.
     */
    final class RenameTask extends ProgressTaskDialog {
        MapCacheItem item;
        String title;

        public RenameTask(MapCacheItem item, String title) {
            super(l10n.getStringFor(R.string.progress_renaming));
            this.item = item;
            this.title = title;
        }

        @Override
        protected void doInBackground() throws StatusException {
            mapCacheProvider.rename(item, title);
        }

        @Override
        public void onCompleted() {
            item.setTitle(title);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

    final class MapCacheAdapterListener implements MapCachedAreasAdapter.ClickListener {
        @Override
        public void onEditClick(final MapCacheItem item) {
            // The text dialog is prefilled with the current title, and the entered value (via
            // toString) goes to RenameTask.
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                    .setTitle(l10n.getStringFor(R.string.enter_area_name))
                    .setVisualValue(item.getTitle())
                    .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                        @Override
                        public void onValueChanged(Object oldValue, Object newValue) {
                            new RenameTask(item, newValue.toString()).execute();
                        }
                    })
                    .makeNegativeButton("No")
                    .makePositiveButton("Yes").build();
            dialogProvider.show(dialogFragment, "cache_item_rename");
        }

        @Override
        public void onDeleteClick(final MapCacheItem item) {
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                    .setVisualValue(l10n.getStringFor(R.string.map_cache_delete_item_message))
                    .setTitle(l10n.getStringFor(R.string.delete))
                    .makeNegativeButton("No")
                    .makePositiveButton("Yes")
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            new DeleteTask(item).execute();
                        }

                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onClearClick() {
                        }
                    }).build();
            dialogProvider.show(dialogFragment, "delete_cache_item");
        }

        @Override
        public void onActionClick(MapCacheItem item) {
            // Toggles downloading: a stopped or failed item has both flags cleared and is
            // restarted, anything else is marked stopped and halted. The flags change and the
            // adapter is notified before the provider call, so the row shows its new state at
            // once.
            if (item.stopped || item.withProblem) {
                item.withProblem = false;
                item.stopped = false;
                adapter.notifyDataSetChanged();
                mapCacheProvider.start(item);
            } else {
                item.stopped = true;
                adapter.notifyDataSetChanged();
                mapCacheProvider.stop(item);
            }
        }
    }

    /**
     * Empties the whole cache through the provider, then clears the list, hides it, drops the
     * selection and redraws the map.
     */
    final class DeleteAllCacheTask extends ProgressTaskDialog {
        @Override
        protected void doInBackground() throws StatusException {
            mapCacheProvider.deleteAllCache();
        }

        @Override
        public void onCompleted() {
            adapter.clear();
            adapter.notifyDataSetChanged();
            getMainView().invalidateActionbarMenu();
            ViewUtils.setVisible(listView, false);
            currentCachedBoundingBox = null;
            mapView.invalidate();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

    /**
     * Runs once from onViewCreated and sets up everything the other tasks and onEvent depend on.
     */
    final class LoadInitialDataTask extends ProgressTaskDialog {
        List<MapCacheItem> cache;
        GeoPoint point;

        @Override
        protected void onStarted() {
            super.onStarted();
            ViewUtils.setVisible(listLoading, true);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Created here, but attached to listView only in onCompleted.
            adapter = new MapCachedAreasAdapter(getActivity(), new MapCacheAdapterListener());

            Position position = positionsRepository.getActualPosition();
            // Kept as a GeoPoint so onCompleted can centre the map on the current position.
            point = new GeoPoint(position.getLatitude(), position.getLongitude());
            cache = mapCacheProvider.getAllCache();
        }

        @Override
        public void onCompleted() {
            // A null or empty cache leaves the adapter empty, and the list is then hidden below.
            if (cache != null && !cache.isEmpty()) {
                for (MapCacheItem item : cache) {
                    adapter.add(item);
                }
            }
            listView.setAdapter(adapter);
            ViewUtils.setVisible(listLoading, false);
            ViewUtils.setVisible(listView, adapter.getCount() > 0);
            mapView.getController().setCenter(point);
            // Zooms five levels above the map's minimum, for example to 5.0 when the minimum level
            // is 0.
            mapView.getController().setZoom(mapView.getMinZoomLevel() + 5.0);
            // Subscribing only after the adapter is filled and attached means onEvent always has
            // items to match against.
            eventBus.listenEvent(MapCachedAreasFragment.this, MapCacheDownloadingEvent.class);
            getMainView().invalidateActionbarMenu();
        }

        /**
         * On failure the loading text and the list are both hidden, and the event subscription is
         * never made.
         */
        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
            ViewUtils.setVisible(listLoading, false);
            ViewUtils.setVisible(listView, false);
        }
    }

    /**
     * Fills the whole view with the map_loading colour and erases the rectangle of the selected
     * area, so the map shows through only there.
     */
    final class CacheedAreaOverlay extends Overlay {
        public CacheedAreaOverlay(Context ctx) {
            super(ctx);
            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.map_loading));
            transparentPaint = new Paint();
            transparentPaint.setColor(getResources().getColor(android.R.color.transparent));
            transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            point = new Point();
            emptyPaint = new Paint();
        }

        Bitmap bitmap;
        Canvas tempCanvas;
        Paint paint;
        Paint transparentPaint;
        GeoPoint northWest, southEast;
        Projection currentProjection;
        Point point;
        Paint emptyPaint;

        @Override
        public void draw(Canvas c, MapView osmv, boolean shadow) {
            // Works only in the shadow pass, and creates a new ARGB_8888 bitmap the size of the
            // canvas on each such pass.
            if (shadow) {
                bitmap = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
                tempCanvas = new Canvas(bitmap);
                tempCanvas.drawRect(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight(), paint);

                if (currentCachedBoundingBox != null) {
                    final double latNorth = currentCachedBoundingBox.getLatNorth();
                    final double latSouth = currentCachedBoundingBox.getLatSouth();
                    final double lonWest = currentCachedBoundingBox.getLonWest();
                    final double lonEast = currentCachedBoundingBox.getLonEast();

                    // The box's north-west and south-east corners are projected to screen pixels.
                    // The shared Point is overwritten by the second toPixels call, so left and top
                    // are copied out first.
                    northWest = new GeoPoint(latNorth, lonWest);
                    southEast = new GeoPoint(latSouth, lonEast);

                    currentProjection = mapView.getProjection();
                    currentProjection.toPixels(northWest, point);
                    int left = point.x;
                    int top = point.y;
                    currentProjection.toPixels(southEast, point);
                    // CLEAR mode sets these bitmap pixels to transparent instead of painting on
                    // them. For example, corners at (100,50) and (300,200) clear x 100–300 and y
                    // 50–200.
                    tempCanvas.drawRect(left, top, point.x, point.y, transparentPaint);
                }

                // Places the shaded layer, with its window, over the map canvas.
                c.drawBitmap(bitmap, 0, 0, emptyPaint);
            }
        }
    }
}
