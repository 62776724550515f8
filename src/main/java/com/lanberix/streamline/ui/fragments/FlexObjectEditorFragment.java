/*
 * Turns a flex-value viewer into an editor. showFlexValueDialog picks a dialog or action from a
 * value's type and its lock and edit flags. Edits return through ValueChangedListener or the media
 * result listener into the subclass's onFlexValueChanged. Media values are edited in
 * MediaActivity, started for result with REQUEST_MEDIA_FILE; onActivityResult saves the returned
 * descriptors and passes the file names on. saveState writes the pending media value's id, and
 * onViewCreated rebuilds the listener when the arguments carry that id.
 */
package com.lanberix.streamline.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.MediaFileDescriptorProviderImpl;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexText;
import com.lanberix.streamline.core.model.flex.FlexTime;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.ui.activity.MediaActivity;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment.DialogType;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment.OnValidateValueListener;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment.OnValueChangedListener;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup;
import com.lanberix.streamline.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FlexObjectEditorFragment extends FlexObjectViewerFragment {

    /**
     * Request code used by both media openers when they start MediaActivity, and the only code
     * onActivityResult acts on.
     */
    protected static final int REQUEST_MEDIA_FILE = 100;
    /**
     * Bundle key for the id of the FlexMedia whose edit is pending; saveState writes it and
     * onViewCreated reads it from the arguments.
     */
    protected static final String KEY_MEDIA_LISTENER_FLEX_ID = "media_listener_flex_id";

    /**
     * Saves each descriptor that MediaActivity returns, and builds the descriptor for an existing
     * file before that file is opened for editing.
     */
    @Dependency(type = MediaFileDescriptorProviderImpl.class)
    protected MediaFileDescriptorProvider mediaFileDescriptorProvider;

    /**
     * Set by onFlexMediaClick before the editor launches, or restored in onViewCreated; while it
     * is null, onActivityResult only records the result.
     */
    protected MediaEditorResultListener mediaResultListener;

    /**
     * Holds a result only when it arrived with no media listener, and is reset to null whenever
     * the listener handles a result.
     */
    protected ActivityResultHolder activityResultHolder;

    /**
     * Checks dialog input for TEXT and NUMERIC values and accepts every other type; the error text
     * comes from l10n and the description is empty.
     */
    private static class ValidateValueListener implements  OnValidateValueListener {
        FlexValue flexValue;
        private final L10NProvider l10n;

        ValidateValueListener(L10NProvider l10n, FlexValue flexValue) {
            this.l10n = l10n;
            this.flexValue = flexValue;
        }
        @Override
        public boolean isValueCorrect(Object value) {
            switch (flexValue.getType()){
                // The cast relies on the text dialog passing a String.
                case TEXT: return validateFlexText((String) value);
                case NUMERIC: return validateFlexNumeric(value);
                default: return true;
            }
        }
        @Override
        public String getValidationError() {
            return l10n.getStringFor(R.string.error_entered_invalid_value);
        }
        @Override
        public String getValidationDescription() {
            return "";
        }
        boolean validateFlexText(String value){
            FlexText flexText = (FlexText) flexValue;
            int max = flexText.getMax();
            String regexp = flexText.getPattern();
            // Length passes when max is zero or negative, which means no limit, or when the text
            // fits: with max 5, "abcde" passes and "abcdef" fails.
            boolean correctLength = max <= 0 || value.length() <= max ? true : false;
            boolean matchesPattern = true;
            // A non-empty pattern is compiled on every call and must match the whole input,
            // because matches() is used rather than find().
            if(!TextUtils.isEmpty(regexp)){
                Pattern pattern = Pattern.compile(regexp);
                Matcher matcher = pattern.matcher(value);
                matchesPattern = matcher.matches();
            }
            return correctLength && matchesPattern ? true : false;
        }
        boolean validateFlexNumeric(Object value){
            FlexNumeric flexNumeric = (FlexNumeric) flexValue;
            // Rejects more than one minus sign, or a minus anywhere but the first character: "-5"
            // passes, while "5-" and "--5" fail. Range is not checked in this method.
            if (com.lanberix.streamline.utils.StringUtils.countMatches(value.toString(), "-") > 1
                    || value.toString().indexOf("-") > 0) {
                return false;
            }
            // For floating-point values, a lone "." fails, and so does any text where countMatches
            // with the given string finds more than one match.
            if (flexNumeric.isFloatPoint) {
                if (value.toString().length() == 1 && value.toString().equals(".")) {
                    return false;
                }
                if (com.lanberix.streamline.utils.StringUtils.countMatches(value.toString(), "\\.") > 1) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Passes a dialog's value change on to onFlexValueChanged for one FlexValue, and works out
     * whether the edit fills an empty value.
     */
    private class ValueChangedListener implements OnValueChangedListener {
        FlexValue flexValue;

        ValueChangedListener(FlexValue flexValue) {
            this.flexValue = flexValue;
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            boolean filledEmpty = false;
            // Because && binds tighter than ||, this is true when oldValue is null, or when the
            // type is ENUM, SUBSYSTEM, PRIORITY or INVENTORY_ENUM and oldValue, cast to FlexValue,
            // has a null value. For any other type, a non-null oldValue gives false.
            if ( oldValue == null || flexValue.getType() == FlexType.ENUM
                    && ((FlexValue) oldValue).getValue() == null || flexValue.getType() == FlexType.SUBSYSTEM
                    && ((FlexValue) oldValue).getValue() == null || flexValue.getType() == FlexType.PRIORITY
                    && ((FlexValue) oldValue).getValue() == null || flexValue.getType() == FlexType.INVENTORY_ENUM
                    && ((FlexValue) oldValue).getValue() == null ) {
                filledEmpty = true;
            }
            onFlexValueChanged(flexValue, newValue, filledEmpty);
        }
    }

    /**
     * Receives the media editor's outcome from onActivityResult.
     */
    protected interface MediaEditorResultListener {

        void resultSuccess(List<String> fileNames);

        void resultCanceled();
    }

    /**
     * Ties a media result to one FlexMedia; saveState persists the id of its flexMedia.
     */
    private class FlexMediaEditorResultListener implements MediaEditorResultListener {

        FlexMedia flexMedia;

        FlexMediaEditorResultListener(FlexMedia flexMedia) {
            this.flexMedia = flexMedia;
        }

        @Override
        public void resultSuccess(List<String> fileNames) {
            // filledEmpty is true only when the media had no value before.
            boolean filledEmpty = flexMedia.getValue() == null ? true : false;
            // Only the first returned name is used, which fits the editor being opened with
            // setMultiMedia(false).
            onFlexValueChanged(flexMedia, fileNames.get(0), filledEmpty);
        }

        @Override
        public void resultCanceled() {
            // Cancelling on media that already has a value reports null as the new value, with
            // filledEmpty false. Cancelling on empty media reports nothing.
            if (!flexMedia.isEmpty()) {
                onFlexValueChanged(flexMedia, null, false);
            }
        }
    }


    /**
     * Subclass hook for each edit: the edited value, the new raw value (null after a media cancel)
     * and whether an empty value was filled.
     */
    protected abstract void onFlexValueChanged(FlexValue flexValue, Object newValue, boolean filledEmpty);


    public FlexObjectEditorFragment(Class tClass) {
        super(tClass);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the stored id belongs to a FlexMedia. If getObjectByID finds nothing,
        // the listener stays null and the next result is only recorded.
        if (getArguments() != null && getArguments().containsKey(KEY_MEDIA_LISTENER_FLEX_ID)) {
            String flexID = getArguments().getString(KEY_MEDIA_LISTENER_FLEX_ID);
            FlexValue flexValue = getObjectByID(flexID);
            if (flexValue != null) {
                mediaResultListener = new FlexMediaEditorResultListener((FlexMedia) flexValue);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no listener, the result is only stored, and super.onActivityResult is not called.
        if (mediaResultListener == null) {
            activityResultHolder = new ActivityResultHolder(requestCode, resultCode, data);
        } else {
            activityResultHolder = null;
            super.onActivityResult(requestCode, resultCode, data);
            // Only REQUEST_MEDIA_FILE is handled here. For that code, updateScreen runs whatever
            // the result code is, after the listener call for cancel or OK.
            switch (requestCode) {
                case REQUEST_MEDIA_FILE:
                    if (resultCode == Activity.RESULT_CANCELED) {
                        mediaResultListener.resultCanceled();
                    } else if (resultCode == Activity.RESULT_OK) {
                        // Each descriptor is saved before its name is added, so result keeps the
                        // order that MediaActivity returned.
                        ArrayList<MediaFileDescriptor> mediaSource = data.getParcelableArrayListExtra("media_source_array");
                        ArrayList<String> result = new ArrayList<>(mediaSource.size());
                        for (MediaFileDescriptor mfd : mediaSource) {
                            mediaFileDescriptorProvider.saveMediaFileDescriptor(mfd);
                            result.add(getFileNameAsFlexValue(mfd));
                        }
                        mediaResultListener.resultSuccess(result);
                    }

                    updateScreen();
                    break;
            }
        }
    }

    /**
     * The edited name wins when it is non-empty; with an empty edited name, the original name is
     * returned.
     */
    protected String getFileNameAsFlexValue(MediaFileDescriptor mfd) {
        if (TextUtils.isEmpty(mfd.getEditedFileName())) {
            return mfd.getOriginalFileName();
        } else {
            return mfd.getEditedFileName();
        }
    }

    /**
     * Order matters: a lock only sends TEXT and NUMERIC to the info dialog, and locked values of
     * other types fall through to the edit check. A value that can't be edited gets a warning
     * toast, and an unmatched type gets the info dialog.
     */
    protected final void showFlexValueDialog(FlexValue flexValue) {
        FlexType flexType = flexValue.getType();

        if (flexValue.isLock() && (flexType == FlexType.TEXT || flexType == FlexType.NUMERIC)) {
            showInfoDialog(flexValue);
        } else if (!flexValue.isEditAvailable()) {
            toastProvider.showWarning("Access denied", l10n.getStringFor(R.string.error_value_cannot_be_edited));
        } else if (flexType == FlexType.CHECK) {
            onFlexCheckClick(flexValue);
        } else if (flexType == FlexType.MEDIA) {
            onFlexMediaClick((FlexMedia) flexValue);
        } else if (flexType == FlexType.TEXT) {
            showTextDialog(flexValue);
        } else if (flexType == FlexType.NUMERIC) {
            showNumericDialog(flexValue);
        } else if (flexType == FlexType.ENUM
                || flexType == FlexType.SUBSYSTEM
                || flexType == FlexType.PRIORITY
                || flexType == FlexType.INVENTORY_ENUM) {
            // These four types are cast to VariantGroup and share the ENUM dialog.
            showVariantDialog((VariantDialogFragment.VariantGroup)flexValue);
        } else if (flexType == FlexType.TIME) {
            FlexTime flexTime = ((FlexTime) flexValue);
            // Timestamp values never get a time picker; they go to the set-current or read-only
            // dialogs.
            if (flexTime.isTimestamp()) {
                showTimeStampDialog(flexTime);
            } else {
                showTimeDialog(flexTime);
            }
        } else if (flexType == FlexType.DATE) {
            showDateDialog(flexValue);
        } else {
            showInfoDialog(flexValue);
        }
    }

    /**
     * A null value counts as false, so the first toggle gives true.
     */
    protected void onFlexCheckClick(FlexValue flexCheck) {
        Object value = flexCheck.getValue();
        if (value == null) {
            value = false;
        }
        value = !(Boolean) value;
        // The old value passed is the negation of the new one, the previous boolean, so a null
        // original is reported as false rather than null.
        new ValueChangedListener(flexCheck).onValueChanged(!(Boolean)value, value);
    }

    protected void showTextDialog(FlexValue flexText) {
        BaseDialogFragment dialog = getBaseDialogBuilder(DialogType.TEXT, flexText)
                .setVisualValue(flexText.getValue())
                .setOnValidateValueListener(new ValidateValueListener(l10n, flexText))
                .setOnValueChangedListener(new ValueChangedListener(flexText))
                .build();
        dialogProvider.show(dialog, flexText.getId());
    }

    protected void showNumericDialog(FlexValue flexNumeric) {
        FlexNumeric flexValue = (FlexNumeric) flexNumeric;
        // isFloatPoint picks the dialog type that accepts a decimal point.
        DialogType type = flexValue.isFloatPoint ? DialogType.NUMERIC_FP : DialogType.NUMERIC;
        BaseDialogFragment dialog = getBaseDialogBuilder(type, flexNumeric)
                .setTitle(makeTitleForFlexNumeric(flexValue))
                .setVisualValue(flexNumeric.getValue())
                .setOnValidateValueListener(new ValidateValueListener(l10n, flexNumeric))
                .setOnValueChangedListener(new ValueChangedListener(flexNumeric))
                .build();
        dialogProvider.show(dialog, flexNumeric.getId());
    }

    protected String makeTitleForFlexNumeric(FlexNumeric numeric) {
        // The plain name is used only when there is no ATP range and both bounds equal these exact
        // constants. Otherwise the title adds the range, with ATP bounds taking priority; with min
        // 0 and max 2.5 it reads name, should_be_between, "0", and, "2.5".
        if (!numeric.hasATPValue() &&  numeric.minimum == -9.223372E18F && numeric.maximum == 9.223372E18F) {
            return numeric.getName();
        }
        String name = numeric.getName();
        float min = numeric.hasATPValue() ? numeric.getATPMin() : numeric.minimum;
        float max = numeric.hasATPValue() ? numeric.getATPMax() : numeric.maximum;
        // A bound with a fraction keeps it, so 2.5 gives "2.5". A whole bound is rounded,
        // so 3.0 gives "3" instead of "3.0".
        String minString = min - ((int) min) != 0 ? String.valueOf(min) : String.valueOf(Math.round(min));
        String maxString = max - ((int) max) != 0 ? String.valueOf(max) : String.valueOf(Math.round(max));

        StringBuilder builder = new StringBuilder(name)
                .append(" ")
                .append(l10n.getStringFor(R.string.should_be_between))
                .append(" ")
                .append(minString)
                .append(" ")
                .append(l10n.getStringFor(R.string.and))
                .append(" ")
                .append(maxString);
        return builder.toString();
    }

    protected void showVariantDialog(VariantGroup flexVariant) {
        // The VariantGroup itself is the visual value, so the dialog gets the whole group, not
        // only the current value.
        BaseDialogFragment dialog = getBaseDialogBuilder(DialogType.ENUM, (FlexValue) flexVariant)
                .setVisualValue(flexVariant)
                .setOnValueChangedListener(new ValueChangedListener((FlexValue) flexVariant))
                .build();
        dialogProvider.show(dialog, ((FlexValue) flexVariant).getId());
    }

    protected void showTimeStampDialog(FlexTime flexTime) {
        // A timestamp that already has a value is shown read-only, so it can't be changed by this
        // path; an empty one asks to set the current time.
        if (flexTime.hasValue()) {
            showTimeStampInfoDialog(flexTime);
        } else {
            showTimeStampSetCurrentDialog(flexTime);
        }
    }

    protected void showTimeDialog(FlexTime flexTime) {
        SimpleDialogFragment dialog = getBaseDialogBuilder(DialogType.TIME, flexTime)
                .setVisualValue(flexTime.getValue())
                .setOnValueChangedListener(new ValueChangedListener(flexTime))
                .build();
        dialogProvider.show(dialog, flexTime.getId());
    }

    protected void showTimeStampSetCurrentDialog(final FlexTime flexTime) {
        // Built on the base builder, so the dialog has Cancel and OK. OK stores
        // DeviceManagerImpl's current real date with a null old value, so filledEmpty is true.
        SimpleDialogFragment dialog = getBaseDialogBuilder(DialogType.INFO, flexTime)
                .setVisualValue(l10n.getStringFor(R.string.event_time_stamp_dialog_message))
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        DeviceManagerImpl deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
                        Date date = deviceManager.getCurrentRealDate();
                        new ValueChangedListener(flexTime).onValueChanged(null, date);
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onClearClick() {
                    }
                })
                .build();
        dialogProvider.show(dialog, flexTime.getId());
    }

    protected void showTimeStampInfoDialog(FlexTime flexTime) {
        // Built without getBaseDialogBuilder: only an OK button and no change listener, so nothing
        // is edited.
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                .setTitle(flexTime.getName())
                .setCancelable(true)
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setVisualValue(flexTime)
                .build();
        dialogProvider.show(dialog, flexTime.getId());
    }

    protected void showDateDialog(FlexValue flexDate) {
        BaseDialogFragment dialog = getBaseDialogBuilder(DialogType.DATE, flexDate)
                .setVisualValue(flexDate.getValue())
                .setOnValueChangedListener(new ValueChangedListener(flexDate))
                .build();
        dialogProvider.show(dialog, flexDate.getId());
    }

    /**
     * Shared setup for the edit dialogs: the value's name as title, cancelable, and localized
     * Cancel and OK buttons.
     */
    protected SimpleDialogFragment.Builder getBaseDialogBuilder(DialogType dialogType, FlexValue flexObject) {
        SimpleDialogFragment.Builder builder = DialogFragmentBuilderFactory.create(dialogType);

        builder.setTitle(flexObject.getName());
        builder.setCancelable(true);
        builder.makeNegativeButton(l10n.getStringFor(R.string.cancel));
        builder.makePositiveButton(l10n.getStringFor(R.string.ok));

        return builder;
    }

    protected final void onFlexMediaClick(final FlexMedia flexMedia) {
        // Set before the launch so onActivityResult can route the result; any earlier pending
        // listener is replaced.
        mediaResultListener = new FlexMediaEditorResultListener(flexMedia);

        // Media counts as new when it has no value or its value's string is empty.
        boolean hasFileName = flexMedia.hasValue() && flexMedia.getValue().toString().length() > 0 ? true : false;

        //if it's new record
        if (!hasFileName) {
            openFlexMediaEditorForNewMedia(flexMedia);
        } else {
            openFlexMediaEditor(flexMedia);
        }
    }

    protected void openFlexMediaEditorForNewMedia(FlexMedia flexMedia) {
        Intent intent = new MediaActivity.IntentBuilder(getActivity(), flexMedia.getMediaType())
                .setSignature(flexMedia.isSignature())
                .setEditable(true)
                .setMultiMedia(false)
                .build();
        // Started from the host activity, so the result goes first to that activity's
        // onActivityResult.
        getActivity().startActivityForResult(intent, REQUEST_MEDIA_FILE);
    }

    protected void openFlexMediaEditor(FlexMedia flexMedia) {
        String fileName = flexMedia.getValue().toString();
        boolean isDownloaded = isFileExistAndDownloadedFully(fileName);
        // The descriptor is built from the file name, the portal flag and whether the file is
        // fully downloaded. Its URL comes from the default host and the absolute URL of the file
        // name.
        MediaFileDescriptor descriptor = mediaFileDescriptorProvider.getMediaFileDescriptor(fileName, flexMedia.isFromPortal(), isDownloaded, true);
        descriptor.setUrl(serverProvider.getDefaultHost(), makeAbsoluteUrl(fileName));
        Intent intent = new MediaActivity.IntentBuilder(getActivity(), flexMedia.getMediaType())
                .setSignature(flexMedia.isSignature())
                .setEditable(true)
                .setMultiMedia(false)
                .addSource(descriptor)
                .build();
        getActivity().startActivityForResult(intent, REQUEST_MEDIA_FILE);
    }

    @Override
    public void saveState(Bundle outState) {
        // Only the pending media value's id is saved; the instanceof test also rules out null. The
        // id is written before super.saveState runs.
        if (mediaResultListener != null && mediaResultListener instanceof FlexMediaEditorResultListener) {
            FlexMedia flexMedia = ((FlexMediaEditorResultListener) mediaResultListener).flexMedia;
            if (flexMedia != null) {
                String flexID = flexMedia.getId();
                outState.putString(KEY_MEDIA_LISTENER_FLEX_ID, flexID);
            }
        }
        super.saveState(outState);
    }
}
