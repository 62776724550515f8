/*
 * An ArrayAdapter of File that draws each picker row and reports checkbox changes back to the
 * listener. Each row shows the item's name, a checkbox only for plain files in MULTI_PICK mode,
 * and a highlight colour when the item is picked there. Folders get a folder icon, and files get a
 * preview from the injected PreviewHelper. The adapter keeps no pick state of its own: getView
 * asks the listener for it, and the activity must call setMode and then notify it whenever the
 * mode changes.
 */
package com.lanberix.streamline.ui.activity.file_picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.helper.PreviewHelper;
import com.lanberix.streamline.core.helper.PreviewHelperImpl;
import com.lanberix.streamline.utils.ViewUtils;

import java.io.File;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
final class FilePickerAdapter extends ArrayAdapter<File> {

    // Passed unchanged to PreviewHelper.showPreview with every file row.
    private String server;

    protected LayoutInflater inflater;
    protected PickEventsListener listener;
    protected FilePickerMode mode;
    protected int baseColor;
    protected int pressedColor;

    protected Drawable defaultFileDrawable;

    PreviewHelper previewHelper;

    public FilePickerAdapter(String server, Context context, PickEventsListener listener) {
        super(context, 0);

        this.server = server;
        this.listener = listener;

        mode = FilePickerMode.MULTI_PICK;

        // Background colours for rows that are not picked and rows that are picked in MULTI_PICK
        // mode.
        baseColor = context.getResources().getColor(R.color.screen_bg);
        pressedColor = context.getResources().getColor(R.color.pressed);

        inflater = LayoutInflater.from(context);

        // Fallback image given to the preview helper for files it does not preview.
        defaultFileDrawable = context.getResources().getDrawable(R.drawable.attachment_file_type_bg);

        previewHelper = DependencyInjector.getInstance(PreviewHelperImpl.class);
    }

    /**
     * Set picker editing mode.
     *
     * @param mode The picker editing mode to set.
     */
    public void setMode(FilePickerMode mode) {
        this.mode = mode;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        File item = getItem(position);

        ViewHolder holder;
        // Rows are reused: a new view is inflated only when none is recycled, and its child views
        // are cached in a ViewHolder tag.
        if (v == null) {
            v = inflater.inflate(R.layout.file_picker_item, null);

            holder = new ViewHolder();
            holder.checkBox = ViewUtils.getCheckbox(v, R.id.checkBox);
            holder.icon = ViewUtils.getImageView(v, R.id.icon);
            holder.name = ViewUtils.getTextView(v, R.id.name);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.name.setText(item.getName());

        boolean pickMode = mode == FilePickerMode.MULTI_PICK;
        // Directories never get a checkbox, in either mode.
        ViewUtils.setVisible(holder.checkBox, pickMode && !item.isDirectory());

        boolean pick = isPicked(item);
        // The old listener is detached before setChecked; otherwise, restoring the checked state
        // on a reused row would fire the previous item's listener and change its pick.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(pick);
        holder.checkBox.setOnCheckedChangeListener(new CheckChangedListener(item));

        // The highlight follows the pick state only in MULTI_PICK mode; in NAVIGATE every row uses
        // the base colour.
        if (pickMode && pick) {
            v.setBackgroundColor(pressedColor);
        } else {
            v.setBackgroundColor(baseColor);
        }

        if (item.isDirectory()) {
            holder.icon.setImageResource(R.drawable.folder);
        } else {
            previewHelper.showPreview(server, holder.icon, item, defaultFileDrawable);
        }

        return v;
    }

    /**
     * Return whether item picked.
     *
     * @param file The item to check
     * @return <code>true</code> if item picked otherwise - <code>false</code>.
     */
    protected boolean isPicked(File file) {
        // With no listener, nothing counts as picked.
        return listener != null && listener.isItemPicked(file);
    }

    static final class ViewHolder {
        CheckBox checkBox;

        ImageView icon;

        TextView name;
    }

    /**
     * The value change listener of item in list.
     */
    final class CheckChangedListener implements CheckBox.OnCheckedChangeListener {

        File file;

        public CheckChangedListener(File file) {
            this.file = file;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Passes the new checked state to the listener, which adds or removes the file's path
            // and redraws the list.
            if (listener != null) {
                listener.onItemCheckChanged(file, isChecked);
            }
        }
    }
}
