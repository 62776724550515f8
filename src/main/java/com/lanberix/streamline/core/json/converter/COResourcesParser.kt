/*
 * Builds a CoResources object from a streaming JSON reader positioned at an object, reading one
 * named member at a time. parse creates a fresh result, parseResources fills it, and parse returns
 * it. Each recognised array member is read element by element through Converter.fromJSON and
 * stored on the result, in most cases as an array. privilege_level is read as a single value, and
 * unknown names are skipped. Members missing from the JSON leave their field at the CoResources
 * default.
 */
package com.lanberix.streamline.core.json.converter

import com.google.gson.stream.JsonReader
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.co_core.CustomPermission
import com.lanberix.streamline.co_core.CustomUIRule
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.ext.JournalMessage
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.utils.Converter

import java.io.IOException

class COResourcesParser {
    /**
     * Holds the result while it is being built. It is reassigned on every parse, so one parser
     * instance must not run two parses at the same time.
     */
    private lateinit var obj: CustomObjectFull.CoResources
    /**
     * Consumes exactly one JSON object and leaves the reader just after its closing brace. A
     * reader failure propagates, and no partial result is returned.
     */
    @Throws(IOException::class)
    fun parse(reader: JsonReader): CustomObjectFull.CoResources {
        obj = CustomObjectFull.CoResources()
        parseResources(reader)
        return obj
    }

    @Throws(IOException::class)
    private fun parseResources(reader: JsonReader) {
        // The reader must be at the start of an object. Each loop pass consumes one name and its
        // entire value, which keeps hasNext in step with the members.
        reader.beginObject()
        while (reader.hasNext()) {
            // If a name appears twice, the later value replaces the earlier one, because every
            // branch assigns its field outright.
            when (reader.nextName()) {
                "journal" -> {
                    // Every array branch follows one pattern: open the array, convert elements
                    // until hasNext is false, then close it. An empty array gives an empty
                    // collection, not null. A value that is not an array, such as null, makes
                    // beginArray throw.
                    val list = mutableListOf<JournalMessage>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(JournalMessage::class.java, reader))
                    }
                    reader.endArray()
                    // journal is stored as a list, not converted to an array.
                    obj.journal = list
                }

                "fields" -> {
                    val list = mutableListOf<CField>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CField::class.java, reader))
                    }
                    reader.endArray()
                    obj.fields = list.toTypedArray()
                }

                "actions" -> {
                    val list = mutableListOf<CustomAction>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomAction::class.java, reader))
                    }
                    reader.endArray()
                    obj.actions = list.toTypedArray()
                }

                "filters" -> {
                    val list = mutableListOf<CustomFilter>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomFilter::class.java, reader))
                    }
                    reader.endArray()
                    obj.filters = list.toTypedArray()
                }

                "ui_rules" -> {
                    val list = mutableListOf<CustomUIRule>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomUIRule::class.java, reader))
                    }
                    reader.endArray()
                    obj.uiRules = list.toTypedArray()
                }

                "appearances" -> {
                    val list = mutableListOf<Appearance>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(Appearance::class.java, reader))
                    }
                    reader.endArray()
                    obj.appearances = list.toTypedArray()
                }

                "layouts" -> {
                    val list = mutableListOf<CustomLayout>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomLayout::class.java, reader))
                    }
                    reader.endArray()
                    obj.layouts = list.toTypedArray()
                }

                "instance_views" -> {
                    val list = mutableListOf<CustomViewHeader>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomViewHeader::class.java, reader))
                    }
                    reader.endArray()
                    // instance_views is also kept as a list, while most other members become
                    // arrays.
                    obj.instanceViews = list
                }

                "forms" -> {
                    val list = mutableListOf<CustomForm>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomForm::class.java, reader))
                    }
                    reader.endArray()
                    obj.forms = list.toTypedArray()
                }

                "views" -> {
                    val list = mutableListOf<CustomView>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomView::class.java, reader))
                    }
                    reader.endArray()
                    obj.views = list.toTypedArray()
                }

                "privilege_level" -> {
                    // Unlike the other members, privilege_level is one value converted directly,
                    // with no array handling.
                    obj.privilegeLevel =
                        Converter.fromJSON(PrivilegeLevel::class.java, reader)
                }

                "permissions" -> {
                    val list = mutableListOf<CustomPermission>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(Converter.fromJSON(CustomPermission::class.java, reader))
                    }
                    reader.endArray()
                    obj.permissions = list.toTypedArray()
                }

                else -> {
                    // For any name not listed above, the whole value is skipped, however deeply
                    // nested, and parsing continues with the next name.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace so a caller can keep reading whatever follows the object.
        reader.endObject()
    }
}
