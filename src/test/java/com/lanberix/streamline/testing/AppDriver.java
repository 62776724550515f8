package com.lanberix.streamline.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Drives the app as a user does: starts MainActivity to its login screen, types into the login
 * form, and waits (idling the main looper) for what the app shows.
 */
public final class AppDriver {

    public final MainActivity main;

    /** Texts of the views the app has put over its screen (its toasts), in order. */
    private final List<String> overlays = new CopyOnWriteArrayList<>();

    private AppDriver(MainActivity main) {
        this.main = main;
        ViewGroup root = main.findViewById(android.R.id.content);
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                collectTexts(child, overlays);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /** Starts the app to its login screen, with the device state a phone has. */
    public static AppDriver startToLoginScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes a new application for each test but leaves the previous one's threads
        // running: its last network replies still come in, and their callbacks build singletons in
        // the static DependencyInjector before this app's start has set it up (a ConfigProviderImpl
        // without its preferences, and the start never shows the login screen). Keep only what
        // the application's onCreate put there, and this app's preferences, put first: a
        // ConfigProviderImpl such a callback makes before the start's injectBaseDependencies gets
        // them, which that start then keeps (its path for a provider already made), and one it
        // began without them is dropped (a slower machine let one in between the two steps).
        DependencyInjector.putSingleton(PreferencesProviderImpl.class, new PreferencesProviderImpl(app));
        DependencyInjector.currentSingletons().keySet().retainAll(Arrays.asList(Context.class, L10NProviderImpl.class, PreferencesProviderImpl.class));
        // A device always has the user's rotation setting, which MainActivity reads; this one has
        // granted the location permission and has its GPS on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.USER_ROTATION, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // and its network location (A-GPS) on: else the app's GPS lock dialog (GPSLockDialog, on
        // by default) stays up and every dialog of DialogProviderImpl queues behind it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // On a device the manifest's content providers start with the process (androidx.startup
        // initialises WorkManager, FirebaseInitProvider sets up Firebase); Robolectric creates
        // them only when queried. And this device has no Custom Tabs browser for the SSO button.
        app.getContentResolver().acquireContentProviderClient("com.lanberix.streamline.androidx-startup").close();
        app.getContentResolver().acquireContentProviderClient("com.lanberix.streamline.firebaseinitprovider").close();
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");

        // Each login replaces the side menu fragment twice in one UI message; the entering
        // fragment's LoadInitialDataTask registers it with the presenter, and the leaving one's
        // onDetach then sets the presenter's view to null (the app's own race). Handing AsyncTasks
        // to their serial executor only after the current UI message keeps the last registration
        // the entering fragment's.
        Handler ui = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> ui.post(() -> AsyncTask.SERIAL_EXECUTOR.execute(task)));
        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
        driver.waitFor("the login screen", () -> driver.content() instanceof LoginFragment);
        return driver;
    }

    /**
     * Lets WorkManager run the app's background jobs (Robolectric leaves the process name unset,
     * and WorkManager runs work only in the main process). Off by default: the jobs' dialogs (e.g.
     * the server's log request) then come over the screen under test, as on a device.
     */
    public static void runBackgroundWork() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
    }

    /** Points the app at the local server the way its settings screen does. */
    public static void pointAt(LocalServer server) {
        pointAt(server.host(), server.port);
    }

    /** Points the app at host:port (e.g. a net.RecordingFront before the server), as pointAt(server). */
    public static void pointAt(String host, int port) {
        // The REST client appends settingPort to settingHost, the legacy queue uses settingHost
        // alone (a device's server answers on the default port): the loopback's default port is
        // routed to the local port.
        ServerSetup.routeDefaultPortTo(port);
        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        config.putString("settingHost", host.replaceFirst(":\\d+$", ""), false);
        config.putInt("settingPort", port, false);
        config.putBoolean("settingUseHTTPS", false, false);
        DependencyInjector.getInstance(MultiServerProviderImpl.class).updateConfiguration();
    }

    /** Starts the app, points it at the server and logs in through the login screen. */
    public static AppDriver loginAs(LocalServer server, String user, String password) throws InterruptedException {
        return loginAt(server.host(), server.port, user, password);
    }

    /** As loginAs, with the app pointed at host:port (e.g. a net.RecordingFront before the server). */
    public static AppDriver loginAt(String host, int port, String user, String password) throws InterruptedException {
        AppDriver driver = startToLoginScreen();
        pointAt(host, port);
        driver.login(user, password);
        UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);
        driver.waitFor("the first screen after login",
                () -> users.hasApprovedLoggedUser() && driver.content() != null && !(driver.content() instanceof LoginFragment));
        return driver;
    }

    /**
     * Opens the side menu's item with this icon (R.drawable.ic_sliding_*), as tapping it does, once
     * the presenter's menu thread has built it.
     */
    public void openMenuItem(int icon) throws InterruptedException {
        MainMenuPresenterImpl menu = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        MainMenuListItem[] found = new MainMenuListItem[1];
        waitFor("the side menu item " + main.getResources().getResourceEntryName(icon), () -> {
            for (MainMenuListItem item : menu.getFilteredBottomMenu("")) {
                if (item.id == icon) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        });
        menu.onMenuItemClick(found[0]);
    }

    /** The side menu's top (hot button) item with this icon (R.drawable.ic_sliding_*), once the menu shows it. */
    public View topMenuItem(int icon) throws InterruptedException {
        View[] found = new View[1];
        waitFor("the top menu item " + main.getResources().getResourceEntryName(icon), () -> {
            ViewGroup buttons = menu().requireView().findViewById(R.id.hotButtons);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                Object tag = buttons.getChildAt(i).getTag();
                if (tag instanceof MainMenuListItem && ((MainMenuListItem) tag).id == icon) {
                    found[0] = buttons.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public Fragment menu() {
        return main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer);
    }

    /** Types the credentials into the login screen and presses its login button. */
    public void login(String user, String password) {
        View screen = content().requireView();
        ((EditText) screen.findViewById(R.id.userName)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    /** True if the app has shown a toast with this text. */
    public boolean toasted(String text) {
        return overlays.contains(text);
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Idles the main looper until the condition holds; the app works on background threads. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + content() + "; toasts shown: " + overlays);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for what the app's first sync after login brings: its queue sends one request at a
     * time, so up to three of waitFor's waits.
     */
    public void waitForSync(String what, BooleanSupplier condition) throws InterruptedException {
        for (int round = 1; ; round++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError notYet) {
                if (round == 3) {
                    throw notYet;
                }
            }
        }
    }

    /** Hands the running MainActivity an intent: it is singleTask, so the running one gets it (a link, a notification's tap). */
    public void deliver(Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
    }

    /** Logs the user out, if one logged in, and stops the application, so that the next test's start is a first one. */
    public static void logoutAndStop() {
        if (DependencyInjector.currentSingletons().containsKey(LoginProviderImpl.class)) {
            DependencyInjector.getInstance(LoginProviderImpl.class).logout(true);
        }
        StreamlineApplication.Companion.getInstance().stop();
    }

    /** The side menu's list, in the drawer opened as a user opens it (a swipe or the home button). */
    private RecyclerView menuList() {
        DrawerLayout drawer = find(main.getWindow().getDecorView(), DrawerLayout.class);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START, false);
        }
        RecyclerView list = menu().requireView().findViewById(R.id.recyclerView);
        laidOut(list);
        return list;
    }

    /** Lets the next frame lay the view out, as the screen's next frame does after a change. */
    private static void laidOut(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int frame = 0; frame < 10 && view.isLayoutRequested(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        }
    }

    /** The titles of the side menu's rows. */
    public List<String> menuTitles() {
        return titles(menuList());
    }

    /** The side menu's row with this title, to tap. */
    public View menuRow(String title) {
        View row = row(menuList(), title);
        if (row == null) {
            throw new AssertionError("no menu item " + title + " in " + menuTitles());
        }
        return row;
    }

    /**
     * The titles (R.id.title) of a list's rows, in order: the list is scrolled through at its own
     * size, as a user scrolls it, and left at its top.
     */
    public static List<String> titles(RecyclerView list) {
        java.util.TreeMap<Integer, String> titles = new java.util.TreeMap<>();
        scrollThrough(list, (position, row) -> {
            TextView title = row.findViewById(R.id.title);
            if (title != null) {
                titles.put(position, title.getText().toString());
            }
            return false;
        });
        list.scrollToPosition(0);
        laidOut(list);
        return new ArrayList<>(titles.values());
    }

    /** The list's row whose R.id.title reads this title, scrolled onto the screen as a user scrolls to it; null if none. */
    public static View row(RecyclerView list, String title) {
        View[] found = new View[1];
        scrollThrough(list, (position, row) -> {
            TextView text = row.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                found[0] = row;
                return true;
            }
            return false;
        });
        return found[0];
    }

    /**
     * The row the list shows on the screen for this position, once scrolled to it as a user scrolls
     * (setSelection) and laid out at the list's own size; fails if the list shows no such row.
     */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        laidOut(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null || row.getBottom() <= 0 || row.getTop() >= list.getHeight()) {
            throw new AssertionError("the list " + list.getResources().getResourceEntryName(list.getId())
                    + " (" + list.getWidth() + "x" + list.getHeight() + " px) shows no row " + position
                    + " of " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()));
        }
        return row;
    }

    /**
     * What each row of the list shows (text), read row by row as row(list, position) shows it;
     * none while the screen refills the list in the middle of the read, so a wait reads again.
     */
    public static List<String> rows(ListView list, Function<View, String> text) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            try {
                out.add(text.apply(row(list, i)));
            } catch (AssertionError refilled) {
                // The list no longer holds the row it held when this read asked for it.
                if (list.getAdapter() != adapter || i >= adapter.getCount()) {
                    return new ArrayList<>();
                }
                throw refilled;
            }
        }
        return out;
    }

    private interface RowVisitor {
        /** True to stop at this row. */
        boolean visit(int position, View row);
    }

    /** Scrolls the list from its top, a screenful at a time (scrollToPosition), showing each row it lays out to the visitor. */
    private static void scrollThrough(RecyclerView list, RowVisitor visitor) {
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return;
        }
        int count = list.getAdapter().getItemCount();
        int next = 0;
        while (next < count) {
            list.scrollToPosition(next);
            laidOut(list);
            int last = next;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int position = list.getChildAdapterPosition(row);
                if (position == RecyclerView.NO_POSITION) {
                    continue;
                }
                // only rows the list shows within its own bounds
                if (row.getBottom() <= 0 || row.getTop() >= list.getHeight()) {
                    continue;
                }
                if (visitor.visit(position, row)) {
                    return;
                }
                last = Math.max(last, position);
            }
            next = last + 1;
        }
    }

    /** Waits for a toast; the app's clock runs meanwhile, as the app shows its toasts one after another. */
    public void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return toasted(text);
        });
    }

    /** Waits for the dialog with this tag to show; returns it. */
    public DialogFragment dialog(String tag) throws InterruptedException {
        try {
            waitFor("the dialog " + tag, () -> {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
            });
        } catch (AssertionError e) {
            List<String> tags = new ArrayList<>();
            main.getSupportFragmentManager().getFragments().forEach(f -> tags.add(f.getTag() + ":" + f.getClass().getSimpleName()));
            throw new AssertionError(e.getMessage() + "; fragments " + tags);
        }
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types into the autocomplete dialog with this tag, taps the suggestion with this text and presses OK. */
    public void pickSuggestion(String tag, String typed, String item) throws InterruptedException {
        DialogFragment dialog = dialog(tag);
        View root = dialog.getView() != null ? dialog.getView() : dialog.requireDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.searchEdit)).setText(typed);
        ListView items = root.findViewById(R.id.listView);
        List<String> suggestions = new ArrayList<>();
        waitFor("the suggestion " + item, () -> {
            suggestions.clear();
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                suggestions.add(((AutoCompleteAdapter.AutoCompletable) items.getAdapter().getItem(i)).getVisualString());
            }
            return suggestions.contains(item);
        });
        items.performItemClick(null, suggestions.indexOf(item), suggestions.indexOf(item));
        root.findViewById(R.id.buttonPositive).performClick();
    }

    /** The first view of this type under this view (or the view itself). */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
