/*
 * Builds a CustomView from a JSON object, reading each known key only when it is present; absent
 * keys keep whatever the new CustomView already holds. Several settings accept a snake_case key or
 * a camelCase key. The snake_case key wins when both exist, except for the cell edit condition,
 * where the camelCase key is read last and overwrites. Nested values (layout, filter,
 * search-on-map mode, default view, child views) go back through the Gson context, so whatever
 * adapters that Gson instance has registered for those types run. Integer keys go through
 * getAsInt, which turns a JSON null into a default instead of failing.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.CustomChildView;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.DefaultView;
import com.lanberix.streamline.co_core.ext.SearchOnMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class CustomViewConverter implements JsonDeserializer<CustomView> {
	@Override
	public CustomView deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
		// getAsJsonObject throws IllegalStateException when the element is not a JSON object, so
		// arrays and primitives are rejected here.
		JsonObject jsonObj = jsonElement.getAsJsonObject();
		
		CustomView customView = new CustomView();
		
		if (jsonObj.has("id")) {
			// A JSON null id becomes 0 through the two-argument getAsInt.
			customView.setId(getAsInt(jsonObj, "id"));
		}
		
		if (jsonObj.has("name")) {
			customView.name = jsonObj.get("name").getAsString();
		}
		
		if (jsonObj.has("alias")) {
			customView.alias = jsonObj.get("alias").getAsString();
		}
		
		if (jsonObj.has("type")) {
			
			JsonElement typeElement = jsonObj.get("type");
			
			// convert the value of the node to string
			String stringVal = typeElement.getAsString();
			
			//A value of "true" or "notification_panel" indicates a Notification Panel.
			//A value of "map" or "map_co2" indicates a Map.
			//A value of "calendar" indicates a Calendar.
			//A value of "report", "co_report" or "chart" indicates a Report.
			//A value of "card" indicates a Card.
			//Other values correspond to List views.

			customView.type = CustomViewType.CLIENT;
			// Matching ignores case, so "MAP" gives MAP. Any string that matches no branch, such
			// as "list", keeps the CLIENT value assigned just above.
			if(stringVal.equalsIgnoreCase("true") || stringVal.equalsIgnoreCase("notification_panel")){
				customView.type = CustomViewType.NOTIFICATION_PANEL;
			}else if(stringVal.equalsIgnoreCase("map")){
				customView.type = CustomViewType.MAP;
			}else if(stringVal.equalsIgnoreCase("map_co2")){
				customView.type = CustomViewType.MAP_CO2;
			}
			else if(stringVal.equalsIgnoreCase("calendar")){
				customView.type = CustomViewType.CALENDAR;
			}else if(stringVal.equalsIgnoreCase("report") || stringVal.equalsIgnoreCase("co_report") || stringVal.equalsIgnoreCase("chart")){
				customView.type = CustomViewType.CO_REPORT;
			}else if(stringVal.equalsIgnoreCase("card")){
				customView.type = CustomViewType.CARD;
			}
		} 
	
		if (jsonObj.has("order")) {
			// A present but null order becomes Integer.MIN_VALUE rather than 0. An absent key
			// leaves the field untouched.
			customView.order =  getAsInt(jsonObj, "order", Integer.MIN_VALUE);
		}
		
		// The camelCase fallback is read only when the snake_case key is absent. The same pattern
		// repeats for most keys below.
		if (jsonObj.has("show_actions_on_grid")) {
			customView.isShowActionsOnGrid = jsonObj.get("show_actions_on_grid").getAsBoolean();
		} else if (jsonObj.has("isShowActionsOnGrid")) {
			customView.isShowActionsOnGrid = jsonObj.get("isShowActionsOnGrid").getAsBoolean();
		}
		
		if (jsonObj.has("layout")) {
			// Delegating to the context lets the adapter registered for CustomLayout do the
			// parsing instead of this converter.
			customView.layout = context.deserialize(jsonObj.get("layout"), CustomLayout.class);
		}
		
		if (jsonObj.has("filter")) {
			customView.filter = context.deserialize(jsonObj.get("filter"), CustomFilter.class);
		}
		
		if (jsonObj.has("visibility_rule")) {
			customView.visibilityRule = jsonObj.get("visibility_rule").getAsString();	
		} else if (jsonObj.has("visibilityRule")) {
			customView.visibilityRule = jsonObj.get("visibilityRule").getAsString();
		}
		
		if (jsonObj.has("search_on_map")) {
			// The string is resolved by whatever adapter the Gson instance has for SearchOnMap.
			customView.searchOnMap = context.deserialize(jsonObj.get("search_on_map"), SearchOnMap.class);
		} else if (jsonObj.has("searchOnMap")) {
			customView.searchOnMap = context.deserialize(jsonObj.get("searchOnMap"), SearchOnMap.class);
		}

		if (jsonObj.has("quick_legend")) {
			customView.showQuickLegend = jsonObj.get("quick_legend").getAsBoolean();
		} else if (jsonObj.has("showQuickLegend")) {
			customView.showQuickLegend = jsonObj.get("showQuickLegend").getAsBoolean();
		}
		
		if (jsonObj.has("appearance")) {
			customView.appearance = getAsInt(jsonObj, "appearance");
		}

		if(jsonObj.has("editable")) {

			JsonElement editableElement = jsonObj.get("editable");
			
			customView.editable = editableElement.getAsBoolean();

		}

		// This is not an else-if with the next block. When both cell_edit_enabled and
		// cellEditCondition exist, the cellEditCondition value at the next step overwrites this
		// one.
		if (jsonObj.has("cell_edit_enabled")) {
			customView.cellEditCondition = jsonObj.get("cell_edit_enabled").getAsString();
		}

		if (jsonObj.has("cellEditCondition")) {
			customView.cellEditCondition = jsonObj.get("cellEditCondition").getAsString();
		}

		if (jsonObj.has("can_open_form")) {
			customView.canOpenForm = jsonObj.get("can_open_form").getAsBoolean();
		}

		if (jsonObj.has("display_edit_icon")) {
			customView.displayEditIcon = jsonObj.get("display_edit_icon").getAsBoolean();
		} else if (jsonObj.has("displayEditIcon")) {
			customView.displayEditIcon = jsonObj.get("displayEditIcon").getAsBoolean();
		}

		if (jsonObj.has("isVisible")) {
			customView.isVisible = jsonObj.get("isVisible").getAsBoolean();
		}

		if (jsonObj.has("condition_script")) {
			customView.conditionScript = jsonObj.get("condition_script").getAsString();
		} else if (jsonObj.has(("conditionScript"))) {
			customView.conditionScript = jsonObj.get("conditionScript").getAsString();
		}

		if (jsonObj.has("default_view")) {
			customView.defaultView = context.deserialize(jsonObj.get("default_view"), DefaultView.class);
		}

		// An absent or JSON null child_views yields an empty list, so childViews is never null
		// after this method.
		if (jsonObj.has("child_views") && !jsonObj.get("child_views").isJsonNull()) {
			CustomChildView[] childViews = context.deserialize(jsonObj.get("child_views"), CustomChildView[].class);
			// Arrays.asList returns a fixed-size list, so copying it into an ArrayList lets
			// callers add or remove child views.
			customView.childViews = new ArrayList<>(Arrays.asList(childViews));
		} else {
			customView.childViews = new ArrayList<>(0);
		}

		if (jsonObj.has("report_alias")) {
			customView.reportAlias = jsonObj.get("report_alias").getAsString();
		} else if (jsonObj.has("reportAlias") &&  !jsonObj.get("reportAlias").isJsonNull()) {
			customView.reportAlias = jsonObj.get("reportAlias").getAsString();
		}

		return customView;
	}
	
	/**
	 * Uses 0 as the default. For example, "appearance": null sets appearance to 0.
	 */
	private int getAsInt(JsonObject jsonObj, String key) {
		return getAsInt(jsonObj, key, 0);
	}
	
	/**
	 * Returns defaultValue for a missing key or JSON null. A non-numeric string such as "abc"
	 * makes getAsInt throw NumberFormatException.
	 */
	private int getAsInt(JsonObject jsonObj, String key, int defaultValue) {
		JsonElement jsonElement = jsonObj.get(key);
		return (jsonElement != null && !jsonElement.isJsonNull()) ? jsonElement.getAsInt() : defaultValue;
	}
}
