/*
 * Shows one unit's property tree as a list in which folders can be opened and values edited. Once
 * the view is created, a background task loads the site's inventory and builds the unit's
 * template. It then applies the server and local dynamic parameters and keeps the template's
 * top-level content. updateScreen fills the adapter from that content or from the innermost opened
 * folder. The stack of opened folders is shared by click handling, back handling and ID building.
 * Each edited value is stored on the inventory under an ID that encodes the unit and its folder
 * path.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.InventoryProvider;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.InventoryProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.InventoryProperty;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class InventoryPropertiesFragment extends FlexAttributeEditorFragment {

    /**
     * Argument keys read in onViewCreated: the unit ID is read as a string and the site ID as an
     * int, which Bundle.getInt gives as 0 when the key is absent.
     */
    public static final String KEY_UNIT_ID = "unit_id";
    public static final String KEY_SITE_ID = "site_id";

    @Dependency(type = InventoryProviderImpl.class)
    protected InventoryProvider inventoryProvider;

    @Dependency(type = CompilationProviderImpl.class)
    protected CompilationProvider compilationProvider;

    protected ListView listView;
    protected FlexObjectRowViewDecorator adapter;
    public String unitID;
    protected Inventory inventory;
    protected List<FlexBase> properties;
    /**
     * Stack of opened folders, outermost first; when it is empty the top-level properties are
     * shown.
     */
    protected LinkedList<FlexFolder> navigation = new LinkedList<>();

    public InventoryPropertiesFragment() {
        super(InventoryPropertiesFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.properties);
    }

    @Override
    protected void onFlexValueChanged(FlexValue value, Object newValue, boolean fromTopFloatingCombobox) {
        FlexDynamic dynamic = new FlexDynamic();
        dynamic.setId(makeIDForDynamicFlex(value.getId()));
        dynamic.setValue(String.valueOf(newValue));
        value.setValue(newValue);
        inventory.addFlexDynamic(dynamic);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackButtonPressed() {
        // With a folder open, back goes up one level and returns false instead of deferring to the
        // superclass.
        if (navigation.isEmpty()) {
            return super.onBackButtonPressed();
        } else {
            navigation.removeLast();
            updateScreen();
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inventory_properties_fragment, container, false);
        // The adapter starts empty and is filled by updateScreen once PropertiesGetter completes;
        // it must exist before initViews attaches it to the list.
        adapter = new FlexObjectRowViewDecorator(getActivity(), Collections.<FlexBase>emptyList());
        adapter.setViewType(FlexObjectRowViewDecorator.ViewType.ONLY_BARCODE_ATTR);
        adapter.setContextClickListener(new ContextClickListener());

        initViews(rootView);
        return rootView;
    }

    protected void initViews(View rootView) {
        listView = ViewUtils.getListView(rootView, R.id.listView);
        listView.setAdapter(adapter);
        adapter.setItemClickListener(new ItemClickListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // unitID is set before the task starts because doInBackground and makeIDForDynamicFlex
        // both read it.
        unitID = getArguments().getString(KEY_UNIT_ID);
        int siteID = getArguments().getInt(KEY_SITE_ID);

        new PropertiesGetter(siteID).execute();
    }

    @Override
    protected void updateScreen() {
        // Rebuilds the whole list from scratch; it runs after loading, after opening a folder and
        // after going back.
        adapter.clear();

        List<FlexBase> propertiesForShow;
        if (navigation.isEmpty()) {
            propertiesForShow = properties;
        } else {
            FlexFolder folder = navigation.getLast();
            propertiesForShow = folder.getContent();
        }

        for (FlexBase p : propertiesForShow) {
            adapter.add(p);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected ArrayAdapter<? extends FlexBase> getViewAdapter() {
        return adapter;
    }

    @Override
    protected void onFlexAttributeChanged(FlexBase flexBase, FlexAttributeType attributeType, Object value) {
    }

    /**
     * Joins the unit ID, each opened folder's ID and the value ID with dots, outermost folder
     * first; for example unitID "U1", folders A then B and value "v" give "U1.A.B.v".
     */
    protected String makeIDForDynamicFlex(String fullID) {
        StringBuilder stringBuilder = new StringBuilder(unitID);
        stringBuilder.append(".");

        for (FlexFolder flexFolder : navigation) {
            stringBuilder.append(flexFolder.getId());
            stringBuilder.append(".");
        }

        stringBuilder.append(fullID);
        return stringBuilder.toString();
    }

    /**
     * Loads the inventory and template off the UI thread; it sets the shared inventory and
     * properties fields that the UI code uses afterwards.
     */
    final class PropertiesGetter extends ProgressTaskDialog {
        int siteID;

        public PropertiesGetter(int siteID) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.siteID = siteID;
        }

        @Override
        protected void doInBackground() throws StatusException {
            inventory = inventoryProvider.getInventoryBySite(siteID);

            InventoryProperty property = inventory.getPropertyForUnit(unitID);
            // The template is built from the compilation head of the unit's property.
            Template template = compilationProvider.build(property.getCompilationHead().getId());
            TemplateHelper helper = new TemplateHelper(template);

            // apply dynamic parameters
            helper.applyDynamicParameters(inventory.getDynamicParametersFromServer(), false);
            // Server parameters are applied first and the local ones second; this call passes an
            // extra argument of 1.
            helper.applyDynamicParameters(inventory.getDynamicParametersFromLocal(), 1, false);

            properties = template.getContent();
        }

        @Override
        public void onCompleted() {
            updateScreen();
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            toastProvider.showError(e.getMessage());
            // On a load failure the error is logged and shown, and the screen is left.
            getActivity().onBackPressed();
        }
    }


    final class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The clicked row's position comes from its view, since the listener is attached per
            // row rather than to the list.
            int position = listView.getPositionForView(view);
            FlexBase flexBase = adapter.getItem(position);

            log.toInfo(String.format("List item clicked, id: %s", flexBase.getId()));

            // A SET item is handled as a folder and opened by pushing it on the stack, unless it
            // carries the NA attribute, in which case only a warning is shown.
            if (flexBase.getType() == FlexType.SET) {
                if (flexBase.hasAttribute(FlexAttributeType.NA)) {
                    String message = l10n.getStringFor(R.string.event_folder_na_warning);
                    toastProvider.showWarning(message);
                } else {
                    navigation.add((FlexFolder) flexBase);
                    updateScreen();
                }
            } else {
                // Any item that is not a SET is cast to FlexValue; the edit result comes back
                // through onFlexValueChanged.
                FlexValue flexValue = (FlexValue) flexBase;
                showFlexValueDialog(flexValue);
            }
        }
    }

    final class ContextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The context button only logs the item ID.
            int position = listView.getPositionForView(view);
            FlexBase flexBase = adapter.getItem(position);
            log.toInfo("Context btn clicked, id: " + flexBase.getId());
        }
    }

}
