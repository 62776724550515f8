/*
 * Shows a connector-graph field in ConnectorGraphView and lets the user change it before writing
 * the result back to the caller. onViewCreated reads the field, action list and read-only flag
 * from the arguments, draws the field's graph value, and builds a sliding-up panel of switches
 * that collapse or expand graph items. Tapping a link, when not read-only, can delete that link.
 * The action bar menu is built in onEvent whenever an ActionBarMenuCreatedEvent arrives; the
 * subscription starts in onActivityCreated and ends in onDetach. Every exit goes through close(),
 * and on Done the edited value is serialized back into the field and handed to the previous
 * screen.
 */
package com.lanberix.streamline.co.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.views.ConnectorGraphView;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.core_assignment.ConnectorGraphValue;
import com.lanberix.streamline.co_core.ext.core_assignment.GraphItem;
import com.lanberix.streamline.co_core.ext.core_assignment.LinkItem;
import com.lanberix.streamline.co_core.field.CFConnectorGraph;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.widget.Switch;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;

public class ConnectorGraphFragment extends AboveFragment implements ConnectorGraphView.EventsListener, LanberixEventSubscriber {
    /**
     * Argument keys: KEY_FIELD holds a serialized CFConnectorGraph, KEY_ACTIONS an ArrayList of
     * CustomAction, and KEY_READ_ONLY a boolean. saveState copies them all so the fragment can
     * rebuild itself.
     */
    public final static String KEY_FIELD = "field";
    public final static String KEY_ACTIONS = "actions";
    public final static String KEY_READ_ONLY = "read_only";

    private CFConnectorGraph field;
    private ArrayList<CustomAction> actions;
    private boolean readOnly;
    /**
     * Working graph value that the switches and link deletion change in place. It is null when the
     * field has no value, and then neither the graph nor the panel is built.
     */
    private ConnectorGraphValue graphValue;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private ImageView panelHandle;
    private LinearLayout panelLinearLayout;
    /**
     * Pixel size of R.dimen.dp24, applied as the panel height by hideSlidePanel before collapsing.
     */
    private int collapsedSlidingUpPanelSize;
    private ConnectorGraphView graphView;
    private LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

    public ConnectorGraphFragment() {
        super(ConnectorGraphFragment.class);
    }

