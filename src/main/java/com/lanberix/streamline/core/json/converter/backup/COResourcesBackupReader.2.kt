package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayItem
import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFAutonumber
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
import com.lanberix.streamline.domain.Logger

/**
 * Turns a backup JSON resource field object into the matching CField subclass. The constructor is
 * internal, so instances come only from within this module.
 */
class COResourcesBackupReader internal constructor() {
    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    /**
     *  Reads single resource field
     *  @return field instance, or null if the value is JSON null
     */
    private fun JsonReader.readField(): CField? {
        // A JSON null is consumed before returning, so the reader stays on the next token and the
        // caller can keep reading the enclosing array or object.
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }

        // These defaults apply when a key is absent. For example, a field without "id" keeps -1,
        // and one without "name" gets an empty name rather than null.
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
        var dependentFrom: List<Int> = emptyList()
        var actionIds: List<Int> = emptyList()

        // Type-specific values are gathered into locals for every type, because "type" may come
        // before or after them in the object. The concrete field is built only after the whole
        // object is read.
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

        var refCoId = 0
        var refViewId = 0
        // Unlike the other id values, which default to 0, the sync view id defaults to -1.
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
        while (hasNext()) {
            val nextName = nextName()
            when (nextName) {
                "id" -> {
                    id = nextIntOrDefault(-1)
                }

                "name" -> {
                    name = nextStringOrNull() ?: ""
                }

                "default" -> {
                    defaultValue = nextStringOrNull()
                }

                "alias" -> {
                    alias = nextStringOrNull()
                }

                "type" -> {
                    type = nextEnumOrNull()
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
                    dependentFrom = nextArrayList {
                        nextIntOrDefault()
                    } ?: emptyList()
                }

                "action_ids" -> {
                    actionIds = nextArrayList {
                        nextIntOrDefault()
                    } ?: emptyList()
                }

                // Keys are prefixed with the enum constant's name, so this branch matches
                // "ENUMsub_type". Several types share suffixes such as "sub_type", "min" and
                // "co_id", and the prefix tells them apart. Because these conditions are computed
                // rather than constant, they are compared in order with string equality.
                CFType.ENUM.name + "sub_type" -> {
                    arraySubtype = nextEnumOrNull()
                }

                CFType.ENUM.name + "options" -> {
                    // If this key is absent, arrayOptions stays null. If the key is present but
                    // the list read yields null, an empty list is stored instead.
                    arrayOptions = nextArrayList {
                        readArrayItem()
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
                    boolDisplayType = nextEnumOrNull()
                }

                CFType.CONNECTOR_GRAPH.name + "sub_type" -> {
                    connectorType = nextEnumOrNull()
                }

                "only_date" -> {
                    dateOnlyDate = nextBoolOrDefault()
                }

                "auto_delete_file" -> {
                    fileAutoDelete = nextBoolOrDefault()
                }

                // For example, CFType.FLOAT.name + "min" is the key "FLOATmin".
                CFType.FLOAT.name + "sub_type" -> {
                    floatSubType = nextEnumOrNull()
                }

                CFType.FLOAT.name + "min" -> {
                    floatMin = nextDoubleOrDefault()
                }

                CFType.FLOAT.name + "max" -> {
                    floatMax = nextDoubleOrDefault()
                }

                CFType.INTEGER.name + "sub_type" -> {
                    intSubType = nextEnumOrNull()
                }

                CFType.INTEGER.name + "min" -> {
                    intMin = nextLongOrDefault()
                }

                CFType.INTEGER.name + "max" -> {
                    intMax = nextLongOrDefault()
                }

                // "REFERENCEco_id" and "REFERENCE_TOLISTco_id"-style keys differ only by prefix.
                // Here the prefix is "REFERENCE", and for the list variant below it is
                // "REFERENCE_TO_LIST".
                CFType.REFERENCE.name + "co_id" -> {
                    refCoId = nextIntOrDefault()
                }

                CFType.REFERENCE.name + "view_id" -> {
                    refViewId = nextIntOrDefault()
                }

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
                    // As with the array options, globalRefItems stays null when "references" is
                    // missing. It becomes an empty ArrayList when the key is present but yields no
                    // list.
                    globalRefItems =
                        nextArrayList {
                            readGlobalRefItem()
                        } ?: ArrayList()
                }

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
                    // The unknown value must be skipped so the reader is positioned at the next
                    // name. Without this, the following nextName() would fail on an unread value.
                    skipValue()
                    logger.toDebug("Skip unknown resource property $nextName")
                }
            }
        }
        // This closes the object opened by beginObject(). It has to be reached before building the
        // field, so the caller resumes right after this object.
        endObject()

        // A missing or unrecognised "type" produces CFUnknown. Only the locals for the chosen type
        // are applied, and the rest are dropped. For example, "max_length" on a BOOLEAN field is
        // read but ignored.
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
                f.signature = textIsSignature
                f.barcode = textIsBarcode
                f.geoSearch = textIsGeoSearch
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
                f.onlyDate = dateOnlyDate
                f
            }

            CFType.FILE -> {
                val f = CFFile()
                f.autoDeleteFile = fileAutoDelete
                f
            }

            CFType.FLOAT -> {
                val f = CFFloat()
                f.subType = floatSubType
                // Bounds are assigned only when they were present in the JSON, so an absent
                // "FLOATmin" or "FLOATmax" leaves CFFloat's own default untouched.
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
                // This follows the same rule as the float bounds: the "INTEGERmin" and
                // "INTEGERmax" bounds override CFInteger's defaults only when present.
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
                // The object id and view id are passed together through setIDs rather than set one
                // by one.
                f.setIDs(refCoId, refViewId)
                f.syncViewID = refSyncViewId
                f.displayFormat = refDisplayFormat
                f.qualifier = refQualifier
                f
            }

            CFType.GLOBAL_REFERENCE -> {
                val f = CFGlobalReference()
                // This may be null when the object had no "references" key.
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
        // Common properties are set after the subtype is chosen, so every field type, including
        // CFUnknown, carries the same base attributes.
        field.id = id
        field.name = name
        field.alias = alias
        field.defaultValue = defaultValue
        field.requiredScript = requiredScript
        field.readOnlyScript = readOnlyScript
        field.hiddenScript = hiddenScript
        field.cellEditScript = cellEditScript
        field.mandatory = isMandatory
        field.lock = isLock
        field.hide = isHide
        field.defaultValueScript = defaultValueScript
        field.comment = isComment
        field.photo = isPhoto
        field.autoDeletePhoto = isAutoDeletePhoto
        field.video = isVideo
        field.audit = isAudit
        field.hint = hint
        field.system = isSystem
        field.fieldOptions = fieldOptions
        // This is never null. A missing key or a null list both leave an empty list.
        field.dependentFrom = dependentFrom
        field.actionIds = actionIds

        return field
    }

}
