/*
 * Base for dialogs that edit one value; each subclass supplies that value through
 * getSelectedValue. A positive click runs three steps in a fixed order: the empty check, then the
 * validator, then the change listener. The change listener receives the stored currentValue and
 * the new selection, and only after that does the parent's positive-button handling run. The
 * nested Builder gathers settings and picks a concrete subclass from the DialogType. preBuild then
 * copies the settings into the new dialog, and dependency injection runs last. UNKNOWN, ENUM and
 * BOOLEAN have no branch in build and end in the exception.
 */
package com.lanberix.streamline.ui.dialog;

import android.text.TextUtils;
import android.view.View;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.exception.ProcessBuilderDialogException;

/**
 * Root class for text, date, numeric internalDialog fragments
 */
public abstract class SimpleDialogFragment extends CustomViewDialogFragment {


    /**
     * Maximum input length given to the text dialog that build creates for NUMERIC_FP; no other
     * type uses it.
     */
    private static final byte MAX_FLOAT_LENGTH = 16;

    /**
     * When true, a positive click is refused while isValueEmpty returns true. The base
     * isValueEmpty always returns false, so the check only bites in subclasses that override it.
     */
    protected boolean checkForEmpty;
    /**
     * Set through setClickReductionMode from the builder; nothing in this class reads it.
     */
    protected boolean clickReductionMode;
    protected OnValueChangedListener mOnValueChangedListener;
    protected OnValidateValueListener mOnValidateValueListener;
    /**
     * Value shown when the dialog opens, filled from Builder.setVisualValue. It is passed as the
     * old value to onValueChanged.
     */
    protected Object currentValue;


    /**
     * The class token of the concrete subclass is handed to the parent constructor.
     */
    protected <T extends SimpleDialogFragment> SimpleDialogFragment(Class<T> clazz) {
        super(clazz);
    }


    /**
     * Drops the listener and value references before the parent's teardown, so the destroyed
     * fragment keeps no caller objects.
     */
    @Override
    public void onDestroy() {
        mOnValueChangedListener = null;
        mOnValidateValueListener = null;
        currentValue = null;
        super.onDestroy();
    }

    @Override
    public View getFocusedView() {
        return getContentView();
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }


    /**
     * Each failed check shows a warning and returns early, which skips super.positiveButtonClick.
     * The parent's positive handling runs only when both checks pass. getSelectedValue can be
     * called up to three times here: once for the validator, once for the listener and once for
     * the log.
     */
    @Override
    protected void positiveButtonClick() {
        if (checkForEmpty && isValueEmpty()) {
            onShowError(l10n.getStringFor(R.string.error_value_empty));
            return;
        }
        // The validator sees the current selection; when it refuses, its own getValidationError
        // text becomes the warning.
        if (mOnValidateValueListener != null && !mOnValidateValueListener.isValueCorrect(getSelectedValue())) {
            onShowError(mOnValidateValueListener.getValidationError());
            return;
        }
        // The trace log line is written only when a change listener is set. A dialog without a
        // listener passes the checks silently.
        if (mOnValueChangedListener != null) {
            mOnValueChangedListener.onValueChanged(currentValue, getSelectedValue());
            log.toTrace(String.format("Value changed to %s", getSelectedValueForLog()));
        }
        super.positiveButtonClick();
    }

    public void setCheckForEmpty(boolean checkForEmpty) {
        this.checkForEmpty = checkForEmpty;
    }

    public void setOnValueChangedListener(OnValueChangedListener _listener) {
        mOnValueChangedListener = _listener;
    }

    public void setOnValidateValueListener(OnValidateValueListener _listener) {
        mOnValidateValueListener = _listener;
    }

    public void setOnButtonClickListener(OnButtonListener _listener) {
        onButtonListener = _listener;
    }

    public void setPositiveButtonText(String _positiveButton) {
        positiveButtonText = _positiveButton;
    }

    public void setNegativeButtonText(String _negativeButton) {
        negativeButtonText = _negativeButton;
    }

    public void setClearButtonText(String _clearButton) {
        clearButtonText = _clearButton;
    }

    public void setNegativeButtonImageResource(int _negativeButtonImage) {
        negativeButtonImageResource = _negativeButtonImage;
    }

    public void setPositiveButtonImageResource(int _positiveButtonImage) {
        positiveButtonImageResource = _positiveButtonImage;
    }

    public void setButtonsType(DialogButtonsType _dialogButtonsType) {
        dialogButtonsType = _dialogButtonsType;
    }

    public void setCurrentValue(Object _currentValue) {
        currentValue = _currentValue;
    }

    public void setClickReductionMode(boolean b) {
        clickReductionMode = b;
    }

    /**
     * Default used by the empty check; subclasses that can hold an empty input override it.
     */
    protected boolean isValueEmpty() {
        return false;
    }

