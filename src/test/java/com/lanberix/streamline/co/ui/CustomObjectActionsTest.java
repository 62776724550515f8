package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.BaseCustomResourceProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.GlobalActionProviderImpl;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.switch_view.SwitchViewDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.widget.customtable.CellView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Actions of a model's grid: the FAB's create action, custom actions on records and global actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectActionsTest {

    private static final String HOST = "127.0.0.1";

    @After
    public void tearDown() {
        AppDriver.logoutAndStop();
    }

    /**
     * The first grid a user opens has the create action in its FAB next to the view's own action
     * (the FAB is built once per visit); the view action runs on the server for the model's
     * records, and the volume key runs the global rule bound to it.
     */
    @Test
    public void gridFabOffersCreateTheFirstTimeAndRunsViewAndGlobalActions() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomInstancesFragment grid = openGrid(app, 70, "Meters");
            records(app, grid);
            View reset = fabAction(app, "Reset readings");
            assertTrue(labels(app.main.getFabSpeedDial()).contains("Create"));

            reset.performClick();
            app.waitFor("every reading reset on the server", () -> "".equals(serverValue(server, 7001, "reading"))
                    && "".equals(serverValue(server, 7002, "reading")));

            GlobalActionProviderImpl globalActions = DependencyInjector.getInstance(GlobalActionProviderImpl.class);
            app.waitForSync("the synced global actions",
                    () -> globalActions.getGlobalActionBy(HOST, "mc_trigger_vol_up") != null);
            assertTrue(app.main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            app.waitFor("the view with the record the rule made", () -> app.content() instanceof CustomInstancesFragment
                    && ((CustomInstancesFragment) app.content()).getShowingItems().stream()
                    .anyMatch(r -> "Meter from the volume key".equals(CustomObjectScreensTest.value(r, "name"))));
        }
    }

    /** A view action's script on a view opened from another view reads that view as its parent. */
    @Test
    public void viewActionOnAViewOpenedFromAnotherSeesThatViewAsParent() throws Exception {
        String dataFile = withProbe("var parent = p['this'].getParent();"
                + " if (parent == undefined) p.actions.openView('meter', 'all_meters');"
                + " else p.actions.showMessage('Parent view ' + parent.getAttributes().id); return false;");
        try (LocalServer server = new LocalServer(dataFile)) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomInstancesFragment first = openGrid(app, 70, "Meters");
            records(app, first);
            fabAction(app, "Probe").performClick();
            app.waitFor("the view the script opens", () -> app.content() instanceof CustomInstancesFragment && app.content() != first);
            records(app, (CustomInstancesFragment) app.content());
            fabAction(app, "Probe").performClick();
            app.waitForToast("Parent view 709");
        }
    }

    /** The seed data with the meters' view action Probe, running this mobile script; returns its file. */
    private static String withProbe(String script) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject action = JsonParser.parseString("{\"id\": 720, \"alias\": \"probe\", \"name\": \"Probe\", \"type\": \"view_button\","
                + " \"icon\": \"sync\", \"condition\": \"true\", \"order\": 3}").getAsJsonObject();
        action.addProperty("mobile_client_script", script);
        data.getAsJsonObject("co_resources").getAsJsonObject("70").getAsJsonArray("actions").add(action);
        Path file = Paths.get("target/probe-data.json");
        Files.createDirectories(file.getParent());
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** Picks a view of the open grid in its view switcher. */
    static void switchView(AppDriver app, int viewId) throws InterruptedException {
        View card = app.content().requireView().findViewById(R.id.cardSelectedView);
        app.waitFor("the view switcher", () -> {
            card.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return app.main.getSupportFragmentManager().findFragmentByTag("select_group_view_dialog") != null;
        });
        ((SwitchViewDialogFragment) app.main.getSupportFragmentManager()
                .findFragmentByTag("select_group_view_dialog")).onItemClick(viewId);
    }

    /** Waits for the grid's records (opening its one group when the view lists groups first). */
    static ListView records(AppDriver app, CustomInstancesFragment grid) throws InterruptedException {
        ListView list = grid.requireView().findViewById(R.id.listView);
        app.waitFor("the view's group or records", () -> !grid.getShowingItems().isEmpty()
                || (list.getAdapter() != null && list.getAdapter().getCount() > 0));
        if (grid.getShowingItems().isEmpty()) {
            list.performItemClick(null, 0, 0);
        }
        app.waitFor("the listed records", () -> !grid.getShowingItems().isEmpty());
        return list;
    }

    /**
     * The grid cell showing a text, if the list shows it on the screen; if not, the list is
     * scrolled on past its last shown record (back to the first after the last), as a user
     * looks for it, for the next call to find it once the screen has laid the list out.
     */
    static CellView cell(ListView list, String text) {
        CellView found = list.isLayoutRequested() ? null : findCell(list, text);
        if (found == null && !list.isLayoutRequested() && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
            int next = list.getLastVisiblePosition() + 1;
            list.setSelection(next < list.getAdapter().getCount() ? next : 0);
        }
        return found;
    }

    private static CellView findCell(View view, String text) {
        if (view instanceof CellView && labels(view).stream().anyMatch(t -> t.contains(text))) {
            return (CellView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CellView c = findCell(((ViewGroup) view).getChildAt(i), text);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    static EditText editor(ViewGroup cell) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i) instanceof EditText) {
                return (EditText) cell.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The FAB chip of an action, once the screen has put it in its FAB and the FAB has been
     * tapped open, as a user opens it to see its chips.
     */
    static View fabAction(AppDriver app, String label) throws InterruptedException {
        FabSpeedDialView fab = app.main.getFabSpeedDial();
        View[] chip = new View[1];
        app.waitFor("the FAB action " + label, () -> {
            chip[0] = chipOf(fab, label);
            if (fab.getVisibility() != View.VISIBLE || chip[0] == null) {
                return false;
            }
            if (!fab.isOpen()) {
                fab.findViewById(R.id.fab).performClick();
            }
            return chip[0].isShown() && chip[0].getHeight() > 0;
        });
        return chip[0];
    }

    private static View chipOf(View view, String label) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
                    return view;
                }
                View c = chipOf(child, label);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A record's value as the server holds it, read as another client does. */
    static String serverValue(LocalServer server, int ciId, String alias) {
        try {
            JsonArray records = server.call(session(server, "manager", "manager-pass"), "custom_instances/show",
                    "{\"co_id\":70,\"ids\":[" + ciId + "]}").getAsJsonArray();
            for (JsonElement v : records.get(0).getAsJsonObject().getAsJsonArray("dynamic")) {
                if (alias.equals(v.getAsJsonObject().get("alias").getAsString())) {
                    return v.getAsJsonObject().get("value").getAsString();
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates a record (custom_instances/create's params) as another client of this user does; returns its id. */
    static int createRecord(LocalServer server, String user, String password, String record) throws IOException {
        return server.call(session(server, user, password), "custom_instances/create", record).getAsJsonObject().get("id").getAsInt();
    }

    private static String session(LocalServer server, String user, String password) throws IOException {
        return server.call(null, "users/login", "{\"login\":\"" + user + "\",\"passwd\":\"" + password + "\"}")
                .getAsJsonObject().get("session").getAsString();
    }

    /** Opens a model's grid from the CO main menu once its fields and grid layout are synced. */
    static CustomInstancesFragment openGrid(AppDriver app, int coId, String title) throws InterruptedException {
        modelRow(app, coId, title, "the model's fields and grid layout", DependencyInjector.getInstance(CustomLayoutProvider.class)).performClick();
        app.waitFor("the grid of " + title, () -> app.content() instanceof CustomInstancesFragment);
        return (CustomInstancesFragment) app.content();
    }

    /**
     * The CO main menu's row of a model, once the sync has brought the model's fields and the
     * resources its first view needs (its grid layouts, appearances or views).
     */
    static View modelRow(AppDriver app, int coId, String title, String what, BaseCustomResourceProvider<?> resources) throws InterruptedException {
        RecyclerView models = app.content().requireView().findViewById(R.id.list);
        COProviderImpl objects = DependencyInjector.getInstance(COProviderImpl.class);
        app.waitForSync(what, () -> !resources.getResources(HOST, coId).isEmpty()
                && objects.getCustomBy(coId, HOST) != null && objects.getCustomBy(coId, HOST).getFieldsSize() > 0
                && AppDriver.row(models, title) != null);
        return AppDriver.row(models, title);
    }

    /** Taps the grid's record with this id, once listed, and waits for its form. */
    static CustomFieldsFragment openRecord(AppDriver app, CustomInstancesFragment grid, int id) throws InterruptedException {
        ListView list = records(app, grid);
        app.waitFor("the record " + id, () -> grid.getShowingItems().stream().anyMatch(r -> r.getID() == id));
        int row = grid.getShowingItems().indexOf(grid.getShowingItems().stream().filter(r -> r.getID() == id).findFirst().get());
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        app.waitFor("the form of record " + id, () -> app.content() instanceof CustomFieldsFragment);
        return (CustomFieldsFragment) app.content();
    }

    /** The texts under a view, shown or not (the FAB's chips stay hidden until it opens). */
    static List<String> labels(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(labels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
