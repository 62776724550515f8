/*
 * Base for fragments that show a table of key/value rows refreshed on a timer. A Handler created
 * in the constructor runs UpdateAction, which calls the subclass's updateTable and reposts itself
 * after updatePeriod milliseconds while that period is positive. Updates are posted when the view
 * is created and in onStart, and they stop in onStop. Subclasses build rows with makeRowView and
 * place them either in the table that clearTable empties or in the separate additional panel.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.ViewUtils;

public abstract class TableInformationFragment extends AboveFragment {
    /**
     * Thirty seconds, in milliseconds.
     */
    protected static final int DEFAULT_UPDATE_PERIOD = 30_000;

    /**
     * Zero or less means updateTable runs once for each start and is not rescheduled.
     */
    protected int updatePeriod; //milliseconds

    Handler mHandler;
    UpdateAction mUpdateAction;
    private LinearLayout table;
    private LinearLayout additionalPanel;


    protected <T extends BaseFragment> TableInformationFragment(Class<T> tClazz) {
        this(tClazz, DEFAULT_UPDATE_PERIOD);
    }

    protected <T extends BaseFragment> TableInformationFragment(Class<T> tClazz, int updatesPeriod) {
        super(tClazz);
        updatePeriod = updatesPeriod;
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // and updateTable changes views on that thread.
        mHandler = new Handler();
        mUpdateAction = new UpdateAction();
    }

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View view = i.inflate(R.layout.table_information_fragment, null);
        table = ViewUtils.getLinearLayout(view, R.id.tableInfo);
        additionalPanel = ViewUtils.getLinearLayout(view, R.id.additionalPanel);
        return view;
    }

    @Override public void onStart() {
        super.onStart();
        // Drop any update already posted so only one repeating chain runs.
        stopInfoUpdates();
        startInfoUpdates();
    }

    @Override public void onStop() {
        super.onStop();
        // Removing the pending callback ends the chain, since reposting happens only inside run.
        stopInfoUpdates();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startInfoUpdates();
    }

    private void stopInfoUpdates() {
        mHandler.removeCallbacks(mUpdateAction);
    }

    private void startInfoUpdates() {
        mHandler.post(mUpdateAction);
    }

    protected View makeRowView(String key, Object value){
        return makeRowView(key, value, true);
    }

    /**
     * value must be non-null because toString is called on it. Pass false for needDivider to hide
     * the divider on the last row of a group.
     */
    protected View makeRowView(String key, Object value, boolean needDivider){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rowView = makeRowView(inflater);
        TextView textView = ViewUtils.getTextView(rowView, R.id.key);
        textView.setText(key);
        textView = ViewUtils.getTextView(rowView, R.id.value);
        textView.setText(value.toString());
        if (!needDivider){
            ViewUtils.setVisible(ViewUtils.getSimpleView(rowView, R.id.divider), false);
        }
        return rowView;
    }

    /**
     * Subclasses can override this to inflate a different row layout that keeps the key, value and
     * divider ids.
     */
    protected View makeRowView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.info_table_row, null);
    }

    protected void addToContent(View rowView) {
        table.addView(rowView);
    }

    /**
     * The additional panel is outside the table, so clearTable never removes what is added here.
     */
    protected void addAfterTable(View view) {
        additionalPanel.addView(view);
    }

    protected void clearTable() {
        table.removeAllViews();
    }

    protected abstract void updateTable();

    protected class UpdateAction implements Runnable {
        @Override public void run() {
            updateTable();
            if (updatePeriod > 0) {
                // The same UpdateAction instance reposts itself, which is what lets
                // removeCallbacks cancel it. With 30000 the table refreshes at once and then every
                // 30 seconds.
                mHandler.postDelayed(mUpdateAction, updatePeriod);
            }
        }
    }
}
