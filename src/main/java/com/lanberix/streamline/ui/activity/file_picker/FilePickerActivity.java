/*
 * A screen that browses external storage starting at its root, lists each folder with directories
 * first, and returns the chosen files' absolute paths with RESULT_OK as a string ArrayList extra.
 * navigationStack tracks the path from the root to the folder on screen: tapping a directory
 * pushes it, and Back pops it. The picked paths live in one HashSet that the adapter reads and
 * updates through the PickEventsListener methods. In NAVIGATE, tapping a file asks for
 * confirmation, while a long press on a file switches to MULTI_PICK; unpicking the last file, or
 * pressing the close icon, switches back.
 */
package com.lanberix.streamline.ui.activity.file_picker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.ui.activity.StreamlineActivity;
import com.lanberix.streamline.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class FilePickerActivity extends StreamlineActivity implements PickEventsListener {

    /**
     * Intent extra holding a string that is handed to the adapter, which passes it to the preview
     * helper for file icons.
     */
    public static final String KEY_SERVER = "server";

    /**
     * Result extra key; its value is an ArrayList of absolute paths built from
     * pickedFilesAbsolutePathList.
     */
    public static final String KEY_PICKED_FILES_ABSOLUTE_PATH_LIST = "picked_files_absolute_path_list";

    /**
     * Picked files keyed by absolute path, so picking the same file twice keeps one entry; the
     * adapter reads it through isItemPicked to draw checkboxes and highlights.
     */
    protected HashSet<String> pickedFilesAbsolutePathList;

    protected Toolbar toolbar;

    protected ImageView cancelActionBarIcon;

    protected FilePickerAdapter adapter;

    /**
     * First element is the storage root and the last is the folder being shown; onBackPressed
     * never pops below the root.
     */
    protected LinkedList<File> navigationStack;

    protected FilePickerListComparator comparator;

    /**
     * Current picking mode; changeMode is what keeps it in step with the adapter's copy, the close
     * icon and the toolbar menu.
     */
    protected FilePickerMode mode;

    protected L10NProvider l10n;

    @SuppressWarnings({"InstantiatingObjectToGetClassObject", "ResultOfObjectAllocationIgnored"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LoggerFactory.getLogger(FilePickerActivity.class).toError("Deprecated file picker used");

            finish();
        }

        // Basic application controllers are not initialized
        if (!DependencyInjector.currentSingletons().containsKey(PreferencesProviderImpl.class)) {
            // Returning right after finish() keeps the steps below from asking the injector for
            // providers that were never registered.
            finish();

            return;
        }

        this.l10n = DependencyInjector.getInstance(L10NProviderImpl.class);

        comparator = new FilePickerListComparator();

        // Starts in MULTI_PICK, matching the adapter's own initial mode, so checkboxes show for
        // files from the first render.
        mode = FilePickerMode.MULTI_PICK;

        navigationStack = new LinkedList<>();
        pickedFilesAbsolutePathList = new HashSet<>();

        setContentView(R.layout.file_picker_activity);

        ListView listView = findViewById(R.id.listView);
        // The activity serves as both Context and PickEventsListener, so the adapter's check
        // events come back to onItemCheckChanged.
        listView.setAdapter(adapter = new FilePickerAdapter(getIntent().getStringExtra(KEY_SERVER), this, this));
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());

        // Must run after the adapter is created, because showFolderInList fills that adapter.
        showRootFolderInList();

        customizeActionBar();
    }

    /**
     * Customize UI elements of action bar view.
     */
    protected void customizeActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Inflated with no parent because the view is attached by hand to the toolbar further
        // down.
        @SuppressWarnings("InflateParams") View v = LayoutInflater.from(this).inflate(R.layout.action_bar, null);

        ViewUtils.setVisible(cancelActionBarIcon = ViewUtils.getImageView(v, R.id.home), mode == FilePickerMode.MULTI_PICK);


        cancelActionBarIcon.setImageResource(R.drawable.ic_close_white_24dp);
        cancelActionBarIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The set is cleared before changeMode so that the rows redrawn by the mode change
                // show up unchecked.
                pickedFilesAbsolutePathList.clear();

                changeMode(FilePickerMode.NAVIGATE);
            }
        });

        TextView actionBarTitle = (TextView) v.findViewById(R.id.title);
        actionBarTitle.setText(l10n.getStringFor(R.string.select_files));
        toolbar.addView(v);

        //inflate options menu
        invalidateToolbarMenu();
    }

    /**
     * Rebuilds the toolbar menu for the current mode: in NAVIGATE every item is hidden, and in
     * MULTI_PICK every item returns the picked result.
     */
    private void invalidateToolbarMenu() {
        Menu menu = toolbar.getMenu();
        // Clearing first is what stops each mode change from adding a second copy of the menu
        // items when inflating.
        menu.clear();

        toolbar.inflateMenu(R.menu.file_picker);

        for (int i = 0; i < menu.size(); ++i) {
            if (mode != FilePickerMode.MULTI_PICK) {
                menu.getItem(i).setVisible(false);
            } else {
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        returnPickedResult();

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Display root folder in file-picker.
     */
    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    protected void showRootFolderInList() {
        navigationStack.clear();

        // The root is fixed to the external storage directory, and the stack is reset to hold only
        // that folder.
        File rootFolder = Environment.getExternalStorageDirectory();

        navigationStack.addLast(rootFolder);

        showFolderInList(rootFolder);
    }

    /**
     * Display folder files in list-view.
     *
     * @param folder The folder instance for displaying.
     */
    protected void showFolderInList(File folder) {
        adapter.clear();

        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty and the empty view is shown.
        File[] filesArray = folder.listFiles();

        if (filesArray != null) {
            // Arrays.asList gives a fixed-size view of the array, and sorting it in place is
            // enough because only its order changes.
            List<File> files = Arrays.asList(filesArray);

            Collections.sort(files, comparator);

            for (File file : files) {
                adapter.add(file);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // At the root, Back leaves the screen without calling setResult, so the caller gets
        // Android's default cancelled result.
        if (navigationStack.size() == 1) {
            super.onBackPressed();
        } else {
            navigationStack.removeLast();

            // Re-reads the parent folder from disk instead of restoring a cached list, so it shows
            // any changes made since it was last listed.
            showFolderInList(navigationStack.getLast());
        }
    }

    /**
     * Applies a pick or unpick by absolute path. Example: in MULTI_PICK with one file picked,
     * unchecking it empties the set, and the screen drops to NAVIGATE, where changeMode redraws
     * the rows itself.
     */
    protected void onFilePick(File file, boolean pick) {
        if (pick) {
            pickedFilesAbsolutePathList.add(file.getAbsolutePath());
        } else {
            pickedFilesAbsolutePathList.remove(file.getAbsolutePath());
        }

        if (mode == FilePickerMode.MULTI_PICK && pickedFilesAbsolutePathList.isEmpty()) {
            changeMode(FilePickerMode.NAVIGATE);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Change file picker mode.
     *
     * @param mode New file picker mode.
     */
    protected void changeMode(FilePickerMode mode) {
        // Mode, adapter, close icon and menu are all updated together, so any mode switch must go
        // through this method.
        this.mode = mode;
        adapter.setMode(mode);
        adapter.notifyDataSetChanged();

        ViewUtils.setVisible(cancelActionBarIcon, mode == FilePickerMode.MULTI_PICK);

        invalidateToolbarMenu();
    }

    /**
     * Return the picked files absolute path list.
     */
    protected void returnPickedResult() {
        Intent intent = new Intent();
        // The set is copied into a new ArrayList because the extra needs one; the paths come in
        // HashSet order, not in list order.
        intent.putStringArrayListExtra(KEY_PICKED_FILES_ABSOLUTE_PATH_LIST, new ArrayList<>(pickedFilesAbsolutePathList));

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onItemCheckChanged(File file, boolean checked) {
        onFilePick(file, checked);
    }

    @Override
    public boolean isItemPicked(File file) {
        return pickedFilesAbsolutePathList.contains(file.getAbsolutePath());
    }

    /**
     * The file picker item click listener.
     */
    final class ItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * If pressed item is a directory then open this folder, otherwise handle the file click.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = adapter.getItem(position);

            // Folders are navigated into and never picked, so picking only ever applies to plain
            // files.
            if (file.isDirectory()) {
                onFolderClick(file);
            } else {
                onFileClick(file);
            }
        }

        private void onFolderClick(File folder) {
            navigationStack.addLast(folder);

            showFolderInList(folder);
        }

        @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
        private void onFileClick(File file) {
            if (mode == FilePickerMode.MULTI_PICK) {
                // Toggles the file: a picked file is unpicked and an unpicked file is picked.
                onFilePick(file, !isItemPicked(file));
            } else {
                // In NAVIGATE mode a tap picks a single file after confirmation; the negative
                // button has no listener, so it just dismisses the dialog.
                new AlertDialog.Builder(FilePickerActivity.this)
                        .setTitle(l10n.getStringFor(R.string.pick_this_file_question))
                        .setMessage(file.getName())
                        .setPositiveButton(l10n.getStringFor(R.string.yes), new PickFileDialogListener(file))
                        .setNegativeButton(l10n.getStringFor(R.string.no), null)
                        .show();
            }
        }
    }

    /**
     * The file picker item long click listener.
     */
    final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // In MULTI_PICK, and for directories, the long press returns false and leaves the
            // event unconsumed.
            if (mode == FilePickerMode.MULTI_PICK) {
                return false;
            }

            File file = adapter.getItem(position);

            if (file.isDirectory()) {
                return false;
            } else {
                // The mode is switched before the pick so that the row redraws with its checkbox
                // and highlight under MULTI_PICK.
                changeMode(FilePickerMode.MULTI_PICK);

                onFilePick(file, true);

                return true;
            }
        }
    }

    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    final class PickFileDialogListener implements DialogInterface.OnClickListener {
        private File file;

        PickFileDialogListener(File file) {
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The tapped file joins whatever is already in the set before the result is returned.
            pickedFilesAbsolutePathList.add(file.getAbsolutePath());

            returnPickedResult();
        }
    }
}
