/*
 * Turns a streamed backup JSON document into custom-object resource models by pulling tokens one
 * at a time from a Gson JsonReader instead of binding whole objects. readCoMeta walks the
 * definition part (fields, views, actions, layouts, forms, permissions, filters, UI rules,
 * appearances and privilege level), and readCoRecords walks the record part (instance view headers
 * with their groups and records, and journal messages). Each passes every property name to a
 * private reader for the nested object. Every reader is called with the cursor on one value, turns
 * a JSON null into a Kotlin null, consumes exactly that one value and skips unknown keys with a
 * debug log, so the shared cursor stays aligned for the caller. Enum strings are resolved by
 * reflection against each constant's @SerializedName value or its constant name.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomFlexibleItem
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.co_core.CustomPermission
import com.lanberix.streamline.co_core.CustomRelatedItem
import com.lanberix.streamline.co_core.CustomUIRule
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.CustomViewGroup
import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.co_core.ReferenceToListFormItem
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionHotButtonOptions
import com.lanberix.streamline.co_core.action.CustomActionIcon
import com.lanberix.streamline.co_core.action.CustomActionMCOptions
import com.lanberix.streamline.co_core.action.CustomActionOptions
import com.lanberix.streamline.co_core.action.CustomActionType
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.action.CustomActionViewType
import com.lanberix.streamline.co_core.action.MCExec
import com.lanberix.streamline.co_core.ext.Align
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.co_core.ext.FontSize
import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.co_core.ext.JournalMessage
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType
import com.lanberix.streamline.co_core.ext.LayoutSortOrder
import com.lanberix.streamline.co_core.ext.PermissionAction
import com.lanberix.streamline.co_core.ext.Position
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_core.ext.SearchOnMap
import com.lanberix.streamline.co_core.ext.SortCondition
import com.lanberix.streamline.co_core.ext.Style
import com.lanberix.streamline.co_core.ext.UIEvent
import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.ext.appearance.AppearanceDuration
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResource
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule
import com.lanberix.streamline.co_core.ext.appearance.RuleApplyTo
import com.lanberix.streamline.co_core.ext.appearance.Transformation
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayItem
import com.lanberix.streamline.co_core.field.CFArrayItemInteger
import com.lanberix.streamline.co_core.field.CFArrayItemString
import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFAutonumber
import com.lanberix.streamline.co_core.field.CFBase
import com.lanberix.streamline.co_core.field.CFBoolean
import com.lanberix.streamline.co_core.field.CFBooleanType
import com.lanberix.streamline.co_core.field.CFColor
import com.lanberix.streamline.co_core.field.CFCondition
import com.lanberix.streamline.co_core.field.CFConnectorGraph
import com.lanberix.streamline.co_core.field.CFDataTemplate
import com.lanberix.streamline.co_core.field.CFDataVisual
import com.lanberix.streamline.co_core.field.CFDateTime
import com.lanberix.streamline.co_core.field.CFFAIcon
import com.lanberix.streamline.co_core.field.CFFile
import com.lanberix.streamline.co_core.field.CFFloat
import com.lanberix.streamline.co_core.field.CFFloatType
import com.lanberix.streamline.co_core.field.CFFormattedText
import com.lanberix.streamline.co_core.field.CFGeoGeometry
import com.lanberix.streamline.co_core.field.CFGeoJson
import com.lanberix.streamline.co_core.field.CFGeoLineString
import com.lanberix.streamline.co_core.field.CFGeoPoint
import com.lanberix.streamline.co_core.field.CFGeoPolygon
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.co_core.field.CFInteger
import com.lanberix.streamline.co_core.field.CFIntegerType
import com.lanberix.streamline.co_core.field.CFJournal
import com.lanberix.streamline.co_core.field.CFPrimaryKey
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFSignature
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CFUnknown
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.field.ConnectorType
import com.lanberix.streamline.co_core.form.ColumnField
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.co_core.form.CustomFormColumn
import com.lanberix.streamline.co_core.form.CustomFormTab
import com.lanberix.streamline.co_core.form.DataVisualItem
import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.co_core.form.EmbeddedViewType
import com.lanberix.streamline.co_core.form.FieldStyle
import com.lanberix.streamline.co_core.form.FormAppearance
import com.lanberix.streamline.co_core.form.ReferenceToListDefinition
import com.lanberix.streamline.co_core.form.VisualTree
import com.lanberix.streamline.core.model.User
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import java.io.IOException
import java.lang.reflect.Field
import java.util.Date

/**
 * Reads the resources of a custom object from a backup: fields, views, actions, layouts, forms,
 * permissions, filters, UI rules, appearances and records.
 */
class COResourcesBackupReader {
    /**
     * Logger shared by every reader in this class; each unknown property that is skipped is
     * reported through it at debug level with the property name.
     */
    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    /**
     * Entry point for the definition part of a backup. The reader must sit on the value of the
     * resources object or on a null, not on its name. On return the whole object, closing brace
     * included, has been consumed, so the caller can go straight on to its next nextName.
     * Properties may arrive in any order, and a key given twice keeps its last value. Malformed
     * JSON surfaces as an IOException from JsonReader, and a token of the wrong kind surfaces as
     * an IllegalStateException.
     */
    @Throws(IOException::class)
    fun readCoMeta(reader: JsonReader): CustomObjectFull.CoResources? {
        // The peek comes first because beginObject on a null token throws. A null resources block
        // yields null rather than an empty CoResources, so the caller can tell an absent block
        // from an empty one.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        // Slots whose keys are missing from the JSON keep whatever defaults CoResources gives
        // them; this method only writes the slots whose keys it meets.
        val coResources = CustomObjectFull.CoResources()
        reader.beginObject()
        // Each branch below consumes exactly one value. Without that, the next nextName call would
        // land on a value instead of a name and JsonReader would throw.
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "fields" -> {
                    // Each list reader gets the same JsonReader and must consume one array element
                    // per call. readArrayOrNull filters out null results, so an array of field,
                    // null, field yields a two-element array here. A JSON null for the whole key
                    // leaves the slot null rather than an empty array, and [] gives an empty
                    // array.
                    coResources.fields = readArrayOrNull(reader) {
                            oList -> oList.readField()
                    }?.toTypedArray()
                }
                "views" -> {
                    coResources.views = readArrayOrNull(reader) {
                            oList -> readView(oList)
                    }?.toTypedArray()

                }
                "actions" -> {
                    coResources.actions = readArrayOrNull(reader) {
                            oList -> readAction(oList)
                    }?.toTypedArray()

                }
                "layouts" -> {
                    coResources.layouts = readArrayOrNull(reader) {
                            oList -> readLayout(oList)
                    }?.toTypedArray()

                }
                "forms" -> {
                    coResources.forms = readArrayOrNull(reader) {
                            oList -> oList.readForm()
                    }?.toTypedArray()

                }
                "permissions" -> {
                    coResources.permissions = readArrayOrNull(reader) {
                            oList -> readPermission(oList)
                    }?.toTypedArray()
                }
                "filters" -> {
                    coResources.filters = readArrayOrNull(reader) {
                            oList -> readFilter(oList)
                    }?.toTypedArray()
                }
                "ui_rules" -> {
                    coResources.uiRules = readArrayOrNull(reader) {
                            oList -> oList.readUIRule()
                    }?.toTypedArray()

                }
                "appearances" -> {
                    coResources.appearances = readArrayOrNull(reader) {
                            oList -> readAppearance(oList)
                    }?.toTypedArray()

                }
                "privilege_level" -> {
                    // The privilege level is a bare string resolved against PrivilegeLevel through
                    // the Class-based helper. An empty or unrecognised string leaves the slot null
                    // instead of failing the whole read.
                    coResources.privilegeLevel = readEnumOrNull(reader, PrivilegeLevel::class.java)
                }
                else -> {
                    // skipValue discards a whole nested object or array, so unknown keys of any
                    // shape keep the stream aligned. Without it the loop would try to read the
                    // unknown key's value as the next property name and JsonReader would throw.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        // endObject only succeeds once every property has been consumed, which the loop
        // guarantees. It also moves the cursor past the closing brace for the caller.
        reader.endObject()
        return coResources
    }

    // Reads a JSON array into a list, dropping items that read as null; a JSON null gives null.
    private inline fun <T> readArrayOrNull(reader: JsonReader, readItem: (JsonReader) -> T?): ArrayList<T>? {
        // readItem is inlined into each call site. Example: for an array of a, null, b, where
        // readItem returns null for the JSON null, the result has two items. An empty array gives
        // an empty list, not null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // A fresh list is built for every call, so no list is shared between two resource slots.
        val list = ArrayList<T>()
        reader.beginArray()
        while (reader.hasNext()) {
            // The callback must consume exactly one element, null elements included. If it read
            // nothing, hasNext would stay true on the same token and the loop would not move on.
            val item = readItem(reader)
            if (item != null) {
                list.add(item)
            }
        }
        reader.endArray()
        return list
    }

    // Matches the string against each constant's @SerializedName value or its name; empty or unknown gives null.
    private fun <E : Enum<E>> readEnumOrNull(reader: JsonReader, enumClass: Class<E>): E? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // nextString also accepts a number token and returns its text, so a bare 3 is compared as
        // the string "3". A boolean, object or array in this position makes JsonReader throw
        // IllegalStateException.
        val name: String = reader.nextString()
        if (name.isEmpty()) {
            return null
        }
        for (constant in enumClass.enumConstants) {
            // Each enum constant compiles to a public static field named after the constant, and
            // getField looks that field up to reach the @SerializedName annotation placed on the
            // constant.
            val field: Field = enumClass.getField(constant.name)
            val serializedName = field.getAnnotation(SerializedName::class.java)?.value
            // Constants are tried in declaration order, and the first one matching either way
            // wins. The comparison is case-sensitive, so a constant FOO annotated "foo" accepts
            // "foo" and "FOO" but not "Foo".
            if (serializedName == name || constant.name == name) {
                return constant
            }
        }
        // An unmatched name gives null rather than an exception, so an unrecognised constant name
        // does not abort the read; only that value is lost.
        return null
    }

