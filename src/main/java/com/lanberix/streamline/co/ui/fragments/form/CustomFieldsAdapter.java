/*
 * Drives a RecyclerView of a form page made of expandable sections of field rows, an optional
 * related-data section, and standalone caption, progress, shimmer and stub rows. getItemViewType
 * maps each FormListItem to a view type. onCreateChildViewHolder builds the matching holder, and
 * onBindChildViewHolder hands field-style rows to one of four update methods according to the
 * item's type. Every user action (row clicks, text edits, focus, radio choices, action icons and
 * popup menu entries) is forwarded to the FieldsPageView given at construction. Icons, the open
 * popup and the related section reference are shared state across binds, and release clears them
 * once the adapter is no longer used.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.adapter.expandable.ExpandableAdapter;
import com.lanberix.streamline.ui.adapter.expandable.ExpandableGroup;
import com.lanberix.streamline.ui.adapter.expandable.GroupViewHolder;
import com.lanberix.streamline.ui.utils.DensityConverter;
import com.lanberix.streamline.ui.utils.LayoutParamsHelper;
import com.lanberix.streamline.ui.widget.CustomFontTextView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Groups are ExpandableSection instances and children are FormListItem rows. The adapter is also
 * the click listener of every field-style row and passes the clicked view to the page.
 */
