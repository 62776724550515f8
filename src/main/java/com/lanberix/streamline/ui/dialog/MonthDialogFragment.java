/*
 * Builds a month-and-year picker dialog from a stock DatePicker and returns the chosen month as a
 * Date. getContentView creates the picker once and then, through reflection on platform internals,
 * recolours the picker text, swaps the divider drawables and hides the day column. Each styling
 * step catches and logs its own failures, so on a platform whose internals differ the picker still
 * works with default looks. getSelectedValue reads only the month and year from the shared
 * datePicker field.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Simple dialog fragment that shows month selection and lets user to select any month. The value of
 * this dialog is Date object
 */
public class MonthDialogFragment extends SimpleDialogFragment {

    protected DatePicker datePicker;

    public MonthDialogFragment() {
        super(MonthDialogFragment.class);
    }

    @Override
    protected Object getSelectedValue() {
        // The current time seeds the calendar, so the hour, minute and second of the returned Date
        // are those of the moment of the call.
        Calendar calendar = Calendar.getInstance();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        // The day is pinned to 1 so the result is always the first of the chosen month and cannot
        // roll over: on the 31st, picking February would otherwise resolve to a March date.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        return calendar.getTime();
    }

    @Override
    public View getContentView() {
        // The picker is built and styled only once and then reused, so later calls return the same
        // view with its selection kept.
        if (datePicker == null) {
            datePicker = new DatePicker(getActivity());

            trySetTextColor();
            trySetDividerColor();
            tryHideDayView();

            // setCalendarViewShown exists only from Honeycomb on, so the guard keeps older
            // platforms from calling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePicker.setCalendarViewShown(false);
            }
        }

        return datePicker;
    }

    protected void trySetTextColor() {
        log.toTrace("Try set text color");

        try {
            // The month, year and day spinners are looked up by platform resource ids. One try
            // block covers all three, so a failure on the month stops the year and day from being
            // recoloured.
            int id = Resources.getSystem().getIdentifier("month", "id", "android");
            ViewGroup childPicker = ViewUtils.getViewGroup(datePicker, id);
            changeTextColor(childPicker);

            id = Resources.getSystem().getIdentifier("year", "id", "android");
            childPicker = ViewUtils.getViewGroup(datePicker, id);
            changeTextColor(childPicker);

            id = Resources.getSystem().getIdentifier("day", "id", "android");
            childPicker = ViewUtils.getViewGroup(datePicker, id);
            changeTextColor(childPicker);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    protected void changeTextColor(ViewGroup childPicker) {
        // more 'cool blue' color scheme
        int color = getResources().getColor(R.color.blue);

        // Only EditText children trigger the recolour, and a reflection failure is logged per
        // child, so the loop goes on to the next child.
        for (int j = 0, i = childPicker.getChildCount(); j < i; j++) {
            View view = childPicker.getChildAt(j);

            if (view instanceof EditText) {
                try {
                    // mSelectorWheelPaint is the picker's private paint, read reflectively, while
                    // setTextColor covers the EditText that shows the value. invalidate forces a
                    // redraw with the new colour.
                    Field selectorWheelPaintField = childPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(childPicker)).setColor(color);
                    ((EditText) view).setTextColor(color);
                    childPicker.invalidate();
                } catch (Exception e) {
                    log.toError(e);
                }
            }
        }
    }

    /**
     * Try to set divider colors
     */
    protected void trySetDividerColor() {
        log.toTrace("Try set divider color");

        try {
            // The ids come from the hidden internal R$id class through reflection, unlike the
            // getIdentifier lookup in trySetTextColor.
            Class<?> internalRID = Class.forName("com.android.internal.R$id");
            // field to obtain the id from the R.Java class
            Field month = internalRID.getField("month");
            // field instance
            NumberPicker npMonth = (NumberPicker) datePicker.findViewById(month.getInt(null));

            npMonth.getClass().getDeclaredFields();

            Field day = internalRID.getField("day");
            // field instance
            NumberPicker npDay = (NumberPicker) datePicker.findViewById(day.getInt(null));
            // field to obtain the id from the R.Java class
            Field year = internalRID.getField("year");
            // field instance
            NumberPicker npYear = (NumberPicker) datePicker.findViewById(year.getInt(null));

            // grab divider field
            Field field = Class.forName("android.widget.NumberPicker").getDeclaredField("mSelectionDivider");
            // set read access to the field that reveals it
            field.setAccessible(true);
            // One drawable instance is shared by all three pickers. If setting it on a later
            // picker throws, the earlier ones keep the new divider.
            Drawable drawable = getResources().getDrawable(R.drawable.month_picker_divider);
            // attempt to set the value in the "divider" field
            field.set(npMonth, drawable);

            // attempt to set the value in the "divider" field
            field.set(npDay, drawable);

            // attempt to set the value in the "divider" field
            field.set(npYear, drawable);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * Try to hide DAY view
     */
    protected void tryHideDayView() {
        log.toTrace("Try hide day view");

        try {
            // getDeclaredFields sees only fields declared on the picker's own class. Both names
            // are matched so the day column is hidden under either field name.
            Field[] f = datePicker.getClass().getDeclaredFields();

            for (Field field : f) {
                String name = field.getName();

                if (name.equals("mDayPicker") || name.equals("mDaySpinner")) {
                    field.setAccessible(true);
                    Object dayPicker = field.get(datePicker);

                    ViewUtils.setVisible((View) dayPicker, false);
                }
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    protected void injectDependencies() {
    }
}
