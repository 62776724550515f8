/*
 * Holds the views of one checklist row and sets their visibility, colours and sizes from a flex
 * item. The row has a swipeable front with a title, a value and status icons, and a back strip of
 * action buttons. Callers fill the public view fields, then call one of the two updateState
 * overloads. Both overloads read the value TextView's current text, so that text must be set
 * before the call. The held SkipAvailability decides whether the skip/N/A button may appear, and
 * expandTitle resizes the row and moves the ring, arrow, hole and back-button padding to fit a
 * wrapped title.
 */
package com.lanberix.streamline.ui.adapter.viewholder;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewAdapter;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;
import com.lanberix.streamline.ui.widget.Hole;
import com.lanberix.streamline.utils.ViewUtils;

public class CheckListItemViewHolder {

    /**
     * Outer row view: expandTitle sets its height, and its resources supply the line-height and
     * back-icon size dimensions.
     */
    public View row;
    /**
     * Both are hidden when the item is hidden, and shown otherwise.
     */
    public View divider;
    public View main;
    public ImageView folder;
    public ImageView check;
    public TextView title;
    public TextView value;

    /**
     * Status icons, all hidden at the start of every updateState and then turned on one by one.
     */
    public ImageView locked;
    public ImageView photo;
    /**
     * Shown in place of the value text for photo media whose value text is not blank.
     */
    public ImageView photoAsValue;
    public ImageView video;
    public ImageView audio;
    public ImageView comment;
    /**
     * Shows the colored skip image for folders and the colored N/A image for other items, only
     * while the item is N/A.
     */
    public ImageView na;

    /**
     * Front layer; expandTitle sets its height to match the row and repositions the ring, arrow
     * and hole drawn over it.
     */
    public RelativeLayout front;
    public View arrowRing;
    public ImageView arrow;
    public Hole hole;
    public View hook;

    public SwipeLayout swipeLayout;

    /**
     * Back-strip action buttons; rearrangeBackIcons gives these seven buttons the same bottom
     * padding.
     */
    public TextView buttonComments;
    public TextView buttonHistory;
    public TextView buttonVideo;
    public TextView buttonAudio;
    public TextView buttonPhoto;
    public TextView buttonSkip;
    public TextView buttonBarcode;
    /**
     * Shown by the first updateState overload only when none of the seven action buttons ended up
     * visible.
     */
    public TextView noOptions;

    public TextView generateBarCode;
    public TextView generateQRCode;
    public TextView scanBarCode;

    /**
     * Gets requestLayout after expandTitle changes layout params in place.
     */
    public View root;

    private Logger log = LoggerFactory.getLogger(CheckListItemViewHolder.class);

    /**
     * Starts with both flags true, so skip and N/A are allowed until setSkipAvailability replaces
     * this object.
     */
    private SkipAvailability skipAvailability = new SkipAvailability();
    public boolean isOpenedSwipeLayout = false;

    /**
     * Stores the reference itself, so later changes to its flags show up the next time
     * isSkipAvailable is read.
     */
    public void setSkipAvailability(SkipAvailability skipAvailability) {
        this.skipAvailability = skipAvailability;
    }

