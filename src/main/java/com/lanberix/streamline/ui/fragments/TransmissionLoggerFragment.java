/*
 * Lists every transmission log record from the database, newest first, and opens the details page
 * for a tapped record. The list view and adapter are built in onCreateView. onViewCreated then
 * runs LoadLogRecordsProcess, which queries and sorts all records in its background step and hands
 * the list to the adapter in onCompleted. Tapping a row passes that record's id, under the details
 * fragment's record-id key, to the navigation manager.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.entity.TransmissionLogRecord;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TransmissionLoggerFragment extends AboveFragment {
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    @Dependency
    NavigationManager navigationManager;

    protected ListView listViewLogs;
    protected TransmissionLogAdapter adapter;

    public TransmissionLoggerFragment() {
        super(TransmissionLoggerFragment.class);

    }

    @Override
    public String getTitle() {
        return "Transmission Logger";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewFragment = inflater.inflate(R.layout.transmission_log_fragment, null, false);

        adapter = new TransmissionLogAdapter(viewFragment.getContext());
        listViewLogs = ViewUtils.getListView(viewFragment, R.id.listView);
        listViewLogs.setAdapter(adapter);
        listViewLogs.setOnItemClickListener(new LogButtonClickListener());
        return viewFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        new LoadLogRecordsProcess().execute();
    }

    class LogButtonClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The bundle is sized for its single entry.
            Bundle bundle = new Bundle(1);
            bundle.putInt(TransmissionLogDetailsFragment.KEY_RECORD_ID, adapter.getItem(position).getId());
            NavigationPage navigationPage = new NavigationPage.Builder().setArguments(bundle).
                    buildForClass(TransmissionLogDetailsFragment.class);
            navigationManager.navigateTo(navigationPage);
        }

    }

    /**
     * Keeps its rows in its own records list rather than in ArrayAdapter's storage, so getCount,
     * getItem and isEmpty are overridden to read that list. The list starts empty, which gives
     * zero rows until a load completes.
     */
    class TransmissionLogAdapter extends ArrayAdapter<TransmissionLogRecord> {
        List<TransmissionLogRecord> records = Collections.emptyList();


        public TransmissionLogAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Replaces the list without notifying the view; the caller must call notifyDataSetChanged
         * afterwards, as onCompleted does.
         */
        public void setRecords(List<TransmissionLogRecord> records) {
            this.records = records;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.transmission_log_record, null, false);
            }
            ViewUtils.getTextView(convertView, R.id.command).setText(records.get(position).getCommandName());
            Date date = records.get(position).getDate();
            // Month-day and time down to the second, with no year; a new formatter is made for
            // each row drawn.
            ViewUtils.getTextView(convertView, R.id.time).setText(new SimpleDateFormat("MM-dd HH:mm:ss").format(date));
            return convertView;
        }


        @Override
        public TransmissionLogRecord getItem(int position) {
            return records.get(position);
        }

        @Override
        public boolean isEmpty() {
            return records.isEmpty();
        }
    }


    class LoadLogRecordsProcess extends ProgressTaskDialog {

        /**
         * Written in doInBackground and read in onCompleted; volatile makes the written list
         * visible to whichever thread reads it.
         */
        private volatile List<TransmissionLogRecord> loadedRecords;

        public LoadLogRecordsProcess() {
            super(TransmissionLoggerFragment.this.l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            try {
                List<TransmissionLogRecord> list = dbManager.getDao(TransmissionLogRecord.class).queryForAll();
                // newest records first
                Collections.sort(list, new Comparator<TransmissionLogRecord>() {
                    @Override
                    public int compare(TransmissionLogRecord first, TransmissionLogRecord second) {
                        // Comparing the second record to the first reverses the order, so a record
                        // at 11:00 sorts before one at 10:00.
                        return second.getDate().compareTo(first.getDate());
                    }
                });
                loadedRecords = list;

            } catch (SQLException e) {
                // A database failure becomes a StatusException carrying the SQLException's text,
                // which onInterrupted shows as an error toast.
                throw new StatusException(e.toString());
            }
        }

        @Override
        public void onCompleted() {
            // Swapping in the loaded list and then notifying makes the list view redraw with the
            // new row count.
            adapter.setRecords(loadedRecords);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

}
