/*
 * Adapts a JsMapUiObject into a JSUiObject for scripts by forwarding feature, group, section,
 * selection and refresh calls to the wrapped object, while keeping its own parent and data. Parent
 * and data both start as JavaScript undefined and change only through their setters. The type is
 * always the string "view", while execType, mode, getValue and getAction come from the wrapped
 * object. Some overloads adapt arguments for scripts: certain null lookups become undefined, and a
 * call without search attributes passes an empty search object.
 */
package com.lanberix.streamline.domain.js

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

class JsMapObjectWrapper(private val jsMapUiObject: JsMapUiObject) : JSUiObject {

    private var parent: Any = Undefined.instance
    private var data: Any = Undefined.instance

    fun getData(): Any {
        return data
    }

    fun setData(data: Any) {
        this.data = data
    }

    override fun getAttributes(): Scriptable {
        return jsMapUiObject.getMapAttributes()
    }

    fun getFeatures(): Any? {
        return jsMapUiObject.getFeatures()
    }

    fun setFeatures(data: Any?) {
        jsMapUiObject.setFeatures(data)
    }

    fun getFeature(): Any {
        // Maps a null first feature to undefined, so scripts never receive null here.
        return jsMapUiObject.getFirstFeature() ?: Undefined.instance
    }

    /**
     * Reads section and key from the search object, and a missing or non-string key falls back to
     * id; for example, {id: "a"} searches with key "a". When no feature matches, the result is
     * undefined rather than null.
     */
    fun getFeature(searchAttributes: NativeObject): Any {
        val section = searchAttributes.get("section") as? String
        val key = (searchAttributes.get("key") as? String)
            ?: (searchAttributes.get("id") as? String)
        return jsMapUiObject.getFeature(section, key) ?: Undefined.instance
    }

    /**
     * Returns the wrapped result unchanged, so a miss is null rather than undefined.
     */
    fun getFeature(section: String?, name: String?): NativeObject? {
        return jsMapUiObject.getFeature(section, name)
    }

    fun setFeature(searchAttributes: NativeObject, updateAttributes: Any): Boolean {
        return jsMapUiObject.setFeature(searchAttributes, updateAttributes)
    }

    /**
     * Passes an empty search object, so which feature is matched depends entirely on how the
     * wrapped setFeature handles having no criteria.
     */
    fun setFeature(updateAttributes: Any): Boolean {
        return jsMapUiObject.setFeature(NativeObject(), updateAttributes)
    }

    fun addGroup(group: NativeObject?): NativeObject? {
        return jsMapUiObject.addGroup(group)
    }

    fun getGroup(attributes: NativeObject?): Any? {
        return jsMapUiObject.getGroup(attributes)
    }

    fun adjustFeatureGroup(group: NativeObject?, attributes: NativeObject?) {
        return jsMapUiObject.adjustFeatureGroup(group, attributes)
    }

    fun addSection(section: NativeObject?): NativeObject? {
        return jsMapUiObject.addSection(section)
    }

    fun getSection(attributes: NativeObject?): Any? {
        return jsMapUiObject.getSection(attributes)
    }

    fun adjustFeatureSection(section: NativeObject?, attributes: NativeObject?) {
        return jsMapUiObject.adjustFeatureSection(section, attributes)
    }

    fun getSelected(): NativeArray? {
        return jsMapUiObject.getSelected()
    }

    fun setSelected(data: NativeArray?) {
        // Defaults active to true.
        setSelected(data, true)
    }

    fun setSelected(data: NativeArray?, active: Boolean?) {
        return jsMapUiObject.setSelected(data, active)
    }

    fun update(): Boolean {
        return jsMapUiObject.update()
    }

    fun rebuildCache(): Boolean{
        return jsMapUiObject.rebuildCache()
    }

    override fun getParent(): Any {
        return parent
    }

    fun setParent(parent: Any) {
        this.parent = parent
    }

    override val type: Any
        get() = "view"

    override val execType: Any
        get() = jsMapUiObject.execType

    override val mode: Any
        get() = jsMapUiObject.mode

    override fun getValue(key: String): Any? {
        return jsMapUiObject.getValue(key)
    }

    override fun getAction(): Any {
        return jsMapUiObject.getAction()
    }

    fun getOptions(): NativeObject {
        return jsMapUiObject.getOptions()
    }
}