    /**
     * Rebuilds the row for one item in a fixed order: reset status icons and colours, show icons
     * that match the item, hide every action button, then show the buttons allowed by viewType.
     * Afterwards it relabels the skip button and decides whether noOptions, main and divider are
     * shown.
     */
    public void updateState(FlexBase item, FlexObjectRowViewDecorator.ViewType viewType,
                            L10NProvider provider, Context context) {
        log.toTrace(String.format("update state for %s", item.getName()));

        // Every view is reset first because the checks below only turn views on, so state left
        // from an earlier item would otherwise stay visible.
        ViewUtils.setVisible(folder, false);
        ViewUtils.setVisible(check, false);

        ViewUtils.setVisible(locked, false);
        ViewUtils.setVisible(photo, false);
        ViewUtils.setVisible(photoAsValue, false);
        ViewUtils.setVisible(value, true);
        ViewUtils.setVisible(video, false);
        ViewUtils.setVisible(audio, false);
        ViewUtils.setVisible(comment, false);
        ViewUtils.setVisible(na, false);
        ViewUtils.setTextColor(title, R.color.blue);
        ViewUtils.setTextColor(value, R.color.brown_light);

        if (item.isLock()) {
            ViewUtils.setVisible(locked, true);
        }

        if (item.getType() == FlexType.SET) {
            ViewUtils.setVisible(folder, true);
        }

        // Folders are checked by isFilled; other items are checked when the displayed value is not
        // blank, e.g. "  " trims to empty and shows no check mark.
        if (item.getType() == FlexType.SET) {
            if (((FlexFolder) item).isFilled()) {
                ViewUtils.setVisible(check, true);
            } else {
                ViewUtils.setVisible(check, false);
            }
        } else {
            if (!TextUtils.isEmpty(value.getText().toString().trim())) {
                ViewUtils.setVisible(check, true);

                // For a photo media item that has a value, the thumbnail view replaces the value
                // text.
                if (item.getType() == FlexType.MEDIA) {
                    if (((FlexMedia) item).getMediaType() == FlexMediaType.PHOTO) {
                        ViewUtils.setVisible(value, false);
                        ViewUtils.setVisible(photoAsValue, true);
                    }
                }
            }
        }

        if (item.hasPhoto()) {
            ViewUtils.setVisible(photo, true);
        }
        if (item.hasVideo()) {
            ViewUtils.setVisible(video, true);
        }
        if (item.hasAudio()) {
            ViewUtils.setVisible(audio, true);
        }
        if (item.hasComments()) {
            ViewUtils.setVisible(comment, true);
        }

        if (item.isMandatory()) {
            ViewUtils.setTextColor(title, R.color.brown);
        }

        // The N/A badge uses the skip image for folders and the not-applicable image for all other
        // types.
        if (item.isNA()) {
            ViewUtils.setVisible(na, true);
            int imageResource;
            if (item.getType() == FlexType.SET) {
                imageResource = R.drawable.ic_skip_colored;
            } else {
                imageResource = R.drawable.ic_not_applicable_colored;
            }
            na.setImageResource(imageResource);
        }

        // All seven buttons are hidden before the switch, so each case only has to turn buttons
        // on; a null viewType would throw NullPointerException at the switch.
        setActionButtonsVisibility(false);
        switch (viewType) {
            // One button per attribute, except NA attributes, so the skip button is not shown
            // here. Types getViewByAttribute cannot map throw, are logged, and the loop goes on
            // with the next attribute.
            case ONLY_VIEW_ATTRS:
                if (item.hasAnyAttribute()) {
                    for (FlexAttribute attribute : item.getAttributes()) {
                        if (attribute.getType() != FlexAttributeType.NA)
                            try {
                                ViewUtils.setVisible(getViewByAttribute(attribute), true);
                            } catch (IllegalArgumentException e) {
                                log.toError(e);
                            }
                    }
                }
                break;

            // Only non-N/A text items get the barcode button.
            case ONLY_BARCODE_ATTR:
                ViewUtils.setVisible(buttonBarcode, (item.getType() == FlexType.TEXT && !item.isNA()));
                break;
            // Folders and N/A items get only the skip button, media get their complementary
            // buttons, and other items get all seven. The two lines after the if then override
            // barcode and skip. For example, a non-N/A text item with naAvailable false ends with
            // every button visible except skip.
            case NO_RESTRICTIONS:
                if (item.getType() == FlexType.SET || item.isNA()) {
                    ViewUtils.setVisible(buttonSkip, isSkipAvailable(item));
                } else {
                    if (item.getType() == FlexType.MEDIA) {
                        addMediaItemActions((FlexMedia) item);
                    } else {
                        setActionButtonsVisibility(true);
                    }
                }

                ViewUtils.setVisible(buttonBarcode, (item.getType() == FlexType.TEXT && !item.isNA()));

                ViewUtils.setVisible(buttonSkip, isSkipAvailable(item));

                break;
        }

        // Folders get the skip label and white skip icon, and all other items get the N/A label
        // and white N/A icon, whatever isNA returns.
        int id;
        String naSkipLabel;
        if (item.getType() == FlexType.SET) {
            if (item.isNA()) {
                naSkipLabel = provider.getStringFor(R.string.skip);
            } else {
                naSkipLabel = provider.getStringFor(R.string.skip);
            }
            id = R.drawable.ic_skip_white;
        } else {
            if (item.isNA()) {
                naSkipLabel = provider.getStringFor(R.string.na_upper_case);
            } else {
                naSkipLabel = provider.getStringFor(R.string.na_upper_case);
            }
            id = R.drawable.ic_not_applicable_white;
        }

        buttonSkip.setText(naSkipLabel);
        Drawable naSkipIcon = context.getResources().getDrawable(id);
        // The icon sits above the label; invalidate redraws the button with the new text and
        // drawable.
        buttonSkip.setCompoundDrawablesWithIntrinsicBounds(null, naSkipIcon, null, null);
        buttonSkip.invalidate();

        // Must run after the switch, because it reads the final visibility of the action buttons.
        ViewUtils.setVisible(noOptions, noOneVisibleActionButton());
        ViewUtils.setVisible(main, !item.isHidden());
        ViewUtils.setVisible(divider, !item.isHidden());

    }

