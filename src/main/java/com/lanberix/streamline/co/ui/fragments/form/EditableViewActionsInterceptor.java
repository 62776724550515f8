/*
 * Handles taps and inline text edits on the cells of an editable grid of custom-object instances,
 * one handler per field kind: boolean, date-time, enum, reference, reference-to-list, signature
 * and journal. Each click handler first commits any pending inline edit, marks the view as
 * editing, tells the edit synchronizer an edit is starting, and fetches the field by id with the
 * row's dynamic values applied. It then checks edit permission and toggles the value in place or
 * opens a dialog or page. Results pass through onGetDialogNewValue and setNewValue into the field,
 * reach the synchronizer, and clear dependent fields in turn. The currentEditing field holds the
 * one open inline edit, and updateForbiddenMap caches per-instance update permission computed by
 * onLoadPortion.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateFloatListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateIntegerListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateTextListener;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFJournal;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFSignature;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.CustomLayoutHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.navigation.OnPageEventListener;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.MultiVariantDialogFragment.VariantItem;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment.Builder;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment.DialogType;
import com.lanberix.streamline.ui.dialog.journal.JournalDialogFragment;
import com.lanberix.streamline.ui.dialog.journal.ViewArgs;
import com.lanberix.streamline.ui.dialog.reference.ReferenceDialogFragment;
import com.lanberix.streamline.ui.dialog.rtl.OnRTLDialogClickListener;
import com.lanberix.streamline.ui.dialog.rtl.RTLDialogFragment;
import com.lanberix.streamline.ui.fragments.signature.SignatureFragment;
import com.lanberix.streamline.ui.widget.customtable.CellInlineEdit;
import com.lanberix.streamline.ui.widget.customtable.CellView;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.Generation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One interceptor serves one EditableView, which supplies the custom object, server name, edit
 * synchronizer, editing flag and list refresh that every handler uses. Collaborators come from
 * DependencyInjector in the constructor, except the network manager, which is looked up on demand
 * in isEditForbiddenFor.
 */
public class EditableViewActionsInterceptor {

    static final Logger log = LoggerFactory.getLogger(EditableViewActionsInterceptor.class);

    /**
     * The host view, read by every handler. Its editing flag is set at the start of each edit and
     * cleared on every exit path that a handler controls.
     */
    EditableView editableView;

    L10NProvider l10n;
    ToastProvider toastProvider;
    COProvider coProvider;
    CustomResourceProvider<CustomView> viewProvider;
    ConfigProvider configProvider;
    NavigationManager navigationManager;
    CustomPermissionProvider permissionProvider;

    private DeviceManager deviceManager;
    private DialogProvider dialogProvider;
    /**
     * The single inline text edit in progress, or null. Every click handler passes it to
     * onFinishInlineEditing first and abandons its own action when that returns false, so an
     * invalid typed value blocks all other edits until it is corrected.
     */
    private CellInlineEdit currentEditing;
    /**
     * Keyed by instance id and filled by onLoadPortion. isEditForbiddenFor(int) treats an id with
     * no entry as allowed.
     */
    private Map<Integer, Boolean> updateForbiddenMap;

    /**
     * Only stores the view and resolves singletons, so it is cheap to build. The permission map
     * starts empty and is filled only when rows are loaded.
     */
    public EditableViewActionsInterceptor(EditableView view) {
        editableView = view;
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);

