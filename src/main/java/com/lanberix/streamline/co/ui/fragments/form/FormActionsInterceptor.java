/*
 * Sits between form UI events and the CustomFormView, so that text typed into a field is validated
 * and committed before another action runs. afterTextChanged records the field being typed into in
 * currentEditingField. The click handlers check haveUnsavedValue, and when a value is pending they
 * pass it through changeValueWithListener. The FormBuildListener they supply then runs the
 * requested action once the view has taken the change. Rejected input is kept as an input error on
 * the field, which stops that field from being committed again and makes haveInvalidValues block
 * custom actions and report failure on submit.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.text.TextUtils;
import android.view.View;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;

import java.util.List;
import java.util.Objects;

public class FormActionsInterceptor {

    private final DeviceManager deviceManager;
    private final L10NProvider l10n;
    CustomFormView formView;
    /**
     * Field whose typed text has not been committed yet. It becomes null only when its text passes
     * validation; a field whose text was rejected stays here with its input error set.
     */
    private CField currentEditingField;

    public FormActionsInterceptor(CustomFormView formView) {
        this.formView = formView;
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
    }

    /**
     * Commits the typed text with no follow-up step, since no listener is passed.
     */
    public void onKeyboardDoneClicked(CField field, String text) {
        changeValueWithListener(field, text, null);
    }

    /**
     * Valid text clears the field's pending input and hands the change to the view along with the
     * listener, so the view decides when the listener runs. Invalid text attaches the error
     * message to the field and refreshes the pages to show it, then calls the listener at once
     * with true, so the follow-up action runs even though the value was not saved.
     */
    private void changeValueWithListener(CField field, String text, FormBuildListener listener) {
        if (formView.isValueValid(field, text)) {
            field.clearInputData();
            currentEditingField = null;
            formView.onTextFieldValueChanged(field, text, listener);
        } else {
            field.setInputError(formView.gerErrorMessage(field, text));
            formView.refreshPages();
            if (listener != null) {
                listener.onCompleted(true);
            }
        }
    }

    public void afterTextChanged(CField cField, String text) {
        // Skips empty text while no field is being edited, so an empty text event does not mark a
        // field as edited; once a field is current, clearing its text is still recorded.
        if (currentEditingField == null && TextUtils.isEmpty(text)) {
            return;
        }
        currentEditingField = cField;
        cField.setInputText(text);
    }

    public void onFocusChange(View view, boolean hasFocus, final CField cField) {
        // This is true only when focus arrives on a different field while the previous one holds a
        // pending value. The keyboard is hidden and the old value is committed, and focus is given
        // to the new field only from the listener, after the commit.
        boolean nextFieldFocused = hasFocus && haveUnsavedValue() && currentEditingField.getId() != cField.getId();
        if (nextFieldFocused) {
            deviceManager.hideKeyboard(view);
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    cField.setFocused(true);
                }
            });
        }
    }

    private boolean haveUnsavedValue() {
        // A value is pending only when there is a current field with non-null text and no recorded
        // error, so a field that failed validation is not committed again and handlers go straight
        // to their action.
        return (null != currentEditingField) && null != currentEditingField.getInputText() && currentEditingField.getInputError() == null;
    }

    /**
     * Like the handlers below it, commits a pending value first and opens the scanner from the
     * listener, so the scanner opens after the commit, or straight away when nothing is pending.
     */
    public void barcodeActionClicked(FormListFieldItem section) {
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.openBarcodeScannerFor(section);
                }
            });
        } else {
            formView.openBarcodeScannerFor(section);
        }
    }

    public void photoActionClicked(FormListFieldItem section) {
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.openPhotoCameraFor(section);
                }
            });
        } else {
            formView.openPhotoCameraFor(section);
        }
    }

    public void videoActionClicked(FormListFieldItem section) {
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.openVideoCameraFor(section);
                }
            });
        } else {
            formView.openVideoCameraFor(section);
        }
    }

    /**
     * After a commit, the invalid-values message is shown if any field has an error and the action
     * runs in either case; with nothing pending, the action runs only when no field has an error.
     */
    public void fieldCustomActionClicked(CustomAction cAction) {
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    if (haveInvalidValues()) {
                        showHaveInvalidValuesError();
                    }
                    formView.runFieldCustomAction(cAction);
                }
            });
        } else {
            if (haveInvalidValues()) {
                showHaveInvalidValuesError();
            } else
                formView.runFieldCustomAction(cAction);
        }
    }

    boolean haveInvalidValues() {
        // Checks the fields of every page for a stored input error; a null or empty field list
        // counts as having no invalid values.
        List<CField> allFields = formView.getAllPagesFields();
        if (allFields == null || allFields.isEmpty()) {
            return false;
        }
        for (CField field : allFields) {
            if (field.getInputError() != null) {
                return true;
            }
        }
        return false;
    }

    void showHaveInvalidValuesError() {
        formView.showError(l10n.getStringFor(R.string.please_correct_values_before_actions));
    }

    public void selectOnMapClicked(FormListFieldItem section) {
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.pickLocationFor(section);
                }
            });
        } else {
            formView.pickLocationFor(section);
        }
    }

    public void onItemClick(FormListItem formListItem) {
        // Hides the keyboard before any commit; the RTL, embedded-view and radio handlers do the
        // same.
        formView.hideKeyboardIfShowing();
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.handleClickOn(formListItem);
                }
            });
        } else {
            formView.handleClickOn(formListItem);
        }
    }

    public void onRTLIdClick(int coId, int ciId) {
        formView.hideKeyboardIfShowing();
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(),
                    success -> formView.openForm(coId, ciId));
        } else {
            formView.openForm(coId, ciId);
        }
    }

    public void onEmbeddedViewClick(final String sectionTitle, final EmbeddedView embeddedView) {
        formView.hideKeyboardIfShowing();
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(),
                    success -> openEmbeddedView(sectionTitle, embeddedView));
        } else {
            openEmbeddedView(sectionTitle, embeddedView);
        }
    }

    private void openEmbeddedView(String sectionTitle, EmbeddedView embeddedView) {
        // PAGE opens an embedded page under the section title; the three model types open by model
        // and view ids, falling back to their defaults; any other type does nothing.
        switch (embeddedView.getType()) {
            case PAGE:
                formView.openEmbeddedPage(sectionTitle, Objects.requireNonNull(embeddedView));
                break;
            case REFERENCED_MODEL:
            case CURRENT_MODEL:
            case ANY_MODEL:
                formView.openMapCo2(embeddedView.getModelIdOrDefault(), embeddedView.getViewIdOrDefault());
                break;
            default:
                break;
        }
    }

    public void fieldOptionsRadioGroupChanged(final FormListFieldItem section,
                                              final int index) {
        formView.hideKeyboardIfShowing();
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.handleRadioButtonCheck(section, index);
                }
            });
        } else {
            formView.handleRadioButtonCheck(section, index);
        }
    }

    public void onAddCommentClick(FormListFieldItem section) {
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.showAddCommentDialog(section);
                }
            });
        } else {
            formView.showAddCommentDialog(section);
        }
    }

    public boolean hasUnsavedChanges() {
        // Serves as a back-press check. A pending value is committed, the back click is replayed
        // through forceBackButtonClick after the commit, and true is returned while that happens;
        // with nothing pending it returns false.
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    formView.forceBackButtonClick();
                }
            });
            return true;
        }
        return false;
    }

    public void submitAction(final FormBuildListener listener) {
        // A current field whose earlier text was rejected is validated again here. If the text now
        // passes, its error is cleared, so haveUnsavedValue treats it as pending and the branch
        // below commits it.
        if (currentEditingField != null
                && currentEditingField.getInputText() != null
                && currentEditingField.getInputError() != null) {
            boolean isValid = formView.isValueValid(currentEditingField, currentEditingField.getInputText());
            if (isValid) {
                currentEditingField.setInputError(null);
            }
        }
        // The listener receives false when any field on any page still has an input error after
        // the commit, and true otherwise; a null listener is skipped.
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(), new FormBuildListener() {
                @Override
                public void onCompleted(boolean success) {
                    boolean result = true;
                    if (haveInvalidValues()) {
                        showHaveInvalidValuesError();
                        result = false;
                    }
                    if (listener != null) {
                        listener.onCompleted(result);
                    }
                }
            });
        } else {
            if (haveInvalidValues()) {
                showHaveInvalidValuesError();
                if (listener != null) {
                    listener.onCompleted(false);
                }
            } else {
                if (listener != null) {
                    listener.onCompleted(true);
                }
            }
        }
    }

    public boolean onBurgerButtonClick() {
        // Returns the opposite of hasUnsavedChanges: false while a pending value is committed and
        // the burger click is replayed afterwards, true when the click can go ahead now.
        if (haveUnsavedValue()) {
            changeValueWithListener(currentEditingField, currentEditingField.getInputText(),
                    new FormBuildListener() {
                        @Override
                        public void onCompleted(boolean success) {
                            formView.forceBurgerButtonClick();
                        }
                    });
            return false;
        }
        return true;
    }
}
