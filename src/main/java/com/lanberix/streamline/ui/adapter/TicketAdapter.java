/*
 * Renders each field of a ticket template as a row with a title, a value and a check mark. getView
 * resets the colours on every bind, because a recycled row may still carry a mandatory field's
 * colour, and then calls setValues to format the value by field type. For folders the check mark
 * follows isFilled(); for every other field it shows when the value text is non-blank after
 * trimming. setValues can also write a parsed Date back into a date or time field, so binding a
 * row can change the underlying field.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexSubSystem;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TicketAdapter extends FlexObjectRowViewDecorator {
    public TicketAdapter(Context context, List<FlexBase> content) {
        super(context, content);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FlexBase flex = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ticket_details_item, null);
            holder = new ViewHolder();
            holder.title = ViewUtils.getTextView(convertView, R.id.title);
            holder.value = ViewUtils.getTextView(convertView, R.id.value);
            holder.check = ViewUtils.getImageView(convertView, R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The default colours are set on every bind, then the title is switched to brown for
        // mandatory fields; without the reset, a reused row would keep the previous field's
        // colours.
        ViewUtils.setTextColor(holder.title, R.color.blue);
        ViewUtils.setTextColor(holder.value, R.color.brown_light);
        if (flex.isMandatory()) {
            ViewUtils.setTextColor(holder.title, R.color.brown);
        }

        setValues(holder, flex);

        // The check mark is decided after setValues, because for non-folder fields it reads the
        // text that setValues just wrote.
        if (flex.getType() == FlexType.SET) {
            ViewUtils.setVisible(holder.check, ((FlexFolder) flex).isFilled());
        } else {
            String value = holder.value.getText().toString().trim();
            ViewUtils.setVisible(holder.check, !TextUtils.isEmpty(value));
        }

        return convertView;
    }

    /**
     * The value starts as "", so a null value, an unselected variant or an unparseable date shows
     * an empty value and hides the check mark. Single values use 20sp text. Folders use 15sp and
     * the folder colour, which overrides the value colour set in getView because setValues runs
     * later.
     */
    protected void setValues(ViewHolder holder, FlexBase flex) {
        holder.title.setText(flex.getName());

        String value = "";
        if (flex.getType() != FlexType.SET) {
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);


            Object v = ((FlexValue) flex).getValue();

            if (v != null) {
                if (flex.getType() == FlexType.CHECK) {
                    // parseBoolean is true only for "true", ignoring case, so any other text, such
                    // as "yes", shows the not-OK string.
                    boolean isTrue = Boolean.parseBoolean(v.toString());
                    if (isTrue) {
                        value = l10n.getStringFor(R.string.ok);
                    } else {
                        value = l10n.getStringFor(R.string.not_ok);
                    }
                } else if (flex.getType() == FlexType.NUMERIC
                        || flex.getType() == FlexType.TEXT
                        || flex.getType() == FlexType.MEDIA) {
                    value = v.toString();
                } else if (flex.getType() == FlexType.ENUM
                        || flex.getType() == FlexType.PRIORITY) {
                    FlexVariant fv = (FlexVariant) flex;
                    if (fv.hasSelectedVariant()) {
                        value = fv.getSelectedValue().getValueFromString();
                    }
                } else if (flex.getType() == FlexType.SUBSYSTEM) {
                    FlexSubSystem subSystem = (FlexSubSystem) flex;
                    if (subSystem.hasSelectedVariant()) {
                        value = subSystem.getSelectedValue().getValueFromString();
                    }
                } else if (flex.getType() == FlexType.DATE) {
                    // A non-Date value is parsed as day-month-year with UK rules; if parsing
                    // fails, v stays a string and nothing is shown.
                    if (!(v instanceof Date)) {
                        String value_s = v.toString();
                        try {
                            v = new SimpleDateFormat("dd-MM-yyyy", Locale.UK).parse(value_s);
                        } catch (ParseException ignored) {
                        }
                    }
                    // A successful parse is stored back into the field, so later binds get a Date
                    // and skip parsing.
                    if (v instanceof Date) {
                        ((FlexValue) flex).setValue(v);
                        value = TEMPLATE_DATE_FORMAT.format((Date) v);
                    }
                } else if (flex.getType() == FlexType.TIME) {
                    // The time is parsed and displayed with the same TEMPLATE_TIME_FORMAT, so it
                    // reads back in the pattern it was parsed with.
                    if (!(v instanceof Date)) {
                        String value_s = v.toString();
                        try {
                            v = TEMPLATE_TIME_FORMAT.parse(value_s);
                        } catch (ParseException ignored) {
                        }
                    }
                    if (v instanceof Date) {
                        ((FlexValue) flex).setValue(v);
                        value = TEMPLATE_TIME_FORMAT.format((Date) v);
                    }
                }
            }
        } else {
            // The folder's summary text is built from the describer of the folder's own template
            // content.
            FlexFolder folder = (FlexFolder) flex;
            TemplateDescriber describer = Template.getDescriber(folder);
            value = makeFolderValueText(folder, describer);
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            holder.value.setTextColor(getContext().getResources().getColor(R.color.cl_item_folder_details));
        }

        holder.value.setText(value);
    }

    /**
     * Holder for a field row's views, kept in the row's tag.
     */
    static final class ViewHolder {
        TextView title;
        TextView value;
        ImageView check;
    }
}
