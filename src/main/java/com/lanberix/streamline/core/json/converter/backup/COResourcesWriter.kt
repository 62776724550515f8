/*
 * Streams a CoResources value as one JSON object with twelve keys in a fixed order. Collection
 * properties go through the shared array extension, which writes JSON null for a missing
 * collection and converts each element with jsonOrNull. The caller must leave the writer where a
 * value is expected, as after name("resources").
 */
package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonWriter
import com.lanberix.streamline.co_core.CustomObjectFull

class COResourcesWriter {

    fun write(resources: CustomObjectFull.CoResources, writer: JsonWriter) {
        writer.beginObject()

        // views
        writer.name("views").array(resources.views)

        // forms
        writer.name("forms").array(resources.forms)

        // fields
        writer.name("fields").array(resources.fields)

        // uiRules
        writer.name("ui_rules").array(resources.uiRules)

        // permissions
        writer.name("permissions").array(resources.permissions)

        // layouts
        writer.name("layouts").array(resources.layouts)

        // actions
        writer.name("actions").array(resources.actions)

        // appearances
        writer.name("appearances").array(resources.appearances)

        // filters
        writer.name("filters").array(resources.filters)

        // instanceViews
        writer.name("instance_views").array(resources.instanceViews?.toTypedArray())

        // journal
        writer.name("journal").array(resources.journal?.toTypedArray())

        // priv level
        writer.name("privilege_level").jsonOrNull(resources.privilegeLevel)

        writer.endObject()
    }

}
