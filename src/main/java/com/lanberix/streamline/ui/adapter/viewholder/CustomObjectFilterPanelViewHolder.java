/*
 * Holds the sort-and-filter panel of a custom object list. initView binds the widgets and
 * listeners, and adjustForCustomView must then set selectedCustomView before reset, spinner or
 * sort events arrive, since they write into its layout. Sort field and direction go straight into
 * that layout. The site or category filter lives in selectedSiteID and selectedCategoryID: the
 * text watcher clears them, and a suggestion click sets one. The caller reads this state through
 * hasFilterByAnySite and getConfigurationProxy when its own listener, given to the OK button,
 * fires.
 */
package com.lanberix.streamline.ui.adapter.viewholder;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteCategory;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class CustomObjectFilterPanelViewHolder {

    private static final Logger log = LoggerFactory.getLogger(CustomObjectFilterPanelViewHolder.class);

    public View toolsPanel;
    protected RadioGroup radioGroupSorting;
    protected RadioGroup radioGroupFiltering;
    protected Spinner spinnerFields;
    protected Button btnOk, btnReset;
    protected Context context;
    protected AutoCompleteTextView autoCompleteSite;
    protected CustomObject customObject;
    protected ViewClickListener insideClickListener;
    protected ImageView imageStatusWrong;
    protected ImageView imageStatusSuccess;

    String server;
    protected DeviceManager deviceManager;

    /**
     * -1 means nothing picked, and only values above zero count as a pick in hasFilterByAnySite.
     */
    protected int selectedSiteID;
    protected int selectedCategoryID;
    protected CustomView selectedCustomView;

    public CustomObjectFilterPanelViewHolder(String server, Context context, CustomObject customObject, DeviceManager deviceManager) {
        this.server = server;
        this.customObject = customObject;
        this.context = context;

        selectedSiteID = -1;
        selectedCategoryID = -1;
        this.deviceManager = deviceManager;
    }

    /**
     * Only the OK button gets outsideClickListener; reset, spinner, radio and suggestion events
     * all go to one inner ViewClickListener that edits this holder's state.
     */
    public void initView(View view, View.OnClickListener outsideClickListener) {
        insideClickListener = new ViewClickListener();
        toolsPanel = view.findViewById(R.id.toolsPanel);
        toolsPanel.setOnClickListener(insideClickListener);
        btnReset = (Button) toolsPanel.findViewById(R.id.buttonReset);
        btnReset.setOnClickListener(insideClickListener);
        btnOk = (Button) toolsPanel.findViewById(R.id.buttonOk);
        btnOk.setOnClickListener(outsideClickListener);

        spinnerFields = (Spinner) toolsPanel.findViewById(R.id.spinner);
        spinnerFields.setOnItemSelectedListener(insideClickListener);

        autoCompleteSite = (AutoCompleteTextView) toolsPanel.findViewById(R.id.autoComplete);
        autoCompleteSite.addTextChangedListener(new CustomTextWatcher());
        autoCompleteSite.setOnItemClickListener(insideClickListener);
        autoCompleteSite.setLongClickable(false);

        radioGroupFiltering = (RadioGroup) toolsPanel.findViewById(R.id.radioGroupFilter);
        radioGroupFiltering.setOnCheckedChangeListener(insideClickListener);

        imageStatusSuccess = (ImageView) toolsPanel.findViewById(R.id.iconSuccess);
        imageStatusWrong = (ImageView) toolsPanel.findViewById(R.id.iconWrong);
        imageStatusSuccess.setVisibility(View.GONE);
        imageStatusWrong.setVisibility(View.GONE);
        // Clearing the text runs CustomTextWatcher, which drops any site or category already
        // picked.
        imageStatusWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteSite.setText("");
            }
        });

        radioGroupSorting = (RadioGroup) toolsPanel.findViewById(R.id.radioGroupSort);
        radioGroupSorting.setOnCheckedChangeListener(insideClickListener);

        // Without a system location field the whole filter section is hidden, so no filter radio
        // can be checked and hasFilterByAnySite stays false.
        if (!customObject.hasSystemLocationField()) {
            toolsPanel.findViewById(R.id.filterPanel).setVisibility(View.GONE);
        }

    }

    /**
     * Needs adjustForCustomView to have run first, since it dereferences selectedCustomView. The
     * icons are hidden after setText(""), because that text change makes the watcher show the
     * wrong icon. Clearing a radio group reports -1, which no case in onCheckedChanged handles.
     * After the layout's custom filter is reset, adjustForCustomView rebuilds the spinner and
     * checks the radio again from the layout's order.
     */
    public void resetSettings() {
        selectedSiteID = -1;
        selectedCategoryID = -1;
        autoCompleteSite.setAdapter(null);
        autoCompleteSite.setText("");
        radioGroupFiltering.clearCheck();
        radioGroupSorting.clearCheck();
        ViewUtils.setVisible(imageStatusSuccess, false);
        ViewUtils.setVisible(imageStatusWrong, false);
        selectedCustomView.layout.resetCustomFilter();
        adjustForCustomView(selectedCustomView);
    }


    /**
     * Checking the radio fires onCheckedChanged, which writes the same direction back into the
     * layout, so panel and layout stay in step.
     */
    public void adjustForCustomView(CustomView customView) {
        this.selectedCustomView = customView;
        setUpSpinnerFields();
        RadioButton radioBtn;
        if (selectedCustomView.layout.getLayoutOrder() == LayoutSortOrder.A_Z) {
            radioBtn = (RadioButton) radioGroupSorting.findViewById(R.id.buttonAscending);
        } else {
            radioBtn = (RadioButton) radioGroupSorting.findViewById(R.id.buttonDescending);
        }
        radioBtn.setChecked(true);
    }


    /**
     * When the layout has no cells the spinner keeps whatever adapter it had. Otherwise it lists
     * only the object's fields that pass the layout filter, and preselects the one whose ID equals
     * the layout's sorting field: for field IDs 4, 7, 9 and sorting ID 7, position 1 is selected.
     * If no ID matches, the spinner is left at its default position.
     */
    public void setUpSpinnerFields() {
        if (selectedCustomView.layout.cells == null)
            return;
        int intBy = selectedCustomView.layout.getLayoutSortingFieldID();
        List<CField> propertyList = customObject.makeFieldsList();
        CollectionUtils.filter(propertyList, COPredicates.byLayoutFields(selectedCustomView.layout));

        SpinnerFieldsAdapter adapter = new SpinnerFieldsAdapter(propertyList);
        spinnerFields.setAdapter(adapter);

        for (int i = 0; i < propertyList.size(); i++) {
            if (propertyList.get(i).getId() == intBy) {
                spinnerFields.setSelection(i);
                break;
            }
        }
    }

    /**
     * A checked radio alone is not enough: with a radio checked but only typed text, both IDs are
     * -1 and this returns false. If a category with ID 12 was picked, it returns true.
     */
    public boolean hasFilterByAnySite() {
        return radioGroupFiltering.getCheckedRadioButtonId() != -1 &&
                (selectedCategoryID > 0 || selectedSiteID > 0);
    }

    /**
     * Each method reads the holder's fields on every call, so the proxy reflects later changes in
     * the panel. When hasFilterBySite is false, the ID that applies is the category ID.
     */
    public COPredicates.FilterConfigurationProxy getConfigurationProxy() {
        return new COPredicates.FilterConfigurationProxy() {
            @Override
            public boolean hasFilterBySite() {
                return radioGroupFiltering.getCheckedRadioButtonId() == R.id.buttonSite;
            }

            @Override
            public int getSelectedSiteID() {
                return selectedSiteID;
            }

            @Override
            public int getSelectedCategoryID() {
                return selectedCategoryID;
            }
        };
    }


    /**
     * Shows each field by its name, using the same view for the closed spinner and for its
     * drop-down rows.
     */
    class SpinnerFieldsAdapter extends ArrayAdapter<CField> {

        public SpinnerFieldsAdapter(List<CField> propertyList) {
            super(context, android.R.layout.simple_spinner_item);
            for (CField field : propertyList)
                add(field);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(convertView, position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getItemView(convertView, position);
        }

        /**
         * A recycled convertView is reused as is, and only its text is replaced. A new row is
         * inflated without a parent.
         */
        View getItemView(View convertView, int position) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }

            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            CField field = getItem(position);
            title.setText(field.getName());
            return convertView;
        }

    }


    class CustomTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change of the text, typed, deleted or pasted, drops the current pick. Choosing
            // a suggestion replaces the text before onItemClick runs, so the pick made there stays.
            selectedCategoryID = -1;
            selectedSiteID = -1;
            ViewUtils.setVisible(imageStatusSuccess, false);
            ViewUtils.setVisible(imageStatusWrong, true);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * One object serves as click, item-selected, checked-change and item-click listener for the
     * panel's widgets.
     */
    class ViewClickListener implements
            View.OnClickListener,
            AdapterView.OnItemSelectedListener,
            RadioGroup.OnCheckedChangeListener,
            AdapterView.OnItemClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonReset:
                    resetSettings();
                    break;
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter built in setUpSpinnerFields. The chosen field's ID
            // becomes the layout's sort field at once, before OK is pressed.
            CFBase field = (CFBase) spinnerFields.getAdapter().getItem(position);
            selectedCustomView.layout.setSortingFieldID(field.getId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Switching between site and category gives the autocomplete a suggestion source of
            // the matching type and clears the text. Through the watcher, clearing the text drops
            // any ID picked under the other radio.
            switch (checkedId) {
                case R.id.buttonAscending:
                    if ((selectedCustomView != null) && (selectedCustomView.layout != null))
                        selectedCustomView.layout.setLayoutSortDirection(LayoutSortOrder.A_Z);
                    break;

                case R.id.buttonDescending:
                    if ((selectedCustomView != null) && (selectedCustomView.layout != null))
                        selectedCustomView.layout.setLayoutSortDirection(LayoutSortOrder.Z_A);
                    break;

                case R.id.buttonSite:
                    ViewUtils.setVisible(imageStatusWrong, false);
                    ViewUtils.setVisible(imageStatusSuccess, false);
                    autoCompleteSite.setAdapter(new AutoCompleteAdapter<Site>(server, context, Site.class));
                    autoCompleteSite.setText("");
                    break;

                case R.id.buttonSiteCategory:
                    ViewUtils.setVisible(imageStatusWrong, false);
                    ViewUtils.setVisible(imageStatusSuccess, false);
                    autoCompleteSite.setAdapter(new AutoCompleteAdapter<SiteCategory>(server, context, SiteCategory.class));
                    autoCompleteSite.setText("");
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View pview, int position, long id) {
            // The checked radio decides the item type, which matches the adapter that
            // onCheckedChanged set for that radio. Only one ID is set here, and the other keeps
            // the -1 that the preceding text change left.
            View view = radioGroupFiltering.findViewById(R.id.buttonSite);
            AutoCompleteAdapter adapter = (AutoCompleteAdapter) autoCompleteSite.getAdapter();
            if (((RadioButton) view).isChecked()) {
                Site item = ((Site) adapter.getItem(position));
                selectedSiteID = item.getId();
            } else {
                SiteCategory item = (SiteCategory) adapter.getItem(position);
                selectedCategoryID = item.getId();
            }
            ViewUtils.setVisible(imageStatusSuccess, true);
            ViewUtils.setVisible(imageStatusWrong, false);
            deviceManager.hideKeyboard(autoCompleteSite);
        }
    }
}
