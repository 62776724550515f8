/*
 * Shows the past values of one item as a scrolling list, with each row giving a date, a time, the
 * value and a report id. The date header appears only where the calendar day changes from the row
 * above. The list is filled from the values given to setOldValues, so that setter must be called
 * before the content view is built.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.OldFlexValue;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FlexValueShowHistoryDialog extends CustomViewDialogFragment {

	/**
	 * Dates and times are formatted with the default locale and time zone, as are the day
	 * comparisons in isSameDate.
	 */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

	protected List<OldFlexValue> oldValues;
	protected String flexObjectName;

	public FlexValueShowHistoryDialog() {
		super(FlexValueShowHistoryDialog.class);
	}

	public void setOldValues(List<OldFlexValue> oldValues) {
		this.oldValues = oldValues;
	}

	public void setFlexObjectName(String flexObjectName) {
		this.flexObjectName = flexObjectName;
	}

	@Override
	public boolean needToShowKeyBoard() {
		return false;
	}

	@Override
	protected void injectDependencies() {

	}

	@Override
	public View getFocusedView() {
		// Gives initial focus to the positive button, because this dialog has nothing to type
		// into.
		return getPositiveButton();
	}

	@Override
	public View getContentView() {
		View showHistoryView = getActivity().getLayoutInflater().inflate(R.layout.show_history_dialog, null, false);
		ListView listView = (ListView) showHistoryView.findViewById(R.id.listView);

		OldValueAdapter adapter = new OldValueAdapter(getActivity());
		// Adds the values in list order. That order decides where the date headers fall, since
		// each row is compared only with the row just before it.
		for(OldFlexValue value : oldValues) {
			adapter.add(value);
		}
		listView.setAdapter(adapter);
		return showHistoryView;
	}

	private class OldValueAdapter extends ArrayAdapter<OldFlexValue> {

		public OldValueAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OldFlexValue oldFlexValue = getItem(position);

			LayoutInflater controlInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;

			if(convertView == null) {
				convertView = controlInflater.inflate(R.layout.event_history_item, null);
				holder = new ViewHolder();

				holder.dateBlock = ViewUtils.getRelativeLayout(convertView, R.id.dateWrapper);
				holder.date = ViewUtils.getTextView(convertView, R.id.date);
				holder.time = ViewUtils.getTextView(convertView, R.id.time);
				holder.value = ViewUtils.getTextView(convertView, R.id.value);
				holder.id = ViewUtils.getTextView(convertView, R.id.id);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ViewUtils.setVisible(holder.dateBlock, needBeDateVisible(oldFlexValue, position));
			holder.date.setText(DATE_FORMAT.format(oldFlexValue.getDateReport()));
			holder.time.setText(TIME_FORMAT.format(oldFlexValue.getDateReport()));
			String value = oldFlexValue.getValue();
			if(value != null) {
				holder.value.setText(value);
			} else {
				holder.value.setText("");
			}
			holder.id.setText(String.valueOf(oldFlexValue.getReportID()));
			return convertView;
		}

		/**
		 * Row 0 always shows its date. Later rows show it only when their day differs from the row
		 * above. For example, rows at 09:00 and 17:00 on the same day give visible then hidden,
		 * while 23:50 followed by 00:10 the next day shows both headers.
		 */
		private boolean needBeDateVisible(OldFlexValue currentValue, int position) {
			boolean result;
			if(position == 0) {
				result = true;
			} else {
				OldFlexValue previousValue = getItem(position - 1);
				result = !isSameDate(previousValue.getDateReport(), currentValue.getDateReport());
			}
			return result;
		}

		/**
		 * Two instants count as the same date when both the year and the day-of-year match. Hours
		 * and minutes are ignored.
		 */
		private boolean isSameDate(Date date1, Date date2) {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			cal1.setTime(date1);
			cal2.setTime(date2);
			return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
		}

		private class ViewHolder {
			public TextView date;
			public TextView time;
			public TextView value;
			public TextView id;
			public RelativeLayout dateBlock;
		}
	}
}
