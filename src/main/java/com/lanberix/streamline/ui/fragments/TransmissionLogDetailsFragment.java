/*
 * Shows the details of one transmission log record as HTML in a web page fragment. Once the view
 * exists, LoadHtmlContent reads the record id from the arguments and fetches the record from the
 * database in its background step. onCompleted then renders the record's generated HTML, or an
 * error message if the query failed.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.entity.TransmissionLogRecord;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;

import java.sql.SQLException;

public class TransmissionLogDetailsFragment extends BaseWebFragment {

    public static final String KEY_RECORD_ID = "record_id";

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    public TransmissionLogDetailsFragment() {
        super(TransmissionLogDetailsFragment.class);
    }

    @Override
    public String getTitle() {
        return "Log record details";
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new LoadHtmlContent().execute();
    }

    class LoadHtmlContent extends ProgressTaskDialog {
        TransmissionLogRecord record = null;
        boolean queryFailed = false;

        public LoadHtmlContent() {
            super("Please wait! ");
        }

        @Override
        protected void doInBackground() throws StatusException {
            // getInt returns 0 when the key is missing, so the lookup then runs for id 0.
            int id = getArguments().getInt(KEY_RECORD_ID);
            try {
                record = dbManager.getDao(TransmissionLogRecord.class).queryForId(id);
            } catch (SQLException e) {
                log.toError(e);
                queryFailed = true;
            }
        }

        @Override
        public void onCompleted() {
            // Null when no row has this id or the query failed. When no row has this id the page
            // is left without content; when the query failed an error message is shown.
            if(record!= null){
                String content = record.generateHTML();
                setHTMLContent(content);
            } else if (queryFailed) {
                setHTMLContent("<p>Failed to load the log record.</p>");
            }
        }

        @Override
        public void onInterrupted(StatusException exception) {
        }
    }
}
