/*
 * Builds a CustomFormTab layout from JSON: the tab's title, appearance and column tree.
 * deserializeColumn reads each column's title, style, embedded view, field list and
 * reference-to-list definitions, and calls itself for nested "columns" so the subcolumn depth
 * follows the JSON nesting. A title may be a plain string or an object with name and alias;
 * findTitle and findAlias pull the two parts apart. Missing members leave the object's defaults in
 * place, except a column's fields, which are always set.
 */
package com.lanberix.streamline.core.json.converter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lanberix.streamline.co_core.form.ColumnField;
import com.lanberix.streamline.co_core.form.CustomFormColumn;
import com.lanberix.streamline.co_core.form.CustomFormTab;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.co_core.form.EmbeddedViewType;
import com.lanberix.streamline.co_core.form.FieldStyle;
import com.lanberix.streamline.co_core.form.FormAppearance;
import com.lanberix.streamline.co_core.form.ReferenceToListDefinition;
import com.lanberix.streamline.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CustomFormTabConverter implements JsonDeserializer<CustomFormTab> {

    @Override
    public CustomFormTab deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        CustomFormTab tab = new CustomFormTab();
        JsonObject object = json.getAsJsonObject();
        // Title and alias are read only when "title" is present; with no title both keep their
        // defaults. A string title gives an alias of "".
        if (object.has("title")) {
            tab.title = findTitle(object);
            tab.alias = findAlias(object);
        }
        if (object.has("appearance")) {
            tab.formAppearance = parseAppearance(object.getAsJsonObject("appearance"));
        }
        // Columns keep their JSON order, and each is built by deserializeColumn, including any
        // nested subcolumns.
        if (object.has("columns")) {
            JsonArray columnsArray = object.getAsJsonArray("columns");
            ArrayList<CustomFormColumn> columns = new ArrayList<>(columnsArray.size());
            for (JsonElement element : columnsArray) {
                columns.add(deserializeColumn(element));
            }
            tab.columns = columns;
        }
        return tab;
    }

    private FormAppearance parseAppearance(JsonObject object) {
        FormAppearance formAppearance = new FormAppearance();
        // Of the appearance object only "specified" is read; any other member is ignored.
        if (object.has("specified")) {
            JsonObject specifiedObject = object.getAsJsonObject("specified");
            formAppearance.specifiedFieldStyle = parseFieldStyle(specifiedObject);
        }
        return formAppearance;
    }

    /**
     * Each style member is optional; getAsString on an explicit JSON null member throws
     * UnsupportedOperationException.
     */
    private FieldStyle parseFieldStyle(JsonObject object) {
        FieldStyle fieldStyle = new FieldStyle();
        if (object.has("bgcolor")) {
            fieldStyle.bgColor = object.get("bgcolor").getAsString();
        }
        if (object.has("color")) {
            fieldStyle.color = object.get("color").getAsString();
        }
        if (object.has("align")) {
            fieldStyle.align = object.get("align").getAsString();
        }
        return fieldStyle;
    }

    /**
     * Protected and recursive: every entry of a nested "columns" array is built by this same
     * method and appended to subcolumns, after this column's own fields.
     */
    protected CustomFormColumn deserializeColumn(JsonElement json) throws JsonParseException {
        CustomFormColumn column = new CustomFormColumn();
        JsonObject object = json.getAsJsonObject();
        if (object.has("title")) {
            column.title = findTitle(object);
            column.alias = findAlias(object);
        }
        if (object.has("appearance")) {
            column.formAppearance = parseAppearance(object.getAsJsonObject("appearance"));
        }
        if (object.has("embedded_view")) {
            JsonObject embeddedView = object.getAsJsonObject("embedded_view");
            column.embeddedView = parseEmbeddedView(embeddedView);
        }
        if (object.has("show_labels")) {
            column.showLabels = object.get("show_labels").getAsBoolean();
        }
        if (object.has("fields")) {
            JsonArray fieldsJsonArray = object.get("fields").getAsJsonArray();
            ArrayList<ColumnField> fields = new ArrayList<>(fieldsJsonArray.size());
            // A field entry is either an object with alias, display, placeholder and rows, or a
            // bare string. The string "amount" gives alias "amount", display and placeholder "",
            // spacesCount 0 and rows 0.
            for (JsonElement fieldJsonElement : fieldsJsonArray) {
                String alias = "";
                String display = "";
                String placeholder = "";

                int spacesCount = 0;
                int rows = 0;

                if (fieldJsonElement.isJsonObject()) {
                    JsonObject fieldJsonObject = fieldJsonElement.getAsJsonObject();
                    if (fieldJsonObject.has("alias")) {
                        alias = fieldJsonObject.get("alias").getAsString();
                    }
                    if (fieldJsonObject.has("display")) {
                        JsonElement jsonElement = fieldJsonObject.get("display");
                        // An explicit null display becomes "", so the "&nbsp;" count below is 0.
                        if (jsonElement.isJsonNull()) {
                            display = "";
                        } else {
                            display = jsonElement.getAsString();
                        }
                        // Leading "&nbsp;" markers become a count and are removed from the text.
                        // For example, "&nbsp;&nbsp;Total" gives spacesCount 2 and display
                        // "Total". Markers anywhere in the text are counted and removed the same
                        // way.
                        spacesCount = StringUtils.countMatches(display, "&nbsp;");
                        display = display.replaceAll("&nbsp;", "");
                    }
                    if (fieldJsonObject.has("placeholder")) {
                        placeholder = fieldJsonObject.get("placeholder").getAsString();
                    }
                    if (fieldJsonObject.has("rows")) {
                        // rows stays 0 when the member is absent.
                        rows = fieldJsonObject.get("rows").getAsInt();
                    }
                } else {
                    alias = fieldJsonElement.getAsString();
                }
                // spacesCount and rows are not constructor arguments, so they are set on the field
                // right after it is built.
                ColumnField columnField = new ColumnField(alias, display, placeholder);
                columnField.spacesCount = spacesCount;
                columnField.rows = rows;
                fields.add(columnField);
            }
            column.fields = fields;
        } else {
            // если поля не заданы в этой колонке, значит, они не отображаются
            column.fields = new ArrayList<>(0);
        }
        if (object.has("columns")) {
            JsonArray columnsArray = object.getAsJsonArray("columns");
            for (JsonElement element : columnsArray) {
                CustomFormColumn subColumn = deserializeColumn(element);
                column.subcolumns.add(subColumn);
            }
        }
        // rtl_def must be an array of objects; getAsJsonArray or getAsJsonObject throws
        // IllegalStateException on any other shape.
        if (object.has("rtl_def")) {
            JsonElement jsonElement = object.get("rtl_def");
            column.referenceToListDefinitions = parseRTLDefinitions(jsonElement);
        }
        return column;
    }

    private EmbeddedView parseEmbeddedView(JsonObject jsonObject) {
        // A missing or null type gives UNKNOWN, and other ids are resolved by
        // EmbeddedViewType.find. Missing or null model and view give 0, and missing or null link
        // and page_attributes_to_pass give null.
        EmbeddedViewType type = EmbeddedViewType.UNKNOWN;
        if (jsonObject.has("type")) {
            JsonElement jsonType = jsonObject.get("type");
            type = parseEmbeddedViewType(jsonType);
        }
        int modelId = 0;
        if (jsonObject.has("model") && !jsonObject.get("model").isJsonNull()) {
            modelId = jsonObject.get("model").getAsInt();
        }
        int viewId = 0;
        if (jsonObject.has("view") && !jsonObject.get("view").isJsonNull()) {
            viewId = jsonObject.get("view").getAsInt();
        }
        String link = null;
        if (jsonObject.has("link") && !jsonObject.get("link").isJsonNull()) {
            link = jsonObject.get("link").getAsString();
        }
        String attributesScript = null;
        if (jsonObject.has("page_attributes_to_pass")
                && !jsonObject.get("page_attributes_to_pass").isJsonNull()) {
            attributesScript = jsonObject.get("page_attributes_to_pass").getAsString();
        }
        return new EmbeddedView(type, modelId, viewId, link, attributesScript);
    }

    private EmbeddedViewType parseEmbeddedViewType(JsonElement jsonElement) {
        // A JSON null type is turned into null here so it maps to UNKNOWN instead of reaching
        // getAsString, which would throw.
        String id = jsonElement.isJsonNull() ? null : jsonElement.getAsString();
        if (id == null) {
            return EmbeddedViewType.UNKNOWN;
        }
        return EmbeddedViewType.find(id);
    }

    /**
     * Each array entry becomes one definition in array order; absent alias, column or order
     * members leave that definition's defaults, and order is read as a string.
     */
    private ArrayList<ReferenceToListDefinition> parseRTLDefinitions(JsonElement jsonElement) {
        JsonArray jsonArray = jsonElement.getAsJsonArray();
        ArrayList<ReferenceToListDefinition> result = new ArrayList<>(jsonArray.size());
        for (JsonElement element : jsonArray) {
            ReferenceToListDefinition definition = new ReferenceToListDefinition();
            JsonObject jsonObject = element.getAsJsonObject();
            if (jsonObject.has("alias")) {
                definition.alias = jsonObject.get("alias").getAsString();
            }
            if (jsonObject.has("column")) {
                definition.column = jsonObject.get("column").getAsString();
            }
            if (jsonObject.has("order")) {
                definition.order = jsonObject.get("order").getAsString();
            }
            result.add(definition);
        }
        return result;
    }

    /**
     * A string title is returned as is, an object title gives its "name" or "" when name is
     * missing, and a JSON null title gives null. For {"name":"Main","alias":"main"} the result is
     * "Main". Callers check has("title") first, because the else branch dereferences the element.
     */
    protected String findTitle(JsonObject object) {
        JsonElement jsonElementTitle = object.get("title");
        if (jsonElementTitle != null && !jsonElementTitle.isJsonNull() && jsonElementTitle.isJsonObject()) {
            JsonObject jsonObjectTitle = jsonElementTitle.getAsJsonObject();
            return jsonObjectTitle.has("name") ? jsonObjectTitle.get("name").getAsString() : "";
        } else {
            return (jsonElementTitle.isJsonNull()) ? null : jsonElementTitle.getAsString();
        }
    }

    /**
     * An object title gives its "alias", or "" when that member is missing; a string or null title
     * gives "". For {"name":"Main","alias":"main"} the result is "main".
     */
    protected String findAlias(JsonObject object) {
        JsonElement jsonElementTitle = object.get("title");
        if (jsonElementTitle != null && !jsonElementTitle.isJsonNull() && jsonElementTitle.isJsonObject()) {
            JsonObject jsonObjectTitle = jsonElementTitle.getAsJsonObject();
            String alias = jsonObjectTitle.has("alias") ? jsonObjectTitle.get("alias").getAsString() : null;
            return alias != null ? alias : "";
        } else {
            return "";
        }
    }
}