    @Override
    public String getTitle() {
        // Returns null before onViewCreated has read the field from the arguments.
        return (field != null) ? field.getName() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar back arrow applies the same unsaved-changes check as onBackButtonPressed but
        // does not close an open panel first.
        getMainView().showBackArrowButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (haveChanges()) {
                    showExitDialog();
                } else {
                    ConnectorGraphFragment.this.close(null);
                }

            }
        });
        // Subscribes only to ActionBarMenuCreatedEvent, which lets onEvent cast every event it
        // gets to that type.
        eventBus.listenEvent(this, ActionBarMenuCreatedEvent.class);
    }

    /**
     * Adds "auto_snapshot" to every exit, creating a bundle when none is given. Callers pass a
     * bundle only when they must send extra data back, such as the edited field or an action to
     * run.
     */
    private void close(Bundle args) {
        if (args == null)
            args = new Bundle(1);
        args.putBoolean("auto_snapshot", true);
        navigationManager.navigateBack(args);
    }

    @Override
    public boolean onBackButtonPressed() {
        // Back is handled in order. An expanded panel is collapsed first, then unsaved changes
        // trigger the confirmation dialog. Returning false in either case keeps the fragment open.
        if (isSlidePanelShown()) {
            hideSlidePanel();
            return false;
        } else if (haveChanges()) {
            showExitDialog();
            return false;
        } else {
            return super.onBackButtonPressed();
        }
    }

    //Check for changed array of graph items and it's collapsing state
    //that what can be changed on this View
    private boolean haveChanges() {
        // The field's stored value is the baseline. If it is null, any non-null graphValue counts
        // as a change. Otherwise links and collapse states are compared through
        // ConnectorGraphValue's own methods.
        boolean haveChanges = false;
        ConnectorGraphValue initialValue = (ConnectorGraphValue) field.getValueBySpecifyType();
        if (initialValue == null) {
            haveChanges = (graphValue != null);
        } else {
            if (!initialValue.isSameByLinks(graphValue)
                    || !initialValue.isCollapsingStateSame(graphValue)) {
                haveChanges = true;
            }
        }
        return haveChanges;
    }

    private void showExitDialog() {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                .setTitle(l10n.getStringFor(R.string.changes_lost_before_exit_warning))
                .makePositiveButton("OK")
                .makeNegativeButton("Cancel")
                .setOnButtonListener(new CustomViewDialogFragment.SimpleButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        ConnectorGraphFragment.this.close(null);
                    }
                })
                .build();
        // The dialog tag includes the field alias, so each field gets its own tag.
        dialogProvider.show(dialogFragment, String.format("connector_exit_%s", field.getAlias()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View graphFragment = inflater.inflate(R.layout.connector_graph_fragment, container, false);
        // Views are looked up here because onViewCreated uses them right after inflation.
        graphView = (ConnectorGraphView) graphFragment.findViewById(R.id.graphView);
        slidingUpPanelLayout = (SlidingUpPanelLayout) graphFragment.findViewById(R.id.slidingUpPanelLayout);
        panelHandle = (ImageView) graphFragment.findViewById(R.id.handle);
        panelLinearLayout = (LinearLayout) graphFragment.findViewById(R.id.panelLinearLayout);
        setupSlidingUpPanel();
        return graphFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must be present and must contain KEY_FIELD; the following lines
        // dereference field directly.
        field = (CFConnectorGraph) getArguments().getSerializable(KEY_FIELD);
        readOnly = getArguments().getBoolean(KEY_READ_ONLY);
        actions = (ArrayList<CustomAction>) getArguments().getSerializable(KEY_ACTIONS);
        getMainView().setActionBarTitle(field.getName());
        graphValue = (ConnectorGraphValue) field.getValueBySpecifyType();
        graphView.setReadOnly(readOnly);
        graphView.setEventsListener(this);
        // The handle stays hidden until buildSlidingUpPanel adds at least one row.
        panelHandle.setVisibility(View.GONE);
        if (graphValue != null) {
            // The fragment's full arguments go along to the view together with the value and
            // connector type.
            graphView.show(graphValue, field.getConnectorType(), getArguments());
            buildSlidingUpPanel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventBus.unregister(this);
    }

    @Override
    protected void saveState(Bundle outState) {
        // Copies the arguments so field, actions and read-only flag survive a restore. graphView
        // is null if the view was never created.
        outState.putAll(getArguments());
        if (graphView != null)
            graphView.saveState(outState);
    }

    private void setupSlidingUpPanel() {
        collapsedSlidingUpPanelSize = getActivity().getResources().getDimensionPixelSize(R.dimen.dp24);
        slidingUpPanelLayout.setTouchEnabled(true);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The handle points down when the panel is expanded and up when it is collapsed.
                // Other panel states leave the icon unchanged.
                switch (newState) {
                    case EXPANDED:
                        panelHandle.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_down_grey600_24dp));
                        break;
                    case COLLAPSED:
                        panelHandle.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_up_grey600_24dp));
                        break;
                }
            }
        });
    }

    private void buildSlidingUpPanel() {
        // A root gets a row only when it or at least one of its mid items is collapsible
        // (collapsed not null). For example, a root with collapsed null and mids that are all null
        // is skipped.
        for (GraphItem rootItem : graphValue.getRootItems()) {
            ArrayList<GraphItem> midItems = graphValue.getMidItemsFor(rootItem);
            if ((rootItem.collapsed == null) && (!canCollapseAny(midItems)))
                continue;
            panelLinearLayout.addView(makePanelItem(rootItem, midItems));
            panelHandle.setVisibility(View.VISIBLE);
        }
    }

    private boolean canCollapseAny(ArrayList<GraphItem> items) {
        for (GraphItem item : items) {
            if (item.collapsed != null) return true;
        }
        return false;
    }

    /**
     * For a non-collapsible root (collapsed null) the switch shows checked and disabled. Otherwise
     * checked means expanded, so collapsed=false gives a checked, enabled switch. Only mid items
     * with a non-null collapsed get child rows.
     */
    private View makePanelItem(GraphItem root, ArrayList<GraphItem> midItems) {
        View panelItemContainer = LayoutInflater.from(getActivity()).inflate(R.layout.graph_slidingpanel_item, null);
        TextView title = ViewUtils.getTextView(panelItemContainer, R.id.title);
        title.setText(root.name);
        Switch switcher = ViewUtils.getSwitch(panelItemContainer, R.id.switchToggle);
        switcher.setChecked((root.collapsed == null) || (!root.collapsed));
        switcher.setEnabled(root.collapsed != null);
        switcher.setOnCheckedChangeByHandListener(new OnCheckedChangeByHandListener(root));
        LinearLayout childrenLinearLayout = ViewUtils.getLinearLayout(panelItemContainer, R.id.childrenLinearLayout);
        ViewUtils.setVisible(childrenLinearLayout, true);
        for (GraphItem item : midItems) {
            if (item.collapsed != null) {
                childrenLinearLayout.addView(makePanelSubItem(item));
            }
        }
        return panelItemContainer;
    }

    /**
     * Only called for items whose collapsed is non-null, which the unboxing in setChecked relies
     * on. The children container is hidden because sub rows have no nested rows.
     */
    private View makePanelSubItem(GraphItem graphItem) {
        View panelItemContainer = LayoutInflater.from(getActivity()).inflate(R.layout.graph_slidingpanel_item, null);
        TextView title = ViewUtils.getTextView(panelItemContainer, R.id.title);
        Switch switcher = ViewUtils.getSwitch(panelItemContainer, R.id.switchToggle);
        title.setText(graphItem.name);
        switcher.setEnabled(true);
        switcher.setChecked(!graphItem.collapsed);
        switcher.setOnCheckedChangeByHandListener(new OnCheckedChangeByHandListener(graphItem));
        LinearLayout childrenLinearLayout = ViewUtils.getLinearLayout(panelItemContainer, R.id.childrenLinearLayout);
        ViewUtils.setVisible(childrenLinearLayout, false);
        return panelItemContainer;
    }

    private boolean isSlidePanelShown() {
        // Only EXPANDED counts as shown, so dragging or anchored states fall through to the other
        // back handling.
        return slidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void hideSlidePanel() {
        // The height is reset to 24dp before collapsing so the handle strip stays visible.
        slidingUpPanelLayout.setPanelHeight(collapsedSlidingUpPanelSize);
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onLinkClick(final GraphItem item) {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                .setTitle(l10n.getStringFor(R.string.graph_link_delete_confirmation))
                .makePositiveButton("OK")
                .makeNegativeButton("Cancel")
                .setOnButtonListener(new CustomViewDialogFragment.SimpleButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        LinkItem linkItem = CollectionUtils.find(
                                graphValue.getLinks(),
                                new Predicate<LinkItem>() {
                                    @Override
                                    public boolean evaluate(LinkItem obj) {
                                        return obj.from.equals(item.id) || obj.to.equals(item.id);
                                    }
                                });
                        if (linkItem != null) {
                            graphValue.getLinks().remove(linkItem);
                            graphView.invalidateLinks();
                        }
                    }
                })
                .build();
        // The dialog tag is keyed by item id.
        dialogProvider.show(dialogFragment, String.format("link_delete_%s", item.id));
    }

    @Override
    public void onLinkClick(String id) {
        // Resolves the view's id to an item, ignores ids not in the graph, and does nothing in
        // read-only mode.
        GraphItem item = graphValue.findItemById(id);
        if (item == null)
            return;
        if (!readOnly)
            onLinkClick(item);
    }

    @Override
    public int getScreenWidth() {
        return getMainView().getContentMaxWidth();
    }

    @Override
    public Class getSubscriberClass() {
        return ConnectorGraphFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        // The cast is valid because this fragment subscribes only to ActionBarMenuCreatedEvent.
        // Events that arrive once the fragment is detached or removing are ignored.
        Menu menu = ((ActionBarMenuCreatedEvent) lanberixEvent).getMenu();
        if (!isAdded() || isRemoving() || (getActivity() == null))
            return;
        // Clearing first replaces any items from an earlier event instead of adding duplicates.
        menu.clear();
        if (actions != null) {
            // Sorts the argument list in place by action order.
            Collections.sort(actions, COComparators.actionsByOrder());
            for (int i = 0; i < actions.size(); i++) {
                final CustomAction action = actions.get(i);
                // The first two sorted actions are always shown and their names cut to 10
                // characters, for example a 15-character name "Approve request" becomes "Approve
                // re". The rest keep full names and appear only if there is room.
                boolean firstTwoActions = (i == 0 || i == 1);
                String actionName = action.name;
                if (firstTwoActions) {
                    int length = Math.min(action.name.length(), 10);
                    actionName = action.name.substring(0, length);
                }

                MenuItem menuItem = menu.add(actionName);
                menuItem.setShowAsAction(firstTwoActions ?
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                        : MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // Only a custom (non-default) icon replaces the text label.
                if (action.icon != null && !action.icon.isDefault())
                    menuItem.setIcon(action.icon.getWhiteIcon());
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        onActionClick(action);
                        return false;
                    }
                });
            }
        }
        // Done exists only when editing is allowed. With changes, graphValue is written into the
        // field as JSON and sent back as a CustomFillParameter under
        // "externally_modified_field_dynamic". Without changes it simply closes.
        if (!readOnly) {
            MenuItem doneItem = menu.add("Done");
            doneItem.setIcon(R.drawable.ic_check_white_24dp);
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            doneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (haveChanges()) {
                        Bundle args = new Bundle(2);
                        field.setValue(Converter.toJSON(graphValue));
                        args.putSerializable("externally_modified_field_dynamic",
                                new CustomFillParameter(field));
                        close(args);
                    } else {
                        close(null);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Navigates back carrying the action under "run_action_on_load". The graph value is not stored
     * into the field on this path.
     */
    private void onActionClick(CustomAction action) {
        Bundle args = new Bundle(2);
        args.putSerializable("run_action_on_load", action);
        close(args);
    }

    /**
     * Applies a switch toggled by hand to the GraphItem it was built for, where checked means
     * expanded, so collapsed = !isChecked. It then redraws the graph, and haveChanges sees the new
     * state through graphValue.
     */
    private class OnCheckedChangeByHandListener implements Switch.OnCheckedChangeByHandListener {
        private final GraphItem graphItem;

        public OnCheckedChangeByHandListener(GraphItem graphItem) {
            this.graphItem = graphItem;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            graphItem.collapsed = !isChecked;
            graphView.reDraw();
        }
    }
}
