/*
 * Decides whether leaving a form should prompt the user and whether its data should be written to
 * a pre-save snapshot. It bases this on two sticky flags and on the form's launch arguments. The
 * flags record changes made by scripts (form init or UI rules) and edits made by the user; callers
 * feed them through the on... hooks and the paired before/afterExecuteUIRule calls. Both decision
 * methods test use cases in a fixed order where the first match returns, so reordering the checks
 * changes the results. Only the two flags are serialized.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.os.Bundle;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.domain.Logger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PreSaveCondition implements Externalizable {
    private static final Logger log = LoggerFactory.getLogger(PreSaveCondition.class);

    private boolean formIsModifiedByScript;
    private boolean formIsModifiedByUser;
    /**
     * Modified field ids captured by beforeExecuteUIRule; it is not serialized, so it is empty
     * after a restore until the next capture.
     */
    private final HashSet<Integer> modifiedFieldsBeforeExecuteUIRule;

    /**
     * Externalizable needs this public no-arg constructor to rebuild the object before
     * readExternal runs.
     */
    public PreSaveCondition() {
        formIsModifiedByScript = false;
        formIsModifiedByUser = false;
        modifiedFieldsBeforeExecuteUIRule = new HashSet<>();
    }

    /**
     * Returns false when no snapshot exists or any listed use case matches. Otherwise it prompts
     * if a field was modified, an attachment is not in SYNC status, or the form was opened from an
     * action. For example, a user edit on a form not opened from related views matches no use
     * case, so the final line decides.
     */
    public boolean showExitPopUp(CustomFormView form) {
        PresaveManager presaveManager = DependencyInjector.getInstance(PresaveManagerImpl.class);
        if (!presaveManager.isFormSnapshotExist(form)) {
            log.toTrace("PreSave: do not show exit popup, no pre-save exists");
            return false;
        }

        if (useCase_3_1(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 3.1");
            return false;
        }

        if (useCase_7_1(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 7.1");
            return false;
        }

        if (useCase_7_2(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 7.2");
            return false;
        }

        if (useCase_7_3(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 7.3");
            return false;
        }

        if (useCase_7_4(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 7.4");
            return false;
        }

        if (useCase_8(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 8");
            return false;
        }

        if (useCase_9_1(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 9.1");
            return false;
        }

        if (useCase_13_1(form)) {
            log.toTrace("PreSave: do not show exit popup by use-case 13.1");
            return false;
        }

        return !form.getModifiedFields().isEmpty() || isAttachmentsEdited(form) || openFormByAction(form);
    }

    /**
     * NONE never saves. For example, a form opened from related views by an action, with script
     * changes and no user edits, fails 3.1 and 7.1 because of the action origin and saves through
     * 7.2. With no match, FORM_LOAD saves only for action-opened or pre-filled forms; other
     * actions save when any field is modified.
     */
    public boolean saveDataToPreSave(CustomFormView form, CustomFieldsFragment.AdjustCustomFormAction adjustCustomFormAction) {
        if (adjustCustomFormAction == CustomFieldsFragment.AdjustCustomFormAction.NONE) {
            return false;
        }

        if (useCase_3_1(form)) {
            log.toTrace("PreSave: do not save data to pre save by use-case 3.1");
            return false;
        }

        if (useCase_7_1(form)) {
            log.toTrace("PreSave: do not save data to pre save by use-case 7.1");
            return false;
        }

        if (useCase_7_2(form)) {
            log.toTrace("PreSave: save data to pre save by use-case 7.2");
            return true;
        }

        if (useCase_7_3(form)) {
            log.toTrace("PreSave: save data to pre save by use-case 7.3");
            return true;
        }

        if (useCase_7_3_1(form)) {
            log.toTrace("PreSave: save data to pre save by use-case 7.3.1");
            return true;
        }

        if (useCase_7_4(form)) {
            log.toTrace("PreSave: do not save data to pre save by use-case 7.4");
            return false;
        }

        if (useCase_8(form)) {
            log.toTrace("PreSave: do not save data to pre save by use-case 8");
            return false;
        }

        if (useCase_9_1(form)) {
            log.toTrace("PreSave: save data to pre save by use-case 9.1");
            return true;
        }

        if (adjustCustomFormAction == CustomFieldsFragment.AdjustCustomFormAction.FORM_LOAD) {
            return openFormByAction(form) || fieldsAlreadyModified(form);
        }

        return !form.getModifiedFields().isEmpty();
    }

    public void onFormInitWithModifiedFields(CustomFormView form) {
        // The OR makes the flag sticky; fields already modified when the form initializes count as
        // script changes.
        formIsModifiedByScript = formIsModifiedByScript || !form.getModifiedFields().isEmpty();
    }

    /**
     * Must precede afterExecuteUIRule; the set is cleared so each rule run is compared only with
     * the state just before it.
     */
    public void beforeExecuteUIRule(CustomFormView form) {
        modifiedFieldsBeforeExecuteUIRule.clear();
        modifiedFieldsBeforeExecuteUIRule.addAll(form.getModifiedFields());
    }

    public void afterExecuteUIRule(CustomFormView form) {
        // Sticky as well: a rule run that changes nothing never clears an earlier script change.
        formIsModifiedByScript = formIsModifiedByScript || modificationDetected(form.getModifiedFields());
    }

    /**
     * The user hooks only ever set the flag; nothing in this class resets it.
     */
    public void onFieldValueChangedByUser() {
        formIsModifiedByUser = true;
    }

    public void onFieldAttachmentsChange() {
        formIsModifiedByUser = true;
    }

    public void onGeneralAttachmentsChange() {
        formIsModifiedByUser = true;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal; the captured field set is not written.
        out.writeBoolean(formIsModifiedByScript);
        out.writeBoolean(formIsModifiedByUser);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        formIsModifiedByScript = in.readBoolean();
        formIsModifiedByUser = in.readBoolean();
    }

    private boolean openFormByAction(CustomFormView form) {
        Bundle arguments = form.getArguments();
        // A missing key reads as false.
        return arguments != null && arguments.getBoolean("from_actions_presenter", false);
    }

    private boolean openFormFromRelatedViews(CustomFormView form) {
        Bundle arguments = form.getArguments();
        // Requires a non-null parent_instance, which FormListRelatedItem puts in when it opens
        // instance details.
        return arguments != null &&

                arguments.containsKey("parent_instance")
                && arguments.getSerializable("parent_instance") != null;
    }

    /**
     *
     * @return true if fields were modified on form init or by UI rules
     */
    private boolean anyChangesDoneOnFormByScript() {
        return formIsModifiedByScript;
    }

    protected boolean anyChangesDoneOnFormByUser() {
        return formIsModifiedByUser;
    }

    private boolean useCase_3_1(CustomFormView form) {
        // 3.1, 7.1 and 9.1 test the same condition: script changes, no user edits and no action
        // origin. Which one fires depends only on where it sits in the check order.
        return anyChangesDoneOnFormByScript() && !anyChangesDoneOnFormByUser() && !openFormByAction(form);
    }

    private boolean useCase_7_1(CustomFormView form) {
        return anyChangesDoneOnFormByScript() && !anyChangesDoneOnFormByUser() && !openFormByAction(form);
    }

    private boolean useCase_7_2(CustomFormView form) {
        // Cases 7.x apply only to forms opened from related views.
        return openFormFromRelatedViews(form) && anyChangesDoneOnFormByScript();
    }

    private boolean useCase_7_3(CustomFormView form) {
        return openFormFromRelatedViews(form) && openFormByAction(form);
    }

    private boolean useCase_7_3_1(CustomFormView form) {
        return openFormFromRelatedViews(form) && anyChangesDoneOnFormByUser();
    }

    private boolean useCase_7_4(CustomFormView form) {
        return openFormFromRelatedViews(form) && !anyChangesDoneOnFormByScript() && !anyChangesDoneOnFormByUser()
                && !openFormByAction(form);
    }

    private boolean useCase_8(CustomFormView form) {
        return !anyChangesDoneOnFormByScript() && !anyChangesDoneOnFormByUser() && openFormByAction(form);
    }

    private boolean useCase_9_1(CustomFormView form) {
        return anyChangesDoneOnFormByScript() && !anyChangesDoneOnFormByUser() && !openFormByAction(form);
    }

    private boolean useCase_13_1(CustomFormView form) {
        // Covers a form untouched by scripts and user that was not opened from an action.
        return !anyChangesDoneOnFormByScript() && !anyChangesDoneOnFormByUser() && !openFormByAction(form);
    }

    /**
     * Detects a field modified after the last capture. For example, before {3,5} and now {3,5,7}
     * gives true because 7 is new, while now {3} gives false. An empty current set is false, and
     * an empty capture with any current field is true.
     */
    private boolean modificationDetected(Set<Integer> modifiedFields) {
        if (modifiedFields.isEmpty()) {
            return false;
        }

        if (modifiedFieldsBeforeExecuteUIRule.isEmpty()) {
            return true;
        }

        for (Integer fieldId : modifiedFields) {
            if (modifiedFieldsBeforeExecuteUIRule.contains(fieldId)) {
                continue;
            }
            return true;
        }
        return false;
    }

    private boolean fieldsAlreadyModified(CustomFormView form) {
        Bundle arguments = form.getArguments();
        // Counts as already modified only when fields changed and the form was launched with
        // ci_fill_parameters.
        return !form.getModifiedFields().isEmpty() && arguments != null && arguments.containsKey("ci_fill_parameters");
    }

    private boolean isAttachmentsEdited(CustomFormView form) {
        // Any attachment not in SYNC status counts as an edit; an empty list yields false. The
        // form must have an instance.
        ArrayList<CustomAttachment> attachments = form.getInstance().getAttachments();

        for (CustomAttachment attachment : attachments) {
            if (attachment.status != AttachmentStatuses.SYNC) {
                return true;
            }
        }
        return false;
    }
}
