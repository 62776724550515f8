package com.lanberix.streamline.co.ui.fragments.form;

import android.os.Bundle;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListFragment;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListMode;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ReferenceToListFormItem;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.rtl.OnRTLDialogClickListener;
import com.lanberix.streamline.ui.dialog.rtl.RTLDialogFragment;
import com.lanberix.streamline.utils.Converter;
import java.util.ArrayList;
import java.util.HashSet;

public class CustomFieldsFragment
    extends AboveFragment
    implements LanberixEventSubscriber, CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener
{

    /**
     * Starts empty rather than null, so it can be handed to the dialog and the bundle as is.
     */
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected HashSet<Integer> modifiedFields;

    protected CustomForm customForm;
    protected CustomInstance instance;
    protected CustomObject object;

    // Forwards the reference-to-list dialog actions to the fragment.
    final class RTLDialogEventsListener
        implements OnRTLDialogClickListener
    {
    
        private final CFReferenceToList field;

        @Override
        public void onCreate()
        {
            openNewRtlInstanceForm(field);
        }

        @Override
        public void onApply(int[] selectedIds)
        {
            // The value is read before the listener runs, so the change is reported from the prior
            // value to the newly selected ids.
            String oldValue = field.getValue();
            new FieldValueChangedListener(field)
                .onValueChanged(oldValue, Converter.asList(selectedIds));
        }

        @Override
        public void onClose()
        {
        }

        RTLDialogEventsListener(CFReferenceToList field)
        {
            this.field = field;
        }
    }

    /**
     * Opens the reference-to-list dialog once the base task for the field's related object and
     * view completes.
     */
    private class OpenRTLDialogTask
        extends CheckRelatedViewAccessTask 
    {
        private final CFReferenceToList field;
        private final boolean readOnly;

        @Override
        public void onCompleted()
        {
            RTLDialogFragment fragment = new RTLDialogFragment(getServer(), field, object, instance, currentInstanceFields, customForm.getId(), readOnly);
            fragment.setOnClickListener(new RTLDialogEventsListener(field));
            dialogProvider.show(fragment, "rtl_multichoice");

        }

        public OpenRTLDialogTask(CFReferenceToList field, boolean readOnly)
        {
            super(field.getCoID(), field.getViewID());
            this.field = field;
            this.readOnly = readOnly;
        }
    }

    /**
     * Opens the reference-to-list screen for a form list item, passing the parent instance and its
     * fields to the base task.
     */
    private class OpenRTLFragmentTask
        extends CheckRelatedViewAccessTask   
    {
        private final FormListRTLItem item;
        private final ReferenceToListMode mode;
        private ReferenceToListFormItem rtlItem;

        @Override
        protected void doInBackground()
            throws StatusException
        {
            // Both checks run before the related-view access check, so a missing field or form
            // item fails the task without calling the base task.
            if (item.field == null)
            {
                throw new StatusException("Field is null");
            }
            // The result is kept in a field because onCompleted reads it to fill "rtl_item".
            rtlItem = customForm.findReferenceToListFormItem(item.field.getId());
            if (rtlItem == null)
            {
                throw new StatusException("ReferenceToList form item not found");
            }
            super.doInBackground();
        }

        @Override
        public void onCompleted()
        {
            int listId;
            // The number is only an initial capacity; eleven entries are put below.
            Bundle args = new Bundle(12);
            args.putString("server", getServer());
            args.putInt("co_id", object.getId());
            listId = instance.getID();

            args.putInt("ci_id", listId);
            args.putSerializable("rtl_item", rtlItem);
            args.putInt("form_id", customForm.getId());
            args.putSerializable("dynamic", instance.getFillParameters());
            args.putSerializable("modified_ids", modifiedFields);
            args.putSerializable("instance_fields", currentInstanceFields);
            args.putSerializable("instance", instance);
            // Read-only comes from the field itself here, while the dialog task takes it as a
            // constructor argument.
            args.putBoolean("read_only", item.field.isReadOnly());
            args.putSerializable("rtl_mode", mode);
            NavigationPage page = (new NavigationPage.Builder()).setArguments(args).buildForClass(ReferenceToListFragment.class);
            navigationManager.navigateTo(page, false);
        
        }

        public OpenRTLFragmentTask(FormListRTLItem item, ReferenceToListMode mode)
        {
            super(item.relatedCO.getId(), item.relatedView.getId(), item.getParentInstance(), item.getParentInstanceFields());
            this.item = item;
            this.mode = mode;
        }
    }

}
