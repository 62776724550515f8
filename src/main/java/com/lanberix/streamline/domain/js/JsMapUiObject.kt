/*
 * Contract that a map view implementation exposes to scripts, using Rhino NativeObject and
 * NativeArray values for map attributes, options, features, groups, sections, selection and event
 * coordinates. JsMapObjectWrapper forwards its script-facing calls to these members.
 */
package com.lanberix.streamline.domain.js

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

interface JsMapUiObject : JSUiObject {
    fun getMapAttributes(): Scriptable
    fun getOptions(): NativeObject
    fun getFeatures(): NativeArray?
    fun setFeatures(features: Any?)
    /**
     * Nullable lookup by section and id; one JsMapObjectWrapper overload turns a null result into
     * undefined.
     */
    fun getFeature(section: String?, id: String?): NativeObject?
    fun setFeature(searchAttribute: NativeObject, updateAttributes: Any?): Boolean
    fun getFirstFeature(): NativeObject?
    fun addGroup(group: NativeObject?): NativeObject?
    fun getGroup(attributes: NativeObject?): Any?
    fun adjustFeatureGroup(feature: NativeObject?, group: NativeObject?)
    fun addSection(section: NativeObject?): NativeObject?
    fun getSection(attributes: NativeObject?): Any?
    fun adjustFeatureSection(feature: NativeObject?, section: NativeObject?)
    fun setSelected(data: NativeArray?, active: Boolean?)
    fun getSelected(): NativeArray?
    fun update(): Boolean
    fun rebuildCache(): Boolean
    fun getEventCoordinates(): NativeArray?
}
