/*
 * Serializes one custom object's metadata into a single JSON object through a caller-supplied Gson
 * JsonWriter, as part of a backup. The object's own fields are read from the object itself. Views,
 * actions, layouts, forms, permissions, filters, UI rules and appearances are fetched from
 * injected resource providers by host and object id, and the privilege level comes from a separate
 * privilege provider. Each section writer adds exactly one name/value pair to the object opened by
 * writeCoMeta. Each helper that takes a nullable model object writes exactly one JSON value,
 * either an object or null, so it can follow any name() call. A missing collection becomes JSON
 * null, while an empty one becomes [].
 */
package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonWriter
import com.lanberix.common.injector.dependency
import com.lanberix.streamline.co.providers.CustomActionProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import com.lanberix.streamline.co.providers.CustomFilterProvider
import com.lanberix.streamline.co.providers.CustomFormProvider
import com.lanberix.streamline.co.providers.CustomLayoutProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import com.lanberix.streamline.co.providers.CustomUIRuleProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomPermission
import com.lanberix.streamline.co_core.CustomUIRule
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionHotButtonOptions
import com.lanberix.streamline.co_core.action.CustomActionMCOptions
import com.lanberix.streamline.co_core.action.CustomActionOptions
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.action.CustomActionViewType
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.Position
import com.lanberix.streamline.co_core.ext.SortCondition
import com.lanberix.streamline.co_core.ext.Style
import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.ext.appearance.AppearanceDuration
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResource
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayItem
import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFBase
import com.lanberix.streamline.co_core.field.CFBoolean
import com.lanberix.streamline.co_core.field.CFConnectorGraph
import com.lanberix.streamline.co_core.field.CFDateTime
import com.lanberix.streamline.co_core.field.CFFile
import com.lanberix.streamline.co_core.field.CFFloat
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.co_core.field.CFInteger
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.form.ColumnField
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.co_core.form.CustomFormColumn
import com.lanberix.streamline.co_core.form.CustomFormTab
import com.lanberix.streamline.co_core.form.DataVisualItem
import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.co_core.form.FieldStyle
import com.lanberix.streamline.co_core.form.FormAppearance
import com.lanberix.streamline.co_core.form.ReferenceToListDefinition
import com.lanberix.streamline.co_core.form.VisualTree
import com.lanberix.streamline.domain.Logger

/**
 * host is fixed for the writer's lifetime and is passed with the object id to every provider
 * query, so one instance backs up objects of a single host. The writer is not closed here: the
 * caller owns the JsonWriter and must position it where a value is expected before calling
 * writeCoMeta.
 */
