package com.lanberix.streamline.ui.dialog;

import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a time; its value is a {@link Date}. The initial value is the current value
 * (a Date, Calendar or epoch milliseconds), or now. {@link DateDialogFragment} and
 * {@link TimeDialogFragment} show only one of the two pickers through {@link #getDialogType()};
 * the part not shown keeps the initial value's date or time.
 */
public class DateTimeDialogFragment extends SimpleDialogFragment {

    protected LinearLayout container;
    protected DatePicker datePicker;
    protected TimePicker timePicker;

    public DateTimeDialogFragment() {
        super(DateTimeDialogFragment.class);
    }

    protected DialogType getDialogType() {
        return DialogType.DATE_TIME;
    }

    protected Calendar getInitialCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (currentValue instanceof Date) {
            calendar.setTime((Date) currentValue);
        } else if (currentValue instanceof Calendar) {
            calendar.setTimeInMillis(((Calendar) currentValue).getTimeInMillis());
        } else if (currentValue instanceof Long) {
            calendar.setTimeInMillis((Long) currentValue);
        }
        return calendar;
    }

    @Override
    public View getContentView() {
        // Built once, so repeated calls keep the user's selection.
        if (container == null) {
            Calendar initial = getInitialCalendar();
            DialogType type = getDialogType();

            container = new LinearLayout(getActivity());
            container.setOrientation(LinearLayout.VERTICAL);

            if (type != DialogType.TIME) {
                datePicker = new DatePicker(getActivity());
                datePicker.setCalendarViewShown(false);
                datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                        initial.get(Calendar.DAY_OF_MONTH), null);
                container.addView(datePicker);
            }
            if (type != DialogType.DATE) {
                timePicker = new TimePicker(getActivity());
                timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getActivity()));
                timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));
                container.addView(timePicker);
            }
        }
        return container;
    }

    @Override
    protected Object getSelectedValue() {
        Calendar calendar = getInitialCalendar();
        if (datePicker != null) {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar.getTime();
    }

    @Override
    public void onDestroy() {
        container = null;
        datePicker = null;
        timePicker = null;
        super.onDestroy();
    }

    @Override
    protected void injectDependencies() {
    }
}