    /**
     *  Reads single resource field
     *  @return field instance, or null if the value is JSON null
     */
    private fun JsonReader.readField(): CField? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }

        // Every property goes into a local first, and the concrete CField subclass is built only
        // after the object is closed. "type" may come after the type-specific keys, so the
        // subclass cannot be chosen while the keys are still being read. id starts at -1 and keeps
        // that value when the key is absent.
        var id = -1
        var name = ""
        var defaultValue: String? = null
        var alias: String? = null
        var type: CFType? = null
        var requiredScript: String? = null
        var readOnlyScript: String? = null
        var hiddenScript: String? = null
        var cellEditScript: String? = null
        var isMandatory = false
        var isLock = false
        var isHide = false
        var defaultValueScript: String? = null
        var isComment = false
        var isPhoto = false
        var isAutoDeletePhoto = false
        var isVideo = false
        var isAudit = false
        var hint: String? = null
        var isSystem = false
        var fieldOptions: String? = null
        // Both id lists start empty, and a JSON null for either is replaced by an empty list
        // further down, so dependentFrom and actionIds are never null on the built field.
        var dependentFrom: List<Int> = emptyList()
        var actionIds: List<Int> = emptyList()

        // The groups that follow each belong to one field type. Every group is read whatever
        // "type" says, but only the group matching the final type is copied onto the field. For
        // example, max_length on an INTEGER field is consumed here and then dropped.
        var arraySubtype: CFArrayType? = null
        var arrayOptions: List<CFArrayItem>? = null
        var arrayMultiselect = false

        var textMaxLength = 0
        var textIsSignature = false
        var textIsBarcode = false
        var textIsGeoSearch = false
        var textGeoResult: String? = null

        var boolDisplayType: CFBooleanType? = null

        var connectorType: ConnectorType? = null

        var dateOnlyDate = false

        var fileAutoDelete = false

        var floatSubType: CFFloatType? = null
        var floatMin: Double? = null
        var floatMax: Double? = null

        var intSubType: CFIntegerType? = null
        var intMin: Long? = null
        var intMax: Long? = null

        // Reference ids default to 0 and the sync view id to -1 when their keys are absent. These
        // values go to the built CFReference unchanged.
        var refCoId = 0
        var refViewId = 0
        var refSyncViewId = -1
        var refDisplayFormat: String? = null
        var refQualifier: String? = null
        var globalRefItems: ArrayList<CFGlobalReferenceItem>? = null

        var rtlCoId = 0
        var rtlViewId = 0
        var rtlViewName: String? = null
        var rtlDisplayFormat: String? = null
        var rtlQualifier: String? = null

        @Suppress("SpellCheckingInspection")
        beginObject()
        // Keys may come in any order. Each branch consumes exactly one value so that the loop can
        // call nextName again.
        while (hasNext()) {
            val nextName = nextName()
            when (nextName) {
                "id" -> {
                    // The -1 passed here is the same value id starts with.
                    id = nextIntOrDefault(-1)
                }

                "name" -> {
                    // A null name becomes an empty string, so the built field's name is never
                    // null. Alias, hint and the scripts keep null instead.
                    name = nextStringOrNull() ?: ""
                }

                "default" -> {
                    defaultValue = nextStringOrNull()
                }

                "alias" -> {
                    alias = nextStringOrNull()
                }

                "type" -> {
                    type = nextEnumOrNull<CFType>()
                }

                "required" -> {
                    requiredScript = nextStringOrNull()
                }

                "read_only" -> {
                    readOnlyScript = nextStringOrNull()
                }

                "hidden" -> {
                    hiddenScript = nextStringOrNull()
                }

                "cell_edit" -> {
                    cellEditScript = nextStringOrNull()
                }

                "m" -> {
                    // The single-letter keys must match the backup exactly. A key spelled
                    // differently falls into the else branch, where its value is skipped and the
                    // flag stays false.
                    isMandatory = nextBoolOrDefault()
                }

                "l" -> {
                    isLock = nextBoolOrDefault()
                }

                "h" -> {
                    isHide = nextBoolOrDefault()
                }

                "default_value_script" -> {
                    defaultValueScript = nextStringOrNull()
                }

                "comment" -> {
                    isComment = nextBoolOrDefault()
                }

                "photo" -> {
                    isPhoto = nextBoolOrDefault()
                }

                "auto_delete_photo" -> {
                    isAutoDeletePhoto = nextBoolOrDefault()
                }

                "video" -> {
                    isVideo = nextBoolOrDefault()
                }

                "audit" -> {
                    isAudit = nextBoolOrDefault()
                }

                "hint" -> {
                    hint = nextStringOrNull()
                }

                "system" -> {
                    isSystem = nextBoolOrDefault()
                }

                "field_options" -> {
                    fieldOptions = nextStringOrNull()
                }

                "dependent_from" -> {
                    // A JSON null for the whole array is turned into the empty list by the elvis,
                    // which keeps dependentFrom non-null.
                    dependentFrom = nextArrayList {
                        nextIntOrDefault()
                    } ?: emptyList()
                }

                "action_ids" -> {
                    actionIds = nextArrayList {
                        nextIntOrDefault()
                    } ?: emptyList()
                }

                // The key is the enum constant's name with a suffix appended, so for CFType.ENUM
                // it is the literal "ENUMsub_type". Renaming a CFType constant changes the JSON
                // key this branch accepts. The same pattern builds the other prefixed keys below
                // and keeps sub_type, min and max of different types apart.
                CFType.ENUM.name + "sub_type" -> {
                    arraySubtype = nextEnumOrNull<CFArrayType>()
                }

                CFType.ENUM.name + "options" -> {
                    // Each option is parsed by readArrayItem, which returns null for an option
                    // that has no string or number value.
                    arrayOptions = nextArrayList {
                        readArrayItem(this)
                    } ?: emptyList()
                }

                CFType.ENUM.name + "multiselect" -> {
                    arrayMultiselect = nextBoolOrDefault()
                }

                "max_length" -> {
                    textMaxLength = nextIntOrDefault()
                }

                "signature" -> {
                    textIsSignature = nextBoolOrDefault()
                }

                "barcode" -> {
                    textIsBarcode = nextBoolOrDefault()
                }

                "geosearch" -> {
                    textIsGeoSearch = nextBoolOrDefault()
                }

                "geosearch_result" -> {
                    textGeoResult = nextStringOrNull()
                }

                "show_as" -> {
                    boolDisplayType = nextEnumOrNull<CFBooleanType>()
                }

                // Shares the sub_type suffix with ENUM, FLOAT and INTEGER but is told apart by its
                // prefix, giving "CONNECTOR_GRAPHsub_type".
                CFType.CONNECTOR_GRAPH.name + "sub_type" -> {
                    connectorType = nextEnumOrNull<ConnectorType>()
                }

                "only_date" -> {
                    dateOnlyDate = nextBoolOrDefault()
                }

                "auto_delete_file" -> {
                    fileAutoDelete = nextBoolOrDefault()
                }

                CFType.FLOAT.name + "sub_type" -> {
                    floatSubType = nextEnumOrNull<CFFloatType>()
                }

                // The bounds are nullable locals, so a missing bound can be told apart from 0.0
                // when the CFFloat is built. The keys here are "FLOATmin" and "FLOATmax".
                CFType.FLOAT.name + "min" -> {
                    floatMin = nextDoubleOrDefault()
                }

                CFType.FLOAT.name + "max" -> {
                    floatMax = nextDoubleOrDefault()
                }

                CFType.INTEGER.name + "sub_type" -> {
                    intSubType = nextEnumOrNull<CFIntegerType>()
                }

                // Integer bounds are read as Long under "INTEGERmin" and "INTEGERmax"; like the
                // float bounds, they stay null when absent.
                CFType.INTEGER.name + "min" -> {
                    intMin = nextLongOrDefault()
                }

                CFType.INTEGER.name + "max" -> {
                    intMax = nextLongOrDefault()
                }

                CFType.REFERENCE.name + "co_id" -> {
                    refCoId = nextIntOrDefault()
                }

                CFType.REFERENCE.name + "view_id" -> {
                    refViewId = nextIntOrDefault()
                }

                // The sync view id has its own prefixed key "REFERENCEsync_view_id" and keeps -1
                // when missing.
                CFType.REFERENCE.name + "sync_view_id" -> {
                    refSyncViewId = nextIntOrDefault()
                }

                CFType.REFERENCE.name + "display_format" -> {
                    refDisplayFormat = nextStringOrNull()
                }

                CFType.REFERENCE.name + "qualifier" -> {
                    refQualifier = nextStringOrNull()
                }

                "references" -> {
                    // The global reference items use an unprefixed key. A JSON null becomes an
                    // empty list here, so a GLOBAL_REFERENCE field gets a non-null list whenever
                    // the key is present, but its references stay null when the key is missing
                    // altogether.
                    globalRefItems =
                        nextArrayList {
                            readGlobalRefItem(this)
                        } ?: ArrayList()
                }

                // REFERENCE_TO_LIST reuses the co_id, view_id, display_format and qualifier
                // suffixes of REFERENCE under its own prefix, so the two types keep separate
                // values even within one object.
                CFType.REFERENCE_TO_LIST.name + "co_id" -> {
                    rtlCoId = nextIntOrDefault()
                }

                CFType.REFERENCE_TO_LIST.name + "view_id" -> {
                    rtlViewId = nextIntOrDefault()
                }

                CFType.REFERENCE_TO_LIST.name + "view_name" -> {
                    rtlViewName = nextStringOrNull()
                }

                CFType.REFERENCE_TO_LIST.name + "display_format" -> {
                    rtlDisplayFormat = nextStringOrNull()
                }

                CFType.REFERENCE_TO_LIST.name + "qualifier" -> {
                    rtlQualifier = nextStringOrNull()
                }

                else -> {
                    // Unknown keys are skipped whole, including prefixed keys built from a type
                    // name that has no branch above.
                    skipValue()
                    logger.toDebug("Skip unknown resource property $nextName")
                }
            }
        }
        endObject()

        // A null type, which includes a string that matched no CFType constant, falls to the else
        // branch and yields CFUnknown. That field still gets the common properties set below.
        val field: CField = when (type) {
            CFType.ENUM -> {
                val f = CFArray()
                f.subtype = arraySubtype
                f.options = arrayOptions
                f.multiselect = arrayMultiselect
                f
            }

            CFType.TEXT -> {
                val f = CFText()
                f.maxLength = textMaxLength
                f.isSignature = textIsSignature
                f.isBarcode = textIsBarcode
                f.isGeoSearch = textIsGeoSearch
                f.geoSearchResult = textGeoResult
                f
            }

            CFType.BOOLEAN -> {
                val f = CFBoolean()
                f.displayType = boolDisplayType
                f
            }

            CFType.CONNECTOR_GRAPH -> {
                val f = CFConnectorGraph()
                f.connectorType = connectorType
                f
            }

            CFType.DATETIME -> {
                val f = CFDateTime()
                f.isOnlyDate = dateOnlyDate
                f
            }

            CFType.FILE -> {
                val f = CFFile()
                f.isAutoDeleteFile = fileAutoDelete
                f
            }

            CFType.FLOAT -> {
                val f = CFFloat()
                f.subType = floatSubType
                // apply runs only for a non-null bound, so a missing min or max leaves the
                // CFFloat's own value in place instead of overwriting it.
                floatMin?.apply {
                    f.minValue = this
                }
                floatMax?.apply {
                    f.maxValue = this
                }
                f
            }

            CFType.INTEGER -> {
                val f = CFInteger()
                f.subType = intSubType
                // Integer bounds follow the same rule: only bounds present in the JSON overwrite
                // CFInteger's own values.
                intMin?.apply {
                    f.minValue = this
                }
                intMax?.apply {
                    f.maxValue = this
                }
                f
            }

            CFType.REFERENCE -> {
                val f = CFReference()
                // The target object id and view id are set together through setIDs, not as two
                // separate properties.
                f.setIDs(refCoId, refViewId)
                f.syncViewID = refSyncViewId
                f.displayFormat = refDisplayFormat
                f.qualifier = refQualifier
                f
            }

            CFType.GLOBAL_REFERENCE -> {
                val f = CFGlobalReference()
                f.references = globalRefItems
                f
            }

            CFType.REFERENCE_TO_LIST -> {
                val f = CFReferenceToList()
                f.coID = rtlCoId
                f.viewID = rtlViewId
                f.viewName = rtlViewName
                f.displayFormat = rtlDisplayFormat
                f.qualifier = rtlQualifier
                f
            }

            // These types have no type-specific keys above, so a bare instance is built and only
            // the common properties below apply to them.
            CFType.JOURNAL -> CFJournal()
            CFType.PRIMARY_KEY -> CFPrimaryKey()
            CFType.CONDITION -> CFCondition()
            CFType.AUTONUMBER -> CFAutonumber()
            CFType.DATA_TEMPLATE -> CFDataTemplate()
            CFType.GEOJSON -> CFGeoJson()
            CFType.GEO_GEOMETRY -> CFGeoGeometry()
            CFType.GEO_POINT -> CFGeoPoint()
            CFType.GEO_LINE_STRING -> CFGeoLineString()
            CFType.GEO_POLYGON -> CFGeoPolygon()
            CFType.DATA_VISUAL -> CFDataVisual()
            CFType.FORMATTED_TEXT -> CFFormattedText()
            CFType.SIGNATURE -> CFSignature()
            CFType.COLOR -> CFColor()
            CFType.FA_ICON -> CFFAIcon()
            else -> CFUnknown()
        }
        // The common properties are applied after the subclass is chosen. Every CField returned
        // here, CFUnknown included, therefore carries the id, name, flags, scripts and id lists
        // whatever its type.
        field.id = id
        field.name = name
        field.alias = alias
        field.defaultValue = defaultValue
        field.requiredScript = requiredScript
        field.readOnlyScript = readOnlyScript
        field.hiddenScript = hiddenScript
        field.cellEditScript = cellEditScript
        field.isMandatory = isMandatory
        field.isLock = isLock
        field.isHide = isHide
        field.defaultValueScript = defaultValueScript
        field.isComment = isComment
        field.isPhoto = isPhoto
        field.isAutoDeletePhoto = isAutoDeletePhoto
        field.isVideo = isVideo
        field.isAudit = isAudit
        field.hint = hint
        field.isSystem = isSystem
        field.fieldOptions = fieldOptions
        field.dependentFrom = dependentFrom
        field.actionIds = actionIds

        return field
    }



    /**
     * Builds one option of an ENUM field and recurses through "body" for nested options. The
     * values are collected into locals, and the item is built only after endObject, so "value",
     * "name" and "body" may come in any order.
     */
    private fun readArrayItem(reader: JsonReader): CFArrayItem? {
        var item: CFArrayItem? = null
        var body: ArrayList<CFArrayItem>? = null
        var name: String? = null
        var valueStr: String? = null
        var valueInt: Int? = null

        // Array item can be NULL
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return item
        }
        reader.beginObject()

        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "value" -> {
                    // The token type decides the item class: a string yields CFArrayItemString and
                    // a number yields CFArrayItemInteger. A null is consumed, and a boolean,
                    // object or array is skipped, leaving both values unset in either case.
                    when (reader.peek()) {
                        JsonToken.STRING -> valueStr = reader.nextStringOrNull()
                        // A number is read through nextIntOrDefault, so the option value is kept
                        // as an Int.
                        JsonToken.NUMBER -> valueInt = reader.nextIntOrDefault()
                        JsonToken.NULL -> reader.nextNull()
                        else -> reader.skipValue()
                    }
                }
                "name" -> name = reader.nextStringOrNull()
                "body" -> {
                    // A null body stays null, which is distinct from [], which gives an empty
                    // list.
                    if (reader.peek() == JsonToken.NULL) {
                        body = null
                        reader.nextNull()
                    } else {
                        body = ArrayList()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // The recursion handles options nested to any depth, and each call
                            // consumes exactly one element of the body array; options without a
                            // usable value are left out.
                            val subItem = readArrayItem(reader)
                            if (subItem != null) {
                                body.add(subItem)
                            }
                        }
                        reader.endArray()
                    }
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()

        // Return item
        if (valueStr != null) {
            // The string value is checked first, so it wins when a duplicate "value" key has set
            // both a string and a number.
            item = CFArrayItemString(valueStr, name).apply {
                this.body = body
            }
        } else if (valueInt != null) {
            item = CFArrayItemInteger(valueInt, name).apply {
                this.body = body
            }
        }
        // Returns null when no usable value was read, for example for {"name":"x"} or
        // {"value":true}. Such an item is dropped by the body loop above, and any nested body it
        // carried is lost with it.
        return item
    }

    private fun readGlobalRefItem(reader: JsonReader): CFGlobalReferenceItem? {

        // A missing co_id or view_id stays 0 and is passed to the CFGlobalReferenceItem
        // constructor as is. filter and displayFormat are applied after construction.
        var coId = 0
        var viewId = 0
        var displayFormat: String? = null
        var filter: String? = null
        // If the global reference is NULL
        if (reader.peek() == JsonToken.NULL) {
            // Consume JSON
            reader.nextNull()
            // Skip
            return null
        }
        reader.beginObject()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "co_id" -> coId = reader.nextIntOrDefault()
                "view_id" -> viewId = reader.nextIntOrDefault()
                "display_format" -> displayFormat = reader.nextStringOrNull()
                "filter" -> filter = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()
        // The constructor takes the two ids, and the two optional strings are set through apply,
        // where null simply stays null.
        return CFGlobalReferenceItem(coId, viewId).apply {
            this.filter = filter
            this.displayFormat = displayFormat
        }
    }

    private fun readView(reader: JsonReader): CustomView? {
        // If the view is NULL
        if (reader.peek() == JsonToken.NULL) {
            // Consume JSON
            reader.nextNull()
            // Skip
            return null
        }

        // childViews is set to an empty list up front because no key in this reader fills it, so
        // the returned view always has a non-null child list.
        var view = CustomView()
        // Initialize child views
        view.childViews = ArrayList(0)

        reader.beginObject()
        // The nested "layout" and "filter" values are parsed by the same readers as the top-level
        // layouts and filters lists, so they follow the same null and unknown-key rules.
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "id" -> view.id = reader.nextIntOrDefault()
                "name" -> view.name = reader.nextStringOrNull()
                "alias" -> view.alias = reader.nextStringOrNull()
                "type" -> view.type = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val typeName = reader.nextString()
                    // Same matching rule as readEnumOrNull, written out for CustomViewType.
                    // firstOrNull picks the first constant whose @SerializedName value or name
                    // equals the string, and an empty or unmatched string gives null.
                    if (typeName.isEmpty()) null else CustomViewType::class.java.enumConstants.firstOrNull { constant ->
                        CustomViewType::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == typeName || constant.name == typeName
                    }
                }
                "order" -> view.order = reader.nextIntOrDefault()
                "isShowActionsOnGrid" -> view.isShowActionsOnGrid = reader.nextBoolOrDefault()
                "layout" -> view.layout = readLayout(reader)
                "filter" -> view.filter = readFilter(reader)
                "visibilityRule" -> view.visibilityRule = reader.nextStringOrNull()
                "isVisible" -> view.isVisible = reader.nextBoolOrDefault()
                "conditionScript" -> view.conditionScript = reader.nextStringOrNull()
                "searchOnMap" -> view.searchOnMap = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val searchName = reader.nextString()
                    // The same inline matching is used for SearchOnMap; a null, empty or unknown
                    // string leaves searchOnMap null.
                    if (searchName.isEmpty()) null else SearchOnMap::class.java.enumConstants.firstOrNull { constant ->
                        SearchOnMap::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == searchName || constant.name == searchName
                    }
                }
                "showQuickLegend" -> view.showQuickLegend = reader.nextBoolOrDefault()
                "appearance" -> view.appearance = reader.nextIntOrDefault()
                "editable" -> view.editable = reader.nextBoolOrDefault()
                "cellEditCondition" -> view.cellEditCondition = reader.nextStringOrNull()
                "canOpenForm" -> view.canOpenForm = reader.nextBoolOrDefault()
                "displayEditIcon" -> view.displayEditIcon = reader.nextBoolOrDefault()
                "reportAlias" -> view.reportAlias = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()

        return view
    }

    private fun readAction(reader: JsonReader): CustomAction? {
        // If the action is NULL
        if (reader.peek() == JsonToken.NULL) {
            // Consume JSON
            reader.nextNull()
            // Skip this action
            return null
        }

        // The action is filled property by property as keys arrive; any key absent from the object
        // leaves CustomAction's own default.
        var action = CustomAction()

        reader.beginObject()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "id" -> action.id = reader.nextIntOrDefault()
                "name" -> action.name = reader.nextStringOrNull()
                "alias" -> action.alias = reader.nextStringOrNull()
                "client_hot_button" -> action.isHotButton = reader.nextBoolOrDefault()
                "hot_button_options" -> action.hotButtonOptions = readHotButtonOptions(reader)
                "order" -> action.order = reader.nextIntOrDefault()
                "script" -> action.script = reader.nextStringOrNull()
                "condition" -> action.condition = reader.nextStringOrNull()
                "type" -> action.type = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val typeName = reader.nextString()
                    // The action type is matched inline the same way as in readEnumOrNull, and an
                    // unknown type string leaves action.type null.
                    if (typeName.isEmpty()) null else CustomActionType::class.java.enumConstants.firstOrNull { constant ->
                        CustomActionType::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == typeName || constant.name == typeName
                    }
                }
                "icon" -> action.icon = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val iconName = reader.nextString()
                    // A null, empty or unknown icon here leaves action.icon null, whereas the hot
                    // button icon in readHotButtonOptions falls back to CustomActionIcon.TAG.
                    if (iconName.isEmpty()) null else CustomActionIcon::class.java.enumConstants.firstOrNull { constant ->
                        CustomActionIcon::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == iconName || constant.name == iconName
                    }
                }
                "client_only" -> action.clientOnly = reader.nextBoolOrDefault()
                "mobile_client_script" -> action.mobileClientScript = reader.nextStringOrNull()
                "portal_script" -> action.portalScript = reader.nextStringOrNull()
                "response_script" -> action.responseScript = reader.nextStringOrNull()
                "view_mode" -> action.viewMode = readActionViewMode(reader)
                "view_type" -> action.viewType = readActionViewType(reader)
                "field_ids" -> {
                    // fieldIds stays null for a JSON null and becomes an empty list for [], so the
                    // two cases remain distinguishable on the action. Every element is read
                    // through nextIntOrDefault, and none are dropped.
                    var fieldIds: ArrayList<Int>? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        fieldIds = ArrayList()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            fieldIds.add(reader.nextIntOrDefault())
                        }
                        reader.endArray()
                    }
                    // The assignment runs in both branches, so a JSON null overwrites any field
                    // ids set by an earlier duplicate key.
                    action.fieldIds = fieldIds
                }
                "options" -> {
                    // Options are a nested object that readActionOptions parses; it in turn hands
                    // "mc" on to readActionMCOptions.
                    action.options = readActionOptions(reader)
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()

        return action
    }



    // ==========================================
    // レイアウト・フィルター・権限群
    // ==========================================

    private fun readLayout(reader: JsonReader): CustomLayout? {
        // Reads one layout, whether it comes from the top-level layouts list or is nested in a
        // view. In the JSON, "grid" holds the cells and "sort" holds the content sort.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val layout = CustomLayout()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> layout.id = reader.nextIntOrDefault()
                "name" -> layout.name = reader.nextStringOrNull()
                "grid" -> layout.cells = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Null cells are dropped from the list
                    val cells = ArrayList<LayoutCell>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val cell = readLayoutCell(reader)
                        if (cell != null) {
                            cells.add(cell)
                        }
                    }
                    reader.endArray()
                    cells
                }
                "sort" -> layout.contentSort = readSortCondition(reader)
                "is_grouped" -> layout.isGrouped = reader.nextBoolOrDefault()
                "group_by" -> layout.groupBy = reader.nextIntOrDefault()
                "grid_width" -> layout.gridWidth = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return layout
    }

    private fun readLayoutCell(reader: JsonReader): LayoutCell? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // A cell's "field" is parsed by readUnknownField, so the cell holds only the id of its
        // field, not the field's type or settings.
        val cell = LayoutCell()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "field" -> cell.field = readUnknownField(reader)
                "type" -> cell.type = reader.nextEnumOrNull<LayoutCellVisibilityType>()
                "display_name" -> cell.displayName = reader.nextStringOrNull()
                "show_name" -> cell.showName = reader.nextBoolOrDefault()
                "show_placeholder" -> cell.showPlaceholder = reader.nextBoolOrDefault()
                "placeholder" -> cell.placeholder = reader.nextStringOrNull()
                "style" -> cell.style = readStyle(reader)
                "position" -> cell.position = readPosition(reader)
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return cell
    }

    private fun readStyle(reader: JsonReader): Style? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val style = Style()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "align" -> style.align = reader.nextEnumOrNull<Align>()
                "bold" -> style.bold = reader.nextBoolOrDefault()
                "color" -> style.color = reader.nextStringOrNull()
                "italic" -> style.italic = reader.nextBoolOrDefault()
                "font_size" -> style.size = reader.nextEnumOrNull<FontSize>()
                "wrap" -> style.wrap = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return style
    }

    /**
     * Position keys are abbreviated in the JSON: "col" maps to column and "colspan" to colSpan.
     * Missing keys leave Position's defaults.
     */
    private fun readPosition(reader: JsonReader): Position? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val position = Position()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "col" -> position.column = reader.nextIntOrDefault()
                "row" -> position.row = reader.nextIntOrDefault()
                "width" -> position.width = reader.nextIntOrDefault()
                "colspan" -> position.colSpan = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return position
    }

    private fun readSortCondition(reader: JsonReader): SortCondition? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // In a sort condition, "order" holds the direction as a LayoutSortOrder string, not a
        // numeric position.
        val condition = SortCondition()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "field" -> condition.field = readBaseField(reader)
                "order" -> condition.direction = reader.nextEnumOrNull<LayoutSortOrder>()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return condition
    }

    // Only the "id" property of the field object is kept
    private fun readUnknownField(reader: JsonReader): CField? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // A CFUnknown is built whatever the field's real type, with only its id filled in.
        val field = CFUnknown()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> field.id = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        // endObject expects every property to be consumed, so the loop above reads them all and
        // keeps only "id".
        reader.endObject()
        return field
    }

    // Only the "id" property of the field object is kept
    private fun readBaseField(reader: JsonReader): CFBase? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Works like readUnknownField but returns a plain CFBase, the type used by sort
        // conditions, form field lists and the appearance start and end fields.
        val field = CFBase()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> field.id = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        // Every property is consumed here as in readUnknownField.
        reader.endObject()
        return field
    }

    private fun readPermission(reader: JsonReader): CustomPermission? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Only id, action and rule are taken. The action string is matched against
        // PermissionAction by nextEnumOrNull, and the rule stays a raw string.
        val permission = CustomPermission()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> permission.id = reader.nextIntOrDefault()
                "action" -> permission.action = reader.nextEnumOrNull<PermissionAction>()
                "rule" -> permission.rule = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return permission
    }

    private fun readFilter(reader: JsonReader): CustomFilter? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // A filter keeps only its id, name and condition string, and the same reader serves both
        // the top-level filters list and the filter nested in a view.
        val filter = CustomFilter()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> filter.id = reader.nextIntOrDefault()
                "name" -> filter.name = reader.nextStringOrNull()
                "condition" -> filter.condition = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return filter
    }

    // Matches a JSON string against the enum constants by their @SerializedName value or constant name;
    // null, empty or unmatched strings give null.
    private inline fun <reified T : Enum<T>> JsonReader.nextEnumOrNull(): T? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val name = nextString()
        if (name.isEmpty()) {
            return null
        }
        // reified T lets the enum class come from the call site's expected type, so
        // appearance.type = reader.nextEnumOrNull() picks its enum from the property without
        // naming it.
        val enumClass = T::class.java
        // This loop is the same as the one in readEnumOrNull. A change to the matching rule has to
        // be made there too, and in the inline copies in readView, readAction, readUIRule,
        // readEmbeddedView, readHotButtonOptions and readActionMCOptions.
        for (constant in enumClass.enumConstants) {
            val field: Field = enumClass.getField(constant.name)
            val serializedName = field.getAnnotation(SerializedName::class.java)?.value
            if (serializedName == name || constant.name == name) {
                return constant
            }
        }
        return null
    }


    /**
     * In a UI rule, the JSON key "event" fills the rule's action property with a UIEvent; the
     * other keys map by name.
     */
    private fun JsonReader.readUIRule(): CustomUIRule? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val rule = CustomUIRule()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "id" -> rule.id = nextIntOrDefault()

                "event" -> rule.action = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    // nextString is reached only after the null check, because it throws on a null
                    // token.
                    val value: String = nextString()
                    if (value.isEmpty()) {
                        null
                    } else {
                        // A constant matches by its @SerializedName value or by its own name
                        UIEvent::class.java.enumConstants.firstOrNull { event ->
                            val serializedName = UIEvent::class.java.getField(event.name)
                                .getAnnotation(SerializedName::class.java)?.value
                            serializedName == value || event.name == value
                        }
                    }
                }

                "script" -> rule.script = nextStringOrNull()

                "name" -> rule.name = nextStringOrNull()

                "order" -> rule.order = nextIntOrDefault()

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return rule
    }

    private fun JsonReader.readForm(): CustomForm? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        // Forms mix two parsing styles. Fields, tabs and the data visual are read token by token,
        // while flexible, related and reference_to_list items are each handed to
        // Converter.fromJSON, which reads one object from the same reader.
        val form = CustomForm()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "id" -> form.id = nextIntOrDefault()

                "name" -> form.name = nextStringOrNull()

                "hash" -> form.hash = nextStringOrNull()

                "condition" -> form.condition = nextStringOrNull()

                "read_only" -> form.readOnly = nextBoolOrDefault()

                "order" -> form.order = nextIntOrDefault()

                "show_progress" -> form.showProgress = nextBoolOrDefault()

                "fields" -> form.fields = if (peek() == JsonToken.NULL) {
                    // Form fields are reduced to their ids through readBaseField, and null entries
                    // are dropped.
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CFBase>()
                    beginArray()
                    while (hasNext()) {
                        val item = readBaseField(this)
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "flexible" -> form.flexibleList = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFlexibleItem>()
                    beginArray()
                    while (hasNext()) {
                        val item: CustomFlexibleItem? = if (peek() == JsonToken.NULL) {
                            nextNull()
                            null
                        } else {
                            // A failed conversion is logged at error level and the item is
                            // dropped, so one bad entry does not abort the whole backup read.
                            try {
                                Converter.fromJSON(CustomFlexibleItem::class.java, this)
                            } catch (e: Exception) {
                                // The error goes through the logger of CustomObjectBackupReader,
                                // not this class's logger, and the message names nextJsonOrNull.
                                LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
                                    .toError("nextJsonOrNull error: " + e.message)
                                null
                            }
                        }
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "related" -> form.relatedList = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomRelatedItem>()
                    beginArray()
                    while (hasNext()) {
                        val item: CustomRelatedItem? = if (peek() == JsonToken.NULL) {
                            nextNull()
                            null
                        } else {
                            try {
                                Converter.fromJSON(CustomRelatedItem::class.java, this)
                            } catch (e: Exception) {
                                LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
                                    .toError("nextJsonOrNull error: " + e.message)
                                null
                            }
                        }
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "reference_to_list" -> form.referenceToList = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<ReferenceToListFormItem>()
                    beginArray()
                    while (hasNext()) {
                        val item: ReferenceToListFormItem? = if (peek() == JsonToken.NULL) {
                            nextNull()
                            null
                        } else {
                            try {
                                Converter.fromJSON(ReferenceToListFormItem::class.java, this)
                            } catch (e: Exception) {
                                LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
                                    .toError("nextJsonOrNull error: " + e.message)
                                null
                            }
                        }
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "visualization" -> form.tabs = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFormTab>()
                    beginArray()
                    while (hasNext()) {
                        // The JSON key "visualization" holds the form's tabs. Each tab is read by
                        // readFormTab, and null tabs are dropped.
                        val item = readFormTab()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "data_visual" -> form.dataVisual = readDataVisual(this)

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return form
    }

    private fun JsonReader.readFormTab(): CustomFormTab? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val tab = CustomFormTab()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "title" -> tab.title = nextStringOrNull()

                "columns" -> tab.columns = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFormColumn>()
                    beginArray()
                    while (hasNext()) {
                        // Each column is read by readFormColumn, which can itself hold further
                        // columns.
                        val item = readFormColumn()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return tab
    }

    private fun JsonReader.readFormColumn(): CustomFormColumn? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val column = CustomFormColumn()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "title" -> column.title = nextStringOrNull()

                "show_labels" -> column.showLabels = nextBoolOrDefault()

                "visible" -> column.visible = nextBoolOrDefault()

                "fields" -> {
                    // Null entries inside the array are dropped by readColumnField's null check,
                    // so only real fields reach the list.
                    val fields = if (peek() == JsonToken.NULL) {
                        nextNull()
                        null
                    } else {
                        val list = ArrayList<ColumnField>()
                        beginArray()
                        while (hasNext()) {
                            val item = readColumnField(this)
                            if (item != null) {
                                list.add(item)
                            }
                        }
                        endArray()
                        list
                    }
                    // A null fields array becomes an empty list, so column.fields is non-null
                    // whenever the key is present.
                    column.fields = fields ?: ArrayList()
                }

                "embedded_view" -> column.embeddedView = readEmbeddedView(this)

                "rtl_def" -> column.referenceToListDefinitions = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<ReferenceToListDefinition>()
                    beginArray()
                    while (hasNext()) {
                        val item = readRTLDefinition(this)
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "columns" -> column.subcolumns = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFormColumn>()
                    beginArray()
                    while (hasNext()) {
                        // Sub-columns recurse into readFormColumn with no depth limit; nesting is
                        // bounded only by the JSON itself.
                        val item = readFormColumn()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "appearance" -> column.formAppearance = readFormAppearance()

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return column
    }

    private fun JsonReader.readFormAppearance(): FormAppearance? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val appearance = FormAppearance()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "specifiedFieldStyle" -> {
                    // Only specifiedFieldStyle is read from a column appearance; other keys are
                    // skipped.
                    appearance.specifiedFieldStyle = readFieldStyle()
                }

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return appearance
    }

    /**
     * Colours and alignment are kept as raw strings here, unlike Style in layouts, where align is
     * an Align enum.
     */
    private fun JsonReader.readFieldStyle(): FieldStyle? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val fieldStyle = FieldStyle()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "bgColor" -> {
                    fieldStyle.bgColor = nextStringOrNull()
                }

                "color" -> {
                    fieldStyle.color = nextStringOrNull()
                }

                "align" -> {
                    fieldStyle.align = nextStringOrNull()
                }

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return fieldStyle
    }


    /**
     * A column field is identified by its alias, not by a numeric id as the form's own field list
     * is.
     */
    private fun readColumnField(reader: JsonReader): ColumnField? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val field = ColumnField()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "alias" -> field.alias = reader.nextStringOrNull()
                "display" -> field.display = reader.nextStringOrNull()
                "placeholder" -> field.placeholder = reader.nextStringOrNull()
                "rows" -> field.rows = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return field
    }

    private fun readEmbeddedView(reader: JsonReader): EmbeddedView? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // type starts as UNKNOWN and is replaced only by a matched constant, so a null, empty or
        // unmatched string gives UNKNOWN, never null. Values are gathered first because
        // EmbeddedView is built through its constructor after endObject.
        var type: EmbeddedViewType = EmbeddedViewType.UNKNOWN
        var model: Int? = null
        var view: Int? = null
        var link: String? = null
        var pageAttributesToPass: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "type" -> {
                    var value: EmbeddedViewType? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val enumName: String = reader.nextString()
                        if (enumName.isNotEmpty()) {
                            // Match either the @SerializedName value or the constant name
                            val enumClass = EmbeddedViewType::class.java
                            for (constant in enumClass.enumConstants) {
                                val serializedName = enumClass.getField(constant.name)
                                    .getAnnotation(SerializedName::class.java)?.value
                                if (serializedName == enumName || constant.name == enumName) {
                                    value = constant
                                    break
                                }
                            }
                        }
                    }
                    type = value ?: EmbeddedViewType.UNKNOWN
                }
                "model" -> model = reader.nextIntOrDefault()
                "view" -> view = reader.nextIntOrDefault()
                "link" -> link = reader.nextStringOrNull()
                "page_attributes_to_pass" -> pageAttributesToPass = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        // model and view stay null when their keys are absent and are passed that way to the
        // constructor.
        return EmbeddedView(
            type,
            model,
            view,
            link,
            pageAttributesToPass
        )
    }

    /**
     * All three properties, order included, are read as strings.
     */
    private fun readRTLDefinition(reader: JsonReader): ReferenceToListDefinition? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val rtl = ReferenceToListDefinition()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "alias" -> rtl.alias = reader.nextStringOrNull()
                "column" -> rtl.column = reader.nextStringOrNull()
                "order" -> rtl.order = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return rtl
    }

    private fun readDataVisual(reader: JsonReader): DataVisualItem? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val dataVisual = DataVisualItem()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "model" -> dataVisual.model = reader.nextIntOrDefault()
                "tree" -> {
                    // tree stays null for a JSON null and is empty for []. Each entry is a node
                    // read by readVisualTree.
                    var list: ArrayList<VisualTree>? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val items = ArrayList<VisualTree>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Null entries are dropped from the list
                            val item = readVisualTree(reader)
                            if (item != null) {
                                items.add(item)
                            }
                        }
                        reader.endArray()
                        list = items
                    }
                    dataVisual.tree = list
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return dataVisual
    }

    /**
     * "p" and "f" are the JSON keys for the parent and field ints of a tree node.
     */
    private fun readVisualTree(reader: JsonReader): VisualTree? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val tree = VisualTree()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "p" -> tree.parent = reader.nextIntOrDefault()
                "f" -> tree.field = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return tree
    }

    private fun readHotButtonOptions(reader: JsonReader): CustomActionHotButtonOptions? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val options = CustomActionHotButtonOptions()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "text_color" -> options.textColorHex = reader.nextStringOrNull()
                "icon" -> {
                    // The icon is matched inline against CustomActionIcon by serialized name or
                    // constant name.
                    var value: CustomActionIcon? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val enumName: String = reader.nextString()
                        if (enumName.isNotEmpty()) {
                            // Match either the @SerializedName value or the constant name
                            val enumClass = CustomActionIcon::class.java
                            for (constant in enumClass.enumConstants) {
                                val serializedName = enumClass.getField(constant.name)
                                    .getAnnotation(SerializedName::class.java)?.value
                                if (serializedName == enumName || constant.name == enumName) {
                                    value = constant
                                    break
                                }
                            }
                        }
                    }
                    // A null, empty or unknown icon falls back to CustomActionIcon.TAG here, so
                    // icon is never null once the key appears. A missing key leaves the options'
                    // own default.
                    options.icon = value ?: CustomActionIcon.TAG
                }
                "bold" -> options.isBold = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return options
    }

    private fun readActionViewMode(reader: JsonReader): CustomActionViewMode? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        // Each flag maps to one JSON key, and absent keys leave CustomActionViewMode's defaults.
        val viewMode = CustomActionViewMode()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "rtl" -> viewMode.rtl = reader.nextBoolOrDefault()
                "main_view" -> viewMode.mainView = reader.nextBoolOrDefault()
                "related_view" -> viewMode.relatedView = reader.nextBoolOrDefault()
                "embedded_view" -> viewMode.embeddedView = reader.nextBoolOrDefault()
                "attachment_view" -> viewMode.attachmentView = reader.nextBoolOrDefault()
                "reference_view" -> viewMode.referenceView = reader.nextBoolOrDefault()
                "global_reference_view" -> viewMode.globalReferenceView = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return viewMode
    }

    private fun readActionViewType(reader: JsonReader): CustomActionViewType? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        // Each flag says whether the action applies to one kind of view; absent keys leave
        // CustomActionViewType's defaults.
        val viewType = CustomActionViewType()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "grid" -> viewType.grid = reader.nextBoolOrDefault()
                "map" -> viewType.map = reader.nextBoolOrDefault()
                "card" -> viewType.card = reader.nextBoolOrDefault()
                "calendar" -> viewType.calendar = reader.nextBoolOrDefault()
                "chart" -> viewType.chart = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return viewType
    }

    private fun readActionOptions(reader: JsonReader): CustomActionOptions? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        // "mc" is a nested object read by readActionMCOptions, while field_related stays a raw
        // string.
        val options = CustomActionOptions()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "mc" -> options.mc = readActionMCOptions(reader)
                "field_related" -> options.fieldRelated = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return options
    }

    private fun readActionMCOptions(reader: JsonReader): CustomActionMCOptions? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val options = CustomActionMCOptions()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "exec" -> {
                    var value: MCExec? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val enumName: String = reader.nextString()
                        if (enumName.isNotEmpty()) {
                            // Match either the @SerializedName value or the constant name
                            val enumClass = MCExec::class.java
                            for (constant in enumClass.enumConstants) {
                                val serializedName = enumClass.getField(constant.name)
                                    .getAnnotation(SerializedName::class.java)?.value
                                if (serializedName == enumName || constant.name == enumName) {
                                    value = constant
                                    break
                                }
                            }
                        }
                    }
                    // exec falls back to MCExec.OFF for a null, empty or unknown string, so it is
                    // never null once the key appears.
                    options.exec = value ?: MCExec.OFF
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return options
    }


    // ----------------------
    // Appearance
    // ----------------------

    private fun readAppearance(reader: JsonReader): Appearance? {
        // nextNull returns Unit, so let { null } consumes the null token and returns null in one
        // expression, the same as the two-step form used elsewhere.
        if (reader.peek() == JsonToken.NULL) return reader.nextNull().let { null }
        val appearance = Appearance()

        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()

            // type and pinIcon call nextEnumOrNull without a type argument; the enum class is
            // inferred from the property they are assigned to. rules, markRules and
            // backgroundColorRules all use readAppearanceRule, while textRules uses
            // readAppearanceTextRule.
            when (name) {
                "id" -> appearance.id = reader.nextIntOrDefault()
                "type" -> appearance.type = reader.nextEnumOrNull()
                "name" -> appearance.name = reader.nextStringOrNull()
                "color" -> appearance.color = reader.nextStringOrNull()
                "pinIcon" -> appearance.pinIcon = reader.nextEnumOrNull()
                "rules" -> appearance.rules = reader.nextArrayList { readAppearanceRule(reader) }
                "showSites" -> appearance.showSites = reader.nextBoolOrDefault()
                "showUsers" -> appearance.showUsers = reader.nextBoolOrDefault()
                "startAtField" -> appearance.startAtField = readBaseField(reader)
                "endAtField" -> appearance.endAtField = readBaseField(reader)
                "accessFields" -> appearance.accessFields = reader.nextStringOrNull()
                "amPmGrouping" -> appearance.amPmGrouping = reader.nextBoolOrDefault()
                "summaryLoad" -> appearance.summaryLoad = reader.nextBoolOrDefault()
                "showCapacity" -> appearance.showCapacity = reader.nextBoolOrDefault()
                "appearanceResource" -> appearance.appearanceResource = readAppearanceResource(reader)
                "duration" -> appearance.duration = readAppearanceDuration(reader)
                "script" -> appearance.script = reader.nextStringOrNull()
                "textRules" -> appearance.textRules = reader.nextArrayList { readAppearanceTextRule(reader) }
                "markRules" -> appearance.markRules = reader.nextArrayList { readAppearanceRule(reader) }
                "backgroundColorRules" -> appearance.backgroundColorRules = reader.nextArrayList { readAppearanceRule(reader) }
                "defaultMarkColor" -> appearance.defaultMarkColor = reader.nextStringOrNull()
                "defaultBackgroundColor" -> appearance.defaultBackgroundColor = reader.nextStringOrNull()
                "options" -> appearance.options = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }

        reader.endObject()
        return appearance
    }

    private fun readAppearanceRule(reader: JsonReader): AppearanceRule? {
        if (reader.peek() == JsonToken.NULL) return reader.nextNull().let { null }

        // One AppearanceRule shape serves rules, markRules and backgroundColorRules. Its keys are
        // snake_case while the Appearance keys above are camelCase, and each spelling must match
        // the JSON exactly.
        val object_ = AppearanceRule()

        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()

            when (name) {
                "id" -> object_.id = reader.nextIntOrDefault()
                "filter" -> object_.filter = reader.nextStringOrNull()
                "name_on_legend" -> object_.nameOnLegend = reader.nextStringOrNull()
                "color" -> object_.color = reader.nextStringOrNull()
                "pin_icon" -> object_.pinIcon = reader.nextEnumOrNull()
                "text_color" -> object_.textColor = reader.nextStringOrNull()
                "bg_color" -> object_.bgColor = reader.nextStringOrNull()
                "bold" -> object_.bold = reader.nextBoolOrDefault()
                "italic" -> object_.italic = reader.nextBoolOrDefault()
                "line_through" -> object_.lineThrough = reader.nextBoolOrDefault()
                "transformation" -> object_.transformation = reader.nextEnumOrNull<Transformation>()
                "apply_to" -> object_.applyTo = reader.nextEnumOrNull<RuleApplyTo>()
                "field" -> object_.field = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }

        reader.endObject()
        return object_
    }



	// Reads a JSON array into a list, dropping null items; a JSON null yields null.
	private inline fun <T> nextArrayList(reader: JsonReader, readItem: (JsonReader) -> T?): ArrayList<T>? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val list = ArrayList<T>()
		reader.beginArray()
		while (reader.hasNext()) {
			// let adds only non-null results, so a callback returning null for a JSON null or an
			// unusable element shortens the list instead of leaving a gap.
			readItem(reader)?.let { list.add(it) }
		}
		reader.endArray()
		return list
	}

	// Reads the next value through the JSON converter; a JSON null or a failed conversion yields null.
	private fun <T> nextJsonOrNull(reader: JsonReader, type: Class<T>): T? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// Converter.fromJSON reads the value from the same reader, so on success the cursor ends
		// just after it; the result is whatever the converter produces for the given class.
		return try {
			Converter.fromJSON(type, reader)
		} catch (e: Exception) {
			// The error is logged at error level through the logger of CustomObjectBackupReader,
			// and the exception is not rethrown.
			val errorLogger: Logger = LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
			errorLogger.toError("nextJsonOrNull error: " + e.message)
			null
		}
	}

	/**
	 * Unlike AppearanceRule, a text rule keeps its alignment and row text as raw strings.
	 */
	private fun readAppearanceTextRule(reader: JsonReader): AppearanceTextRule? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val rule = AppearanceTextRule()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> rule.id = reader.nextIntOrDefault()
				"text_color" -> rule.textColor = reader.nextStringOrNull()
				"text_align" -> rule.textAlign = reader.nextStringOrNull()
				"bold" -> rule.bold = reader.nextBoolOrDefault()
				"italic" -> rule.italic = reader.nextBoolOrDefault()
				"row_text" -> rule.rowText = reader.nextStringOrNull()
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return rule
	}

	private fun readAppearanceResource(reader: JsonReader): AppearanceResource? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// field_ids are read as Longs and packed into a LongArray. A JSON null leaves fieldIds
		// null, and [] gives an empty array.
		val resource = AppearanceResource()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"name" -> resource.name = reader.nextStringOrNull()
				"field_ids" -> resource.fieldIds =
					nextArrayList(reader) { it.nextLongOrDefault() }?.toLongArray()
				"label_template" -> resource.labelTemplate = reader.nextStringOrNull()
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return resource
	}

	/**
	 * field_id is read as a Long, matching the Long field ids of AppearanceResource.
	 */
	private fun readAppearanceDuration(reader: JsonReader): AppearanceDuration? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val duration = AppearanceDuration()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"name" -> duration.name = reader.nextStringOrNull()
				"value_alias" -> duration.valueAlias = reader.nextStringOrNull()
				"field_id" -> duration.fieldId = reader.nextLongOrDefault()
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return duration
	}

	/**
	 * Second entry point, for the record part of a backup. It fills only instanceViews and journal
	 * of a fresh CoResources, so its result is a separate object from the one readCoMeta returns.
	 * The same positioning rule applies: the reader must sit on the object value or on a null.
	 */
	fun readCoRecords(reader: JsonReader): CustomObjectFull.CoResources? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val resources = CustomObjectFull.CoResources()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"instance_views" -> resources.instanceViews = nextArrayList(reader) { readViewHeader(it) }
				"journal" -> resources.journal = nextArrayList(reader) { readJournalMessage(it) }
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return resources
	}

	/**
	 * "time" and "last_sync" are Long values stored as lastUpdateTime and lastSyncTime, and each
	 * entry in "groups" is read by readViewGroup.
	 */
	private fun readViewHeader(reader: JsonReader): CustomViewHeader? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val viewHeader = CustomViewHeader()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> viewHeader.id = reader.nextIntOrDefault()
				"count" -> viewHeader.count = reader.nextIntOrDefault()
				"time" -> viewHeader.lastUpdateTime = reader.nextLongOrDefault()
				"last_sync" -> viewHeader.lastSyncTime = reader.nextLongOrDefault()
				"groups" -> viewHeader.groups = nextArrayList(reader) { readViewGroup(it) }
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return viewHeader
	}

	private fun readViewGroup(reader: JsonReader): CustomViewGroup? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// The group id is read through the JSON converter as Any, so it keeps whatever type the
		// converter yields. It becomes null when the value is null or the conversion fails.
		val group = CustomViewGroup()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> group.id = nextJsonOrNull(reader, Any::class.java)
				"name" -> group.name = reader.nextStringOrNull()
				"count" -> group.count = reader.nextIntOrDefault()
				"records" -> {
					// A null records array becomes an empty list, which is still passed to
					// addListCustomInstance, so that call happens whenever the key is present.
					val instances: List<CustomInstance> =
						nextArrayList(reader) { readCustomInstance(it) } ?: emptyList()
					group.addListCustomInstance(instances)
				}
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return group
	}

	private fun readCustomInstance(reader: JsonReader): CustomInstance? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// Only id and time come from the JSON, and both stay 0 when their keys are absent.
		var id = 0
		var time = 0L
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> id = reader.nextIntOrDefault()
				"time" -> time = reader.nextLongOrDefault()
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		// The other constructor arguments are fixed, whatever the backup holds: an empty string,
		// 0, an empty list and InstanceStatuses.NOT_DEFINED.
		return CustomInstance("", 0, id, time, emptyList(), InstanceStatuses.NOT_DEFINED)
	}

	private fun readJournalMessage(reader: JsonReader): JournalMessage? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// The date is converted by the JSON converter into a java.util.Date and becomes null if
		// conversion fails. The user is a nested object read by readJournalUser.
		val message = JournalMessage()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"server" -> message.server = reader.nextStringOrNull()
				"text" -> message.text = reader.nextStringOrNull()
				"date" -> message.date = nextJsonOrNull(reader, Date::class.java)
				"user" -> message.user = readJournalUser(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return message
	}

	private fun readJournalUser(reader: JsonReader): User? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// Only id, name and surname are taken from the journal user; everything else on User keeps
		// its defaults.
		val user = User()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> user.id = reader.nextIntOrDefault()
				"name" -> user.name = reader.nextStringOrNull()
				"surname" -> user.surname = reader.nextStringOrNull()
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return user
	}

}