    /**
     * Public way to read the selection, which is otherwise reachable only through the protected
     * getSelectedValue.
     */
    public Object getNewValue() {
        return getSelectedValue();
    }


    protected abstract Object getSelectedValue();

    /**
     * Hook for the trace log; by default it logs the same object that the listener receives.
     */
    protected Object getSelectedValueForLog() {
        return getSelectedValue();
    }


    /**
     * Shows the message as a warning toast. Callers in this class ignore the returned true.
     */
    protected boolean onShowError(String _message) {
        toastProvider.showWarning(_message);
        return true;
    }


    /**
     * Selects the concrete dialog in Builder.build; only the values listed there are buildable.
     */
    public enum DialogType {
        UNKNOWN,
        NUMERIC,
        NUMERIC_FP,
        NET_ADDRESS,
        TEXT,
        DATE_TIME,
        DATE,
        MONTH,
        TIME,
        INFO,
        ENUM,
        MULTI_CHECK,
        SEEK_BAR,
        BOOLEAN
    }

    /**
     * This interface is used to provide an interception mechanism before value saved
     */
    public interface OnValidateValueListener {

        boolean isValueCorrect(Object newValue);

        /**
         * Used by preBuild as the dialog subtitle when the builder has no subtitle of its own.
         */
        String getValidationDescription();

        String getValidationError();
    }

    public interface OnValueChangedListener {

        /**
         * _oldValue is the dialog's currentValue and _newValue is getSelectedValue at the moment
         * of the positive click.
         */
        void onValueChanged(Object _oldValue, Object _newValue);
    }


    public static class Builder {

        /**
         * Settings collected here reach a dialog only through preBuild, after build has chosen its
         * class.
         */
        String mTitle;
        String mSubTitle;
        OnValueChangedListener mOnValueChangedListener;
        DialogType mDialogType;
        BaseDialogFragment.DismissListener mOnDismissListener;
        Object mCurrentValue;
        boolean mCancelable;
        boolean mCheckForEmpty;
        String mPositiveButtonText;
        String mNegativeButtonText;
        String mClearButtonText;
        int mPositiveButtonImageResource;
        int mNegativeButtonImageResource;
        OnValidateValueListener mOnValidateValueListener;
        OnButtonListener mOnButtonListener;
        DialogButtonsType mButtonsType;
        boolean clickReductionMode = false;


        /**
         * Starts as UNKNOWN, so build throws unless a subclass calls setType first.
         */
        protected Builder() {
            this(DialogType.UNKNOWN);
        }

        /**
         * Defaults are not cancelable, the empty check on, ICON buttons and empty strings. An
         * empty positive text later becomes "Ok" in preBuild.
         */
        public Builder(DialogType _dialogType) {
            mDialogType = _dialogType;
            mTitle = "";
            mSubTitle = "";
            mPositiveButtonText = "";
            mNegativeButtonText = "";
            mClearButtonText = "";
            mCancelable = false;
            mCheckForEmpty = true;
            mButtonsType = DialogButtonsType.ICON;
        }

        protected Builder setType(DialogType _dialogType) {
            mDialogType = _dialogType;
            return this;
        }

