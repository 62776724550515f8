package com.lanberix.streamline.co.ui.fragments.form;

import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.ui.dialogs.CommentsDialogFragment;
import com.lanberix.streamline.co.ui.fragments.CustomAttachmentsFragment;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListMode;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFBoolean;
import com.lanberix.streamline.co_core.field.CFBooleanType;
import com.lanberix.streamline.co_core.field.CFColor;
import com.lanberix.streamline.co_core.field.CFFormattedText;
import com.lanberix.streamline.co_core.field.CFGeoJson;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFSignature;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationHelper;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.AutoCompleteFaDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.PickLocationDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.models.ImageTextItem;
import com.lanberix.streamline.ui.utils.fontawesome.FontAwesome;
import com.lanberix.streamline.utils.Converter;
import java.util.ArrayList;
import java.util.List;

/**
 * Form screen that shows the pages of a custom form instance in a ViewPager. It opens an editor
 * chosen by field type when a field is clicked, and can lay an inventory checklist over the form.
 */
public class CustomFieldsFragment
        extends AboveFragment
        implements LanberixEventSubscriber,
        CustomFormView,
        BurgerButtonClickListener,
        ToolbarActionClickListener {

    protected String server;
    protected CustomForm customForm;
    protected PagesStateHolder pagesStateHolder;

    protected NavigationHelper navigationHelper;
    protected CustomFieldsPagesAdapter pagesAdapter;

    protected ViewPager viewPager;
    protected FrameLayout overForm;

    protected CustomAttachmentsFragment attachmentsFragment;
    protected CoreInventoryChecklistFragment coreInventoryChecklistFragment;

    protected boolean canAttachOffline = true;
    private List<Page> pages;

    /**
     * Fields of the current form instance
     */
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected CustomInstance instance;

    protected FormActionsInterceptor actionsInterceptor = new FormActionsInterceptor(this);

    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

    protected CustomActionsOnFormPresenter customActionsPresenter;

    @Override
    public void openEmbeddedPage(String pageName,
                                 EmbeddedView embeddedView) {
        final JSCustomRecordWrapper customRecordWrapper = getCustomRecordWrapper();
        // This is the wrapper's instance, which can differ from the instance field of this
        // fragment.
        final CustomInstance instance = customRecordWrapper.getInstance();

        // The embedded page receives its own list; the CField objects in it are shared.
        final ArrayList<CField> fields = new ArrayList<>(customRecordWrapper
                .getFields());

        navigationHelper.navigateToEmbeddedPage(
                server,
                pageName,
                embeddedView,
                instance,
                fields
        );
    }

    @Override
    public void runFieldCustomAction(CustomAction cAction) {
        customActionsPresenter.onCustomActionCalledOnField(cAction);
    }

    private class ColorPickerValueChooseListener
            implements ColorPickerClickListener {
        private final CFColor field;

        public ColorPickerValueChooseListener(CFColor field) {
            this.field = field;
        }

        @Override
        public void onClick(DialogInterface dialog, int selectedColor,
                            Integer[] allColors) {
            // The chosen ARGB int is written as eight upper-case hex digits with alpha first. For
            // example, opaque red 0xFFFF0000 gives "#FFFF0000", and fully transparent black gives
            // "#00000000".
            new CustomFieldsFragment.FieldValueChangedListener(field)
                    .onValueChanged(field.getValue(), String.format("#%08X",
                            (0xFFFFFFFF & selectedColor)));
        }
    }

    private void showColorPicker(FormListFieldItem section) {
        final CFColor field = ((CFColor) section.field);
        final int initialColor = getInitialColor(field);
        log.toTrace(initialColor);
        final AlertDialog colorPickerDialog = ColorPickerDialogBuilder
                .with(requireContext())
                .setTitle("Choose color")
                .initialColor(initialColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(6)
                .setPositiveButton("Choose", new ColorPickerValueChooseListener(field))
                .setNegativeButton("Cancel", (dialog, which)
                        -> {
                })
                .build();
        // The dialog background is applied when the dialog is shown.
        colorPickerDialog.setOnShowListener(d
                -> colorPickerDialog.getWindow().setBackgroundDrawableResource(R.drawable.rect_a12_p0));

        colorPickerDialog.show();
    }

    private Location getTrackingLocation() {
        final String stringLatitude = configProvider.getStringBy("tracking_latitude");
        // An empty or missing config value gives 0. A non-numeric value makes Double.parseDouble
        // throw NumberFormatException.
        double latitude = TextUtils.isEmpty(stringLatitude) ? 0 : Double.parseDouble(stringLatitude);

        final String stringLongitude = configProvider.getStringBy("tracking_longitude");
        double longitude = TextUtils.isEmpty(stringLongitude) ? 0 : Double.parseDouble(stringLongitude);
        Location location = new Location("tracking_location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public void pickLocationFor(FormListFieldItem section) {
        Location location = getCurrentSysPosition();
        int zoom = 0;
        // A position of exactly 0,0 means no position is set on the instance. In that case the map
        // falls back to the configured tracking location and zoom; otherwise zoom stays 0.
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            location = getTrackingLocation();
            zoom = configProvider.getIntBy("tracking_zoom", 0);
        }

        final PickLocationDialog dialog = new PickLocationDialog(getActivity(), location);
        dialog.setZoomLevel(zoom);

        // When locked, the dialog shows the location but is set read-only.
        final boolean readOnly = getSysPositionIsLocked();
        dialog.setReadOnly(readOnly);

        dialog.setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                final CField sysPositionField = section.field;
                // A pick made on a read-only field is ignored after the dialog closes.
                if (sysPositionField.isReadOnly()) {
                    return;
                }
                log.toInfo(String.format(
                        "Location %s picked for field %s",
                        newValue,
                        sysPositionField.getAlias()
                ));

                final Location location = ((Location) newValue);
                // The old value has to be read before the loop below, because that loop may
                // overwrite this same field's value when it is one of the current instance's
                // position fields.
                final String oldLatLngValue = sysPositionField.getValue();

                // Both latitude and longitude fields get the picked coordinates directly, without
                // change events. Only the clicked field is then reported through
                // FieldValueChangedListener.
                for (CField field : currentInstanceFields) {
                    if (field.isSysPositionLatitudeField()) {
                        field.setValue(String.valueOf(Converter.toValidCoordinate(location
                                .getLatitude())));
                    } else if (field.isSysPositionLongitudeField()) {
                        field.setValue(String.valueOf(Converter.toValidCoordinate(location
                                .getLongitude())));
                    }
                }

                final FieldValueChangedListener valueChangedListener = new FieldValueChangedListener(
                        sysPositionField);
                // A position field that is neither latitude nor longitude receives the picked
                // altitude.
                final Double value;
                if (sysPositionField.isSysPositionLatitudeField()) {
                    value = location.getLatitude();
                } else if (sysPositionField.isSysPositionLongitudeField()) {
                    value = location.getLongitude();
                } else {
                    value = location.getAltitude();
                }

                valueChangedListener.onValueChanged(
                        oldLatLngValue,
                        String.valueOf(Converter.toValidCoordinate(value))
                );
            }
        });

        dialogProvider.show(dialog, "pick_position");
    }

    @Override
    public void handleClickOn(FormListItem formListItem) {
        // Item types not listed here are ignored.
        if (formListItem.getType() == FormListItemType.FIELD) {
            onFieldItemClick((FormListFieldItem) formListItem);
        } else if (formListItem.getType() == FormListItemType.FLEXIBLE_LIST) {
            onFlexibleListItemClick((FormListFlexibleItem) formListItem);
        } else if (formListItem.getType() == FormListItemType.RELATED_LIST) {
            onRelatedListItemClick((FormListRelatedItem) formListItem);
        } else if (formListItem.getType() == FormListItemType.REFERENCE_TO_LIST) {
            onRTLItemClick((FormListRTLItem) formListItem, ReferenceToListMode.VIEW);
        }
    }

    @Override
    public void handleRadioButtonCheck(FormListFieldItem section, int index) {
        final CFArray field = ((CFArray) section.field);
        final String oldValue;
        // An empty stored value is reported as a null old value rather than "".
        if (!TextUtils.isEmpty(field.getValue())) {
            oldValue = field.getValue();
        } else {
            oldValue = null;
        }
        // index must be a valid position in the variants list, and that entry must be a
        // VariantItem.
        new FieldValueChangedListener(field).onValueChanged(oldValue,
                ((VariantDialogFragment.VariantGroup.VariantItem) field.getVariants().get(index)).getVariantId());
    }

    @Override
    public void showAddCommentDialog(FormListFieldItem section) {
        final List<CustomAttachment> allComments = instance.getCommentsForField(section.field.getId());
        final boolean canAddComment = section.field.isCommentEnabled();

        // The dialog is refused only when there is nothing to read and nothing may be added.
        // Existing comments still open when commenting is disabled.
        if (allComments.isEmpty() && !canAddComment) {
            toastProvider.showWarning(l10n.getStringFor(R.string.no_commments_for_review));
            return;
        }

        final CommentsDialogFragment fragment = new CommentsDialogFragment(
                server,
                instance,
                section
        );
        fragment.setTitle(section.field.getName());
        fragment.setCommentEnabled(canAddComment);
        // Every way of closing the dialog refreshes the comment count, since comments may have
        // been added before any button was pressed.
        fragment.setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
            @Override
            public void onPositiveClick() {
                onCommentsDialogClosed(section);
            }

            @Override
            public void onNegativeClick() {
                onCommentsDialogClosed(section);
            }

            @Override
            public void onClearClick() {
                onCommentsDialogClosed(section);
            }
        });
        dialogProvider.show(fragment, "send_comment");
    }

    @Override
    public void forceBackButtonClick() {
        onBackButtonPressed();
    }

    @Override
    public FormActionsInterceptor geActionsInterceptor() {
        return actionsInterceptor;
    }

    @Override
    public void forceBurgerButtonClick() {
        getMainView().forceBurgerButtonClick();
    }

    @Override
    public void hideKeyboardIfShowing() {
        deviceManager.hideKeyboard(viewPager);
    }

    @Override
    public String getJSFormMode() {
        return "default";
    }

    @Override
    public FormMode getFormMode() {
        return FormMode.NORMAL;
    }

    @Override
    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    @Override
    public void openFirstTabWithEmptyMandatoryField() {
        // These checks run before touching the activity, so a call made while the pages are not
        // set up yet does nothing. The page switch itself is done on the UI thread.
        if (!isAdded() || viewPager == null ||
                pagesAdapter == null || pagesAdapter.pages == null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(pagesAdapter
                            .getFirstTabWithEmptyMandatoryFieldPosition());
                }
            });
        }
    }

    @Override
    public void onSavedLocally() {
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public boolean canAttachOffline() {
        return canAttachOffline;
    }

    @Override
    public void navigateBack() {
        navigationManager.navigateBack();
    }

    @Override
    public JSCustomContext.MapModeListener getMapModeListener() {
        return null;
    }

    @Override
    public PagesStateHolder getPagesStateHolder() {
        return pagesStateHolder;
    }

    @Override
    public void makePresave() {
        this.saveSnapshot();
    }

    @Override
    public void runOnUI(final Runnable runnable) {
        // The runnable is silently dropped when the fragment has no view or is not added, so
        // callers cannot rely on it running.
        final View view = getView();
        if (view != null && isAdded()) {
            view.post(runnable);
        }
    }

    private void removeViewCallbacks() {
        final View view = getView();
        if (view != null && isAdded()) {
            view.removeCallbacks(null);
        }
    }

    @Override
    public void showCoreInventoryChecklist(final CoreInventoryChecklistData data) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                overForm.removeAllViews();

                coreInventoryChecklistFragment = new CoreInventoryChecklistFragment();

                // If setData fails, the latch is still counted down so that anything waiting on it
                // is released. The fragment reference is reset so
                // isShowingCoreInventoryChecklist() reports false.
                try {
                    coreInventoryChecklistFragment.setData(data);
                } catch (Exception exc) {
                    log.toError(exc);
                    final String message = exc.getMessage();
                    toastProvider.showError(TextUtils.isEmpty(message) ? "Inventory data error" : message);
                    coreInventoryChecklistFragment = null;

                    if (data != null
                            && data.latch != null) {
                        data.latch.countDown();
                    }
                    return;
                }

                coreInventoryChecklistFragment.setEventsListener(
                        new CoreInventoryChecklistFragment.EventsListener() {
                            @Override
                            public void onBackWithLostChangesConfirmed() {
                                hideCoreInventoryChecklist(false);
                            }

                            @Override
                            public void onBackWithoutChanges() {
                                hideCoreInventoryChecklist(false);
                            }
                        });

                // The checklist is placed in the overForm container above the pages. The action
                // bar is then covered and the progress dialog hidden, and
                // hideCoreInventoryChecklist undoes these steps.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.overForm, coreInventoryChecklistFragment)
                        .commit();

                overForm.setVisibility(View.VISIBLE);
                invalidateActionbarMenu();
                hideProgressDialog();
                getMainView().showActionBarCover();
            }
        });
    }

    @Override
    public boolean isShowingCoreInventoryChecklist() {
        // Showing state is tracked only by whether the fragment reference is set.
        return coreInventoryChecklistFragment != null;
    }

    @Override
    public boolean isShowingAttachments() {
        return attachmentsFragment != null;
    }

    @Override
    public void hideCoreInventoryChecklist(boolean saveChanges) {
        // Precondition: the checklist is showing. With a null coreInventoryChecklistFragment,
        // close() throws NullPointerException. The fragment is closed before the reference is
        // dropped, so saveChanges reaches it.
        overForm.removeAllViews();
        overForm.setVisibility(View.GONE);
        coreInventoryChecklistFragment.close(saveChanges);
        coreInventoryChecklistFragment = null;
        invalidateActionbarMenu();
        getMainView().hideActionBarCover();
    }

    @Override
    public void expandInventoryItems() {
        if (coreInventoryChecklistFragment != null) {
            coreInventoryChecklistFragment.onExpandCollapseClick();
        }
    }

    @Override
    public void highlightEmptyMandatoryFields() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Highlighting is switched on and the pages are redrawn. Nothing in this class
                    // switches it back off.
                    pagesAdapter.setHighlightEmptyMandatoryFields(true);
                    pagesAdapter.notifyPagesDataSetChanged();
                }
            });
        }
    }

    void onCommentsDialogClosed(final FormListFieldItem section) {
        // The count is re-read from the instance rather than adjusted, so it always matches the
        // stored comments.
        section.commentsCount = instance.getCommentsCount(section.field.getId());
        pagesAdapter.notifyPagesDataSetChanged();
    }

    private Location getCurrentSysPosition() {
        double lat = 0;
        double lng = 0;

        for (CField field : currentInstanceFields) {
            if (field.isSysPositionLatitudeField() && !field.isEmpty()) {
                // A comma decimal separator is accepted, so "12,5" parses as 12.5. A non-numeric
                // value throws NumberFormatException.
                lat = Double.parseDouble(field.getValue().replace(",", "."));
            } else if (field.isSysPositionLongitudeField() && !field.isEmpty()) {
                lng = Double.parseDouble(field.getValue().replace(",", "."));
            }
            // The scan stops early only when both values are non-zero. A field holding exactly 0
            // therefore keeps the scan going, and a later field of the same kind overwrites the
            // earlier value.
            if (lat != 0 && lng != 0) {
                break;
            }
        }
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Only the first two latitude/longitude fields are inspected. The position is locked if either
     * of them is read-only, and unlocked once two writable ones are seen or none are present.
     */
    private boolean getSysPositionIsLocked() {
        int count = 0;
        for (CField field : currentInstanceFields) {
            if (field.isSysPositionLatitudeField() || field.isSysPositionLongitudeField()) {
                if (field.isReadOnly()) {
                    return true;
                }
                count++;

                if (count > 1) {
                    return false;
                }
            }
        }
        return false;
    }

    private void onFieldItemClick(FormListFieldItem section) {
        final CField field = section.field;
        final int fieldId = field.getId();
        final String fieldAlias = field.getAlias();

        log.toInfo(String.format("Field item click id: %d, alias: %s", fieldId, fieldAlias));

        // Read-only on the form overrides every field, so no editor opens even for a writable
        // field.
        final boolean readOnly = customForm.readOnly || field.isReadOnly();
        if (readOnly) {
            onReadOnlyItemClick(section);
        } else {
            // The current page is remembered before any editor opens, so the same page can be
            // shown again afterwards.
            pagesStateHolder.viewPagePosition = viewPager.getCurrentItem();
            final CFType fieldType = field.getType();

            switch (fieldType) {
                case TEXT:
                    final CFText cfText = (CFText) field;
                    // Geo-search takes precedence. A signature text field opens photo attachments
                    // only when it is not also a geo-search field.
                    if (cfText.isSignature() && !cfText.isGeoSearch()) {
                        new ShowFieldAttachmentsTask(cfText, FlexMediaType.PHOTO).execute();
                    } else if (cfText.isGeoSearch()) {
                        showGeosearchDialog(section);
                    } else {
                        showTextDialog(section);
                    }
                    break;
                case INTEGER:
                    showIntegerDialog(section);
                    break;
                case FLOAT:
                    showFloatDialog(section);
                    break;
                case COLOR:
                    showColorPicker(section);
                    break;
                case BOOLEAN:
                    final CFBoolean cfBoolean = (CFBoolean) field;
                    // Checkbox booleans toggle in place; any other display type opens a dialog.
                    if (cfBoolean.getDisplayType() == CFBooleanType.CHECKBOX) {
                        onBooleanClick(cfBoolean);
                    } else {
                        showBooleanDialog(section);
                    }
                    break;
                case DATETIME:
                    showDateDialog(section);
                    break;
                case ENUM:
                    showVariantDialog(section);
                    break;
                case FA_ICON:
                    showFaAutocompleteDialog(section);
                    break;
                case GEO_POINT:
                case GEO_LINE_STRING:
                case GEO_POLYGON:
                case GEO_GEOMETRY:
                    showDefaultTextDialog(section);
                    break;
                case JOURNAL:
                    showJournalDialog(section, false);
                    break;
                case REFERENCE:
                    onReferenceClick(section);
                    break;
                case GLOBAL_REFERENCE:
                    onGlobalReferenceClick(section, false);
                    break;
                case FILE:
                    showFileFieldValue(field, false);
                    break;
                case REFERENCE_TO_LIST:
                    onRTLFieldClick((CFReferenceToList) field, false);
                    break;
                case CONNECTOR_GRAPH:
                    showConnectorGraph(section, false);
                    break;
                case FORMATTED_TEXT:
                    showFormattedText((CFFormattedText) field);
                    break;
                case GEOJSON:
                    showGeoJson((CFGeoJson) field);
                    break;
                case SIGNATURE:
                    onSignatureClick((CFSignature) field);
                    break;
                default:
                    showInfoDialog(section);
                    break;
            }
        }
    }

    private List<ImageTextItem> getFaItems() {
        final List<String> allNames = FontAwesome.INSTANCE.getAllIconNames();
        // Each icon name serves as both the item's name and its icon name.
        final List<ImageTextItem> gridItems = new ArrayList<>();
        for (String name : allNames) {
            gridItems.add(new ImageTextItem(name, name));
        }
        return gridItems;
    }

    private void showFaAutocompleteDialog(FormListFieldItem section) {
        final List<ImageTextItem> allFaItems = getFaItems();

        // Matching is case-insensitive on either the name or the icon name, and the first match
        // wins. A null value means nothing is preselected.
        final String value = (section.field != null && section.field.getValue() != null)
                ? section.field.getValue().toLowerCase() : "";
        ImageTextItem initialItem = null;
        if (!value.isEmpty()) {
            for (ImageTextItem item : allFaItems) {
                if (item.getName().toLowerCase().equals(value)
                        || item.getIconName().toLowerCase().equals(value)) {
                    initialItem = item;
                    break;
                }
            }
        }

        final SimpleDialogFragment fragment = makeFaAutocompleteDialog(initialItem, allFaItems)
                .setTitle(String.format("%s %s",
                        l10n.getStringFor(R.string.enter_here),
                        section.getFieldDisplayName()))
                .setOnValueChangedListener(new FieldValueChangedListener(section.field))
                .build();

        dialogProvider.show(fragment, "fa_autocomplete_dialog");
    }

    private SimpleDialogFragment.Builder makeFaAutocompleteDialog(
            ImageTextItem selectedItem,
            List<ImageTextItem> items) {
        return new AutoCompleteFaDialogFragment
                .Builder<>(server, ImageTextItem.class)
                .setItems(items)
                .selectItem(selectedItem)
                .setPredicate(null)
                .allowValuesOnlyFromAutoComplete()
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok));
    }
}