    /**
     * Runs the same steps as the other overload for the adapter's ViewType. It then hides all
     * seven action buttons and noOptions at the end, so none of them are visible when it returns,
     * whatever viewType was.
     */
    public void updateState(FlexBase item, FlexObjectRowViewAdapter.ViewType viewType,
                            L10NProvider provider, Context context) {
        log.toTrace(String.format("update state for %s", item.getName()));

        ViewUtils.setVisible(folder, false);
        ViewUtils.setVisible(check, false);

        ViewUtils.setVisible(locked, false);
        ViewUtils.setVisible(photo, false);
        ViewUtils.setVisible(photoAsValue, false);
        ViewUtils.setVisible(value, true);
        ViewUtils.setVisible(video, false);
        ViewUtils.setVisible(audio, false);
        ViewUtils.setVisible(comment, false);
        ViewUtils.setVisible(na, false);
        ViewUtils.setTextColor(title, R.color.blue);
        ViewUtils.setTextColor(value, R.color.brown_light);

        if (item.isLock()) {
            ViewUtils.setVisible(locked, true);
        }

        if (item.getType() == FlexType.SET) {
            ViewUtils.setVisible(folder, true);
        }

        if (item.getType() == FlexType.SET) {
            if (((FlexFolder) item).isFilled()) {
                ViewUtils.setVisible(check, true);
            } else {
                ViewUtils.setVisible(check, false);
            }
        } else {
            if (!TextUtils.isEmpty(value.getText().toString().trim())) {
                ViewUtils.setVisible(check, true);

                if (item.getType() == FlexType.MEDIA) {
                    if (((FlexMedia) item).getMediaType() == FlexMediaType.PHOTO) {
                        ViewUtils.setVisible(value, false);
                        ViewUtils.setVisible(photoAsValue, true);
                    }
                }
            }
        }

        if (item.hasPhoto()) {
            ViewUtils.setVisible(photo, true);
        }
        if (item.hasVideo()) {
            ViewUtils.setVisible(video, true);
        }
        if (item.hasAudio()) {
            ViewUtils.setVisible(audio, true);
        }
        if (item.hasComments()) {
            ViewUtils.setVisible(comment, true);
        }

        if (item.isMandatory()) {
            ViewUtils.setTextColor(title, R.color.brown);
        }

        if (item.isNA()) {
            ViewUtils.setVisible(na, true);
            int imageResource;
            if (item.getType() == FlexType.SET) {
                imageResource = R.drawable.ic_skip_colored;
            } else {
                imageResource = R.drawable.ic_not_applicable_colored;
            }
            na.setImageResource(imageResource);
        }

        setActionButtonsVisibility(false);
        // Matches the adapter enum's constants, which have the same names as the decorator enum's,
        // with the same behaviour per case.
        switch (viewType) {
            case ONLY_VIEW_ATTRS:
                if (item.hasAnyAttribute()) {
                    for (FlexAttribute attribute : item.getAttributes()) {
                        if (attribute.getType() != FlexAttributeType.NA)
                            try {
                                ViewUtils.setVisible(getViewByAttribute(attribute), true);
                            } catch (IllegalArgumentException e) {
                                log.toError(e);
                            }
                    }
                }
                break;

            case ONLY_BARCODE_ATTR:
                ViewUtils.setVisible(buttonBarcode, (item.getType() == FlexType.TEXT && !item.isNA()));
                break;
            case NO_RESTRICTIONS:
                if (item.getType() == FlexType.SET || item.isNA()) {
                    ViewUtils.setVisible(buttonSkip, isSkipAvailable(item));
                } else {
                    if (item.getType() == FlexType.MEDIA) {
                        addMediaItemActions((FlexMedia) item);
                    } else {
                        setActionButtonsVisibility(true);
                    }
                }

                ViewUtils.setVisible(buttonBarcode, (item.getType() == FlexType.TEXT && !item.isNA()));

                ViewUtils.setVisible(buttonSkip, isSkipAvailable(item));

                break;
        }

        int id;
        String naSkipLabel;
        if (item.getType() == FlexType.SET) {
            if (item.isNA()) {
                naSkipLabel = provider.getStringFor(R.string.skip);
            } else {
                naSkipLabel = provider.getStringFor(R.string.skip);
            }
            id = R.drawable.ic_skip_white;
        } else {
            if (item.isNA()) {
                naSkipLabel = provider.getStringFor(R.string.na_upper_case);
            } else {
                naSkipLabel = provider.getStringFor(R.string.na_upper_case);
            }
            id = R.drawable.ic_not_applicable_white;
        }

        buttonSkip.setText(naSkipLabel);
        Drawable naSkipIcon = context.getResources().getDrawable(id);
        buttonSkip.setCompoundDrawablesWithIntrinsicBounds(null, naSkipIcon, null, null);
        buttonSkip.invalidate();

        ViewUtils.setVisible(noOptions, noOneVisibleActionButton());
        ViewUtils.setVisible(main, !item.isHidden());
        ViewUtils.setVisible(divider, !item.isHidden());

        // These hides run last, so they override every visibility the switch and noOptions check
        // set above.
        ViewUtils.setVisible(buttonHistory, false);
        ViewUtils.setVisible(buttonPhoto, false);
        ViewUtils.setVisible(buttonComments, false);
        ViewUtils.setVisible(buttonVideo, false);
        ViewUtils.setVisible(buttonAudio, false);
        ViewUtils.setVisible(buttonSkip, false);
        ViewUtils.setVisible(buttonBarcode, false);
        ViewUtils.setVisible(noOptions, false);

    }