public class CustomFieldsAdapter extends ExpandableAdapter<FormListItem, CustomFieldsAdapter.SectionViewHolder, RecyclerView.ViewHolder> implements
        View.OnClickListener {

    /**
     * Static logger shared by the inner listeners, which log the field alias on text changes and
     * keyboard actions.
     */
    static final Logger log = LoggerFactory.getLogger(CustomFieldsAdapter.class);
    /**
     * View type codes returned for non-field rows. Any other code coming from the base class
     * reaches the default branch of onCreateChildViewHolder and produces a field row.
     */
    public static final int VIEW_TYPE_PROGRESS = 1;
    public static final int VIEW_TYPE_SHIMMER = 2;
    public static final int VIEW_TYPE_CAPTION = 3;
    public static final int VIEW_TYPE_STUB = 4;
    public static final int TEXT_COLOR = R.color.brown_light;
    /**
     * The action popup currently on screen, if any. createPopUpWindow dismisses it before
     * replacing it, and a menu item click and release also dismiss it.
     */
    PopupWindow popup;
    Context context;
    FieldsPageView fieldsPageView;
    DeviceManager deviceManager;
    /**
     * Shared icon instances. ActionIconClickListener tells actions apart by comparing the bound
     * drawable with these fields by reference, so getActionsDrawable has to return these exact
     * objects.
     */
    Drawable iconFilledDots;
    Drawable iconEmptyDots;
    Drawable iconBarcode;
    Drawable iconComment;
    Drawable iconMap;
    /**
     * Badge icon caches keyed by attachment count. A count's drawable is built on first request
     * and reused afterwards, and key 0 holds the plain icon.
     */
    SparseArrayCompat<Drawable> photoIcons;
    private SparseArrayCompat<Drawable> videoIcons;
    private final L10NProvider l10n;
    /**
     * Group holding the related-data rows. createSections or updateRelatedItems sets it, an empty
     * related list clears it, and updateRelatedItem does nothing while it is null.
     */
    private ExpandableGroup<FormListItem> relatedSection;
    /**
     * Color, offsets, padding and text size of the number drawn on photo and video badge icons,
     * read once from resources.
     */
    private final int countColor;
    private final int offset;
    private final int padding;
    private final int textSize;
    /**
     * Pushed to every field view during binding, so a new value shows only on rows bound after it
     * is set.
     */
    private boolean highlightEmptyMandatoryFields;

    /**
     * Status texts for related and flexible rows, resolved once through the localisation provider
     * instead of on every bind.
     */
    private final String progressLoading;
    private final String progressUpdating;
    private final String errorNoAccessToView;

    public CustomFieldsAdapter(Context context, FieldsPageView fieldsPageView) {
        super();

        this.context = context;
        this.fieldsPageView = fieldsPageView;
        // The localisation provider and device manager come from the injector, so callers supply
        // only the context and the page view.
        this.l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        this.deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);

        Resources res = context.getResources();
        iconFilledDots = ResourcesCompat.getDrawable(res, R.drawable.ic_dots_vertical_grey600_18dp, null);
        iconEmptyDots = ResourcesCompat.getDrawable(res, R.drawable.ic_dots_vertical_grey600stroke_18dp, null);
        iconBarcode = ResourcesCompat.getDrawable(res, R.drawable.ic_barcode_grey600_18dp, null);
        iconComment = ResourcesCompat.getDrawable(res, R.drawable.ic_comment_text_grey600_18dp, null);
        iconMap = ResourcesCompat.getDrawable(res, R.drawable.map_marker_18dp_blue, null);
        // Key 0 is filled with the plain icons up front, so a field with no attachments gets an
        // icon without a number. Other counts are built lazily by makePhotoAttachmentIcon and
        // makeVideoAttachmentIcon.
        photoIcons = new SparseArrayCompat<>(5);
        videoIcons = new SparseArrayCompat<>(5);
        photoIcons.put(0,
                ResourcesCompat.getDrawable(res, R.drawable.ic_image_multiple_grey600_18dp, null));
        videoIcons.put(0,
                ResourcesCompat.getDrawable(res, R.drawable.ic_filmstrip_grey600_18dp, null));

        countColor = ResourcesCompat.getColor(res, R.color.brown, null);
        // offset and padding are both read from the dp3 dimension, and textSize from sp8, as whole
        // pixel values.
        offset = res.getDimensionPixelOffset(R.dimen.dp3);
        padding = res.getDimensionPixelOffset(R.dimen.dp3);
        textSize = res.getDimensionPixelSize(R.dimen.sp8);

        progressLoading = l10n.getStringFor(R.string.progress_loading);
        progressUpdating = l10n.getStringFor(R.string.progress_updating);
        errorNoAccessToView = l10n.getStringFor(R.string.error_no_access_to_view);
    }

    @Override
    public int getItemViewType(int position) {
        // A null item falls back to the base adapter's type. So does any type not listed here,
        // which covers the field, flexible, related and reference-to-list rows that all share the
        // field row layout.
        FormListItem item = getItem(position);
        if (item == null) {
            return super.getItemViewType(position);
        }
        switch (item.getType()) {
            case PROGRESS:
                return VIEW_TYPE_PROGRESS;
            case SHIMMER:
                return VIEW_TYPE_SHIMMER;
            case CAPTION:
                return VIEW_TYPE_CAPTION;
            case STUB:
                return VIEW_TYPE_STUB;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public SectionViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_form_list_item_section_header, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(SectionViewHolder holder, ExpandableGroup<FormListItem> group) {
        // Only ExpandableSection carries appearance and embedded-view data, so other group types
        // are left unbound.
        if (!(group instanceof ExpandableSection)) {
            return;
        }

        ExpandableSection section = (ExpandableSection) group;

        HeaderAppearance appearance = section.getAppearance();
        // Holders are reused, so every attribute is set in both branches. Missing appearance
        // values restore the default background drawable, the text colors captured in the holder
        // and the title's original layout params. Example: an appearance with only a text color
        // keeps the default background and layout while the color changes.
        if (appearance == null || appearance.getBgColor() == null) {
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_section_header));
        } else {
            holder.itemView.setBackgroundColor(appearance.getBgColor());
        }
        if (appearance != null && appearance.getTextColor() != null) {
            holder.title.setTextColor(appearance.getTextColor());
        } else {
            holder.title.setTextColor(holder.defaultTextColor);
        }
        if (appearance != null && appearance.getTextGravity() != null) {
            // A new frame layout param with the requested gravity replaces the title's params. The
            // saved defaultTitleParams put the original back when no gravity is given.
            holder.title.setLayoutParams(LayoutParamsHelper.createFrame(context, WRAP_CONTENT, WRAP_CONTENT, appearance.getTextGravity()));
        } else {
            holder.title.setLayoutParams(holder.defaultTitleParams);
        }
        holder.title.setText(group.getTitle());
        // The open-in-new icon appears at the end of the title only when the section has an
        // embedded view, and the title container then opens that view. Otherwise the listener is
        // cleared, so a reused header cannot open a previous section's view.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                section.getEmbeddedView() != null ? R.drawable.ic_open_in_new_grey600_24dp : 0, 0);
        if (section.getEmbeddedView() != null) {
            holder.titleContainer.setOnClickListener(new FieldEmbeddedViewClickListener(section.getTitle(), section.getEmbeddedView()));
        } else {
            holder.titleContainer.setOnClickListener(null);
        }

        // The arrow is hidden for a group with no items. Otherwise it points down when the group
        // is expanded and right when it is collapsed.
        ViewUtils.setVisible(holder.icon, group.hasItems());
        holder.icon.setImageResource(
                group.isExpanded() ? R.drawable.ic_arrow_drop_down_filled : R.drawable.ic_arrow_right_filled);
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // Caption rows reuse the section header layout but get a CaptionViewHolder, which hides
        // the arrow icon.
        switch (viewType) {
            case VIEW_TYPE_PROGRESS:
                View progress = createProgressView(parent.getContext());
                return new ProgressViewHolder(progress);
            case VIEW_TYPE_SHIMMER:
                View shimmer = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_form_list_item_shimmer, parent, false);
                return new ShimmerViewHolder(shimmer);
            case VIEW_TYPE_CAPTION:
                View captionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_form_list_item_section_header, parent, false);
                return new CaptionViewHolder(captionView);
            case VIEW_TYPE_STUB:
                // A ViewStub is invisible and zero-sized, and nothing inflates it here, so stub
                // rows take no space on screen.
                View stub = new ViewStub(parent.getContext());
                return new StubViewHolder(stub);
            default:
                // Only field-style rows get this adapter as their click listener. onClick passes
                // the row view on to the page.
                View converseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.co_form_list_item_small, parent, false);
                converseView.setOnClickListener(this);
                return new FieldViewHolder(converseView);
        }
    }

    /**
     * Built entirely in code. A small indeterminate spinner and a bold 12sp loading text sit in a
     * horizontal line, 4dp apart. That line is centered in a full-width frame with 24dp of padding
     * on every side.
     */
    private View createProgressView(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.anim.spinner_small));

        CustomFontTextView progressTextView = new CustomFontTextView(context);
        progressTextView.setText(R.string.progress_loading_related_data);
        progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        progressTextView.makeBold();
        progressTextView.setGravity(Gravity.START);

        int smallPadding = DensityConverter.dp(context, 4);

        LinearLayout progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        progressLayout.addView(progressBar, LayoutParamsHelper.createLinear(context, 16, 16));
        progressLayout.addView(progressTextView, LayoutParamsHelper.createLinear(context, WRAP_CONTENT, WRAP_CONTENT, smallPadding, 0, 0, 0));

        int mediumPadding = DensityConverter.dp(context, 24);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
        frameLayout.setLayoutParams(LayoutParamsHelper.createFrame(context, MATCH_PARENT, WRAP_CONTENT));
        frameLayout.addView(progressLayout, LayoutParamsHelper.createFrame(context, WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        return frameLayout;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int flatPosition) {
        // Progress, shimmer and stub rows have nothing to bind, so only field-style and caption
        // holders are handled.
        if (holder instanceof FieldViewHolder) {
            onBindItemViewHolder((FieldViewHolder) holder, flatPosition);
        } else if (holder instanceof CaptionViewHolder) {
            onBindCaptionViewHolder((CaptionViewHolder) holder, flatPosition);
        }
    }

    private void onBindItemViewHolder(FieldViewHolder viewHolder, int position) {
        // The reset runs before the null check, so a reused holder is cleared even when no item
        // exists at the position.
        viewHolder.reset();

        FormListItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Each branch casts to the item class that goes with its type, so an item's getType must
        // agree with its class.
        switch (item.getType()) {
            case FIELD:
                updateFieldView(position, (FormListFieldItem) item, viewHolder);
                break;
            case FLEXIBLE_LIST:
                updateFlexibleItemView((FormListFlexibleItem) item, viewHolder, position);
                break;
            case RELATED_LIST:
                updateRelatedItemView((FormListRelatedItem) item, viewHolder, position);
                break;
            case REFERENCE_TO_LIST:
                updateRTLItemView((FormListRTLItem) item, viewHolder, position);
                break;
            default:
                break;
        }
    }

    private void onBindCaptionViewHolder(CaptionViewHolder captionViewHolder, int position) {
        // Repeats the section header binding, using the caption item's own appearance, title and
        // embedded view.
        FormListItem item = getItem(position);
        if (item == null) {
            return;
        }

        // The cast depends on getItemViewType sending only CAPTION items to a CaptionViewHolder.
        FormListCaptionItem captionItem = (FormListCaptionItem) item;

        HeaderAppearance appearance = captionItem.appearance;
        if (appearance == null || appearance.getBgColor() == null) {
            captionViewHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_section_header));
        } else {
            captionViewHolder.itemView.setBackgroundColor(appearance.getBgColor());
        }
        if (appearance != null && appearance.getTextColor() != null) {
            captionViewHolder.title.setTextColor(appearance.getTextColor());
        } else {
            captionViewHolder.title.setTextColor(captionViewHolder.defaultTextColor);
        }
        if (appearance != null && appearance.getTextGravity() != null) {
            captionViewHolder.title.setLayoutParams(LayoutParamsHelper.createFrame(context, WRAP_CONTENT, WRAP_CONTENT, appearance.getTextGravity()));
        } else {
            captionViewHolder.title.setLayoutParams(captionViewHolder.defaultTitleParams);
        }
        captionViewHolder.title.setText(captionItem.title);
        captionViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                captionItem.embeddedView != null ? R.drawable.ic_open_in_new_grey600_24dp : 0, 0);
        if (captionItem.embeddedView != null) {
            captionViewHolder.titleContainer.setOnClickListener(new FieldEmbeddedViewClickListener(captionItem.title, captionItem.embeddedView));
        } else {
            captionViewHolder.titleContainer.setOnClickListener(null);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Resetting here clears listeners and related-row state as soon as a row leaves the
        // screen, on top of the reset done at the next bind.
        if (viewHolder instanceof FieldViewHolder) {
            ((FieldViewHolder) viewHolder).reset();
        }
    }

    /**
     * Every status element starts hidden, and the sync status switch then turns on only what that
     * status needs. Example: UPDATING shows the count, units, spinner and updating text, while
     * NO_ACCESS shows only the no-access text.
     */
    private void updateFlexibleItemView(FormListFlexibleItem item, FieldViewHolder viewHolder, int position) {
        ViewUtils.setVisible(viewHolder.relatedProgress, false);
        ViewUtils.setVisible(viewHolder.relatedStatus, false);
        ViewUtils.setVisible(viewHolder.relatedStatusOffline, false);
        ViewUtils.setVisible(viewHolder.relatedCount, false);
        ViewUtils.setVisible(viewHolder.relatedCountUnits, false);
        ViewUtils.setVisible(viewHolder.fieldView, false);
        ViewUtils.setVisible(viewHolder.relatedView, true);
        viewHolder.relatedName.setText(item.name);
        // The divider is hidden under the last row of a section or of the whole list.
        ViewUtils.setVisible(viewHolder.relatedDivider, !isLastInSection(position));

        // Here the actions menu is filled before the status is applied, while
        // updateRelatedItemView fills it afterwards.
        if (item.menuBuilder != null) {
            item.menuBuilder.fill(viewHolder.relatedActionsContainer, viewHolder.btnMoreRelatedActions);
        }

        switch (item.syncStatus) {
            case NO_ACCESS:
                ViewUtils.setVisible(viewHolder.relatedStatus, true);
                viewHolder.relatedStatus.setText(errorNoAccessToView);
                break;

            case LOADING:
                ViewUtils.setVisible(viewHolder.relatedProgress, true);
                ViewUtils.setVisible(viewHolder.relatedStatus, true);
                viewHolder.relatedStatus.setText(progressLoading);
                break;
            case SYNCHRONIZED:
                viewHolder.relatedCount.setText(item.count);
                ViewUtils.setVisible(viewHolder.relatedCount, true);
                ViewUtils.setVisible(viewHolder.relatedCountUnits, true);
                break;
            case UPDATING:
                viewHolder.relatedCount.setText(item.count);
                ViewUtils.setVisible(viewHolder.relatedCount, true);
                ViewUtils.setVisible(viewHolder.relatedCountUnits, true);
                ViewUtils.setVisible(viewHolder.relatedProgress, true);
                ViewUtils.setVisible(viewHolder.relatedStatus, true);
                viewHolder.relatedStatus.setText(progressUpdating);
                break;
            case OFFLINE:
                viewHolder.relatedCount.setText(item.count);
                // item.count is a string parsed as an integer. A negative value such as "-1" hides
                // the count and units, while the offline marker still shows.
                ViewUtils.setVisible(viewHolder.relatedCount, Integer.parseInt(item.count) >= 0);
                ViewUtils.setVisible(viewHolder.relatedCountUnits, Integer.parseInt(item.count) >= 0);
                ViewUtils.setVisible(viewHolder.relatedStatusOffline, true);
                break;
        }
    }

    /**
     * Uses the same layout and sync status mapping as flexible rows, for related-list items.
     */
    private void updateRelatedItemView(FormListRelatedItem item, FieldViewHolder viewHolder, int position) {
        ViewUtils.setVisible(viewHolder.relatedProgress, false);
        ViewUtils.setVisible(viewHolder.relatedStatus, false);
        ViewUtils.setVisible(viewHolder.relatedStatusOffline, false);
        ViewUtils.setVisible(viewHolder.relatedCount, false);
        ViewUtils.setVisible(viewHolder.relatedCountUnits, false);
        ViewUtils.setVisible(viewHolder.fieldView, false);
        ViewUtils.setVisible(viewHolder.relatedView, true);
        viewHolder.relatedName.setText(item.name);
        ViewUtils.setVisible(viewHolder.relatedDivider, !isLastInSection(position));

        switch (item.syncStatus) {
            case NO_ACCESS:
                ViewUtils.setVisible(viewHolder.relatedStatus, true);
                viewHolder.relatedStatus.setText(errorNoAccessToView);
                break;

            case LOADING:
                ViewUtils.setVisible(viewHolder.relatedProgress, true);
                ViewUtils.setVisible(viewHolder.relatedStatus, true);
                viewHolder.relatedStatus.setText(progressLoading);
                break;
            case SYNCHRONIZED:
                viewHolder.relatedCount.setText(item.count);
                ViewUtils.setVisible(viewHolder.relatedCount, true);
                ViewUtils.setVisible(viewHolder.relatedCountUnits, true);
                break;
            case UPDATING:
                viewHolder.relatedCount.setText(item.count);
                ViewUtils.setVisible(viewHolder.relatedCount, true);
                ViewUtils.setVisible(viewHolder.relatedCountUnits, true);
                ViewUtils.setVisible(viewHolder.relatedProgress, true);
                ViewUtils.setVisible(viewHolder.relatedStatus, true);
                viewHolder.relatedStatus.setText(progressUpdating);
                break;
            case OFFLINE:
                viewHolder.relatedCount.setText(item.count);
                ViewUtils.setVisible(viewHolder.relatedCount, Integer.parseInt(item.count) >= 0);
                ViewUtils.setVisible(viewHolder.relatedCountUnits, Integer.parseInt(item.count) >= 0);
                ViewUtils.setVisible(viewHolder.relatedStatusOffline, true);
                break;
        }

        if (item.menuBuilder != null) {
            item.menuBuilder.fill(viewHolder.relatedActionsContainer, viewHolder.btnMoreRelatedActions);
        }
    }

    /**
     * recalculateCount runs first, so the count text set below reflects the item's current state.
     * Unlike related rows, there is no sync status here, and the count and units are always shown.
     */
    private void updateRTLItemView(FormListRTLItem item, FieldViewHolder viewHolder, int position) {
        item.recalculateCount();

        ViewUtils.setVisible(viewHolder.fieldView, false);
        ViewUtils.setVisible(viewHolder.relatedView, true);
        viewHolder.relatedName.setText(item.name);
        // A mandatory field gets the sign, a bold name and a bold italic count. Otherwise the name
        // is normal and the count italic. reset restores the captured default typefaces when the
        // holder is reused.
        if (item.field != null && item.field.isMandatory()) {
            ViewUtils.setVisible(viewHolder.relatedMandatorySign, true);
            viewHolder.relatedName.setTypeface(null, Typeface.BOLD);
            viewHolder.relatedCount.setTypeface(null, Typeface.BOLD_ITALIC);
            viewHolder.relatedCountUnits.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            ViewUtils.setVisible(viewHolder.relatedMandatorySign, false);
            viewHolder.relatedName.setTypeface(null, Typeface.NORMAL);
            viewHolder.relatedCount.setTypeface(null, Typeface.ITALIC);
            viewHolder.relatedCountUnits.setTypeface(null, Typeface.ITALIC);
        }
        ViewUtils.setVisible(viewHolder.relatedCount, true);
        ViewUtils.setVisible(viewHolder.relatedCountUnits, true);
        viewHolder.relatedCount.setText(item.count);
        ViewUtils.setVisible(viewHolder.relatedDivider, !isLastInSection(position));

        if (item.menuBuilder != null) {
            item.menuBuilder.fill(viewHolder.relatedActionsContainer, viewHolder.btnMoreRelatedActions);
        }
    }

    private void updateFieldView(final int position, final FormListFieldItem fieldItem, FieldViewHolder viewHolder) {
        // The white background and the field/related visibility are set on every bind, because the
        // same holder type also serves related rows.
        viewHolder.itemView.setBackgroundColor(Color.WHITE);
        ViewUtils.setVisible(viewHolder.fieldView, true);
        ViewUtils.setVisible(viewHolder.relatedView, false);

        // Page-wide modes are read from fieldsPageView on each bind, so toggling a mode shows only
        // after the rows are rebound.
        viewHolder.fieldView.setReadOnlyMode(fieldsPageView.isReadOnlyMode());
        viewHolder.fieldView.setAttachmentsForbidden(fieldsPageView.areAttachmentsForbidden());
        viewHolder.fieldView.setItemTitleExpanded(fieldsPageView.isItemTitleExpanded());
        viewHolder.fieldView.setHighlightEmptyMandatoryFields(highlightEmptyMandatoryFields);
        // FormFieldView takes Kotlin function callbacks, so each lambda returns Unit.INSTANCE.
        viewHolder.fieldView.setOnBtnClearClickListener(formListItem -> {
            fieldsPageView.onClearValueClick(formListItem);
            return Unit.INSTANCE;
        });
        // New listener objects are created on every bind and capture this item's field, so a
        // recycled view reports edits for the item it now shows.
        viewHolder.fieldView.setOnOptionsCheckedChangedListener(new RadioGroupClickListener(fieldItem));
        viewHolder.fieldView.setOnValueEditActionListener(new EditorActionListener(fieldItem.field));
        viewHolder.fieldView.setOnValueEditTextWatcher(new ValueEditTextWatcher(fieldItem.field, viewHolder.fieldView));
        viewHolder.fieldView.setOnValueEditFocusChangeListener(new ValueEditFocusChangeListener(fieldItem.field));
        viewHolder.fieldView.setOnFieldCustomActionClickListener(customAction -> {
            fieldsPageView.fieldCustomActionClicked(customAction);
            return Unit.INSTANCE;
        });
        viewHolder.fieldView.setOnRtlIdClick((coId, ciId) -> {
            fieldsPageView.onRTLIdClick(coId, ciId);
            return Unit.INSTANCE;
        });
        viewHolder.fieldView.updateFieldView(fieldItem);

        ViewUtils.setVisible(viewHolder.relatedDivider, !isLastInSection(position));

        // Example: a field allowing photos with a comment counts 2 actions and gets the dots icon,
        // which opens the popup. A field with only a comment counts 1, gets iconComment, and a tap
        // opens the comment dialog directly.
        int actionsCount = getActionsCount(fieldItem);
        if (actionsCount > 0) {
            Drawable actionsDrawable = getActionsDrawable(actionsCount, fieldItem);
            viewHolder.fieldView.showActionButtons(fieldItem, actionsDrawable, actionsCount);

            // A null drawable means no icon action applies, so no click listener is attached.
            if (actionsDrawable != null) {
                // The item is stored now and used again on click.
                ActionIconClickListener actionIconClickListener = new ActionIconClickListener(position, actionsDrawable);
                actionIconClickListener.fieldItem = fieldItem;
                viewHolder.fieldView.setOnActionIconClickListener(actionIconClickListener);
            }
        }
    }

    /**
     * Counts the built-in actions that apply to the field plus its custom actions. Photo and video
     * count only when the page allows attachments. Barcode counts only for an editable text field
     * marked as barcode and not as geo search. Example: a video field with a comment and two
     * custom actions gives 1 + 1 + 2 = 4.
     */
    private int getActionsCount(FormListFieldItem section) {
        int actions = 0;
        boolean attachmentsForbidden = fieldsPageView.areAttachmentsForbidden();
        if (section.field.isPhoto() && !attachmentsForbidden) {
            actions++;
        }
        if (section.field.isVideo() && !attachmentsForbidden) {
            actions++;
        }
        if (section.field.isComment()) {
            actions++;
        }
        if (section.field.getType() == CFType.TEXT &&
                !section.field.isReadOnly() &&
                ((CFText)section.field).isBarcode() &&
                !((CFText)section.field).isGeoSearch()) {
            actions++;
        }
        if (section.field.isSysPositionField()) {
            actions++;
        }

        if (section.getCustomActions() != null) {
            actions += section.getCustomActions().size();
        }
        return actions;
    }

    /**
     * With more than one action the dots icon stands for a popup, filled when the item has any
     * attachments. With exactly one action, the first matching built-in action decides the icon.
     */
    private Drawable getActionsDrawable(int actionsCount, FormListFieldItem section) {
        if (actionsCount > 1) {
            if (section.getAttachmentsCount() > 0) {
                return iconFilledDots;
            } else {
                return iconEmptyDots;
            }
        } else {
            boolean attachmentsForbidden = fieldsPageView.areAttachmentsForbidden();
            if (section.field.isPhoto() && !attachmentsForbidden) {
                return makePhotoAttachmentIcon(section);
            } else if (section.field.isVideo() && !attachmentsForbidden) {
                return makeVideoAttachmentIcon(section);
            } else if (section.field.isComment()) {
                return iconComment;
            } else if (section.field.isSysPositionField()) {
                return iconMap;
            } else if (section.field.getType() == CFType.TEXT && !section.field.isReadOnly() && ((CFText)section.field).isBarcode()
                    && !((CFText) section.field).isGeoSearch()) {
                return iconBarcode;
            } else {
                // With actionsCount 1 and no built-in action, that single action is custom. This
                // check then sees a size of 1 and returns null.
                if (section.getCustomActions() != null && section.getCustomActions().size() > 1) {
                    return iconEmptyDots;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Example: photosCount 3 misses the cache and builds a badge reading "3" at the bottom right,
     * with horizontal offset offset × 1. A count of 12 reads "12" with offset × 2. A count of 0
     * hits the plain icon preloaded in the constructor.
     */
    protected Drawable makePhotoAttachmentIcon(FormListFieldItem section) {
        int photosCount = section.photoAttachmentsCount;
        if (photoIcons.get(photosCount) == null) {
            photoIcons.put(photosCount, new ViewUtils.TextDrawableBuilder(context, R.drawable.ic_image_multiple_grey600_18dp)
                    .setText(String.valueOf(photosCount))
                    .setTextColor(countColor)
                    .setTextSize(textSize)
                    .setTextPosition(ViewUtils.TextDrawableBuilder.TextPosition.BOTTOM_RIGHT)
                    .setOffsetVertical(-offset)
                    .setOffsetHorizontal(offset * String.valueOf(photosCount).length())
                    .setPaddingBottom(padding)
                    .setPaddingRight(padding)
                    .build());
        }

        return photoIcons.get(photosCount);
    }

    /**
     * Works like the photo badge, except the horizontal offset is not scaled by the number of
     * digits.
     */
    protected Drawable makeVideoAttachmentIcon(FormListFieldItem section) {
        int videosCount = section.videoAttachmentsCount;
        if (videoIcons.get(videosCount) == null) {
            videoIcons.put(videosCount, new ViewUtils.TextDrawableBuilder(context, R.drawable.ic_filmstrip_grey600_18dp)
                    .setText(String.valueOf(videosCount))
                    .setTextColor(countColor)
                    .setTextSize(textSize)
                    .setTextPosition(ViewUtils.TextDrawableBuilder.TextPosition.BOTTOM_RIGHT)
                    .setOffsetVertical(-offset)
                    .setOffsetHorizontal(offset)
                    .setPaddingBottom(padding)
                    .setPaddingRight(padding)
                    .build());
        }
        return videoIcons.get(videosCount);
    }

    /**
     * Entries come in this order: each custom action with a star icon and its own id, then photo,
     * video, comment, map and barcode. The built-in entries use their string resource id as the
     * menu id and follow the same rules as getActionsCount. FieldMenuItemClickListener dispatches
     * on these ids.
     */
    protected ArrayList<MenuItem> getPopUpHeaders(FormListFieldItem section) {
        ArrayList<MenuItem> headers = new ArrayList<>(5);

        Resources res = context.getResources();

        List<CustomAction> customActions = section.getCustomActions();
        if (customActions != null) {
            for (CustomAction action : customActions) {
                // Each custom action entry gets its own star drawable rather than a shared one.
                Drawable iconStar = ResourcesCompat.getDrawable(res, R.drawable.ic_star_half_grey600_18dp, null);
                headers.add(new MenuItem(action.getId(), action.name, iconStar));
            }
        }

        boolean attachmentsForbidden = fieldsPageView.areAttachmentsForbidden();
        if (section.field.isPhoto() && !attachmentsForbidden) {
            int menuId = R.string.photo;
            headers.add(new MenuItem(menuId, res.getString(menuId), makePhotoAttachmentIcon(section)));
        }
        if (section.field.isVideo() && !attachmentsForbidden) {
            int menuId = R.string.video;
            headers.add(new MenuItem(menuId, res.getString(menuId), makeVideoAttachmentIcon(section)));
        }
        if (section.field.isComment()) {
            int menuId = R.string.comment;
            headers.add(new MenuItem(menuId, res.getString(menuId), iconComment));
        }
        if (section.field.isSysPositionField()) {
            int menuId = R.string.select_on_map;
            Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.ic_map_marker_grey600_24dp, null);
            headers.add(new MenuItem(menuId, res.getString(menuId), icon));
        }
        if (section.field.getType() == CFType.TEXT &&
                !section.field.isReadOnly() &&
                ((CFText)section.field).isBarcode() &&
                !((CFText)section.field).isGeoSearch()) {
            int menuId = R.string.barcode;
            headers.add(new MenuItem(menuId, res.getString(menuId), iconBarcode));
        }

        return headers;
    }

    /**
     * Builds a popup list of the field's actions and shows it as a drop-down anchored to the
     * action icon.
     */
    protected void createPopUpWindow(ImageView imageView, FormListFieldItem section) {
        // display popup
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.popup_window, null);

        final int size = WRAP_CONTENT;
        // Only one popup exists at a time. Any previous popup is dismissed before the reference is
        // replaced.
        if (popup != null) {
            popup.dismiss();
        }
        popup = new PopupWindow(popupView, size, size);

        final ListView listView = popupView.findViewById(R.id.list_view);
        final FieldMenuAdapter adapter = new FieldMenuAdapter();
        for (MenuItem header : getPopUpHeaders(section)) {
            adapter.add(header);
        }
        listView.setAdapter(adapter);

        // A background drawable, outside touch and focus are set together, so a tap outside the
        // popup closes it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        listView.setOnItemClickListener(new FieldMenuItemClickListener(adapter, section));

        // Measuring with unspecified specs gives the list's natural width. The dp48 dimension is
        // then added so the entries are not cut off against the popup edges.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int margins = context.getResources().getDimensionPixelSize(R.dimen.dp48);
        popup.setWidth(popupView.getMeasuredWidth() + margins);

        popup.showAsDropDown(imageView);
    }

    /**
     * Protected hooks shared by the icon click and menu click paths. Each forwards the item to the
     * matching page method.
     */
    protected void onPhotoActionClick(FormListFieldItem section) {
        fieldsPageView.photoActionClicked(section);
    }

    protected void onVideoActionClick(FormListFieldItem section) {
        fieldsPageView.videoActionClicked(section);
    }

    protected void onBarcodeClick(FormListFieldItem section) {
        fieldsPageView.barcodeActionClicked(section);
    }

    protected void onSelectOnMapClick(FormListFieldItem section) {
        fieldsPageView.selectOnMapClicked(section);
    }

    @Override
    public void onClick(View v) {
        fieldsPageView.onItemClick(v);
    }

    public void setHighlightEmptyMandatoryFields(boolean highlightEmptyMandatoryFields) {
        this.highlightEmptyMandatoryFields = highlightEmptyMandatoryFields;
    }

    /**
     * Each section item becomes a group added without notification. Non-empty related items form
     * one more group, titled with the related-data header string and remembered in relatedSection.
     * A single range insert from position 0 then announces the list's item count plus the related
     * item count.
     */
    public void createSections(List<FormListSectionItem> sectionItems, List<FormListItem> relatedItems) {
        if (!CollectionUtils.isNullOrEmpty(sectionItems)) {
            for (FormListSectionItem item : sectionItems) {
                ExpandableSection section = new ExpandableSection(item.getTitle(), item.getAppearance(), item.getItems(), item.getEmbeddedView());
                addGroup(section, false);
            }
        }

        // relatedItems is dereferenced directly, so callers pass an empty list rather than null.
        if (!relatedItems.isEmpty()) {
            ExpandableSection section = new ExpandableSection(context.getString(R.string.form_related_data_header), null, relatedItems, null);
            addGroup(section, false);
            this.relatedSection = section;
        }

        int itemsCount = getList().getItemsCount() + relatedItems.size();
        if (itemsCount > 0) {
            notifyItemRangeInserted(0, itemsCount);
        }
    }

    /**
     * An empty list removes the related section and clears the reference, so updateRelatedItem
     * ignores single items until a non-empty list comes in again.
     */
    public void updateRelatedItems(List<FormListRelatedItem> relatedItems) {
        if (relatedItems.isEmpty()) {
            if (relatedSection != null) {
                removeGroup(relatedSection.getTitle());
            }
            relatedSection = null;
            return;
        }

        // The first non-empty list after none creates the group. updateGroup then runs on it with
        // the same list.
        if (relatedSection == null) {
            ExpandableSection section = new ExpandableSection(context.getString(R.string.form_related_data_header), null, relatedItems, null);
            addGroup(section, false);
            relatedSection = section;
        }

        updateGroup(relatedSection, relatedItems);
    }

    public void updateRelatedItem(FormListRelatedItem relatedItem) {
        // Single-item updates that arrive before the related section exists are dropped.
        if (relatedSection == null) {
            return;
        }

        updateGroup(relatedSection, relatedItem);
    }

    /**
     * Example: with 10 rows, position 9 gives next 10 ≥ 10, so it is last. Position 3 is also last
     * when row 4 is a group header. Dividers show only when this returns false.
     */
    private boolean isLastInSection(int currentPosition) {
        int nextPosition = currentPosition + 1;
        if (nextPosition >= getItemCount()) {
            return true;
        }
        return isGroupHeader(nextPosition);

    }

    /**
     * Forwards focus changes to the page together with the field bound when the listener was
     * created.
     */
    private final class ValueEditFocusChangeListener implements View.OnFocusChangeListener {

        private CField cField;

        public ValueEditFocusChangeListener(CField cField) {
            this.cField = cField;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            fieldsPageView.onFocusChange(view, hasFocus, cField);
        }
    }

    /**
     * Only afterTextChanged does work. It logs the new text, passes it to the page, and shows the
     * placeholder only while the text is empty.
     */
    private final class ValueEditTextWatcher implements TextWatcher {

        private CField cField;
        private FormFieldView fieldView;

        public ValueEditTextWatcher(CField cField, FormFieldView fieldView) {
            this.cField = cField;
            this.fieldView = fieldView;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            log.toInfo(String.format("After text changed for %s to %s", cField.getAlias(), editable.toString()));
            fieldsPageView.afterTextChanged(cField, editable.toString());
            fieldView.setPlaceholderVisible(editable.length() <= 0);
        }
    }

    /**
     * Passes the current text of the edit view to the page on any keyboard action, whatever the
     * action id.
     */
    private final class EditorActionListener implements TextView.OnEditorActionListener {

        private CField field;

        public EditorActionListener(CField field) {
            this.field = field;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            log.toInfo(String.format("Keyboard btn clicked for field '%s', action id '%d'", field.getAlias(), actionId));

            fieldsPageView.onKeyboardDoneClicked(field, textView.getText().toString());
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        }
    }

    private final class RadioGroupClickListener implements RadioGroup.OnCheckedChangeListener {

        private FormListFieldItem section;

        public RadioGroupClickListener(FormListFieldItem section) {
            this.section = section;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // The index among the group's children is reported, not the view id. Example: the
            // third button checked gives position 2. When the check is cleared the id is -1, no
            // button is found, indexOfChild gives -1, and nothing is reported.
            RadioButton btn = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            int position = radioGroup.indexOfChild(btn);
            if (position >= 0) {
                fieldsPageView.fieldOptionsRadioGroupChanged(section, position);
            }
        }

    }

    /**
     * Opens the embedded view of a section header or caption, passing along its title.
     */
    final class FieldEmbeddedViewClickListener implements View.OnClickListener {

        private final String title;
        private final EmbeddedView embeddedView;

        public FieldEmbeddedViewClickListener(String title, EmbeddedView embeddedView) {
            this.title = title;
            this.embeddedView = embeddedView;
        }

        @Override
        public void onClick(View view) {
            fieldsPageView.onEmbeddedViewClick(title, embeddedView);
        }
    }

    /**
     * The position is kept as a fallback in case fieldItem is null. The only place that creates
     * this listener, updateFieldView, sets fieldItem right after construction.
     */
    final class ActionIconClickListener implements View.OnClickListener {

        int position;
        Drawable actionDrawable;
        FormListFieldItem fieldItem;

        public ActionIconClickListener(int position, Drawable actionDrawable) {
            this.position = position;
            this.actionDrawable = actionDrawable;
        }

        @Override
        public void onClick(final View v) {
            // Action icons do nothing while the page is in read-only mode.
            if (fieldsPageView.isReadOnlyMode()) {
                return;
            }

            FormListFieldItem section = fieldItem != null ? fieldItem : (FormListFieldItem) getItem(position);
            // Dispatches by drawable identity. Dots open the popup anchored on the iconActions
            // view found inside the clicked view. A drawable that matches none of the shared icons
            // and is not in the photo cache is treated as a video action.
            if (actionDrawable == iconEmptyDots || actionDrawable == iconFilledDots) {
                ImageView iconActions = v.findViewById(R.id.iconActions);
                createPopUpWindow(iconActions, section);
            } else if (actionDrawable == iconBarcode) {
                onBarcodeClick(section);
            } else if (actionDrawable == iconComment) {
                fieldsPageView.showAddCommentDialog(section);
            } else if (actionDrawable == iconMap) {
                onSelectOnMapClick(section);
            } else if (photoIcons.indexOfValue(actionDrawable) >= 0) {
                onPhotoActionClick(section);
            } else {
                onVideoActionClick(section);
            }
        }
    }

    final class FieldMenuItemClickListener implements AdapterView.OnItemClickListener {

        FieldMenuAdapter adapter;
        private FormListFieldItem section;

        public FieldMenuItemClickListener(FieldMenuAdapter adapter, FormListFieldItem section) {
            this.adapter = adapter;
            this.section = section;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            // The popup is dismissed before the chosen action runs.
            if (popup != null) {
                popup.dismiss();
            }

            MenuItem item = adapter.getItem(position);
            // Built-in entries match their string resource ids. Any other id is looked up among
            // the item's custom actions.
            switch (item.id) {
                case R.string.photo:
                    onPhotoActionClick(section);
                    break;
                case R.string.comment:
                    fieldsPageView.showAddCommentDialog(section);
                    break;
                case R.string.video:
                    onVideoActionClick(section);
                    break;
                case R.string.select_on_map:
                    onSelectOnMapClick(section);
                    break;
                case R.string.barcode:
                    onBarcodeClick(section);
                    break;
                default:
                    List<CustomAction> actions = section.getCustomActions();
                    if (actions == null) {
                        return;
                    }
                    // Finds the custom action whose id equals the clicked entry's id. The field is
                    // attached to the action before the page receives it.
                    CustomAction action = CollectionUtils.find(actions, new Predicate<CustomAction>() {
                        @Override
                        public boolean evaluate(CustomAction obj) {
                            return obj.getId() == adapter.getItem(position).id;
                        }
                    });
                    if (action != null) {
                        action.setRelatedField(section.field);
                        fieldsPageView.fieldCustomActionClicked(action);
                    }
            }
        }

    }

    /**
     * No layout resource is passed to super because getView inflates its own row layout.
     */
    final class FieldMenuAdapter extends ArrayAdapter<MenuItem> {

        public FieldMenuAdapter() {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused through a holder stored in the view tag, so each view is looked up
            // only once per inflated row.
            MenuItem headerItem = getItem(position);
            PopupListViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_popup_window, null);
                viewHolder = new PopupListViewHolder();
                viewHolder.title = convertView.findViewById(R.id.title);
                viewHolder.icon = convertView.findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PopupListViewHolder) convertView.getTag();
            }
            viewHolder.title.setText(headerItem.title);
            viewHolder.icon.setImageDrawable(headerItem.icon);

            return convertView;
        }

        class PopupListViewHolder {

            public TextView title;
            public ImageView icon;
        }
    }

    /**
     * id is a string resource id for a built-in action or a custom action's id. title and icon are
     * shown in the popup row.
     */
    static final class MenuItem {
        public int id;
        public String title;
        public Drawable icon;

        public MenuItem(int id, String title, Drawable icon) {
            this.id = id;
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * Captures the title's text colors and layout params as inflated, so binding can restore them
     * after an appearance changed them.
     */
    static class SectionViewHolder extends GroupViewHolder {

        private final TextView title;
        private final View titleContainer;
        private final ImageView icon;
        private final ColorStateList defaultTextColor;
        private final ViewGroup.LayoutParams defaultTitleParams;

        public SectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            titleContainer = itemView.findViewById(R.id.title_container);
            icon = itemView.findViewById(R.id.icon);
            defaultTextColor = title.getTextColors();
            defaultTitleParams = title.getLayoutParams();
        }

    }

    /**
     * Uses the section header layout with its arrow icon hidden. The captured defaults serve the
     * same restoring role as in SectionViewHolder.
     */
    private static class CaptionViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final View titleContainer;
        private final ColorStateList defaultTextColor;
        private final ViewGroup.LayoutParams defaultTitleParams;

        public CaptionViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.titleContainer = itemView.findViewById(R.id.title_container);
            this.defaultTextColor = title.getTextColors();
            this.defaultTitleParams = title.getLayoutParams();
            ViewUtils.setVisible(itemView.findViewById(R.id.icon), false);
        }
    }

    /**
     * One holder serves both field rows and related-style rows. The default typefaces read at
     * construction let reset undo the bold and italic styles set by updateRTLItemView.
     */
    private static class FieldViewHolder extends RecyclerView.ViewHolder {

        View relatedView;
        View root;
        FormFieldView fieldView;
        TextView relatedName;
        View relatedProgress;
        TextView relatedStatus;
        TextView relatedStatusOffline;
        View relatedMandatorySign;
        TextView relatedCount;
        TextView relatedCountUnits;
        View relatedDivider;
        LinearLayout relatedActionsContainer;
        View btnMoreRelatedActions;
        Typeface defaultNameTypeface;
        Typeface defaultCountTypeface;
        Typeface defaultCountUnitsTypeface;

        public FieldViewHolder(View fieldView) {
            super(fieldView);

            relatedView = fieldView.findViewById(R.id.related);
            root = fieldView.findViewById(R.id.root);
            this.fieldView = fieldView.findViewById(R.id.field_container);
            relatedName = fieldView.findViewById(R.id.relatedName);
            relatedProgress = fieldView.findViewById(R.id.relatedProgress);
            relatedStatus = fieldView.findViewById(R.id.relatedStatus);
            relatedStatusOffline = fieldView.findViewById(R.id.relatedStatusOffline);
            relatedMandatorySign = fieldView.findViewById(R.id.relatedMandatorySign);
            relatedCount = fieldView.findViewById(R.id.relatedCount);
            relatedCountUnits = fieldView.findViewById(R.id.relatedCountUnits);
            relatedActionsContainer = fieldView.findViewById(R.id.related_actions_container);
            btnMoreRelatedActions = fieldView.findViewById(R.id.btn_more_related_actions);
            relatedDivider = fieldView.findViewById(R.id.relatedDivider);
            defaultNameTypeface = relatedName.getTypeface();
            defaultCountTypeface = relatedCount.getTypeface();
            defaultCountUnitsTypeface = relatedCountUnits.getTypeface();
        }

        /**
         * Returns the holder to a neutral state. It resets the field view, zeroes the root
         * padding, hides every related element and the divider, and restores the typefaces. It
         * also empties and hides the actions container and hides the more-actions button with its
         * listener removed.
         */
        public void reset() {
            fieldView.reset();

            root.setPadding(0, 0, 0, 0);
            ViewUtils.setVisible(relatedView, false);
            ViewUtils.setVisible(relatedDivider, false);
            ViewUtils.setVisible(relatedProgress, false);
            ViewUtils.setVisible(relatedStatus, false);
            ViewUtils.setVisible(relatedStatusOffline, false);
            ViewUtils.setVisible(relatedCount, false);
            ViewUtils.setVisible(relatedCountUnits, false);
            ViewUtils.setVisible(relatedMandatorySign, false);
            relatedName.setTypeface(defaultNameTypeface, Typeface.NORMAL);
            relatedCount.setTypeface(defaultCountTypeface, Typeface.NORMAL);
            relatedCountUnits.setTypeface(defaultCountUnitsTypeface, Typeface.NORMAL);
            ViewUtils.setVisible(relatedActionsContainer, false);
            relatedActionsContainer.removeAllViews();
            ViewUtils.setVisible(btnMoreRelatedActions, false);
            btnMoreRelatedActions.setOnClickListener(null);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View view) {
            super(view);
        }

    }

    private static class StubViewHolder extends RecyclerView.ViewHolder {

        public StubViewHolder(View view) {
            super(view);
        }

    }

    /**
     * Context, icons, popup and caches become null here. Nothing that binds rows, builds badge
     * icons or opens a popup should run afterwards.
     */
    public void release() {
        context = null;
        if (popup != null) {
            popup.dismiss();
        }
        popup = null;
        iconBarcode = null;
        iconComment = null;
        iconMap = null;
        iconEmptyDots = null;
        iconFilledDots = null;
        photoIcons.clear();
        photoIcons = null;
        videoIcons.clear();
        videoIcons = null;
    }
}
