/*
 * Shows the log of toast messages kept by the toast provider, with each row's colour and icon set
 * by the message type. Loading runs through the ToastsGetter progress task, which fetches the list
 * in its background step and then builds a new adapter and attaches it to the list view. The
 * adapter field outlives the view, so when the view is recreated the existing adapter is
 * reattached instead of loading again. The refresh menu item starts a new load.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.entity.Toast;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ToastsLogFragment extends AboveFragment {

    protected ToastsAdapter adapter;

    public ToastsLogFragment() {
        super(ToastsLogFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.toasts_log);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.refresh;
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Every menu selection starts a reload; the selected item is not checked.
        log.toInfo("Refresh btn clicked");
        new ToastsGetter().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.toasts_log_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null adapter means no non-empty log has been loaded yet.
        if (adapter == null) {
            new ToastsGetter().execute();
        } else {
            ViewUtils.getListView(getView(), R.id.listView).setAdapter(adapter);
        }
    }


    final class ToastsAdapter extends ArrayAdapter<com.lanberix.streamline.core.entity.Toast> {

        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public ToastsAdapter() {
            // The resource id 0 is unused, because getView inflates the row layout itself.
            super(ToastsLogFragment.this.getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            com.lanberix.streamline.core.entity.Toast toast = getItem(position);
            // A row's views are looked up only when the row is newly inflated, and are kept in a
            // ViewHolder tag for recycled rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(ToastsLogFragment.this.getActivity()).inflate(R.layout.toasts_log_row, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.title = ViewUtils.getTextView(convertView, R.id.title);
                viewHolder.message = ViewUtils.getTextView(convertView, R.id.message);
                viewHolder.date = ViewUtils.getTextView(convertView, R.id.date);

                convertView.setTag(viewHolder);
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            setValues(convertView, viewHolder, toast);

            return convertView;
        }

        private void setValues(View convertView, ViewHolder viewHolder, com.lanberix.streamline.core.entity.Toast toast) {
            viewHolder.title.setText(toast.getTitle());
            viewHolder.message.setText(toast.getMessage());

            // Every branch sets both the background and the icon, so a recycled row never keeps
            // the previous entry's look. INFO and any unlisted type share the info background and
            // the success icon.
            switch (toast.getType()) {
                case INFO:
                    convertView.setBackgroundResource(R.drawable.toast_bg_info);
                    viewHolder.icon.setImageResource(R.drawable.toast_success);
                    break;
                case WARNING:
                    convertView.setBackgroundResource(R.drawable.toast_bg_warning);
                    viewHolder.icon.setImageResource(R.drawable.toast_warning);
                    break;
                case ERROR:
                    convertView.setBackgroundResource(R.drawable.toast_bg_error);
                    viewHolder.icon.setImageResource(R.drawable.toast_error);
                    break;
                default:
                    convertView.setBackgroundResource(R.drawable.toast_bg_info);
                    viewHolder.icon.setImageResource(R.drawable.toast_success);
            }

            // Year-month-day with 24-hour time down to the second.
            String date = sdf.format(new Date(toast.getDate()));
            viewHolder.date.setText(date);
        }

        final class ViewHolder {
            ImageView icon;
            TextView title, message, date;
        }
    }

    final class ToastsGetter extends ProgressTaskDialog {

        protected List<com.lanberix.streamline.core.entity.Toast> toasts;

        public ToastsGetter() {
            super(l10n.getStringFor(R.string.progress_getting_toasts_log));
        }

        @Override
        protected void doInBackground() throws StatusException {
            toasts = toastProvider.getToastsLog();
        }

        @Override
        public void onCompleted() {
            // An empty result only shows a warning. Any earlier adapter stays on the list, so a
            // refresh that finds nothing leaves the old entries visible.
            if (toasts.isEmpty()) {
                toastProvider.showWarning(l10n.getStringFor(R.string.toasts_log_empty_message));
            } else {
                // Each successful load builds a fresh adapter that replaces the one kept in the
                // field.
                adapter = new ToastsAdapter();
                for (com.lanberix.streamline.core.entity.Toast toast : toasts)
                    adapter.add(toast);

                ViewUtils.getListView(getView(), R.id.listView).setAdapter(adapter);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            // The failure is both logged and shown as an error toast.
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }
}