    /**
     * Counts title lines by measuring the text with the title's paint and rounding its width
     * divided by the title width up. Example: a 250 px text in a 100 px title gives 3 rows. The
     * title must already have a width from layout for the count to mean anything.
     */
    public void expandTitle(boolean expanded) {
        int lineHeight = row.getResources().getDimensionPixelOffset(R.dimen.checklist_row_text_height);
        Rect bounds = new Rect();
        Paint textPaint = title.getPaint();
        textPaint.getTextBounds(title.getText().toString(), 0, title.getText().length(), bounds);
        double textWidth = bounds.width();
        textWidth = Math.ceil(textWidth);
        int rows = (int) Math.ceil(textWidth / title.getWidth());

        RelativeLayout.LayoutParams lpForRing = ((RelativeLayout.LayoutParams) arrowRing.getLayoutParams());
        RelativeLayout.LayoutParams lpForArrow = ((RelativeLayout.LayoutParams) arrow.getLayoutParams());

        // Expanded example with lineHeight 40 and rows 3: title 120 px, row and front 160 px, and
        // the ring and arrow centred on y = 120, where the title meets the bottom line.
        if (expanded) {
            title.setSingleLine(false);
            title.getLayoutParams().height = lineHeight * rows;
            row.getLayoutParams().height = lineHeight * (rows + 1);
            front.getLayoutParams().height = lineHeight * (rows + 1);
            // Subtracting half the ring's height puts the ring's centre, not its top edge, on the
            // line under the title.
            lpForRing.topMargin = lineHeight * rows - lpForRing.height / 2;
            // addRule with 0 removes a rule and RelativeLayout.TRUE sets it, so centring is
            // swapped for top alignment.
            lpForRing.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            lpForRing.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // The arrow keeps horizontal centring only, so its topMargin from the parent top fixes
            // its vertical place beside the ring.
            lpForArrow.topMargin = lineHeight * rows - lpForArrow.height / 2;
            lpForArrow.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            lpForArrow.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The hole follows the ring to the boundary under the title.
            hole.setHolePosition(lineHeight * (rows));
            rearrangeBackIcons(lineHeight * (rows + 1));
        } else {
            // Collapsed state is a one-line title in a row two lines tall, with ring and arrow
            // centred again and no margins.
            title.setSingleLine(true);
            title.getLayoutParams().height = lineHeight;
            row.getLayoutParams().height = lineHeight * 2;
            front.getLayoutParams().height = lineHeight * 2;
            lpForRing.topMargin = 0;
            // Each rule set in the expanded branch is removed here, so switching states back and
            // forth leaves no stale alignment.
            lpForRing.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lpForRing.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            lpForArrow.topMargin = 0;
            lpForArrow.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            lpForArrow.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            hole.clearHolePosition();
            // Back icons are padded for the collapsed two-line height.
            rearrangeBackIcons(lineHeight * 2);
        }

        // Changing LayoutParams fields in place does not trigger a new layout by itself, so one is
        // requested explicitly.
        root.requestLayout();
    }

