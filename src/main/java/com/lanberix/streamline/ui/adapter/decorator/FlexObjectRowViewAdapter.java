/*
 * Binds a list of FlexBase items into swipeable rows, in list order, one row per item. getView
 * inflates and wires a row only when no recycled view is given, keeps a CheckListItemViewHolder as
 * the row's tag, and on every bind fills title and value text through setValues, lets the holder
 * update its state, tints folder values by completeness, and enables the hook and swipe only for
 * TEXT items. Listeners are attached only at inflation, so the setters must run before rows are
 * first built. The nested swipe and layout listeners share the holder's isOpenedSwipeLayout flag
 * to keep an opened row open across relayouts.
 */
package com.lanberix.streamline.ui.adapter.decorator;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;

import com.daimajia.swipe.SwipeLayout;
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

/**
 * This is decorator for list view of template child items.
 * <p/>
 * Shows all objects in its' original order.
 * <p/>
 */
public class FlexObjectRowViewAdapter extends ArrayAdapter<FlexBase> {

    /**
     * Read in getView and passed to holder.updateState on each bind, so a change reaches only rows
     * bound afterwards.
     */
    protected ViewType viewType = ViewType.NO_RESTRICTIONS;
    /**
     * Output format for DATE values: day, month and four-digit year joined by hyphens, with UK
     * locale.
     */
    protected SimpleDateFormat TEMPLATE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.UK);
    protected SimpleDateFormat TEMPLATE_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * Filled by DependencyInjector in the constructor; setValues and makeFolderValueText read it
     * for localized texts, so it must be set before the first bind.
     */
    @SuppressWarnings("unused")
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    protected View.OnClickListener itemClickListener;
    protected View.OnLongClickListener itemLongClickListener;
    protected View.OnClickListener contextClickListener;
    /**
     * Handed to each holder on bind when non-null.
     */
    protected CheckListItemViewHolder.SkipAvailability skipAvailability;
    protected boolean expandedTitles;

    /**
     * Creates this adapter with any objects of {@see FlexBase} extend.
     *
     * @param context    Android context
     * @param childList collection of child concrete templates.
     */
    public FlexObjectRowViewAdapter(Context context, List<FlexBase> childList) {
        // Resource id 0 is never used for inflation because getView inflates its own layout; the
        // list is handed to ArrayAdapter unfiltered.
        super(context, 0, childList);

        // Runs after super so l10n is ready before any getView call.
        DependencyInjector.injectDependency(this);
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    /**
     * Sets on item click listener.
     *
     * @param itemClickListener instance of click listener.
     */
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        // A null argument is ignored and the earlier listener stays; only rows inflated after this
        // call get the new listener.
        if (itemClickListener != null) {
            this.itemClickListener = itemClickListener;
        }
    }

    /**
     * Sets on item long click listener.
     *
     * @param itemLongClickListener instance of long click listener.
     */
    public void setItemLongClickListener(View.OnLongClickListener itemLongClickListener) {
        if (itemLongClickListener != null) {
            this.itemLongClickListener = itemLongClickListener;
        }
    }

    /**
     * Sets on context item click listener.
     *
     * @param contextClickListener instance of click listener.
     */
    public void setContextClickListener(View.OnClickListener contextClickListener) {
        if (contextClickListener != null) {
            this.contextClickListener = contextClickListener;
        }
    }

    /**
     * Sets skip availability provider.
     *
     * @param provider instance of provider, passed to every item holder.
     */
    public void setSkipAvailability(CheckListItemViewHolder.SkipAvailability provider) {
        // Unlike the listener setters, null is stored; getView then skips the holder call, so
        // recycled holders keep whatever provider they got earlier.
        skipAvailability = provider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FlexBase child = getItem(position);
        View rowView = convertView;

        // Only a new row is inflated and wired; a recycled row keeps its holder, listeners and
        // swipe listener.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.flex_object_row_item_with_swipe, null, false);

            CheckListItemViewHolder viewHolder = new CheckListItemViewHolder();
            initViews(viewHolder, rowView);

            rowView.setTag(viewHolder);

            // The three context actions share one listener, which has to tell them apart by the
            // clicked view.
            viewHolder.scanBarCode.setOnClickListener(contextClickListener);
            viewHolder.generateBarCode.setOnClickListener(contextClickListener);
            viewHolder.generateQRCode.setOnClickListener(contextClickListener);

            viewHolder.row.setOnClickListener(itemClickListener);
            viewHolder.row.setOnLongClickListener(itemLongClickListener);
            // One ItemSwipeListener per row view, living as long as the view and reused across
            // binds.
            viewHolder.swipeLayout.addSwipeListener(new ItemSwipeListener(viewHolder));

        }

        CheckListItemViewHolder holder = (CheckListItemViewHolder) rowView.getTag();

        if (skipAvailability != null) {
            holder.setSkipAvailability(skipAvailability);
        }

        // setValues clears the open flag and sets texts before updateState; the folder colour is
        // applied after it so that colour is the final one.
        setValues(holder, child);
        holder.updateState(child, viewType, l10n, getContext());
        if (child.getType() == FlexType.SET) {
            // The returned int is a resolved colour value, not a resource id.
            int colorId = getFolderValueColor(Template.getDescriber((FlexFolder) child));
            holder.value.setTextColor(colorId);
        }

        // A fresh hook listener on every bind replaces any handler that earlier hook taps
        // installed.
        holder.hook.setOnClickListener(new HookCLickListener(holder));

        // Recycled views may come from a TEXT row, so both branches set hook visibility and swipe
        // explicitly.
        if (child.getType() != FlexType.TEXT) {
            holder.hook.setVisibility(View.GONE);
            holder.swipeLayout.setSwipeEnabled(false);
        }
        else {
            holder.hook.setVisibility(View.VISIBLE);
            holder.swipeLayout.setSwipeEnabled(true);
        }
        return rowView;
    }

    /**
     * Maps the row layout's view ids onto holder fields; called once per inflated row.
     */
    protected void initViews(CheckListItemViewHolder holder, View rowView) {
        holder.root = rowView;
        holder.swipeLayout = ViewUtils.getSwipeView(rowView, R.id.swipe_layout);
        holder.scanBarCode = ViewUtils.getTextView(rowView, R.id.scan_bar_code);
        holder.generateBarCode = ViewUtils.getTextView(rowView, R.id.generate_bar_code);
        holder.generateQRCode = ViewUtils.getTextView(rowView, R.id.generate_qr_code);

        holder.main = ViewUtils.getSimpleView(rowView, R.id.main);
        holder.divider = ViewUtils.getSimpleView(rowView, R.id.divider);

        holder.front = ViewUtils.getRelativeLayout(rowView, R.id.front);
        holder.row = ViewUtils.getRelativeLayout(rowView, R.id.row);
        holder.hook = ViewUtils.getRelativeLayout(rowView, R.id.hook);

        holder.folder = ViewUtils.getImageView(rowView, R.id.iconFolder);
        holder.check = ViewUtils.getImageView(rowView, R.id.iconCompleted);
        holder.locked = ViewUtils.getImageView(rowView, R.id.iconLocked);
        holder.na = ViewUtils.getImageView(rowView, R.id.iconSkip);

        holder.title = ViewUtils.getTextView(rowView, R.id.title);
        holder.value = ViewUtils.getTextView(rowView, R.id.value);

        holder.photo = ViewUtils.getImageView(rowView, R.id.iconAttrPhoto);
        holder.photoAsValue = ViewUtils.getImageView(rowView, R.id.photoAsValue);
        holder.video = ViewUtils.getImageView(rowView, R.id.iconAttrVideo);
        holder.audio = ViewUtils.getImageView(rowView, R.id.iconAttrAudio);
        holder.comment = ViewUtils.getImageView(rowView, R.id.iconAttrComment);

        holder.buttonComments = ViewUtils.getTextView(rowView, R.id.buttonComments);
        holder.buttonAudio = ViewUtils.getTextView(rowView, R.id.buttonAudio);
        holder.buttonPhoto = ViewUtils.getTextView(rowView, R.id.buttonPhoto);
        holder.buttonVideo = ViewUtils.getTextView(rowView, R.id.buttonVideo);

        holder.buttonHistory = ViewUtils.getTextView(rowView, R.id.buttonHistory);
        holder.buttonSkip = ViewUtils.getTextView(rowView, R.id.buttonSkip);
        holder.buttonBarcode = ViewUtils.getTextView(rowView, R.id.buttonBarcode);
        holder.noOptions = ViewUtils.getTextView(rowView, R.id.noOptions);

        holder.arrowRing = rowView.findViewById(R.id.arrow_ring);
        holder.arrow = ViewUtils.getImageView(rowView, R.id.arrow);
        holder.hole = ViewUtils.getHoleView(rowView, R.id.hole);
    }

    /**
     * Writes the title and a type-dependent value text; any case not matched leaves the value text
     * empty.
     */
    protected void setValues(CheckListItemViewHolder holder, FlexBase child) {
        // Cleared so a row recycled from an opened one is not reopened by a pending
        // ItemGlobalLayoutListener.
        holder.isOpenedSwipeLayout = false;
        holder.title.setText(child.getName());

        // Stays empty when the value is null, no variant is selected or a date cannot be parsed.
        String text = "";
        if (child.getType() != FlexType.SET) {
            // Plain values use 20sp text, folder summaries 15sp.
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            FlexValue flexValue = (FlexValue) child;
            Object value = flexValue.getValue();
            if (value != null) {
                if (child.getType() == FlexType.CHECK) {
                    // Parses the value's string form: "true" in any letter case gives OK, anything
                    // else, such as "yes" or "1", gives not OK.
                    boolean boolValue = Boolean.parseBoolean(value.toString());
                    if (boolValue) {
                        text = l10n.getStringFor(R.string.ok);
                    } else {
                        text = l10n.getStringFor(R.string.not_ok);
                    }
                } else if (child.getType() == FlexType.NUMERIC || child.getType() == FlexType.TEXT ||
                        child.getType() == FlexType.MEDIA) {
                    text = value.toString();
                } else if (child.getType() == FlexType.ENUM || child.getType() == FlexType.PRIORITY ||
                        child.getType() == FlexType.INVENTORY_ENUM) {
                    // These types must be instances of VariantDialogFragment.VariantGroup, or the
                    // cast throws ClassCastException.
                    VariantDialogFragment.VariantGroup variant = (VariantDialogFragment.VariantGroup) child;
                    if (variant.hasSelectedVariant()) {
                        text = variant.getSelectedValue().getValueFromString();
                    }
                } else if (child.getType() == FlexType.SUBSYSTEM) {
                    FlexSubSystem subSystem = (FlexSubSystem) child;
                    if (subSystem.hasSelectedVariant()) {
                        text = subSystem.getSelectedValue().getValueFromString();
                    }
                } else if (child.getType() == FlexType.DATE) {
                    // A non-Date value is parsed as year-month-day; on failure the stack trace is
                    // printed and the text stays empty.
                    if (value instanceof Date == false) {
                        String stringDate = value.toString();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                        try {
                            value = simpleDateFormat.parse(stringDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (value instanceof Date) {
                        // The parsed Date is written back into the item, so later binds skip
                        // parsing and format it directly as day-month-year.
                        flexValue.setValue(value);
                        text = TEMPLATE_DATE_FORMAT.format((Date) value);
                    }
                } else if (child.getType() == FlexType.TIME) {
                    // TIME shows the item's own toString rather than its raw value.
                    text = child.toString();
                }
            }
        } else {
            // Folders show a skipped mark or a mandatory-fields progress count computed by the
            // describer.
            FlexFolder src = (FlexFolder) child;
            TemplateDescriber describer = Template.getDescriber(src);
            text = makeFolderValueText(src, describer);
            holder.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        holder.value.setText(text);
    }

    protected String makeFolderValueText(FlexFolder src, TemplateDescriber describer) {
        // A skipped folder shows the skipped text even if it has mandatory counts.
        if (src.isNA()) {
            return l10n.getStringFor(R.string.event_folder_skipped_value);
        }

        String format = "%d %s %d";
        // A folder with no mandatory fields shows no value text.
        if (describer.mandatoryAllCount() == 0) {
            return "";
        }

        // With 3 of 5 mandatory fields filled this gives "3 <localized of> 5".
        return String.format(format,
                describer.mandatoryFilledCount(),
                l10n.getStringFor(R.string.of),
                describer.mandatoryAllCount());
    }

    /**
     * Green when the describer reports the folder complete, the folder details colour otherwise.
     */
    protected int getFolderValueColor(TemplateDescriber describer) {
        if (describer.isComplete()) {
            return getContext().getResources().getColor(R.color.progress_wheel_green);
        }

        return getContext().getResources().getColor(R.color.cl_item_folder_details);
    }

    public void setExpandedTitles (boolean expandedTitles) {
        this.expandedTitles = expandedTitles;
    }

    /**
     * Tracks opening and closing of one row's swipe layout, switching the arrow icon and the
     * holder's open flag.
     */
    static final class ItemSwipeListener implements SwipeLayout.SwipeListener {
        CheckListItemViewHolder viewHolder;
        ItemGlobalLayoutListener itemGlobalLayoutListener;

        public ItemSwipeListener(CheckListItemViewHolder holder) {
            viewHolder = holder;
            itemGlobalLayoutListener = new ItemGlobalLayoutListener(holder);
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            // The flag is raised at the start of opening, and the layout listener registered, so a
            // relayout during or after opening puts the row back open.
            viewHolder.isOpenedSwipeLayout = true;
            viewHolder.swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    itemGlobalLayoutListener);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // Arrow points right once the row is fully open and left once it is fully closed.
            viewHolder.arrow.setImageResource(R.drawable.ic_arrow_right);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // Clearing the flag at the start of closing stops a still registered layout listener
            // from reopening the row.
            viewHolder.isOpenedSwipeLayout = false;
        }

        @Override
        public void onClose(SwipeLayout layout) {
            viewHolder.arrow.setImageResource(R.drawable.ic_arrow_left);
        }

        /**
         * Required by the SwipeListener interface; drag progress and release need no handling
         * here.
         */
        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }

    // Keeps the swipe layout open across relayouts while it is marked as opened
    static final class ItemGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        CheckListItemViewHolder viewHolder;

        public ItemGlobalLayoutListener(CheckListItemViewHolder holder) {
            viewHolder = holder;
        }

        @Override
        public void onGlobalLayout() {
            // While the flag is false the listener stays registered and checks again on the next
            // layout pass.
            if (viewHolder.isOpenedSwipeLayout) {
                // Opens instantly, without animation, then unregisters so it acts only once per
                // opening.
                viewHolder.swipeLayout.open(false);
                viewHolder.swipeLayout.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        }
    }

    /**
     * Toggles one row's swipe layout open or closed from a tap on the hook.
     */
    static final class HookCLickListener implements View.OnClickListener {
        CheckListItemViewHolder viewHolder;

        public HookCLickListener(CheckListItemViewHolder holder) {
            viewHolder = holder;
        }

        @Override
        public void onClick(View v) {
            // Only Close and Open are handled; other statuses ignore the tap. After one tap the
            // hook gets a handler that checks the status again on each tap, until the next bind
            // installs a new HookCLickListener.
            if (viewHolder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {
                // Animated open; the installed wrapper only delegates back to this listener's
                // onClick.
                viewHolder.swipeLayout.open(true);
                viewHolder.hook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HookCLickListener.this.onClick(v);
                    }
                });
            } else if (viewHolder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
                viewHolder.swipeLayout.close(true);
                viewHolder.hook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HookCLickListener.this.onClick(v);
                    }
                });
            }
        }
    }

    /**
     * Passed to holder.updateState on each bind to select what a row allows; default is
     * NO_RESTRICTIONS.
     */
    public enum ViewType {
        NO_RESTRICTIONS,
        ONLY_VIEW_ATTRS,
        ONLY_BARCODE_ATTR
    }
}
