/*
 * Opens inspection 8101's geometry field against a LocalServer whose seed copy has its first
 * geo_json entry replaced by a test's FeatureCollection, then hands the open GeoJsonFieldFragment
 * to a FieldCheck. The string overload of openZone builds that collection from the zone polygon,
 * its properties and extra features. The JsonObject overload writes it into the seed, starts the
 * server, waits for the form's load rule to settle and taps the Zone row. Each test supplies only
 * the GeoJSON and its checks on the view model, the MapView overlays or the built overlay.
 */
package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.fragments.SchedulerFragmentTest;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.geojsonfield.GeoJsonFieldFragment;
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditableMarkerWrapper;
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.PieMarkerClusterer;
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable.SelectableFolderOverlay;
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoBounds;
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The geometry (GeoJSON) field of an engine-2 record's form: its value names a GeoJSON object of
 * the server (custom_instances/geo_json), which GeoJsonFieldFragment draws on its map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectGeoJsonFieldTest {

    /**
     * Runs after every test, failed ones included, so each test opens the form from a logged-out,
     * stopped application.
     */
    @After
    public void logoutAndStopApplication() {
        AppDriver.logoutAndStop();
    }

    /**
     * An inspection's geometry field (its value names the server's GeoJSON object) opens the
     * GeoJSON field screen with that object's own geometry.
     */
    @Test
    public void geometryFieldShowsTheRecordsOwnGeoJson() throws Exception {
        // The ring closes on its first point and spans latitudes 52.51 to 52.52 and longitudes
        // 13.40 to 13.42; GeoJSON lists longitude first.
        JsonObject zone = JsonParser.parseString("{\"type\":\"FeatureCollection\",\"properties\":{\"type\":\"drawing\",\"fc_id\":0},"
                + "\"features\":[{\"type\":\"Feature\",\"id\":\"8501-7\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[[[13.40,52.52],[13.42,52.52],[13.42,52.51],[13.40,52.52]]]}}]}").getAsJsonObject();
        openZone(zone, (app, field) -> {
            app.waitFor("the zone's geometry", () -> !field.getViewModel().getGeoJsonData().getGeoJsonObj().getFeatures().isEmpty());
            JsonObject feature = field.getViewModel().getGeoJsonData().getGeoJsonObj().getFeatures().get(0);
            assertEquals("8501-7", feature.get("id").getAsString());
            // Gson compares JsonElements by structure, so the loaded geometry must equal the sent
            // one value for value, not be the same object.
            assertEquals(zone.getAsJsonArray("features").get(0).getAsJsonObject().get("geometry"), feature.get("geometry"));
            // The map shows it: the screen's folder of the zone's overlays spans the polygon.
            org.osmdroid.views.MapView mapView = field.requireView().findViewById(R.id.map);
            // contains takes latitude then longitude; 52.515, 13.41 lies inside the ring's box, so
            // the wait ends on a folder whose bounds include the zone.
            app.waitFor("the zone on the map", () -> mapView.getOverlays().stream().anyMatch(o -> o instanceof SelectableFolderOverlay
                    && ((SelectableFolderOverlay) o).getBounds().contains(52.515, 13.41)));
        });
    }

    /** A Feature whose geometry is null (GeoJSON allows it) is skipped; the zone beside it is still drawn. */
    @Test
    public void featureWithoutGeometryLeavesTheZoneDrawn() throws Exception {
        // moreFeatures is appended right after the polygon inside the features array, so it starts
        // with a comma; here it adds a Feature with null geometry beside a zone with empty
        // properties.
        openZone(",{\"type\":\"Feature\",\"id\":\"8501-8\",\"properties\":{},\"geometry\":null}", "{}", (app, field) -> {
            org.osmdroid.views.MapView mapView = field.requireView().findViewById(R.id.map);
            app.waitFor("the zone on the map", () -> mapView.getOverlays().stream().anyMatch(o -> o instanceof SelectableFolderOverlay
                    && ((SelectableFolderOverlay) o).getBounds().contains(52.515, 13.41)));
        });
    }

    /** A property holding an array of a string and a number loads with its feature. */
    @Test
    public void mixedArrayPropertyLoadsWithItsFeature() throws Exception {
        openZone("", "{\"tags\":[\"valve\",7]}", (app, field) -> {
            app.waitFor("the zone's geometry", () -> !field.getViewModel().getGeoJsonData().getGeoJsonObj().getFeatures().isEmpty());
            // The array is compared structurally, so the string and the number must both come
            // through, in order.
            assertEquals(JsonParser.parseString("[\"valve\",7]"), field.getViewModel().getGeoJsonData().getGeoJsonObj()
                    .getFeatures().get(0).getAsJsonObject("properties").get("tags"));
        });
    }

    /** Bounds built around a requested centre south-east, or north-west, of the zone are centred on it. */
    @Test
    public void boundsAroundARequestedCentreAreCentredOnIt() throws Exception {
        openZone("", "{}", (app, field) -> {
            org.osmdroid.views.MapView mapView = field.requireView().findViewById(R.id.map);
            app.waitFor("the zone on the map", () -> mapView.getOverlays().stream().anyMatch(o -> o instanceof SelectableFolderOverlay));
            // 52.50, 13.43 lies south of the ring's 52.51 and east of its 13.42, and 52.53, 13.39
            // lies north and west of it; each box's midpoints must match the request within 0.001
            // degrees.
            GeoBounds southEast = field.getViewModel().getGeoJsonData().getBoundsWithCenter(52.50, 13.43);
            assertEquals(52.50, (southEast.getLatNorth() + southEast.getLatSouth()) / 2, 0.001);
            assertEquals(13.43, (southEast.getLonEast() + southEast.getLonWest()) / 2, 0.001);
            GeoBounds northWest = field.getViewModel().getGeoJsonData().getBoundsWithCenter(52.53, 13.39);
            assertEquals(52.53, (northWest.getLatNorth() + northWest.getLatSouth()) / 2, 0.001);
            assertEquals(13.39, (northWest.getLonEast() + northWest.getLonWest()) / 2, 0.001);
        });
    }

    /** A movable point sized in meters, once selected, can be dragged. */
    @Test
    public void movablePointSizedInMetersCanBeDragged() throws Exception {
        // The extra point sits inside the zone with movable set and a size of 20 in meters, given
        // as a string.
        openZone(",{\"type\":\"Feature\",\"id\":\"8501-9\",\"properties\":{\"movable\":true,\"p-size-units\":\"meters\",\"p-marker-size\":\"20\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.41,52.515]}}", "{}", (app, field) -> {
            org.osmdroid.views.MapView mapView = field.requireView().findViewById(R.id.map);
            // showSelection is called on each check until a folder's call returns true, so the
            // wait also selects the point by its id.
            app.waitFor("the point on the map", () -> mapView.getOverlays().stream().anyMatch(o -> o instanceof SelectableFolderOverlay
                    && ((SelectableFolderOverlay) o).showSelection("8501-9", mapView)));
            SelectableFolderOverlay folder = (SelectableFolderOverlay) mapView.getOverlays().stream()
                    .filter(o -> o instanceof SelectableFolderOverlay).findFirst().get();
            // The selection is looked for as an EditableMarkerWrapper among the first folder's
            // items; get() throws if none is there, failing the test.
            EditableMarkerWrapper selection = (EditableMarkerWrapper) folder.getItems().stream()
                    .filter(o -> o instanceof EditableMarkerWrapper).findFirst().get();
            assertTrue(selection.getItems().stream().anyMatch(o -> o instanceof Marker && ((Marker) o).isDraggable()));
        });
    }

    /** A script's getSection with only an id finds the named section of that id. */
    @Test
    public void sectionIsFoundByItsIdAlone() throws Exception {
        // The zone is passed whole here, with a top-level sections array whose one entry has id
        // valves and name Valves.
        openZone(JsonParser.parseString("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"8501-7\",\"properties\":{},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13.40,52.52],[13.42,52.52],[13.42,52.51],[13.40,52.52]]]}}],"
                + "\"sections\":[{\"id\":\"valves\",\"name\":\"Valves\"}]}").getAsJsonObject(), (app, field) -> {
            app.waitFor("the zone's sections", () -> !field.getViewModel().getGeoJsonData().getGeoJsonObj().getSections().isEmpty());
            // The argument is built as a Rhino NativeObject, as a script would pass it, with an id
            // and no name; put takes the object itself as its start scope.
            NativeObject byId = new NativeObject();
            byId.put("id", byId, "valves");
            Object section = ((GeoJsonImpl) field.getViewModel().getGeoJsonData()).getSection(byId);
            assertTrue(section instanceof NativeObject);
            assertEquals("Valves", ((NativeObject) section).get("name"));
        });
    }

    /** With clustering on, a point added to the map is clustered at the map's next drawing. */
    @Test
    public void pointAddedWhileClusteredIsDrawnInACluster() throws Exception {
        // options.cluster turns clustering on for a collection that starts with one point.
        openZone(JsonParser.parseString("{\"type\":\"FeatureCollection\",\"options\":{\"cluster\":true},\"features\":[{\"type\":\"Feature\","
                + "\"id\":\"8501-9\",\"properties\":{\"name\":\"Valve\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.41,52.515]}}]}").getAsJsonObject(), (app, field) -> {
            org.osmdroid.views.MapView mapView = field.requireView().findViewById(R.id.map);
            app.waitFor("the point on the map", () -> mapView.getOverlays().stream().anyMatch(o -> o instanceof SelectableFolderOverlay));
            GeoJsonImpl geoJson = (GeoJsonImpl) field.getViewModel().getGeoJsonData();
            PieMarkerClusterer clusterer = (PieMarkerClusterer) geoJson.getBuiltOverlay().getItems().stream()
                    .filter(o -> o instanceof PieMarkerClusterer).findFirst().get();
            // The first draw lays out the clusters with the starting point alone, so the later
            // draw shows whether the added point is picked up.
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            mapView.draw(canvas);
            // The point is added off the main thread, as a tap in point drawing adds it.
            Job added = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    (scope, done) -> geoJson.addPoint(52.51, 13.40, done));
            app.waitFor("the point added", added::isCompleted);
            mapView.draw(canvas);
            int[] clustered = {0};
            // Cluster sizes are summed through the callback: the starting point plus the added one
            // gives 2.
            clusterer.buildClusterOverlay(cluster -> {
                clustered[0] += cluster.getSize();
                return false;
            });
            assertEquals(2, clustered[0]);
        });
    }

    /**
     * The checks are lambdas that call waitFor, which throws InterruptedException, so check may
     * throw any Exception.
     */
    private interface FieldCheck {
        void check(AppDriver app, GeoJsonFieldFragment field) throws Exception;
    }

    /** Opens inspection 8101's geometry field, its zone's polygon carrying properties, followed by moreFeatures. */
    private static void openZone(String moreFeatures, String properties, FieldCheck check) throws Exception {
        // With moreFeatures empty and properties {}, the result is a collection holding only the
        // 8501-7 polygon with empty properties.
        openZone(JsonParser.parseString(
                "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"8501-7\",\"properties\":" + properties
                + ",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13.40,52.52],[13.42,52.52],[13.42,52.51],[13.40,52.52]]]}}"
                + moreFeatures + "]}").getAsJsonObject(), check);
    }

    /** Opens inspection 8101's geometry field, the server's GeoJSON object holding zone. */
    private static void openZone(JsonObject zone, FieldCheck check) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the first entry of the seed's geo_json array gets the zone, under its own geo_json
        // key.
        data.getAsJsonArray("geo_json").get(0).getAsJsonObject().add("geo_json", zone);
        File copy = File.createTempFile("co-engine2-geojson", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        try (LocalServer server = new LocalServer(copy.getPath())) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
            // openGrid's result is passed to openRecord to open record 8101 from model 81's
            // Inspections grid.
            CustomFieldsFragment form = CustomObjectActionsTest.openRecord(app, CustomObjectActionsTest.openGrid(app, 81, "Inspections"), 8101);
            // The form's load rule fills the note, which rebuilds the form's rows.
            app.waitFor("the note the load rule sets", () -> "Inspect Valve survey".equals(CustomObjectReferenceTest.value(form, "note")));
            // The row is tapped as the form lays it out now (a row found under another layout may be rebound after it).
            app.waitFor("the geometry field screen", () -> {
                View title = SchedulerFragmentTest.findText(form.requireView(), "Zone");
                // The walk goes from the Zone title up through its parents and clicks the first
                // one with a click listener; it stops once the field screen shows or a parent is
                // not a View, as at the root, and a null title skips it until the next check.
                for (View v = title; !(app.content() instanceof GeoJsonFieldFragment) && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.hasOnClickListeners()) {
                        v.performClick();
                        break;
                    }
                }
                return app.content() instanceof GeoJsonFieldFragment;
            });
            // check gets the field screen the wait ended on, inside the try so the server is still
            // up for its checks.
            check.check(app, (GeoJsonFieldFragment) app.content());
        }
    }
}