    /**
     * Centres the icons vertically by giving each button a bottom padding of half the spare
     * height. Example: height 160 and icon size 48 give (160 - 48) / 2 = 56.
     */
    protected void rearrangeBackIcons(final int height) {
        int sizeForIcons = row.getResources().getDimensionPixelOffset(R.dimen.checklist_row_back_icon_height);
        int paddingBottom = (height - sizeForIcons) / 2;
        setBottomPadding(buttonComments, paddingBottom);
        setBottomPadding(buttonAudio, paddingBottom);
        setBottomPadding(buttonPhoto, paddingBottom);
        setBottomPadding(buttonVideo, paddingBottom);
        setBottomPadding(buttonHistory, paddingBottom);
        setBottomPadding(buttonSkip, paddingBottom);
        setBottomPadding(buttonBarcode, paddingBottom);
    }

    /**
     * Keeps the left, top and right padding as they are and changes only the bottom.
     */
    protected void setBottomPadding(final View view, final int paddingBottom) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
    }

    /**
     * Folders are governed by skipAvailable; every other type is governed by naAvailable.
     */
    protected boolean isSkipAvailable(FlexBase item) {
        if (item.getType() == FlexType.SET) {
            return skipAvailability.skipAvailable;
        } else {
            return skipAvailability.naAvailable;
        }
    }

    /**
     * Maps audio, comment, NA, photo and video attributes to their buttons; any other type throws
     * IllegalArgumentException, which updateState catches and logs.
     */
    protected View getViewByAttribute(FlexAttribute attribute) {
        switch (attribute.getType()) {
            case AUDIO:
                return buttonAudio;
            case COMMENT:
                return buttonComments;
            case NA:
                return buttonSkip;
            case PHOTO:
                return buttonPhoto;
            case VIDEO:
                return buttonVideo;
            default:
                throw new IllegalArgumentException("No view for attribute");
        }
    }
    
    /**
     * Shows the two media buttons other than the item's own media type, plus comments and history,
     * with skip gated by isSkipAvailable. A media type not listed in the switch gets no media
     * buttons, and the barcode button is left as it was.
     */
    protected void addMediaItemActions(FlexMedia item) {
        FlexMediaType mediaType = item.getMediaType();
        switch (mediaType) {
            case AUDIO:
                ViewUtils.setVisible(buttonPhoto, true);
                ViewUtils.setVisible(buttonVideo, true);
                break;
            case PHOTO:
                ViewUtils.setVisible(buttonAudio, true);
                ViewUtils.setVisible(buttonVideo, true);
                break;
            case VIDEO:
                ViewUtils.setVisible(buttonPhoto, true);
                ViewUtils.setVisible(buttonAudio, true);
                break;
        }
        ViewUtils.setVisible(buttonComments, true);
        ViewUtils.setVisible(buttonHistory, true);
        ViewUtils.setVisible(buttonSkip, isSkipAvailable(item));
    }

    /**
     * Switches all seven action buttons together; noOptions is not touched here.
     */
    protected void setActionButtonsVisibility(boolean visible) {
        ViewUtils.setVisible(buttonBarcode, visible);
        ViewUtils.setVisible(buttonAudio, visible);
        ViewUtils.setVisible(buttonComments, visible);
        ViewUtils.setVisible(buttonHistory, visible);
        ViewUtils.setVisible(buttonPhoto, visible);
        ViewUtils.setVisible(buttonSkip, visible);
        ViewUtils.setVisible(buttonVideo, visible);
    }

    /**
     * True only when all seven action buttons are hidden.
     */
    protected boolean noOneVisibleActionButton() {
        return !ViewUtils.isVisible(buttonBarcode)
                && !ViewUtils.isVisible(buttonAudio) && !ViewUtils.isVisible(buttonComments)
                && !ViewUtils.isVisible(buttonHistory) && !ViewUtils.isVisible(buttonPhoto)
                && !ViewUtils.isVisible(buttonSkip) && !ViewUtils.isVisible(buttonVideo);
    }

    /**
     * Two flags: skipAvailable gates the skip button for folders, and naAvailable gates the N/A
     * button for every other item type.
     */
    public static class SkipAvailability {

        public boolean skipAvailable;
        public boolean naAvailable;

        /**
         * Allows both skip and N/A.
         */
        public SkipAvailability() {
            this(true, true);
        }

        public SkipAvailability(boolean skipAvailable, boolean naAvailable) {
            this.skipAvailable = skipAvailable;
            this.naAvailable = naAvailable;
        }

    }

}
