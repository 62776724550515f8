/*
 * Models a configurable view of a custom object: its type, visibility, ordering, editing flags,
 * search-on-map mode and scripts, together with a linked layout, a filter and a list of child
 * views. It persists to the customview table and adds the count and group data of a view header.
 * It also serves as an item in a variant-selection dialog. The server and coID setters push the
 * same values into the linked layout and filter, and clone deep-copies the layout, filter and
 * child views.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.DefaultView;
import com.lanberix.streamline.co_core.ext.SearchOnMap;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "customview")
public class CustomView extends CustomViewHeader implements VariantDialogFragment.VariantGroup.VariantItem, Cloneable {

	public static final String KEY_TYPE = "type";
	public static final String KEY_NAME = "name";
	public static final String KEY_VISIBLE = "visible";
	public static final String KEY_ORDER = "order";
	public static final String KEY_APPEARANCE = "appearance";
	public static final String KEY_LAYOUT = "layout";
	public static final String KEY_FILTER = "filter";
	public static final String KEY_SEARCH_ON_MAP = "search_on_map";
	public static final String KEY_DEFAULT_VIEW = "default_view";
	public static final String KEY_ALIAS = "alias";
	public static final String KEY_REPORT_ALIAS = "report_alias";
	public static final String KEY_VISIBILITY_RULE = "visibility_rule";
	public static final String KEY_CONDITION_SCRIPT = "condition_script";
	public static final String KEY_QUICK_LEGEND = "quick_legend";
	public static final String KEY_EDITABLE = "editable";
	public static final String KEY_CAN_OPEN_FORM = "can_open_form";
	public static final String KEY_CELL_EDIT_ENABLED = "cell_edit_enabled";
	public static final String KEY_DISPLAY_EDIT_ICON = "display_edit_icon";
	public static final String KEY_SHOW_ACTIONS_ON_GRID = "show_actions_on_grid";
	public static final String KEY_CHILD_VIEWS = "child_views";
	
	@Expose
	@DatabaseField(columnName = KEY_TYPE)
	public CustomViewType type;
	
	@Expose
	@DatabaseField(columnName = KEY_NAME)
	public String name;
	
	@Expose
	@DatabaseField(columnName = KEY_VISIBLE)
	public boolean isVisible = false;
	
	@Expose
	@DatabaseField(columnName = KEY_ORDER)
	public int order;

	@Expose
	@DatabaseField(columnName = KEY_APPEARANCE)
	public int appearance;
	
	/**
	 * As a foreign auto-refresh field, ORMLite loads the referenced layout row whenever this view
	 * is read. The same applies to filter.
	 */
	@Expose
	@DatabaseField(columnName = KEY_LAYOUT,  foreign = true, foreignAutoRefresh = true)
	public CustomLayout layout;
	
	@Expose
	@DatabaseField(columnName = KEY_FILTER,  foreign = true, foreignAutoRefresh = true)
	public CustomFilter filter;
	
	@Expose
	@DatabaseField(columnName = KEY_SEARCH_ON_MAP)
	public SearchOnMap searchOnMap;
	
	@Expose
	@DatabaseField(columnName = KEY_DEFAULT_VIEW)
	public DefaultView defaultView;
	
	@Expose
	@DatabaseField(columnName = KEY_ALIAS)
	public String alias;

	@Expose
	@DatabaseField(columnName = KEY_REPORT_ALIAS)
	public String reportAlias;
	
	@Expose
	@DatabaseField(columnName = KEY_VISIBILITY_RULE)
	public String visibilityRule;
	
	@Expose
	@DatabaseField(columnName = KEY_CONDITION_SCRIPT)
	public String conditionScript;
	
	@Expose
	@DatabaseField(columnName = KEY_QUICK_LEGEND)
	public boolean showQuickLegend = false;
	
	@Expose
	@DatabaseField(columnName = KEY_EDITABLE)
	public boolean editable = false;
	
	@Expose
	@DatabaseField(columnName = KEY_CAN_OPEN_FORM)
	public boolean canOpenForm = true;
	
	@Expose
	@DatabaseField(columnName = KEY_CELL_EDIT_ENABLED)
	public String cellEditCondition;
	
	@Expose
	@DatabaseField(columnName = KEY_DISPLAY_EDIT_ICON)
	public boolean displayEditIcon;
	
	@Expose
	@DatabaseField(columnName = KEY_SHOW_ACTIONS_ON_GRID)
	public boolean isShowActionsOnGrid;
	
	/**
	 * DataType.SERIALIZABLE saves the whole list as one Java-serialized blob, so CustomChildView
	 * and its contents must stay serializable.
	 */
	@Expose
	@DatabaseField(columnName = KEY_CHILD_VIEWS, dataType = DataType.SERIALIZABLE)
	public ArrayList<CustomChildView> childViews;
	
	/**
	 * The dialog shows the view name as its label.
	 */
	@Override
	public String getValueFromString() {
		return name;
	}

	/**
	 * A view is a leaf in the variant dialog, so it returns no sub-variants.
	 */
	@Override
	public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getSubVariants() {
		return Collections.emptyList();
	}

	/**
	 * The variant id is the stored database id of the view.
	 */
	@Override
	public int getVariantId() {
		return getId();
	}

	public void setVisible(boolean visible) {
		isVisible = visible;
	}

	/**
	 * Only the FIELDS mode enables map search, and a null mode yields false.
	 */
	public boolean canSearchOnMap() {
		return searchOnMap != null && searchOnMap.equals(SearchOnMap.FIELDS);
	}
	
	/**
	 * The parent's data is set first, then pushed to the layout and filter if present, so the
	 * nested objects share the view's server and coID. setServer and setCoID below follow the same
	 * pattern.
	 */
	@Override
	public void setBaseData(String server, int coID) {
		super.setBaseData(server, coID);
		
		if (layout != null) {
			layout.setBaseData(server, coID);
		}
		
		if (filter != null) {
			filter.setBaseData(server, coID);
		}
	}

	@Override
	public void setServer(String server) {
		super.setServer(server);
		
		if (layout != null) {
			layout.setServer(server);
		}
		
		if (filter != null) {
			filter.setServer(server);
		}
	}

	@Override
	public void setCoID(int coID) {
		super.setCoID(coID);
		
		if (layout != null) {
			layout.setCoID(coID);
		}
		
		if (filter != null) {
			filter.setCoID(coID);
		}
	}

	/**
	 * super.clone runs CustomViewHeader.clone, which already deep-copies the groups. This method
	 * then replaces the layout, the filter and each child view with copies, so edits to the clone
	 * do not reach those parts of the original.
	 */
	@Override
	public CustomView clone() {
		try {
			CustomView cView = (CustomView) super.clone();

			if (layout != null) {
				cView.layout = layout.clone();
			}
			if (filter != null) {
				cView.filter = filter.clone();
			}
			if (childViews != null) {
				cView.childViews = new ArrayList<>();
				for (CustomChildView childView :childViews) {
					cView.childViews.add(childView.copy());
				}
			}
			return cView;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Clone not supported", e);
		}
	}
}
