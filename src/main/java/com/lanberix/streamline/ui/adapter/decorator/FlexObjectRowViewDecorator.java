/*
 * Binds a list of checklist entries to list rows. Each row shows the entry's name and a value text
 * worked out from its type, and for folders a mandatory-progress summary coloured by completion.
 * getView builds a row or reuses one, keeping its views in a CheckListItemViewHolder stored as the
 * row's tag, then fills the values and hands the holder the item, view type and localisation
 * provider so it can set its own state. Listeners and skip availability are set on the adapter by
 * the setters and copied onto row views inside getView. Click listeners are attached only when a
 * row is first built, so they must be set before rows are drawn. Folder text and colour both come
 * from the folder's TemplateDescriber.
 */
package com.lanberix.streamline.ui.adapter.decorator;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexSubSystem;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.ui.adapter.viewholder.CheckListItemViewHolder;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FlexObjectRowViewDecorator extends ArrayAdapter<FlexBase> {
    /**
     * Passed unchanged to the holder's updateState on every bind; defaults to no restrictions.
     */
    protected ViewType viewType = ViewType.NO_RESTRICTIONS;
    protected View.OnClickListener itemClickListener;
    protected View.OnLongClickListener itemLongClickListener;
    protected View.OnClickListener contextClickListener;
    /**
     * Stays null unless set; while null, getView leaves each holder's own skip availability
     * untouched.
     */
    protected CheckListItemViewHolder.SkipAvailability skipAvailability;
    /**
     * Read in setValues and applied through expandTitle on every bind.
     */
    protected boolean expandedTitles;
    /**
     * The annotation names the implementation class; the constructor passes this adapter to
     * DependencyInjector before any row is built, and every label and folder summary text is read
     * through this provider.
     */
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    /**
     * Output pattern for DATE values, day first, with a fixed UK locale rather than the device
     * default.
     */
    protected SimpleDateFormat TEMPLATE_DATE_FORMAT = new SimpleDateFormat(
            "dd-MM-yyyy", Locale.UK);
    protected SimpleDateFormat TEMPLATE_TIME_FORMAT = new SimpleDateFormat(
            "HH:mm", Locale.UK);

    public FlexObjectRowViewDecorator(Context context, List<FlexBase> objects) {
        // Resource id 0 because getView inflates its own layout instead of relying on
        // ArrayAdapter's default text view.
        super(context, 0, objects);
        DependencyInjector.injectDependency(this);
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setContextClickListener(View.OnClickListener contextClickListener) {
        this.contextClickListener = contextClickListener;
    }

    public void setSkipAvailability(CheckListItemViewHolder.SkipAvailability skipAvailability) {
        this.skipAvailability = skipAvailability;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final FlexBase item = getItem(i);
        // A null view means there is nothing to reuse, so the row is inflated, its holder built
        // and its listeners attached once; reused rows keep the listeners they were given when
        // first built.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout root's layout parameters are not resolved
            // against the list here.
            view = inflater.inflate(R.layout.flex_object_row_item, null, false);
            final CheckListItemViewHolder viewHolder = new CheckListItemViewHolder();
            initViews(viewHolder, view);

            // The tag is how reused rows find their holder again.
            view.setTag(viewHolder);

            // All seven context buttons share one listener, which has to tell them apart by the
            // view it receives.
            viewHolder.buttonBarcode.setOnClickListener(contextClickListener);
            viewHolder.buttonComments.setOnClickListener(contextClickListener);
            viewHolder.buttonSkip.setOnClickListener(contextClickListener);
            viewHolder.buttonVideo.setOnClickListener(contextClickListener);
            viewHolder.buttonPhoto.setOnClickListener(contextClickListener);
            viewHolder.buttonAudio.setOnClickListener(contextClickListener);
            viewHolder.buttonHistory.setOnClickListener(contextClickListener);

            viewHolder.row.setOnClickListener(itemClickListener);

            viewHolder.row.setOnLongClickListener(itemLongClickListener);
        }
        // Both new and reused rows reach this point, so everything below runs on every bind.
        final CheckListItemViewHolder viewHolder = (CheckListItemViewHolder) view.getTag();
        if (skipAvailability != null) {
            viewHolder.setSkipAvailability(skipAvailability);
        }
        setValues(viewHolder, item);
        viewHolder.updateState(item, viewType, l10n, getContext());

        // Only folders (SET) get a value colour here: green when their describer reports
        // completion, otherwise the folder-details colour.
        if (item.getType() == FlexType.SET) {
                TemplateDescriber describer = Template.getDescriber((FlexFolder) item);
                viewHolder.value.setTextColor(getFolderValueColor(describer));
        }

        return view;
    }

    /**
     * Called only when a row is first inflated; it looks up each child view once and stores it on
     * the holder, and subclasses call it before adding their own views.
     */
    protected void initViews(CheckListItemViewHolder viewHolder, View view) {
        viewHolder.root = view;
        viewHolder.main = ViewUtils.getSimpleView(view, R.id.main);
        viewHolder.divider = ViewUtils.getSimpleView(view, R.id.divider);

        viewHolder.front = ViewUtils.getRelativeLayout(view, R.id.front);
        viewHolder.row = ViewUtils.getRelativeLayout(view, R.id.row);
        viewHolder.hook = ViewUtils.getRelativeLayout(view, R.id.hook);
        viewHolder.folder = ViewUtils.getImageView(view, R.id.iconFolder);
        viewHolder.check = ViewUtils.getImageView(view, R.id.iconCompleted);
        viewHolder.locked = ViewUtils.getImageView(view, R.id.iconLocked);
        viewHolder.na = ViewUtils.getImageView(view, R.id.iconSkip);
        viewHolder.title = ViewUtils.getTextView(view, R.id.title);
        viewHolder.value = ViewUtils.getTextView(view, R.id.value);
        viewHolder.photo = ViewUtils.getImageView(view, R.id.iconAttrPhoto);
        viewHolder.photoAsValue = ViewUtils.getImageView(view, R.id.photoAsValue);
        viewHolder.video = ViewUtils.getImageView(view, R.id.iconAttrVideo);
        viewHolder.audio = ViewUtils.getImageView(view, R.id.iconAttrAudio);
        viewHolder.comment = ViewUtils.getImageView(view, R.id.iconAttrComment);

        viewHolder.buttonComments = ViewUtils.getTextView(view, R.id.buttonComments);
        viewHolder.buttonAudio = ViewUtils.getTextView(view, R.id.buttonAudio);
        viewHolder.buttonPhoto = ViewUtils.getTextView(view, R.id.buttonPhoto);
        viewHolder.buttonVideo = ViewUtils.getTextView(view, R.id.buttonVideo);
        viewHolder.buttonHistory = ViewUtils.getTextView(view, R.id.buttonHistory);
        viewHolder.buttonSkip = ViewUtils.getTextView(view, R.id.buttonSkip);
        viewHolder.buttonBarcode = ViewUtils.getTextView(view, R.id.buttonBarcode);

        viewHolder.noOptions = ViewUtils.getTextView(view, R.id.noOptions);
        // The arrow ring is kept as a plain View, unlike its neighbours, which are fetched through
        // typed helpers.
        viewHolder.arrowRing = view.findViewById(R.id.arrow_ring);
        viewHolder.arrow = ViewUtils.getImageView(view, R.id.arrow);

        viewHolder.hole = ViewUtils.getHoleView(view, R.id.hole);
    }

    /**
     * The value starts empty, so a null stored value, a failed date parse, an unselected variant
     * or an unlisted type all show blank text.
     */
    protected void setValues(CheckListItemViewHolder viewHolder, FlexBase item) {
        String value = "";
        viewHolder.title.setText(item.getName());

        // Every non-SET item is cast to FlexValue, so each such type must be a FlexValue subclass.
        if (item.getType() != FlexType.SET) {
            viewHolder.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            Object flexValue = ((FlexValue) item).getValue();
            if (flexValue != null) {
                if (item.getType() == FlexType.CHECK) {
                    // parseBoolean ignores case and treats anything but "true" as false, so "TRUE"
                    // shows ok while "yes" or "1" shows not ok.
                    if (Boolean.parseBoolean(flexValue.toString())) {
                        value = l10n.getStringFor(R.string.ok);
                    } else {
                        value = l10n.getStringFor(R.string.not_ok);
                    }
                } else if (item.getType() == FlexType.NUMERIC ||
                        item.getType() == FlexType.TEXT ||
                        item.getType() == FlexType.MEDIA) {
                    value = flexValue.toString();
                } else if (item.getType() == FlexType.ENUM ||
                        item.getType() == FlexType.PRIORITY ||
                        item.getType() == FlexType.INVENTORY_ENUM) {

                    // Items of these three types must also implement
                    // VariantDialogFragment.VariantGroup, or this cast fails.
                    VariantDialogFragment.VariantGroup enumFlexObject =
                            (VariantDialogFragment.VariantGroup) item;

                    if (enumFlexObject.hasSelectedVariant()) {
                        value = enumFlexObject.getSelectedValue().getValueFromString();
                    }
                } else if (item.getType() == FlexType.SUBSYSTEM) {
                    FlexSubSystem flexSubSystem = (FlexSubSystem) item;

                    if (flexSubSystem.hasSelectedVariant()) {
                        value = flexSubSystem.getSelectedValue().getValueFromString();
                    }
                } else if (item.getType() == FlexType.DATE) {
                    // a stored value may still be an ISO date string; parse and store it back as a Date
                    if (!(flexValue instanceof Date)) {
                        String stringDate = flexValue.toString();

                        try {
                            // Parses year-month-day with the device default locale; a string not
                            // in that order fails to parse.
                            flexValue = new SimpleDateFormat("yyyy-MM-dd").parse(stringDate);
                        } catch (ParseException e) {
                            // On failure the value stays a string, so the Date check below is
                            // false and the row shows blank.
                            e.printStackTrace();
                        }
                    }

                    // A parsed Date is written back into the item, so later binds skip the parse;
                    // the output is then reordered to day-month-year.
                    if (flexValue instanceof Date) {
                        ((FlexValue) item).setValue(flexValue);
                        value = TEMPLATE_DATE_FORMAT.format((Date) flexValue);
                    }
                } else if (item.getType() == FlexType.TIME) {
                    // TIME rows show the item's own toString, not the stored value.
                    value = item.toString();
                }
            }
        } else {
            FlexFolder folder = (FlexFolder) item;
            TemplateDescriber describer = Template.getDescriber(folder);

            value = makeFolderValueText(folder, describer);
            // Folder summaries use a smaller size than the 20 sp of plain values.
            viewHolder.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        viewHolder.value.setText(value);
        viewHolder.expandTitle(expandedTitles);
    }

    protected String makeFolderValueText(FlexFolder folder, TemplateDescriber describer) {
        String value;

        // A folder marked N/A shows the skipped label whatever its counts are.
        if (folder.isNA()) {
            value = l10n.getStringFor(R.string.event_folder_skipped_value);
        } else {
            // "<filled> of <all>" for mandatory items
            final String mandatoryCount = "%d %s %d";

            // No mandatory items gives empty text rather than "0 of 0".
            if (describer.mandatoryAllCount() == 0) {
                value = "";
            } else {
                // For example, 3 filled out of 5 mandatory items gives "3 <of> 5", with the middle
                // word localised.
                value = String.format(mandatoryCount,
                        describer.mandatoryFilledCount(),
                        l10n.getStringFor(R.string.of),
                        describer.mandatoryAllCount());
            }
        }

        return value;
    }

    protected int getFolderValueColor(TemplateDescriber describer) {
        if (describer.isComplete()) {
            return getContext().getResources().getColor(R.color.progress_wheel_green);
        } else {
            return getContext().getResources().getColor(R.color.cl_item_folder_details);
        }
    }

    /**
     * Takes effect on rows bound after the call; rows already drawn change only when they are
     * rebound, such as after notifyDataSetChanged.
     */
    public void setExpandedTitles(boolean expandedTitles) {
        this.expandedTitles = expandedTitles;
    }

    /**
     * The adapter only stores and forwards this value; what it changes on a row is decided in the
     * holder's updateState.
     */
    public enum ViewType {
        NO_RESTRICTIONS,
        ONLY_VIEW_ATTRS,
        ONLY_BARCODE_ATTR
    }
}
