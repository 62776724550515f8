/*
 * Read-only dialog that lists key and value rows in insertion order. The Builder gathers the
 * title, rows, button settings and listener, then copies the ones that are set into a fresh
 * instance from makeNewInstance. getContentView inflates a new table from the map on every call.
 * An instance recreated by the system dismisses itself in onCreate.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDialogFragment extends CustomViewDialogFragment {

    /**
     * Insertion order fixes the row order. A repeated key replaces its value but keeps its first
     * position.
     */
    protected Map<String, String> keyValuePairs = new LinkedHashMap<>();

    /**
     * Table from the most recent getContentView call; getFocusedView reuses it.
     */
    private View contentView;

    /**
     * Instances are created through Builder.makeNewInstance(). Public for the system, which
     * recreates a shown dialog with its activity; onCreate closes such a dialog.
     */
    public TableDialogFragment() {
        super(TableDialogFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restore of an activity other than
        // MainActivity, which restores no fragments): rows and listener are gone and no queue of
        // the dialog provider holds this dialog, so it closes at once.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Rows added after the view is built appear only when getContentView is called again.
     */
    public void addKeyValue(String key, String value) {
        keyValuePairs.put(key, value);
    }

    /**
     * Protected, so outside code sets button texts through the Builder.
     */
    protected void setPositiveButtonText(String _positiveButton) {
        positiveButtonText = _positiveButton;
    }

    protected void setNegativeButtonText(String _negativeButton) {
        negativeButtonText = _negativeButton;
    }

    protected void setNegativeButtonImageResource(int _negativeButtonImage) {
        negativeButtonImageResource = _negativeButtonImage;
    }

    /**
     * Stores the listener in onButtonListener, the field that holds callbacks for all dialog
     * buttons.
     */
    protected void setOnPositiveButtonListener(OnButtonListener _listener) {
        onButtonListener = _listener;
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    protected void injectDependencies() {
        // not using dependencies
    }

    @Override
    public View getFocusedView() {
        // Builds the table only if no content view exists yet.
        return contentView != null ? contentView : getContentView();
    }

    /**
     * Inflates a new table on every call and replaces contentView. Earlier tables are not reused.
     */
    @Override
    public View getContentView() {
        // The Context comes from the injector rather than from the hosting activity.
        Context context = DependencyInjector.getInstance(Context.class);
        LayoutInflater inflater = LayoutInflater.from(context);
        TableLayout table = (TableLayout) inflater.inflate(R.layout.table, null);
        for (String key : keyValuePairs.keySet()) {
            TableRow row = (TableRow) inflater.inflate(R.layout.table_row, null);
            TextView textViewKey = ViewUtils.getTextView(row, R.id.key);
            TextView textViewValue = ViewUtils.getTextView(row, R.id.value);
            textViewKey.setText(key);
            textViewValue.setText(keyValuePairs.get(key));
            table.addView(row);
        }

        contentView = table;
        return table;
    }

    public static class Builder {

        protected String title;
        protected Map<String, String> keyValuePairs = new LinkedHashMap<>();
        protected String positiveButtonText;
        protected String negativeButtonText;
        protected int negativeButtonImageResource;
        protected OnButtonListener listener;


        public Builder setTitle(String _title) {
            title = _title;
            return this;
        }

        public Builder addKeyValue(String key, String value) {
            keyValuePairs.put(key, value);
            return this;
        }

        /**
         * A null map is ignored, and keys already present take the map's values.
         */
        public Builder addAll(Map<String, String> map) {
            if (map != null) {
                keyValuePairs.putAll(map);
            }
            return this;
        }

        public Builder makePositiveButton(String _positiveButtonText) {
            positiveButtonText = _positiveButtonText;
            return this;
        }

        public Builder makeNegativeButton(String _negativeButtonText) {
            negativeButtonText = _negativeButtonText;
            return this;
        }

        public Builder makeNegativeButton(int _negativeButtonImage) {
            negativeButtonImageResource = _negativeButtonImage;
            return this;
        }

        public Builder setOnButtonListener(OnButtonListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * An empty title or button text is skipped, so the dialog keeps its own default. The
         * negative image is always copied, as 0 when unset, and the listener is set only when
         * non-null.
         */
        public TableDialogFragment build() {
            TableDialogFragment dialogFragment = makeNewInstance();
            if (!TextUtils.isEmpty(title)) {
                dialogFragment.setTitle(title);
            }
            for (String key : keyValuePairs.keySet()) {
                dialogFragment.addKeyValue(key, keyValuePairs.get(key));
            }
            if (!TextUtils.isEmpty(positiveButtonText)) {
                dialogFragment.setPositiveButtonText(positiveButtonText);
            }
            if (!TextUtils.isEmpty(negativeButtonText)) {
                dialogFragment.setNegativeButtonText(negativeButtonText);
            }
            dialogFragment.setNegativeButtonImageResource(negativeButtonImageResource);
            if (listener != null) {
                dialogFragment.setOnPositiveButtonListener(listener);
            }

            return dialogFragment;
        }

        /**
         * Hook for builder subclasses to build a TableDialogFragment subclass; build then
         * configures whatever it returns.
         */
        protected TableDialogFragment makeNewInstance() {
            return new TableDialogFragment();
        }
    }
}