class COResourcesBackupWriter(private val host: String) {

    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupWriter::class.java)

    /**
     * Each provider is obtained through the dependency delegate, typed by its provider interface
     * and paired with an implementation class. The section writers below each read from one
     * provider and never share results between sections.
     */
    private val viewProvider: CustomResourceProvider<CustomView> by dependency<CustomResourceProvider<CustomView>, CustomViewProviderImpl>()
    private val actionProvider: CustomResourceProvider<CustomAction> by dependency<CustomResourceProvider<CustomAction>, CustomActionProvider>()
    private val layoutProvider: CustomResourceProvider<CustomLayout> by dependency<CustomResourceProvider<CustomLayout>, CustomLayoutProvider>()
    private val formProvider: CustomResourceProvider<CustomForm> by dependency<CustomResourceProvider<CustomForm>, CustomFormProvider>()
    private val permissionProvider: CustomResourceProvider<CustomPermission> by dependency<CustomResourceProvider<CustomPermission>, CustomPermissionProvider>()
    private val filterProvider: CustomResourceProvider<CustomFilter> by dependency<CustomResourceProvider<CustomFilter>, CustomFilterProvider>()
    private val uiRuleProvider: CustomResourceProvider<CustomUIRule> by dependency<CustomResourceProvider<CustomUIRule>, CustomUIRuleProvider>()
    private val appearancesProvider: CustomResourceProvider<Appearance> by dependency<CustomResourceProvider<Appearance>, CustomAppearancesProviderImpl>()
    /**
     * Unlike the resource providers, this one yields a single privilege value per object rather
     * than an iterator, so its section is a plain enum value and not an array.
     */
    private val privilegeProvider: CustomObjectPrivilegeProvider by dependency<CustomObjectPrivilegeProvider, CustomPrivilegeProviderImpl>()

    /**
     * Writes one complete JSON object for customObject. The calls run strictly in sequence: each
     * writeX first emits its key and then its value, so reordering them only changes key order.
     * Any helper that is inserted must likewise write exactly one name followed by one value, or
     * JsonWriter throws an IllegalStateException for a dangling name or a missing one.
     */
    fun writeCoMeta(customObject: CustomObject, writer: JsonWriter) {
        with(writer) {
            beginObject()
            // Fields come from the in-memory object, while every later section triggers its own
            // provider query keyed by customObject.id.
            writeFields(customObject, writer)
            writeViews(customObject.id, writer)
            writeActions(customObject.id, writer)
            writeLayouts(customObject.id, writer)
            writeForms(customObject.id, writer)
            writePermissions(customObject.id, writer)
            writeFilters(customObject.id, writer)
            writeUIRules(customObject.id, writer)
            writeAppearances(customObject.id, writer)
            // Privileges are written last as a single enum value under privilege_level, not as a
            // collection.
            writePrivileges(customObject.id, writer)
            endObject()
        }
    }

    /**
     * A null iterator from makeFieldsIterator produces "fields": null, and an iterator with no
     * elements produces "fields": []. Readers of the backup can therefore tell the two cases
     * apart.
     */
    private fun writeFields(customObject: CustomObject, writer: JsonWriter) {
        val coFields = customObject.makeFieldsIterator()
        writer.name("fields").run {
            if (coFields == null) {
                nullValue()
                return@run
            }
            beginArray()
            while (coFields.hasNext()) {
                // Any element the iterator yields as null becomes a null entry in the array,
                // because writeField writes nullValue for it.
                writeField(this, coFields.next())
            }
            endArray()
        }
    }

    /**
     * Writes the common keys of every field type first, then appends type-specific keys to the
     * same object before closing it. The method returns the writer so that it can be chained.
     */
    private fun writeField(writer: JsonWriter, field: CField?): JsonWriter {
        if (field == null) return writer.nullValue()
        writer.beginObject()
        writer.name("id").value(field.id)
        writer.name("name").value(field.name)
        // The script-valued keys (required, read_only, hidden, cell_edit and default_value_script)
        // are written as raw values next to the boolean flags; they are not evaluated here.
        writer.name("default").value(field.defaultValue)
        writer.name("alias").value(field.alias)
        writer.name("type").writeEnumName(field.type)
        writer.name("required").value(field.requiredScript)
        writer.name("read_only").value(field.readOnlyScript)
        writer.name("hidden").value(field.hiddenScript)
        writer.name("cell_edit").value(field.cellEditScript)
        // The short keys m, l and h carry isMandatory, isLock and isHide respectively, so the key
        // names must stay in step with whatever reads the backup.
        writer.name("m").value(field.isMandatory)
        writer.name("l").value(field.isLock)
        writer.name("h").value(field.isHide)
        writer.name("default_value_script").value(field.defaultValueScript)
        writer.name("comment").value(field.isComment)
        writer.name("photo").value(field.isPhoto)
        writer.name("auto_delete_photo").value(field.isAutoDeletePhoto)
        writer.name("video").value(field.isVideo)
        writer.name("audit").value(field.isAudit)
        writer.name("hint").value(field.hint)
        writer.name("system").value(field.isSystem)
        writer.name("field_options").value(field.fieldOptions)
        // Both lists follow the same convention: a null list is written as JSON null, and each
        // element otherwise goes through JsonWriter.value. Gson's value overloads write JSON null
        // for a null String, Boolean or Number.
        writer.name("dependent_from").run {
            val dependentFrom = field.dependentFrom
            if (dependentFrom == null) {
                nullValue()
                return@run
            }
            beginArray()
            dependentFrom.forEach { value(it) }
            endArray()
        }
        writer.name("action_ids").run {
            val actionIds = field.actionIds
            if (actionIds == null) {
                nullValue()
                return@run
            }
            beginArray()
            actionIds.forEach { value(it) }
            endArray()
        }
        // The first matching branch wins, so if one of these classes extends another, the earlier
        // branch decides which extra keys appear. A field whose class matches no branch gets only
        // the common keys above.
        when (field) {
            is CFArray -> writeArrayField(writer, field)
            is CFText -> writeTextField(writer, field)
            is CFBoolean -> writeBooleanField(writer, field)
            is CFConnectorGraph -> writeConnectorGraphField(writer, field)
            is CFDateTime -> writeDateTimeField(writer, field)
            is CFFile -> writeFileField(writer, field)
            is CFFloat -> writeFloatField(writer, field)
            is CFInteger -> writeIntegerField(writer, field)
            is CFReference -> writeReferenceField(writer, field)
            is CFGlobalReference -> writeGlobalReferenceField(writer, field)
            is CFReferenceToList -> writeReferenceToListField(writer, field)
        }
        // The object is closed only after the type-specific writer has run, which keeps those
        // extra keys inside this field's object.
        writer.endObject()
        return writer
    }

    private fun writeArrayField(writer: JsonWriter, field: CFArray) {
        // type-specific keys are prefixed with the field type name
        val jsonProperty = "${field.type.name}"
        with(writer) {
            // sub_type is written before the options because each option is written with the same
            // subType passed along.
            name("${jsonProperty}sub_type").writeEnumName(field.subType)
            val arrayOptions = field.options
            name("${jsonProperty}options").run {
                if (arrayOptions == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                arrayOptions.forEach {
                    // Every top-level option goes through writeArrayOption, which recurses into
                    // the option's body to reproduce nested option trees.
                    writeArrayOption(this, it, field.subType)
                }
                endArray()
            }
            // multiselect is written even when options is null, so the key is always present for
            // array fields.
            name("${jsonProperty}multiselect").value(field.multiselect)
        }
    }

    /**
     * Writes one option and, recursively, its body options with the same subType. A null option
     * becomes a null array entry, and a null body becomes "body": null. Recursion depth follows
     * the nesting of the option tree.
     */
    private fun writeArrayOption(writer: JsonWriter, option: CFArrayItem?, subType: CFArrayType): JsonWriter {
        if (option == null) return writer.nullValue()
        writer.beginObject()
        writer.name("name").value(option.name)
        writer.name("body").run {
            val body = option.body
            if (body == null) {
                nullValue()
                return@run
            }
            beginArray()
            body.forEach { writeArrayOption(this, it, subType) }
            endArray()
        }
        // The option's id is stored under the key "value", through jsonOrNull rather than
        // JsonWriter.value.
        writer.name("value").jsonOrNull(option.id)
        writer.endObject()
        return writer
    }

    /**
     * Text fields add unprefixed keys. Unlike the array, number and reference writers, no
     * type-name prefix is used here.
     */
    private fun writeTextField(writer: JsonWriter, field: CFText) {
        writer.name("max_length").value(field.maxLength)
        writer.name("signature").value(field.isSignature)
        writer.name("barcode").value(field.isBarcode)
        writer.name("geosearch").value(field.isGeoSearch)
        writer.name("geosearch_result").value(field.geoSearchResult)
    }

    /**
     * show_as holds the boolean field's displayType, written without a type-name prefix.
     */
    private fun writeBooleanField(writer: JsonWriter, field: CFBoolean) {
        writer.name("show_as").writeEnumName(field.displayType)
    }

    /**
     * connectorType is stored under the prefixed sub_type key, the same key name that array and
     * number fields use for their own sub-type.
     */
    private fun writeConnectorGraphField(writer: JsonWriter, field: CFConnectorGraph) {
        val jsonProperty = "${field.type.name}"
        writer.name("${jsonProperty}sub_type").writeEnumName(field.connectorType)
    }

    private fun writeDateTimeField(writer: JsonWriter, field: CFDateTime) {
        writer.name("only_date").value(field.isOnlyDate)
    }

    private fun writeFileField(writer: JsonWriter, field: CFFile) {
        writer.name("auto_delete_file").value(field.isAutoDeleteFile)
    }

    /**
     * Both min and max keys are left out entirely when the bound is null, rather than written as
     * null. A float with only maxValue = 10 therefore gets a <T>max key and no <T>min key.
     */
    private fun writeFloatField(writer: JsonWriter, field: CFFloat) {
        val jsonProperty = field.type.name
        writer.name("${jsonProperty}sub_type").writeEnumName(field.subType)
        field.minValue?.let { writer.name("${jsonProperty}min").value(it) }
        field.maxValue?.let { writer.name("${jsonProperty}max").value(it) }
    }

    /**
     * This has the same layout as the float writer: a prefixed sub_type, then prefixed min and max
     * keys that appear only when set.
     */
    private fun writeIntegerField(writer: JsonWriter, field: CFInteger) {
        val jsonProperty = field.type.name
        writer.name("${jsonProperty}sub_type").writeEnumName(field.subType)
        field.minValue?.let { writer.name("${jsonProperty}min").value(it) }
        field.maxValue?.let { writer.name("${jsonProperty}max").value(it) }
    }

    /**
     * Keys are prefixed with the type name, so a reference field's co_id key differs from the
     * unprefixed co_id inside global reference items.
     */
    private fun writeReferenceField(writer: JsonWriter, field: CFReference) {
        val jsonProperty = field.type.name
        writer.name("${jsonProperty}co_id").value(field.coID)
        writer.name("${jsonProperty}view_id").value(field.viewID)
        writer.name("${jsonProperty}sync_view_id").value(field.syncViewID)
        writer.name("${jsonProperty}display_format").value(field.displayFormat)
        writer.name("${jsonProperty}qualifier").value(field.qualifier)
    }

    /**
     * A global reference can point at several objects. Each item becomes one object in the
     * references array, and a null list is written as JSON null.
     */
    private fun writeGlobalReferenceField(writer: JsonWriter, field: CFGlobalReference) {
        with(writer) {
            name("references").run {
                val gRefList = field.references
                if (gRefList == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                gRefList.forEach { writeGlobalRefItem(this, it) }
                endArray()
            }
        }
    }

    /**
     * Writes one reference target as an object with co_id, view_id, display_format and filter. A
     * null item becomes a null array entry.
     */
    private fun writeGlobalRefItem(writer: JsonWriter, item: CFGlobalReferenceItem?): JsonWriter {
        if (item == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("co_id").value(item.coID)
            name("view_id").value(item.viewID)
            name("display_format").value(item.displayFormat)
            name("filter").value(item.filter)
            endObject()
        }
        return writer
    }

    /**
     * Mirrors writeReferenceField but writes view_name where the plain reference writes
     * sync_view_id.
     */
    private fun writeReferenceToListField(writer: JsonWriter, field: CFReferenceToList) {
        val jsonProperty = field.type.name
        writer.name("${jsonProperty}co_id").value(field.coID)
        writer.name("${jsonProperty}view_id").value(field.viewID)
        writer.name("${jsonProperty}view_name").value(field.viewName)
        writer.name("${jsonProperty}display_format").value(field.displayFormat)
        writer.name("${jsonProperty}qualifier").value(field.qualifier)
    }

    /**
     * The iterator is opened inside use, which closes it after the section is written, including
     * when writing throws. If the provider returns null, use skips closing and the section is
     * written as JSON null.
     */
    private fun writeViews(coId: Int, writer: JsonWriter) {
        viewProvider.getResourcesIterator(host, coId).use { views ->
            writer.name("views").run {
                if (views == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                views.forEach {
                    // Each view is written with its layout and filter embedded in full, so the
                    // same layout may also appear again in the separate layouts section.
                    writeView(this, it)
                }
                endArray()
            }
        }
    }

    /**
     * Writes one view. Its layout and filter are nested objects produced by writeLayout and
     * writeFilter rather than ids, and each of them falls back to null when it is absent.
     */
    private fun writeView(writer: JsonWriter, view: CustomView?): JsonWriter {
        if (view == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(view.id)
            name("name").value(view.name)
            name("alias").value(view.alias)
            name("type").writeEnumName(view.type)
            name("order").value(view.order)
            name("isShowActionsOnGrid").value(view.isShowActionsOnGrid)
            name("layout").let { jsonWriter ->
                writeLayout(jsonWriter, view.layout)
            }
            name("filter").let { jsonWriter ->
                writeFilter(jsonWriter, view.filter)
            }
            name("visibilityRule").value(view.visibilityRule)
            name("isVisible").value(view.isVisible)
            name("conditionScript").value(view.conditionScript)
            name("searchOnMap").writeEnumName(view.searchOnMap)
            name("showQuickLegend").value(view.showQuickLegend)
            // appearance is a plain value here; the full appearance definitions are written
            // separately by writeAppearances.
            name("appearance").value(view.appearance)
            name("editable").value(view.editable)
            name("cellEditCondition").value(view.cellEditCondition)
            name("canOpenForm").value(view.canOpenForm)
            name("displayEditIcon").value(view.displayEditIcon)
            name("reportAlias").value(view.reportAlias)
            endObject()
        }
        return writer
    }

    /**
     * Shared by writeView, for an embedded layout, and writeLayouts, for the layouts section, so
     * any key change affects both places.
     */
    private fun writeLayout(writer: JsonWriter, layout: CustomLayout?): JsonWriter {
        if (layout == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(layout.id)
            name("name").value(layout.name)
            name("grid").run {
                val gridLayout = layout.cells
                if (gridLayout == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                gridLayout.forEach { writeLayoutCell(this, it) }
                endArray()
            }
            // The sort condition is a nested object, or null when the layout has no contentSort.
            name("sort").apply {
                writeSortCondition(this, layout.contentSort)
            }
            name("is_grouped").value(layout.isGrouped)
            name("group_by").value(layout.groupBy)
            name("grid_width").value(layout.gridWidth)
            endObject()
        }
        return writer
    }

    /**
     * Writes one grid cell. The referenced field appears only as an {"id": ...} object, not as a
     * full field definition.
     */
    private fun writeLayoutCell(writer: JsonWriter, cell: LayoutCell?): JsonWriter {
        if (cell == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("field").apply {
                writeBaseField(this, cell.field)
            }
            // The enum is written through its name, and a null type becomes JSON null because of
            // the safe call.
            name("type").value(cell.type?.name)
            name("display_name").value(cell.displayName)
            name("show_name").value(cell.showName)
            name("show_placeholder").value(cell.showPlaceholder)
            name("placeholder").value(cell.placeholder)
            name("style").apply{
                writeStyle(this, cell.style)
            }
            name("position").apply {
                writePosition(this, cell.position)
            }
            endObject()
        }
        return writer
    }

    /**
     * align and size are written by enum name or as null, while the other style attributes are
     * written as they are. The key font_size carries the size property.
     */
    private fun writeStyle(writer: JsonWriter, style: Style?): JsonWriter {
        if (style == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("align").value(style.align?.name)
            name("bold").value(style.bold)
            name("color").value(style.color)
            name("italic").value(style.italic)
            name("font_size").value(style.size?.name)
            name("wrap").value(style.wrap)
            endObject()
        }
        return writer
    }

    /**
     * Writes a cell position. Note that the key colspan maps to colSpan and col maps to column.
     */
    private fun writePosition(writer: JsonWriter, position: Position?): JsonWriter {
        if (position == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("col").value(position.column)
            name("row").value(position.row)
            name("width").value(position.width)
            name("colspan").value(position.colSpan)
            endObject()
        }
        return writer
    }

    /**
     * Writes the sort field as an id-only object, and the sort direction under the key order.
     */
    private fun writeSortCondition(writer: JsonWriter, condition: SortCondition?): JsonWriter {
        if (condition == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("field").apply {
                writeBaseField(this, condition.field)
            }
            name("order").writeEnumName(condition.direction)
            endObject()
        }
        return writer
    }

    /**
     * Reduces a field reference to {"id": ...}. It is used wherever a model points at a field, so
     * that full definitions appear only in the fields section.
     */
    private fun writeBaseField(writer: JsonWriter, field: CFBase?): JsonWriter {
        if (field == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(field.id)
            endObject()
        }
        return writer
    }

    /**
     * Shared by the filters section and by views that embed a filter. The condition is written as
     * it is.
     */
    private fun writeFilter(writer: JsonWriter, filter: CustomFilter?): JsonWriter {
        if (filter == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(filter.id)
            name("name").value(filter.name)
            name("condition").value(filter.condition)
            endObject()
        }
        return writer
    }

    /**
     * This is the only section that flushes after every element. Each action's JSON reaches the
     * underlying writer before the next one is fetched from the iterator.
     */
    private fun writeActions(coId: Int, writer: JsonWriter) {
        actionProvider.getResourcesIterator(host, coId).use { actions ->
            writer.name("actions").run {
                if (actions == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                actions.forEach {
                    writeAction(this, it)
                    this.flush()
                }
                endArray()
            }
        }
    }

    /**
     * Writes one action with its nested option objects. Each nested helper writes null for a
     * missing part, so every key is present in each action object.
     */
    private fun writeAction(writer: JsonWriter, action: CustomAction?): JsonWriter {
        if (action == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(action.id)
            name("name").value(action.name)
            name("alias").value(action.alias)
            name("client_hot_button").value(action.isHotButton)
            name("hot_button_options").apply {
                writeHotButtonOptions(this, action.hotButtonOptions)
            }
            name("order").value(action.order)
            name("script").value(action.script)
            name("condition").value(action.condition)
            name("type").writeEnumName(action.type)
            name("icon").writeEnumName(action.icon)
            name("client_only").value(action.clientOnly)
            name("mobile_client_script").value(action.mobileClientScript)
            name("portal_script").value(action.portalScript)
            name("response_script").value(action.responseScript)
            name("view_mode").apply {
                writeActionViewMode(this, action.viewMode)
            }
            name("view_type").apply {
                writeActionViewType(this, action.viewType)
            }
            // A null fieldIds list becomes JSON null, and each id otherwise is written with
            // value().
            name("field_ids").run {
                val fieldIds = action.fieldIds
                if (fieldIds == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                fieldIds.forEach { value(it) }
                endArray()
            }
            name("options").apply {
                writeActionOptions(this, action.options)
            }
            endObject()
        }
        return writer
    }

    /**
     * text_color carries textColorHex, and the icon is written through writeEnumName.
     */
    private fun writeHotButtonOptions(writer: JsonWriter, options: CustomActionHotButtonOptions?): JsonWriter {
        if (options == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("text_color").value(options.textColorHex)
            name("icon").writeEnumName(options.icon)
            name("bold").value(options.isBold)
            endObject()
        }
        return writer
    }

    /**
     * Each flag names a kind of view in which the action applies. The flags are written as they
     * are, and a null viewMode becomes JSON null.
     */
    private fun writeActionViewMode(writer: JsonWriter, viewMode: CustomActionViewMode?): JsonWriter {
        if (viewMode == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("rtl").value(viewMode.rtl)
            name("main_view").value(viewMode.mainView)
            name("related_view").value(viewMode.relatedView)
            name("embedded_view").value(viewMode.embeddedView)
            name("attachment_view").value(viewMode.attachmentView)
            name("reference_view").value(viewMode.referenceView)
            name("global_reference_view").value(viewMode.globalReferenceView)
            endObject()
        }
        return writer
    }

    /**
     * This has the same shape as the view-mode writer, with one flag per presentation type: grid,
     * map, card, calendar and chart.
     */
    private fun writeActionViewType(writer: JsonWriter, viewType: CustomActionViewType?): JsonWriter {
        if (viewType == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("grid").value(viewType.grid)
            name("map").value(viewType.map)
            name("card").value(viewType.card)
            name("calendar").value(viewType.calendar)
            name("chart").value(viewType.chart)
            endObject()
        }
        return writer
    }

    /**
     * Options nest one level deeper: mc is its own object, or null, holding only the exec enum.
     */
    private fun writeActionOptions(writer: JsonWriter, options: CustomActionOptions?): JsonWriter {
        if (options == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("mc").apply {
                writeActionMCOptions(this, options.mc)
            }
            name("field_related").value(options.fieldRelated)
            endObject()
        }
        return writer
    }

    private fun writeActionMCOptions(writer: JsonWriter, options: CustomActionMCOptions?): JsonWriter {
        if (options == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("exec").writeEnumName(options.exec)
            endObject()
        }
        return writer
    }

    /**
     * This section writes layouts as full objects through the same writeLayout used for views. The
     * iterator is closed by use afterward.
     */
    private fun writeLayouts(coId: Int, writer: JsonWriter) {
        layoutProvider.getResourcesIterator(host, coId).use { layouts ->
            writer.name("layouts").run {
                if (layouts == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                layouts.forEach {
                    writeLayout(this, it)
                }
                endArray()
            }
        }
    }

    /**
     * This section writes each form via writeForm. A null iterator becomes "forms": null, and an
     * empty one becomes [].
     */
    private fun writeForms(coId: Int, writer: JsonWriter) {
        formProvider.getResourcesIterator(host, coId).use { forms ->
            writer.name("forms").run {
                if (forms == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                forms.forEach {
                    writeForm(this, it)
                }
                endArray()
            }
        }
    }

    /**
     * Writes one form. fields holds id-only references, the flexible, related and
     * reference_to_list lists go element by element through jsonOrNull, and tabs are stored under
     * the key visualization.
     */
    private fun writeForm(writer: JsonWriter, form: CustomForm?): JsonWriter {
        if (form == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(form.id)
            name("name").value(form.name)
            name("hash").value(form.hash)
            name("condition").value(form.condition)
            name("read_only").value(form.readOnly)
            name("order").value(form.order)
            name("show_progress").value(form.showProgress)
            name("fields").run {
                val fields = form.fields
                if (fields == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                fields.forEach {
                    writeBaseField(this, it)
                }
                endArray()
            }
            // Each entry of these three lists is written through jsonOrNull instead of a typed
            // helper, so their element format is decided by that extension.
            name("flexible").run {
                val flexibleList = form.flexibleList
                if (flexibleList == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                flexibleList.forEach {
                    jsonOrNull(it)
                }
                endArray()
            }
            name("related").run {
                val relatedList = form.relatedList
                if (relatedList == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                relatedList.forEach { jsonOrNull(it) }
                endArray()
            }
            name("reference_to_list").run {
                val rtlList = form.referenceToList
                if (rtlList == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                rtlList.forEach { jsonOrNull(it) }
                endArray()
            }
            name("visualization").run {
                val tabs = form.tabs
                if (tabs == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                tabs.forEach {
                    writeFormTab(this, it)
                }
                endArray()
            }
            // data_visual is a single nested object, or null, holding a model value and a tree of
            // parent/field pairs.
            name("data_visual").apply {
                writeDataVisual(this, form.dataVisual)
            }
            endObject()
        }
        return writer
    }

    /**
     * Writes one tab as its title plus an array of columns. A null column list becomes JSON null.
     */
    private fun writeFormTab(writer: JsonWriter, formTab: CustomFormTab?): JsonWriter {
        if (formTab == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("title").value(formTab.title)
            name("columns").run {
                val columns = formTab.columns
                if (columns == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                columns.forEach {
                    writeFormColumn(this, it)
                }
                endArray()
            }
            endObject()
        }
        return writer
    }

    /**
     * Only specifiedFieldStyle is written, as a nested object or null.
     */
    private fun writeFormAppearance(writer: JsonWriter, appearance: FormAppearance?): JsonWriter {
        if (appearance == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("specifiedFieldStyle").apply {
                writeFieldStyle(this, appearance.specifiedFieldStyle)
            }
            endObject()
        }
        return writer
    }

    private fun writeFieldStyle(writer: JsonWriter, style: FieldStyle?): JsonWriter {
        if (style == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("bgColor").value(style.bgColor)
            name("color").value(style.color)
            name("align").value(style.align)
            endObject()
        }
        return writer
    }

    /**
     * Columns nest recursively through subcolumns. The appearance, embedded_view, rtl_def and
     * columns keys are left out entirely when their source is null, while title, fields and the
     * other scalar keys are always written.
     */
    private fun writeFormColumn(writer: JsonWriter, column: CustomFormColumn?): JsonWriter {
        if (column == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("alias").value(column.alias)
            name("title").value(column.title)
            name("show_labels").value(column.showLabels)
            name("visible").value(column.visible)
            if (column.formAppearance != null) {
                name("appearance").apply {
                    writeFormAppearance(this, column.formAppearance)
                }
            }
            if (column.embeddedView != null) {
                name("embedded_view").apply {
                    writeEmbeddedView(this, column.embeddedView)
                }
            }
            // fields is always present: it is written as null when the list is missing and as an
            // array of column-field objects otherwise.
            name("fields").run {
                val fields = column.fields
                if (fields == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                fields.forEach {
                    writeColumnField(this, it)
                }
                endArray()
            }
            if (column.referenceToListDefinitions != null) {
                name("rtl_def").run {
                    val rtlDef = column.referenceToListDefinitions
                    if (rtlDef == null) {
                        nullValue()
                        return@run
                    }
                    beginArray()
                    rtlDef.forEach {
                        writeRTLDefinition(this, it)
                    }
                    endArray()
                }
            }
            // Subcolumns are written with this same method, so recursion depth equals the nesting
            // depth of the column tree.
            if (column.subcolumns != null) {
                name("columns").run {
                    val subcolumns = column.subcolumns
                    if (subcolumns == null) {
                        nullValue()
                        return@run
                    }
                    beginArray()
                    subcolumns.forEach {
                        writeFormColumn(this, it)
                    }
                    endArray()
                }
            }
            endObject()
        }
        return writer
    }

    /**
     * type is read without a safe call, so a null type would throw here. attributesScript is
     * stored under page_attributes_to_pass, and modelId and viewId are stored under model and
     * view.
     */
    private fun writeEmbeddedView(writer: JsonWriter, view: EmbeddedView?): JsonWriter {
        if (view == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("type").value(view.type.name)
            name("model").value(view.modelId)
            name("view").value(view.viewId)
            name("link").value(view.link)
            name("page_attributes_to_pass").value(view.attributesScript)
            endObject()
        }
        return writer
    }

    /**
     * Each column field is identified by alias. display, placeholder and rows are written as they
     * are.
     */
    private fun writeColumnField(writer: JsonWriter, field: ColumnField?): JsonWriter {
        if (field == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("alias").value(field.alias)
            name("display").value(field.display)
            name("placeholder").value(field.placeholder)
            name("rows").value(field.rows)
            endObject()
        }
        return writer
    }

    /**
     * Writes one reference-to-list definition as its alias, column and order.
     */
    private fun writeRTLDefinition(writer: JsonWriter, definition: ReferenceToListDefinition?): JsonWriter {
        if (definition == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("alias").value(definition.alias)
            name("column").value(definition.column)
            name("order").value(definition.order)
            endObject()
        }
        return writer
    }

    /**
     * The tree is a flat array of nodes. A null tree becomes JSON null.
     */
    private fun writeDataVisual(writer: JsonWriter, visualItem: DataVisualItem?): JsonWriter {
        if (visualItem == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("model").value(visualItem.model)
            name("tree").run {
                val tree = visualItem.tree
                if (tree == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                tree.forEach { writeVisualTree(this, it) }
                endArray()
            }
            endObject()
        }
        return writer
    }

    /**
     * Each node is written with the short keys p for parent and f for field.
     */
    private fun writeVisualTree(writer: JsonWriter, visualTree: VisualTree?): JsonWriter {
        if (visualTree == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("p").value(visualTree.parent)
            name("f").value(visualTree.field)
            endObject()
        }
        return writer
    }

    /**
     * Same pattern as the other provider sections. The iterator is closed by use, and each
     * permission is written as id, action enum and rule.
     */
    private fun writePermissions(coId: Int, writer: JsonWriter) {
        permissionProvider.getResourcesIterator(host, coId).use { permissions ->
            writer.name("permissions").run {
                if (permissions == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                permissions.forEach {
                    // This passes writer rather than this, but both refer to the same JsonWriter,
                    // since run was called on the result of name(), which returns the writer.
                    writePermission(writer, it)
                }
                endArray()
            }
        }
    }

    private fun writePermission(writer: JsonWriter, permission: CustomPermission?): JsonWriter {
        if (permission == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(permission.id)
            name("action").writeEnumName(permission.action)
            name("rule").value(permission.rule)
            endObject()
        }
        return writer
    }

    /**
     * Filters are written with the same writeFilter used for filters embedded in views.
     */
    private fun writeFilters(coId: Int, writer: JsonWriter) {
        filterProvider.getResourcesIterator(host, coId).use { filters ->
            writer.name("filters").run {
                if (filters == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                filters.forEach {
                    writeFilter(writer, it)
                }
                endArray()
            }
        }
    }

    /**
     * UI rules follow the provider-section pattern: JSON null for a null iterator, an array
     * otherwise, and the iterator closed afterward.
     */
    private fun writeUIRules(coId: Int, writer: JsonWriter) {
        uiRuleProvider.getResourcesIterator(host, coId).use { uiRules ->
            writer.name("ui_rules").run {
                if (uiRules == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                uiRules.forEach {
                    writeUIRule(this, it)
                }
                endArray()
            }
        }
    }

    /**
     * The rule's action enum is stored under the key event, followed by its script, name and
     * order.
     */
    private fun writeUIRule(writer: JsonWriter, uiRule: CustomUIRule?): JsonWriter {
        if (uiRule == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(uiRule.id)
            name("event").writeEnumName(uiRule.action)
            name("script").value(uiRule.script)
            name("name").value(uiRule.name)
            name("order").value(uiRule.order)
            endObject()
        }
        return writer
    }

    /**
     * Each appearance is written as a large object by writeAppearance. The iterator is closed when
     * the section ends.
     */
    private fun writeAppearances(coId: Int, writer: JsonWriter) {
        appearancesProvider.getResourcesIterator(host, coId).use { appearances ->
            writer.name("appearances").run {
                if (appearances == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                appearances.forEach {
                    writeAppearance(this, it)
                }
                endArray()
            }
        }
    }

    /**
     * Writes one appearance. pinIcon and the enums in its rules go through
     * writeEnumWithSerializedName rather than writeEnumName. Field references such as startAtField
     * and endAtField are reduced to id-only objects, and the three rule lists each become JSON
     * null when they are missing.
     */
    private fun writeAppearance(writer: JsonWriter, appearance: Appearance?): JsonWriter {
        if (appearance == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(appearance.id)
            name("type").writeEnumName(appearance.type)
            name("name").value(appearance.name)
            name("color").value(appearance.color)
            name("pinIcon").writeEnumWithSerializedName(appearance.pinIcon)
            name("rules").run {
                val rules = appearance.rules
                if (rules == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                rules.forEach { writeAppearanceRule(this, it) }
                endArray()
            }
            name("showSites").value(appearance.showSites)
            name("showUsers").value(appearance.showUsers)
            name("startAtField").apply {
                writeBaseField(this, appearance.startAtField)
            }
            name("endAtField").apply {
                writeBaseField(this, appearance.endAtField)
            }
            name("accessFields").value(appearance.accessFields)
            name("amPmGrouping").value(appearance.amPmGrouping)
            name("summaryLoad").value(appearance.summaryLoad)
            name("showCapacity").value(appearance.showCapacity)
            name("appearanceResource").apply {
                writeAppearanceResource(this, appearance.appearanceResource)
            }
            name("duration").apply {
                writeAppearanceDuration(this, appearance.duration)
            }
            name("script").value(appearance.script)
            name("textRules").run {
                val textRules = appearance.textRules
                if (textRules == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                textRules.forEach {
                    writeAppearanceTextRule(this, it)
                }
                endArray()
            }
            // markRules and backgroundColorRules are both written with writeAppearanceRule, so
            // they share one object layout with rules.
            name("markRules").run {
                val markRules = appearance.markRules
                if (markRules == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                markRules.forEach { writeAppearanceRule(this, it) }
                endArray()
            }
            name("backgroundColorRules").run {
                val backgroundColorRules = appearance.backgroundColorRules
                if (backgroundColorRules == null) {
                    nullValue()
                    return@run
                }
                beginArray()
                backgroundColorRules.forEach { writeAppearanceRule(this, it) }
                endArray()
            }
            name("defaultMarkColor").value(appearance.defaultMarkColor)
            name("defaultBackgroundColor").value(appearance.defaultBackgroundColor)
            name("options").value(appearance.options)
            endObject()
        }
        return writer
    }

    /**
     * Writes a resource definition or null. fieldIds is written as an array without a null check
     * of its own.
     */
    private fun writeAppearanceResource(writer: JsonWriter, resource: AppearanceResource?): JsonWriter {
        if (resource == null) {
            writer.nullValue()
            return writer
        }
        with(writer) {
            beginObject()
            name("name").value(resource.name)
            name("field_ids").run {
                val fieldIds = resource.fieldIds
                beginArray()
                fieldIds.forEach { value(it) }
                endArray()
            }
            name("label_template").value(resource.labelTemplate)
            endObject()
        }
        return writer
    }

    /**
     * Writes a duration as its name, value_alias and field_id.
     */
    private fun writeAppearanceDuration(writer: JsonWriter, duration: AppearanceDuration?): JsonWriter {
        if (duration == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("name").value(duration.name)
            name("value_alias").value(duration.valueAlias)
            name("field_id").value(duration.fieldId)
            endObject()
        }
        return writer
    }

    /**
     * Text rules carry formatting values written as they are: color, alignment, bold, italic and
     * row text.
     */
    private fun writeAppearanceTextRule(writer: JsonWriter, rule: AppearanceTextRule?): JsonWriter {
        if (rule == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(rule.id)
            name("text_color").value(rule.textColor)
            name("text_align").value(rule.textAlign)
            name("bold").value(rule.bold)
            name("italic").value(rule.italic)
            name("row_text").value(rule.rowText)
            endObject()
        }
        return writer
    }

    /**
     * pin_icon, transformation and apply_to use writeEnumWithSerializedName, while every other
     * value is written directly.
     */
    private fun writeAppearanceRule(writer: JsonWriter, rule: AppearanceRule?): JsonWriter {
        if (rule == null) return writer.nullValue()
        with(writer) {
            beginObject()
            name("id").value(rule.id)
            name("filter").value(rule.filter)
            name("name_on_legend").value(rule.nameOnLegend)
            name("color").value(rule.color)
            name("pin_icon").writeEnumWithSerializedName(rule.pinIcon)
            name("text_color").value(rule.textColor)
            name("bg_color").value(rule.bgColor)
            name("bold").value(rule.bold)
            name("italic").value(rule.italic)
            name("line_through").value(rule.lineThrough)
            name("transformation").writeEnumWithSerializedName(rule.transformation)
            name("apply_to").writeEnumWithSerializedName(rule.applyTo)
            name("field").value(rule.field)
            endObject()
        }
        return writer
    }

    /**
     * The privilege provider returns one level for this host and object. It is written as an enum
     * under privilege_level and closes out the object's sections.
     */
    private fun writePrivileges(coId: Int, writer: JsonWriter) {
        val privilegeLevel = privilegeProvider.getPrivilegeForCO(host, coId)
        writer.name("privilege_level").writeEnumName(privilegeLevel)
    }

}