        updateForbiddenMap = new HashMap<>(20);
    }

    /**
     * Always returns true, so the press counts as consumed whether or not an edit was open. When
     * editing, it clears the flag, hides the keyboard of the inline EditText if one exists and
     * refreshes the list so cells redraw in read mode. currentEditing itself is left as it is.
     */
    public boolean onBackButtonPressed() {
        if (editableView.isViewEditing()) {
            editableView.setViewIsEditing(false);
            if (currentEditing != null)
                deviceManager.hideKeyboard(currentEditing.editText);
            editableView.refreshList();
        }
        return true;
    }

    /**
     * Autonumber fields are never edited here. After a pending inline edit commits, it shows the
     * cannot-update toast and still reports the start attempt to the synchronizer.
     */
    public void onAutonumberFieldClick(CustomFillParameterHolder holder) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }
        toastProvider.showError(l10n.getStringFor(R.string.you_cant_update_this_field));
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
    }


    /**
     * Toggles the value in place with no dialog and redraws the cell's TextView directly.
     */
    public void onBooleanFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell, final TextView textView) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }
        log.toDebug(String.format("On boolean field click '%s' on holder %s", cell.getField().getAlias(), holder));

        // The editing flag is raised before the permission check. hasPermissionToEditField lowers
        // it again on refusal, so the early return below leaves the view out of editing mode.
        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        // The field is looked up by the cell's field id and set back into the cell, so
        // getVisibleTextForCell below renders the new value rather than the one the cell held
        // before.
        final CField field = editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(field);

        COFieldHelper.findAndApplyDynamic(field, holder);

        if (!hasPermissionToEditField(holder, field)) return;

        // Three-state toggle: an empty value becomes true, "true" becomes false, and "false"
        // becomes true. Any other text parses as false and so also becomes true.
        Boolean bValue = null;
        if (!TextUtils.isEmpty(field.getValue())) {
            bValue = Boolean.parseBoolean(field.getValue());
        }

        bValue = (bValue == null) ? true : !bValue;

        field.setValue(Boolean.toString(bValue));
        // Saves right away; there is no confirmation step for booleans.
        updateInstanceWithNewValue(holder, field);

        // The cell is redrawn by hand because no dialog or list refresh follows this path.
        SpannableStringBuilder textVal = CustomLayoutHelper.getVisibleTextForCell(cell);
        textView.setText(textVal, TextView.BufferType.SPANNABLE);

        editableView.setViewIsEditing(false);
    }

    /**
     * Shortcut that shows a toast on refusal, used by every click handler and by
     * canStartInlineEditing.
     */
    private boolean hasPermissionToEditField(CustomFillParameterHolder holder, CField field) {
        return hasPermissionToEditField(holder, field, true);
    }

    /**
     * Applies three gates in order and then a dependency check; any failure lowers the editing
     * flag and returns false. Gate 1: the grid allows cell editing. Gate 2: the cell-edit script
     * is true. Gate 3: the read-only script is false. Because both script helpers return false on
     * error, a failing cell-edit script refuses the edit, while a failing read-only script lets it
     * through. With showAlerts false the same checks run, and the editing flag is still lowered,
     * but no toast is shown.
     */
    private boolean hasPermissionToEditField(CustomFillParameterHolder holder, CField field, boolean showAlerts) {
        COFieldHelper.findAndApplyDynamic(field, holder);
        if (!editableView.canEditCellOnGrid() ||
                !calculateCellEditScript(holder, field) ||
                calculateReadOnlyScript(holder, field)) {
            if (showAlerts) {
                toastProvider.showError(l10n.getStringFor(R.string.you_cant_update_this_field));
            }
            editableView.setViewIsEditing(false);
            return false;
        }

        // Example: field B depends on A. If B is empty and A is empty, the edit is refused with a
        // message asking to complete A first. If B already holds a value, it stays editable even
        // when A is empty.
        CField fieldWithValue = getEmptyFieldDependentFrom(holder, field);
        if (field.isEmpty() && fieldWithValue != null) {
            log.toTrace(String.format("Field is dependent on other %s", field.getAlias()));
            if (showAlerts) {
                String message = l10n.getStringFor(R.string.you_cant_update_this_field);
                String messageSuffix = String.format("Please complete \"%s\" first.", fieldWithValue.getName());
                toastProvider.showError(message + ". " + messageSuffix);
            }
            editableView.setViewIsEditing(false);
            return false;
        }

        return true;
    }

    /**
     * Walks the dependentFrom ids in list order, applies the row's dynamics to each parent, and
     * returns the first parent whose value is empty. Returns null when there are no dependencies
     * or every parent is filled.
     */
    private CField getEmptyFieldDependentFrom(CustomFillParameterHolder holder, CField field) {
        if (field.getDependentFrom() != null && !field.getDependentFrom().isEmpty()) {
            for (int fieldID : field.getDependentFrom()) {
                CField parentField = editableView.getCustomObject().getCopyCustomFieldBy(fieldID);
                COFieldHelper.findAndApplyDynamic(parentField, holder);
                if (parentField.isEmpty()) {
                    return parentField;
                }
            }
        }
        return null;
    }

    /**
     * Any exception from building or running the script is logged and read as false, which denies
     * the edit in hasPermissionToEditField.
     */
    private boolean calculateCellEditScript(CustomFillParameterHolder holder, CField field) {
        try {
            return calculateScript(holder, field.getCellEditScript());
        } catch (Exception error) {
            log.toError(String.format("EditableViewActionsInterceptor.calculateCellEditScript() calculate script: %s error: %s", field.getAlias(), error.getMessage()));
            return false;
        }
    }

    /**
     * Any exception is logged and read as false, meaning not read-only, so a broken read-only
     * script does not block editing.
     */
    private boolean calculateReadOnlyScript(CustomFillParameterHolder holder, CField field) {
        try {
            return calculateScript(holder, field.getReadOnlyScript());
        } catch (Exception error) {
            log.toError(String.format("EditableViewActionsInterceptor.calculateReadOnlyScript() calculate script: %s error: %s", field.getAlias(), error.getMessage()));
            return false;
        }
    }

    /**
     * Literal scripts skip the JS engine: null, empty or "false" (any case) give false, and "true"
     * (any case) gives true. Anything else runs in a JS environment built for this holder without
     * UI. The finally block releases that environment whether or not compileScript throws, and
     * exceptions then reach the two callers above.
     */
    private boolean calculateScript(CustomFillParameterHolder holder, String script) {
        if (TextUtils.isEmpty(script) || script.equalsIgnoreCase("false"))
            return false;
        else if (script.equalsIgnoreCase("true"))
            return true;

        JSEnvironment environment = null;
        try {
            environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(editableView.getServer(), editableView.getCustomObject(), holder);
            return environment.compileScript(script);
        } finally {
            if (environment != null)
                environment.release();
        }
    }

    /**
     * Every value change in this class ends here; the synchronizer receives the holder and the
     * updated field, always with the flag true.
     */
    private void updateInstanceWithNewValue(CustomFillParameterHolder holder, CField field) {
        editableView.getEditOnViewSynchronizer().onFieldEditedOnView(holder, field, true);
    }

    /**
     * Opens a date or date-time picker. The chosen value is saved as soon as the dialog reports a
     * change; OK and Cancel only end the editing state.
     */
    public void onDateTimeFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell, final TextView textView) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }

        log.toDebug(String.format("On date field click '%s' on holder %s", cell.getField().getAlias(), holder));

        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        final CFDateTime field = (CFDateTime) editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(field);

        COFieldHelper.findAndApplyDynamic(field, holder);

        if (!hasPermissionToEditField(holder, field)) return;

        Date dateToShow;
        String fieldValue = field.getValue();
        // An empty value opens the picker at the device manager's current real date. A stored
        // value is parsed with the same pattern and UK locale that setNewValue's DATETIME branch
        // writes, so stored strings round-trip. A parse failure falls back to the system clock
        // through new Date().
        if (TextUtils.isEmpty(fieldValue)) {
            dateToShow = deviceManager.getCurrentRealDate();
        } else {
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
                dateToShow = format.parse(fieldValue);
            } catch (ParseException e) {
                log.toError(e);
                dateToShow = new Date();
            }
        }

        // isOnlyDate picks the date-only picker; otherwise the picker includes time.
        DialogType dialogType = (field.isOnlyDate()) ? DialogType.DATE : DialogType.DATE_TIME;
        BaseDialogFragment dialog = getBaseDialogBuilder(dialogType, field.getName())
                .setVisualValue(dateToShow)
                .makeClearButton(l10n.getStringFor(R.string.clear))
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        onGetDialogNewValue(holder, newValue, field, cell);
                    }
                }).setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        editableView.setViewIsEditing(false);
                    }

                    @Override
                    public void onNegativeClick() {
                        editableView.setViewIsEditing(false);
                    }

                    @Override
                    public void onClearClick() {
                        // Clear sends an empty string, which setNewValue turns into an empty value
                        // and default value for any field type.
                        onGetDialogNewValue(holder, "", field, cell);
                        editableView.setViewIsEditing(false);
                    }
                })
                .setOnDismissListener(new BaseDialogFragment.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialogFragment dialogFragment) {
                        editableView.setViewIsEditing(false);
                    }
                })
                .build();

        // The dialog tag includes the field alias, so each field gets its own tag.
        dialogProvider.show(dialog, ("view_edit_field_" + field.getAlias()));
    }

    /**
     * Shared setup for the simple picker dialogs: a title, cancelable, OK and Cancel buttons, and
     * the empty check turned off so an empty selection is not rejected by the dialog.
     */
    private Builder getBaseDialogBuilder(DialogType type, String title) {
        Builder builder = DialogFragmentBuilderFactory.create(type);

        builder.setTitle(title);
        builder.setCancelable(true);
        builder.makeNegativeButton(l10n.getStringFor(R.string.cancel));
        builder.makePositiveButton(l10n.getStringFor(R.string.ok));
        builder.setCheckForEmpty(false);

        return builder;
    }

    /**
     * Central sink for values from dialogs and pages. It converts and stores the value by field
     * type, puts the field back into the cell, and notifies the synchronizer. Only when the field
     * has dependents are they cleared recursively and the whole list refreshed, because their
     * cells change too. Editing always ends.
     */
    void onGetDialogNewValue(CustomFillParameterHolder holder, Object newValue, CField field, LayoutCell cell) {
        setNewValue(field, newValue);
        cell.setField(field);
        updateInstanceWithNewValue(holder, field);

        if (field.getDependentFields() != null && !field.getDependentFields().isEmpty()) {
            clearDependentFields(holder, editableView.getCustomObject(), field);
            editableView.refreshList();
        }

        editableView.setViewIsEditing(false);
    }

    /**
     * Commits inline text. It hides the keyboard and clears focus first, then stores the raw text;
     * text-like types keep it as typed. It redraws the cell and swaps the EditText for the
     * TextView, so the cell returns to read mode.
     */
    private void onGetNewEditTextValue(CustomFillParameterHolder holder, LayoutCell cell, EditText et, TextView tv) {
        deviceManager.hideKeyboard(et);
        et.clearFocus();
        setNewValue(cell.getField(), et.getText().toString());
        updateInstanceWithNewValue(holder, cell.getField());

        SpannableStringBuilder textVal = CustomLayoutHelper.getVisibleTextForCell(cell);
        tv.setText(textVal, TextView.BufferType.SPANNABLE);
        et.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Depth-first clearing. Example: A lists B as dependent, and B lists C. A change to A clears
     * B, sends B to the synchronizer, then clears C and sends C, before returning to A's next
     * dependent.
     */
    void clearDependentFields(CustomFillParameterHolder holder, CustomObject instance, CField field) {
        for (int fId : field.getDependentFields()) {
            clearDependentField(holder, instance, fId);
        }
    }

    void clearDependentField(CustomFillParameterHolder holder, CustomObject instance, int fId) {
        CField dependentField = instance.getCopyCustomFieldBy(fId);
        // Ids that resolve to no field are skipped silently.
        if (dependentField != null) {
            setNewValue(dependentField, "");
            updateInstanceWithNewValue(holder, dependentField);
            if (!dependentField.getDependentFields().isEmpty()) {
                clearDependentFields(holder, instance, dependentField);
            }
        }
    }

    /**
     * A null value or one whose text is empty clears both the value and the default value,
     * whatever the type. This is how Clear works for dates, references and lists without a
     * type-specific case.
     */
    private void setNewValue(CField field, Object newValue) {
        if (newValue == null || newValue.toString().length() == 0) {
            field.setValue("");
            field.setDefaultValue("");
            return;
        }

        // Scalar, file, journal and geometry types store the value's toString unchanged.
        switch (field.getType()) {
            case BOOLEAN:
            case INTEGER:
            case FLOAT:
            case TEXT:
            case FILE:
            case JOURNAL:
            case GEO_POINT:
            case GEO_LINE_STRING:
            case GEO_POLYGON:
            case GEO_GEOMETRY:
                field.setValue(newValue.toString());
                break;
            // Enum values arrive in three shapes. A String is stored as is. An Integer is a
            // variant id resolved with getItemByVariantID, and the item's id is stored; an unknown
            // variant leaves the field unchanged. Anything else must be a list of VariantItem from
            // the multi-check dialog.
            case ENUM:
                CFArray array = (CFArray) field;
                if (newValue instanceof String) {
                    array.setValue(newValue.toString());
                } else if (newValue instanceof Integer) {
                    CFArrayItem item = array.getItemByVariantID(Integer.parseInt(newValue.toString()));
                    if (item != null)
                        field.setValue(item.getID().toString());
                } else {
                    @SuppressWarnings("unchecked")
                    List<VariantItem> listItems = (List<VariantItem>) newValue;

                    // Joins item values without spaces. Example: values 3 and 7 append "[3," and
                    // "7,", the trailing comma is cut, and the result is "[3,7]". An empty list
                    // skips the cut and yields "[]".
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[");
                    for (VariantItem item : listItems) {
                        stringBuilder.append(item.getValue()).append(",");
                    }
                    if (listItems.size() > 0) {
                        stringBuilder.setLength(stringBuilder.length() - 1);
                    }
                    stringBuilder.append("]");
                    String value = stringBuilder.toString();
                    array.setValue(value);
                }
                break;
            case DATETIME:
                // The value must be a Date here; it is formatted with the same pattern
                // onDateTimeFieldClick parses.
                Date date = (Date) newValue;
                field.setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(date));
                break;
            case REFERENCE:
                // The value must be a ReferenceValue. Its id becomes the field value, and the
                // whole object, serialized to JSON, becomes the default value. clearData is called
                // after both are set.
                CFReference reference = (CFReference) field;
                ReferenceValue refValue = (ReferenceValue) newValue;

                reference.setValue(String.valueOf(refValue.id));
                reference.setDefaultValue(Converter.toJSON(refValue));
                reference.clearData();
                break;
            case REFERENCE_TO_LIST:
                CFReferenceToList rtl = (CFReferenceToList) field;
                // Uses Arrays.toString, which puts a space after each comma: ids 4 and 9 become
                // "[4, 9]", unlike the enum format above.
                ArrayList<Integer> listValue = (ArrayList<Integer>) newValue;

                rtl.setValue(Arrays.toString(listValue.toArray()));
                rtl.clearData();
                break;
            // Types not listed keep their old value; only the empty-value branch above changes
            // them.
            default:
                break;
        }
    }

    /**
     * Multiselect fields open a multi-check dialog seeded with the field's multi-variants;
     * single-select fields open an enum dialog seeded with the field itself. Each change is saved
     * at once through onGetDialogNewValue.
     */
    public void onEnumFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell, final TextView textView) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }

        log.toDebug(String.format("On enum field click '%s' on holder %s", cell.getField().getAlias(), holder));

        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        final CFArray field = (CFArray) editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(field);

        COFieldHelper.findAndApplyDynamic(field, holder);

        if (!hasPermissionToEditField(holder, field)) return;

        DialogType dialogType = (field.getMultiselect()) ? DialogType.MULTI_CHECK : DialogType.ENUM;

        BaseDialogFragment dialog = getBaseDialogBuilder(dialogType, field.getName())
                .setVisualValue((field.getMultiselect()) ? field.getMultiVariants() : field)
                .setOnValueChangedListener((oldValue, newValue) -> onGetDialogNewValue(holder, newValue, field, cell))
                .setOnDismissListener((dialogFragment) -> {
                    editableView.setViewIsEditing(false);
                    editableView.getEditOnViewSynchronizer().forceSyncQueue();
                })
                .withClickReductionMode(true)
                .build();

        dialogProvider.show(dialog, ("view_edit_enum_" + field.getAlias()));
    }

    /**
     * After the permission check, the dialog is not shown directly. CheckReferenceCOResourceTask
     * first makes sure the referenced custom object and view are present, then shows the dialog
     * when it completes.
     */
    public void onReferenceFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }

        log.toDebug(String.format("On reference field click '%s' on holder %s", cell.getField().getAlias(), holder));

        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        final CFReference field = (CFReference) editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(field);

        COFieldHelper.findAndApplyDynamic(field, holder);

        if (!hasPermissionToEditField(holder, field)) return;

        new CheckReferenceCOResourceTask(holder, cell, field).execute();
    }

    /**
     * Compares exact classes rather than using instanceof, so a holder of any subclass, or of any
     * other type, gives null. A CustomInstance is used as is. A ReferenceToListValue is converted
     * with the server name and the edited object's id. Dynamics are refreshed only on a non-null
     * result.
     */
    CustomInstance toCustomInstance(CustomFillParameterHolder holder) {
        CustomInstance instance = null;
        if (holder.getClass() == CustomInstance.class) {
            instance = (CustomInstance) holder;
        } else if (holder.getClass() == ReferenceToListValue.class) {
            ReferenceToListValue RTLValue = (ReferenceToListValue) holder;
            instance = RTLValue.toCustomInstance(editableView.getServer(), editableView.getCustomObject().getId());
        }
        if (instance != null) {
            COFieldHelper.refreshDynamics(editableView.getCustomObject(), instance);
        }
        return instance;
    }

    /**
     * Binds one reference-to-list dialog to the holder, field and cell it was opened for, routing
     * its create, apply and close callbacks back into this interceptor.
     */
    final class RTLDialogEventsListener implements OnRTLDialogClickListener {
        private CustomFillParameterHolder holder;
        private CFReferenceToList field;
        private LayoutCell cell;

        RTLDialogEventsListener(CustomFillParameterHolder holder, CFReferenceToList field, LayoutCell cell) {
            this.holder = holder;
            this.field = field;
            this.cell = cell;
        }

        /**
         * Handles creation of a new linked record. It ends the current editing state and opens
         * CustomFieldsFragment with the target object and view ids, a newly generated instance id,
         * and this field's id and display format. The edited view's object id and the row's
         * instance id go along with the row's current field values.
         */
        @Override
        public void onCreate() {
            editableView.setViewIsEditing(false);
            Bundle args = new Bundle(10);
            args.putString("server", editableView.getServer());
            args.putInt("form_co_id", field.getCoID());
            args.putInt("form_ci_id", Generation.newCustomInstanceID(configProvider));
            args.putInt("view_id", field.getViewID());
            args.putInt("rtl_field_id", field.getId());
            args.putString("rtl_field_display_format", field.getDisplayFormat());

            ArrayList<CField> fields = editableView.getCustomObject().makeFieldsList();
            for (CField clonedField : fields) {
                COFieldHelper.findAndApplyDynamic(clonedField, holder);
            }

            // Only fields whose value is not null become fill parameters. The same list replaces
            // the holder's fill parameters and is passed in the page arguments.
            ArrayList<CustomFillParameter> listParameter = new ArrayList<>(fields.size());
            for (CField clonedField : fields) {
                if (clonedField.getValue() != null)
                    listParameter.add(new CustomFillParameter(clonedField));
            }
            holder.setFillParameters(listParameter);

            args.putSerializable("rtl_instance_dynamic", listParameter);
            // The modified-fields set starts empty because the new record has no edits yet.
            args.putSerializable("rtl_instance_modified_fields", new HashSet<Integer>());

            args.putBoolean("new_rtl_from_edited_view", true);
            args.putInt("key_edited_view_co", editableView.getCustomObject().getId());
            args.putInt("key_edited_view_instance", holder.getID());

            NavigationPage page = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(CustomFieldsFragment.class);

            navigationManager.navigateTo(page, false);
        }

        /**
         * The stored value is read back from the field as an int array, turned into a list, and
         * sent through onGetDialogNewValue, so setNewValue's reference-to-list branch writes it
         * and dependents are cleared.
         */
        @Override
        public void onApply(int[] selectedIds) {
            int[] valueInt = (int[]) field.getValueBySpecifyType();
            List<Integer> listValue = Converter.asList(valueInt);
            onGetDialogNewValue(holder, listValue, field, cell);
            editableView.setViewIsEditing(false);
        }

        @Override
        public void onClose() {
            editableView.setViewIsEditing(false);
        }
    }

    /**
     * Before the field-level permission check, it confirms that the target custom object exists
     * locally and that the user may access it. Those two exits lower the editing flag themselves,
     * because hasPermissionToEditField has not run yet.
     */
    public void onRTLFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }

        log.toDebug(String.format("On RTL field click '%s' on holder %s", cell.getField().getAlias(), holder));

        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        CFReferenceToList field = (CFReferenceToList) editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(field);


        COFieldHelper.findAndApplyDynamic(field, holder);

        CustomObject rtlObject = coProvider.getCustomBy(field.getCoID(), editableView.getServer());
        if (rtlObject == null) {
            toastProvider.showError(l10n.getStringFor(R.string.co_not_found));
            editableView.setViewIsEditing(false);
            return;
        }

        if (!isCOHasAccessPermission(rtlObject)) {
            editableView.setViewIsEditing(false);
            return;
        }

        if (!hasPermissionToEditField(holder, field)) return;

        // Every field of the edited object gets the row's dynamic values, so the dialog sees the
        // row as currently edited rather than bare definitions.
        ArrayList<CField> fields = editableView.getCustomObject().makeFieldsList();
        for (CField clonedField : fields) {
            COFieldHelper.findAndApplyDynamic(clonedField, holder);
        }

        RTLDialogFragment rtlDialogFragment = new RTLDialogFragment(editableView.getServer(), field,
                editableView.getCustomObject(), toCustomInstance(holder),
                fields, 0, false);

        rtlDialogFragment.setOnClickListener(
                new RTLDialogEventsListener(holder, field, cell));

        dialogProvider.show(rtlDialogFragment, "rtl_multichoice");
    }

    /**
     * Asks the permission provider about the whole custom object on this server and shows the
     * link-forbidden toast when access is denied.
     */
    private boolean isCOHasAccessPermission(CustomObject object) {
        boolean hasPermission = permissionProvider.hasAccessPermission(editableView.getServer(), object);
        if (!hasPermission) {
            toastProvider.showError(l10n.getStringFor(R.string.link_forbidden_by_privileges));
        }
        return hasPermission;
    }

    /**
     * Same entry sequence as the other handlers, then opens the signature page instead of a
     * dialog.
     */
    public void onSignatureFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }

        log.toDebug(String.format("On signature field click '%s' on holder %s", cell.getField().getAlias(), holder));

        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        final CFSignature signature = (CFSignature) editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(signature);

        COFieldHelper.findAndApplyDynamic(signature, holder);

        if (!hasPermissionToEditField(holder, signature)) return;

        showSignature(signature, holder, cell);
    }

    /**
     * Opens SignatureFragment with the server, object id, the signature field, a new list holding
     * the holder's fill parameters, an empty modified-ids set and read-only off. The result
     * arrives when the page closes.
     */
    private void showSignature(CFSignature signature, CustomFillParameterHolder holder, LayoutCell cell) {
        final Bundle args = new Bundle(6);
        args.putString("args__server", editableView.getServer());
        args.putInt("args__co_id", editableView.getCustomObject().getId());
        args.putSerializable("args__signature", signature);
        args.putSerializable("dynamics", new ArrayList<>(holder.getFillParameters()));
        args.putSerializable("modified_ids", new HashSet<>(0));
        args.putBoolean("args__read_only", false);

        final OnPageEventListener listener = new OnPageEventListener() {
            @Override
            public void onNavigatingTo(NavigationPage navigationPage) {
                // nothing
            }

            @Override
            public void onPageShowed() {
                // nothing
            }

            @Override
            public void onPageClosed(Bundle resultArgs) {
                // The closing page returns the row's fill parameters under "ci_fill_parameters".
                // Only when one matches this signature's id is it applied to the field, saved
                // through onGetDialogNewValue and the editing state ended.
                @SuppressWarnings("unchecked")
                List<CustomFillParameter> dynamics = (List<CustomFillParameter>) resultArgs.getSerializable("ci_fill_parameters");
                CustomFillParameter dynamic = COFieldHelper.findDynamicFor(signature.getId(), dynamics);
                if (dynamic != null) {
                    COFieldHelper.applyDynamic(signature, dynamic);
                    onGetDialogNewValue(holder, signature.getValue(), signature, cell);
                    editableView.setViewIsEditing(false);
                }
            }
        };

        NavigationPage signaturePage = new NavigationPage.Builder()
                .setArguments(args)
                .registerPageEventListener(listener)
                .buildForClass(SignatureFragment.class);
        navigationManager.navigateTo(signaturePage);
    }

    /**
     * Same entry sequence as the other handlers, then opens the journal dialog for this cell.
     */
    public void onJournalFieldClick(final CustomFillParameterHolder holder, final LayoutCell cell) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return;
        }

        log.toDebug(String.format("On journal field click '%s' on holder %s", cell.getField().getAlias(), holder));

        editableView.setViewIsEditing(true);
        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        final CFJournal journal = (CFJournal) editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(journal);

        COFieldHelper.findAndApplyDynamic(journal, holder);

        if (!hasPermissionToEditField(holder, journal)) return;

        showJournal(journal, holder, cell);
    }

    /**
     * The dialog gets the server, object id, instance id, field id, the cell's display name and
     * the current journal value, with the final flag false. Text from the apply callback is saved
     * through onGetDialogNewValue.
     */
    private void showJournal(CFJournal field, CustomFillParameterHolder holder, LayoutCell cell) {
        ViewArgs args = new ViewArgs(editableView.getServer(), editableView.getCustomObject().getId(),
                holder.getID(), cell.getField().getId(), cell.displayName, field.getValue(), false);

        JournalDialogFragment dialog = JournalDialogFragment.newInstance(args);
        dialog.setOnApplyListener((text) -> {
            onGetDialogNewValue(holder, text, field, cell);
            editableView.setViewIsEditing(false);
        });
        dialogProvider.show(dialog, "journal_" + field.getAlias());
    }

    /**
     * Returns false when a pending inline edit fails validation, leaving it open. Otherwise it
     * commits that edit, flushes the synchronizer queue and returns true.
     */
    public boolean finishCurrentEditing() {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return false;
        }
        editableView.getEditOnViewSynchronizer().forceSyncQueue();
        return true;
    }

    /**
     * Commits any other pending inline edit first, reports the start attempt, then runs the full
     * permission check with toasts. A false result means the new inline edit must not start.
     */
    public boolean canStartInlineEditing(CustomFillParameterHolder holder, CField field) {
        CellInlineEdit inlineEdit = currentEditing;
        if (inlineEdit != null && !onFinishInlineEditing(inlineEdit)) {
            return false;
        }

        editableView.getEditOnViewSynchronizer().onTryStartEdit(holder);
        return hasPermissionToEditField(holder, field);
    }

    /**
     * Compares the typed text with the field's visual value after the row's dynamics are applied.
     * Unchanged text is not written: the keyboard is hidden, currentEditing is cleared before the
     * cell view refreshes, and true is returned. Changed text goes to the public overload, which
     * validates and saves.
     */
    private boolean onFinishInlineEditing(CellInlineEdit inlineEdit) {
        log.toInfo(String.format("On finish inline editing %s", inlineEdit));

        COFieldHelper.findAndApplyDynamic(inlineEdit.cell.getField(), inlineEdit.holder);

        final String cellVisualValue = COFieldHelper.getVisualValue(inlineEdit.cell.getField());
        if (inlineEdit.editText.getText().toString().equals(cellVisualValue)) {
            deviceManager.hideKeyboard(currentEditing.editText);
            CellView cellView = currentEditing.cellView;
            LayoutCell cell = currentEditing.cell;
            currentEditing = null;
            cellView.refresh(cell);
            return true;
        }

        return onFinishInlineEditing(inlineEdit.holder, inlineEdit.cell, inlineEdit.editText, inlineEdit.textView);
    }

    /**
     * Records the new inline edit as the current one, so every later click handler must commit it
     * first, then raises the editing flag and shows the keyboard.
     */
    public void onStartInlineEditing(CellInlineEdit inlineEdit) {
        currentEditing = inlineEdit;
        editableView.setViewIsEditing(true);
        deviceManager.showKeyboard(inlineEdit.editText);
    }

    /**
     * When another inline edit is already current, its typed text is carried into the new
     * EditText, so input is not lost when the edit moves to a new cell view. Otherwise the
     * EditText starts from the field's visual value.
     */
    public void onContinueInlineEditing(CellInlineEdit inlineEdit) {
        if (currentEditing != null) {
            inlineEdit.editText.setText(currentEditing.inputText);
            inlineEdit.inputText = currentEditing.inputText;
        } else {
            inlineEdit.editText.setText(COFieldHelper.getVisualValue(inlineEdit.cell.getField()));
        }

        currentEditing = inlineEdit;
        editableView.setViewIsEditing(true);
        deviceManager.showKeyboard(inlineEdit.editText);
    }

    /**
     * Validates the typed text with a validator chosen by field type. On failure it shows the
     * validator's message and returns false, leaving currentEditing set so the caller's action is
     * abandoned. On success it commits the text, ends editing and clears currentEditing.
     */
    public boolean onFinishInlineEditing(final CustomFillParameterHolder holder, final LayoutCell cell, final EditText et, final TextView tv) {
        log.toDebug(String.format("On finish inline editing '%s' on holder %s", cell.getField().getAlias(), holder));

        CField field = editableView.getCustomObject().getCopyCustomFieldBy(cell.getField().getId());
        cell.setField(field);

        COFieldHelper.findAndApplyDynamic(field, holder);

        SimpleDialogFragment.OnValidateValueListener listener = createValidateListener(field);
        if (listener != null && !listener.isValueCorrect(et.getText().toString())) {
            toastProvider.showError(listener.getValidationError());
            return false;
        }

        onGetNewEditTextValue(holder, cell, et, tv);
        editableView.setViewIsEditing(false);
        currentEditing = null;
        return true;
    }

    /**
     * Only integer, float and text fields get a validator. Other types return null, and
     * onFinishInlineEditing then accepts any text.
     */
    private SimpleDialogFragment.OnValidateValueListener createValidateListener(CField field) {
        switch (field.getType()) {
            case INTEGER:
                return new ValidateIntegerListener(l10n, (CFInteger) field);
            case FLOAT:
                return new ValidateFloatListener(l10n, configProvider, (CFFloat) field);
            case TEXT:
                return new ValidateTextListener(l10n, (CFText) field);
        }
        return null;
    }

    /**
     * True only when an inline edit with a holder is open and both the holder id and the cell's
     * field id match the arguments.
     */
    public boolean isCurrentlyEditing(CustomFillParameterHolder holder, CField field) {
        final CellInlineEdit inlineEdit = currentEditing;
        return inlineEdit != null
                && inlineEdit.holder != null
                && currentEditing.holder.getID() == holder.getID()
                && currentEditing.cell.getField().getId() == field.getId();
    }

    /**
     * Public form of the permission check. Passing false for showAlerts checks silently, but a
     * refusal still lowers the view's editing flag.
     */
    public boolean isEditable(CustomFillParameterHolder holder, CField field, boolean showAlerts) {
        return hasPermissionToEditField(holder, field, showAlerts);
    }

    /**
     * An UPDATE denial always wins. When there is no internet connection, the UPDATE_OFFLINE rule
     * decides next. Example: UPDATE allowed and offline with UPDATE_OFFLINE "false" gives
     * forbidden; the same case online gives allowed.
     */
    private boolean isEditForbiddenFor(CustomFillParameterHolder holder) {
        if (noPermissionFor(PermissionAction.UPDATE, holder))
            return true;
        NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        if (!networkManager.isInternetAvailable()) {
            return noPermissionFor(PermissionAction.UPDATE_OFFLINE, holder);
        }
        return false;
    }

    /**
     * Only the first permission whose action matches is used, and later matches are ignored. Its
     * rule "false" (any case) means forbidden and "true" means allowed; any other rule is run as
     * JS for this holder and its result negated. With no matching permission, the action is
     * allowed.
     */
    private boolean noPermissionFor(PermissionAction action, CustomFillParameterHolder holder) {
        String server = editableView.getServer();
        int coID = editableView.getCustomObject().getId();
        List<CustomPermission> permissions = permissionProvider.getResources(server, coID);

        for (CustomPermission permission : permissions) {
            if (permission.action != action) continue;

            if (permission.rule.equalsIgnoreCase("false"))
                return true;
            else if (permission.rule.equalsIgnoreCase("true"))
                return false;

            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(
                    server, editableView.getCustomObject(), holder);
            boolean result;
            try {
                result = environment.compileScript(permission.rule);
            } finally {
                environment.release();
            }

            return !result;
        }
        return false;
    }

    /**
     * Precomputes the update-forbidden flag for each holder as a portion of rows loads. A repeated
     * id overwrites its earlier entry, and entries are never removed here.
     */
    public void onLoadPortion(List<? extends CustomFillParameterHolder> holders) {
        for (CustomFillParameterHolder holder : holders) {
            updateForbiddenMap.put(holder.getID(), isEditForbiddenFor(holder));
        }
    }

    public boolean isEditForbiddenFor(int instanceID) {
        // True only for an id whose stored flag is TRUE. An id never loaded through onLoadPortion
        // reads as allowed.
        return updateForbiddenMap.containsKey(instanceID) &&
                Boolean.TRUE.equals(updateForbiddenMap.get(instanceID));
    }

    /**
     * Progress task that shows a please-wait message, checks and prepares the reference target in
     * doInBackground, then shows the picker in onCompleted. If a StatusException is raised,
     * onInterrupted runs instead.
     */
    class CheckReferenceCOResourceTask extends ProgressTaskDialog {
        CustomFillParameterHolder holder;
        LayoutCell cell;
        /**
         * Set in doInBackground and read in onCompleted, so the dialog gets the converted instance
         * without converting it there.
         */
        CustomInstance holderToInstance;
        private CFReference cfReference;

        CheckReferenceCOResourceTask(CustomFillParameterHolder holder, LayoutCell cell, CFReference field) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.holder = holder;
            this.cell = cell;
            this.cfReference = field;
        }

        @Override
        protected void doInBackground() throws StatusException {
            int coID = cfReference.getCoID();
            int viewID = cfReference.getViewID();
            // Zero or negative ids are rejected with a StatusException, which routes to
            // onInterrupted, shows its message and ends editing.
            if (coID <= 0 || viewID <= 0) {
                throw new StatusException("Reference data is wrong");
            }

            coProvider.tryToBuildCO(coID, editableView.getServer());
            boolean result = false;

            // A failed view lookup is only logged. result stays false, so the finally block below
            // requests a resource sync for the object; the task still completes and shows the
            // dialog.
            try {
                CustomView view = viewProvider.getResource(editableView.getServer(), coID, viewID);
                result = view != null;
            } catch (Exception e) {
                log.toError(e);
            } finally {
                // the view is missing locally, so fetch it again
                if (!result) {
                    viewProvider.syncResource(editableView.getServer(), coID);
                }
            }

            holderToInstance = toCustomInstance(holder);
        }

        @Override
        public void onCompleted() {
            showEditReferenceDialog(cfReference);
        }

        /**
         * Gives the reference dialog every field with the row's dynamic values applied. The
         * selected record goes to onGetDialogNewValue, where setNewValue's REFERENCE branch casts
         * it to ReferenceValue.
         */
        private void showEditReferenceDialog(final CFReference field) {
            ArrayList<CField> fields = editableView.getCustomObject().makeFieldsList();
            for (CField clonedField : fields) {
                COFieldHelper.findAndApplyDynamic(clonedField, holder);
            }

            ReferenceDialogFragment dialog = new ReferenceDialogFragment(editableView.getServer(),
                    field, editableView.getCustomObject(), holderToInstance, fields);
            dialog.setRecordSelectListener((instanceID) -> {
                onGetDialogNewValue(holder, instanceID, field, cell);
                editableView.setViewIsEditing(false);
            });
            dialogProvider.show(dialog, "dialog_edit_ref_" + field.getAlias());
        }

        /**
         * Logs the failure, shows its message as an error toast, and lowers the editing flag,
         * because the dialog that would end editing never opens.
         */
        @Override
        public void onInterrupted(StatusException error) {
            log.toError(error);
            toastProvider.showError(error.getMessage());
            editableView.setViewIsEditing(false);
        }
    }
}