        public Builder setTitle(String _title) {
            mTitle = _title;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void setSubTitle(String subTitle) {
            this.mSubTitle = subTitle;
        }

        public Builder setCancelable(boolean _isCancelable) {
            mCancelable = _isCancelable;
            return this;
        }


        public Builder setCheckForEmpty(boolean _checkForEmpty) {
            mCheckForEmpty = _checkForEmpty;
            return this;
        }

        public Builder setOnButtonListener(OnButtonListener _onButtonListener) {
            mOnButtonListener = _onButtonListener;
            return this;
        }

        public Builder setOnValueChangedListener(OnValueChangedListener _onValueChangedListener) {
            mOnValueChangedListener = _onValueChangedListener;
            return this;
        }

        public Builder setOnDismissListener(BaseDialogFragment.DismissListener _onDismissListener) {
            mOnDismissListener = _onDismissListener;
            return this;
        }


        public Builder setOnValidateValueListener(OnValidateValueListener _onValidateValueListener) {
            mOnValidateValueListener = _onValidateValueListener;
            return this;
        }

        /**
         * Becomes the dialog's currentValue, which is the old value reported to onValueChanged.
         */
        public Builder setVisualValue(Object _mCurrentValue) {
            this.mCurrentValue = _mCurrentValue;
            return this;
        }

        public Builder makePositiveButton(String _positiveButton) {
            mPositiveButtonText = _positiveButton;
            return this;
        }

        /**
         * The int overload sets an image resource, while the String overload sets the text. Both
         * are kept and both are copied to the dialog.
         */
        public Builder makePositiveButton(int _positiveButtonImage) {
            mPositiveButtonImageResource = _positiveButtonImage;
            return this;
        }

        public Builder makeNegativeButton(String _negativeButton) {
            mNegativeButtonText = _negativeButton;
            return this;
        }

        public Builder makeClearButton(String _clearButton) {
            mClearButtonText = _clearButton;
            return this;
        }

        public Builder makeNegativeButton(int _negativeButtonImage) {
            mNegativeButtonImageResource = _negativeButtonImage;
            return this;
        }

        public Builder setButtonsType(DialogButtonsType _dialogButtonsType) {
            mButtonsType = _dialogButtonsType;
            return this;
        }

        public Builder withClickReductionMode(boolean b) {
            this.clickReductionMode = b;
            return this;
        }

        /**
         * Only the dialog class depends on the type; every other setting is applied the same way
         * in preBuild.
         */
        public SimpleDialogFragment build() {

            SimpleDialogFragment simpleDialog;
            if (mDialogType == DialogType.NUMERIC) {
                simpleDialog = new TextDialogFragment(TextDialogFragment.Type.NUMERIC);
            } else if (mDialogType == DialogType.NUMERIC_FP) {
                simpleDialog = new TextDialogFragment(TextDialogFragment.Type.NUMERIC_FP);
                ((TextDialogFragment) simpleDialog).setMaxLength(MAX_FLOAT_LENGTH);
            } else if (mDialogType == DialogType.NET_ADDRESS) {
                simpleDialog = new TextDialogFragment(TextDialogFragment.Type.NET_ADDRESS);
            } else if (mDialogType == DialogType.TEXT) {
                simpleDialog = new TextDialogFragment(TextDialogFragment.Type.FULL);
            }
            else if (mDialogType == DialogType.TIME) {
                simpleDialog = new TimeDialogFragment();
            }
            else if (mDialogType == DialogType.DATE) {
                simpleDialog = new DateDialogFragment();
            }
            else if (mDialogType == DialogType.MONTH) {
                simpleDialog = new MonthDialogFragment();
            } else if (mDialogType == DialogType.DATE_TIME) {
                simpleDialog = new DateTimeDialogFragment();
            } else if (mDialogType == DialogType.INFO) {
                simpleDialog = new InfoDialogFragment();
            } else if (mDialogType == DialogType.MULTI_CHECK) {
                simpleDialog = new MultiVariantDialogFragment();
            } else if (mDialogType == DialogType.SEEK_BAR) {
                simpleDialog = new SeekBarDialogFragment();
            } else {
                // Reached for UNKNOWN, ENUM and BOOLEAN.
                throw new ProcessBuilderDialogException("Builder not found DialogType");
            }

            // preBuild runs before injection, so every setter it calls runs on an instance whose
            // dependencies are not yet injected.
            preBuild(simpleDialog);

            DependencyInjector.injectDependency(simpleDialog);
            return simpleDialog;
        }

        /**
         * Throws on an empty or null title before any setting is copied. For example, a builder
         * with setTitle("") never yields a dialog.
         */
        void preBuild(SimpleDialogFragment simpleDialog) {
            if (TextUtils.isEmpty(mTitle)) {
                throw new ProcessBuilderDialogException("Dialog title should be added to builder by setTitle()");
            }
            // A non-empty mSubTitle is used first; otherwise the subtitle comes from the validator's
            // description. With neither, no subtitle is set.
            String subTitle = !TextUtils.isEmpty(mSubTitle) ? mSubTitle
                    : (mOnValidateValueListener != null ? mOnValidateValueListener.getValidationDescription() : null);

            simpleDialog.setTitle(mTitle);
            if (!TextUtils.isEmpty(subTitle)) {
                simpleDialog.setSubTitle(subTitle);
            }
            simpleDialog.setCancelable(mCancelable);
            simpleDialog.setCheckForEmpty(mCheckForEmpty);
            simpleDialog.setOnValueChangedListener(mOnValueChangedListener);
            simpleDialog.setOnValidateValueListener(mOnValidateValueListener);
            simpleDialog.addOnDismissListener(mOnDismissListener);
            simpleDialog.setCurrentValue(mCurrentValue);

            // Writes back into the builder field, so building again from the same builder also
            // uses "Ok".
            if (TextUtils.isEmpty(mPositiveButtonText)) {
                mPositiveButtonText = "Ok";
            }
            simpleDialog.setPositiveButtonText(mPositiveButtonText);
            simpleDialog.setNegativeButtonText(mNegativeButtonText);
            simpleDialog.setClearButtonText(mClearButtonText);
            simpleDialog.setNegativeButtonImageResource(mNegativeButtonImageResource);
            simpleDialog.setPositiveButtonImageResource(mPositiveButtonImageResource);
            simpleDialog.setOnButtonClickListener(mOnButtonListener);
            simpleDialog.setButtonsType(mButtonsType);
            simpleDialog.setClickReductionMode(clickReductionMode);
        }
    }
}
