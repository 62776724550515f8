/*
 * Connects a GeoJSON map to the JavaScript (Rhino) layer. `init` parses the GeoJSON into
 * `geoJsonObj` and draws each feature on the `MapView`, then resolves the custom view and parent
 * form that scripts can read. Features are held twice: as Gson objects in `geoJsonObj` and as
 * overlays on the map. Draw and remove calls change both, while script-side edits change only
 * `geoJsonObj` until `update()` pushes the whole list to the map. Selection (selected id, touch
 * point, draw object, attributes) and highlighting (highlighted id, line point) are separate
 * states, and `target` picks among them. `setMapView` must be called before any member that
 * reaches `mapView`; `release` drops the view again.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.lazyDependency
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import com.lanberix.streamline.co.providers.CustomFormProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.co_js.JSEnvironmentUtils
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper
import com.lanberix.streamline.co_js.wrapper.JsWrapperObject
import com.lanberix.streamline.data.record.repository.GeoPoint
import com.lanberix.streamline.data.record.repository.GeoPointsHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JsMapItemUiObject
import com.lanberix.streamline.domain.js.JsMapObjectWrapper
import com.lanberix.streamline.domain.js.JsMapUiObject
import com.lanberix.streamline.ui.fragments.geojsonview.logic.GeoJsonUtils
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.FolderZOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.RecordIdsPair
import com.lanberix.streamline.utils.Converter
import java.util.Locale
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.ImporterTopLevel
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.TopLevel
import org.mozilla.javascript.Undefined

/**
 * Serves as the map object and map item that scripts see, and reports highlight changes and
 * successful updates to `geoJsonListener`.
 */
class GeoJsonImpl(private val geoJsonListener: GeoJsonListener) : GeoJson, JsMapItemUiObject, JsMapUiObject {

    /**
     * Created in `init`, with the parent form wrapper as its parent. `getParent` returns undefined
     * until then, and `fillContext` only sets its data once it exists.
     */
    private var _parent: JsMapObjectWrapper? = null
    private val formProvider by lazyDependency<CustomResourceProvider<CustomForm>, CustomFormProvider>()
    private val TAG = GeoJsonImpl::class.qualifiedName
    private val FORM_KEY = "form"
    private val logger: Logger = LoggerFactory.getLogger(GeoJsonImpl::class.java)
    override val geoJsonObj: GeoJsonObj = GeoJsonObjImpl()
    override var state: OverlayState = OverlayState.READY_OVERLAY
    /**
     * An empty string means no feature is selected; `getSelectedFeature` treats any blank id as no
     * selection.
     */
    private var selectedFeatureId: String = ""
    /**
     * Last touch point on the selected feature. It is returned by `getEventCoordinates` and
     * `selectedRecordCoordinates`, and `updateSelectedFeature` reuses it when reselecting.
     */
    private var featureTouchCoordinates: GeoPoint? = null
    private var actionName: String? = null
    /**
     * Assigned in `init`. `createFormWrapper` and `getAppearanceOptions` read it, so they throw if
     * called before `init`.
     */
    private lateinit var server: String
    private var view: CustomView? = null
    /**
     * Undefined until `init`, then either the wrapped custom view or an empty object when the view
     * is not found.
     */
    private var mapAttributes: Scriptable = Undefined.SCRIPTABLE_UNDEFINED
    /**
     * Starts equal to `mapAttributes`. `setSelected` replaces it with the selected feature, and
     * `clearSelected` resets it to undefined.
     */
    private var attributes: Scriptable = Undefined.SCRIPTABLE_UNDEFINED
    override fun getMapAttributes(): Scriptable = mapAttributes
    override fun getAttributes(): Scriptable = attributes
    private var _mapView: MapView? = null
    /**
     * Throws `UninitializedPropertyAccessException` before `setMapView` and after `release`.
     */
    private val mapView: MapView
        get() = _mapView ?: throw UninitializedPropertyAccessException()

    override fun init(
        geoJson: String,
        server: String,
        coId: Int,
        viewId: Int,
        parentRecordId: Int,
        parentRecordWrapper: JSCustomRecordWrapper?,
        parentFormId: Int,
        embeddedCoId: Int
    ) {
        // Clears the previous document so a repeated `init` does not keep old overlays; this
        // already needs the map view.
        mapView.clearKmlDocument()
        // Must come before `createFormWrapper`, which passes `server` to the form provider.
        this.server = server
        _parent = JsMapObjectWrapper(this).apply {
            setParent(createFormWrapper(embeddedCoId, parentFormId, parentRecordWrapper))
        }
        val viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
        view = viewProvider.getResource(server, coId, viewId)
        // When no view matches, scripts get an empty object rather than undefined.
        mapAttributes = view?.run { JsWrapperObject(this) } ?: NativeObject()
        attributes = mapAttributes
        geoJsonObj.init(geoJson)
        // Features are added one at a time, so one bad feature does not stop the rest. A skipped
        // feature stays in `geoJsonObj` but is not drawn.
        geoJsonObj.features.forEach {
            try {
                mapView.addFeature(it)
            } catch (e: Exception) {
                // a feature that can't be added to the map is skipped
            }
        }
        // Drawing needs both the GeoJSON flag and an embedded object id. For example, an
        // `embeddedCoId` of 0 disables drawing even when `isDrawEnabled` is true.
        isMapDraw = geoJsonObj.isDrawEnabled && embeddedCoId > 0
        // The `clustered` setter writes straight to the map view.
        clustered = geoJsonObj.isClustered
    }

    /**
     * Returns the wrapped parent form with a non-enumerable `getRecord()` function. That function
     * returns `parentRecordWrapper`, or undefined when it is null. If the form is not found,
     * undefined is returned instead of a wrapper.
     */
    private fun createFormWrapper(coId: Int, parentFormId: Int, parentRecordWrapper: JSCustomRecordWrapper?): Scriptable {
        val getRecordFunction = object : BaseFunction() {
            override fun call(cx: Context?, scope: Scriptable?, thisObj: Scriptable?, args: Array<Any?>?): Any =
                parentRecordWrapper ?: Undefined.instance
        }
        return formProvider.getResource(server, coId, parentFormId)?.run {
            JsWrapperObject(this).also {
                it.defineProperty("getRecord", getRecordFunction, ScriptableObject.DONTENUM)
            }
        }
            ?: Undefined.SCRIPTABLE_UNDEFINED
    }

    /**
     * The map draws the point with the point defaults and returns its feature JSON, which is
     * stored in `geoJsonObj`. The new draw object exposes the feature as `newValue` with type
     * "point", and `target` returns it while a draw action runs.
     */
    override suspend fun addPoint(latitude: Double, longitude: Double) {
        val newFeature = mapView.addPointOverlay(latitude, longitude, geoJsonObj.pointDefaults)
        geoJsonObj.updateFeature(newFeature)
        mapDrawObject = createMapDrawObject(newFeature, "point")
    }

    private fun createMapDrawObject(newValue: JsonObject?, type: String): NativeObject = NativeObject()
        .apply {
            // `newValue` is null when there is no feature or its conversion does not yield a
            // `NativeObject`.
            put("newValue", this, newValue?.run { toNativeObject(this) })
            put("type", this, type)
        }

    override suspend fun addLine(id: String, points: List<GeoPoint>) {
        val newFeature = mapView.addLineOverlay(id, points, geoJsonObj.lineDefaults)
        geoJsonObj.updateFeature(newFeature)
        mapDrawObject = createMapDrawObject(newFeature, "lineString")
    }

    /**
     * Acts only when the map returns new geometry and the feature exists in `geoJsonObj`. The
     * stored feature's geometry is replaced in place, and any pending draw object gets the
     * refreshed `newValue`.
     */
    override fun updatePoints(id: String, points: List<GeoPoint>) {
        mapView.updateKmlGeometry(id, points)?.let { updatedGeometry ->
            geoJsonObj.getFeature(id)?.let { existsFeature ->
                replace(existsFeature, "geometry", updatedGeometry)
                geoJsonObj.updateFeature(existsFeature)
                mapDrawObject?.let { drawObject -> drawObject.put("newValue", drawObject, toNativeObject(existsFeature)) }
            }
        }
    }

    override val pointDrawingGroup: Pair<String, String>
        get() = geoJsonObj.pointDefaults.run {
            // Both entries are cast to `String`, so the getter fails if `section` or `group` is
            // missing or of another type.
            this@run["section"] as String to this["group"] as String
        }

    override val lineDrawingGroup: Pair<String, String>
        get() = geoJsonObj.lineDefaults.run {
            this@run["section"] as String to this["group"] as String
        }

    /**
     * Returns false for an id that is not in `geoJsonObj`.
     */
    override fun canExecuteMapDrawAction(featureId: String): Boolean = geoJsonObj.getFeature(featureId)?.run {
        GeoJsonUtils.isFreeOrAssociated(this)
    }
            ?: false

    /**
     * Shows the section and the group first, then every feature of that group, collected by its
     * "id" value.
     */
    override suspend fun showGroup(sectionId: String, groupId: String) {
        setSectionsVisibility(listOf(sectionId), true)
        setGroupsVisibility(listOf(groupId), true)
        setFeaturesVisibility(geoJsonObj.getFeatures(sectionId, groupId).map { it["id"].asString }, true)
    }

    override fun setSectionsVisibility(ids: List<String>, isVisible: Boolean) = geoJsonObj.setSectionsVisibility(ids, isVisible)

    override fun setGroupsVisibility(ids: List<String>, isVisible: Boolean) = geoJsonObj.setGroupsVisibility(ids, isVisible)

    override suspend fun setFeaturesVisibility(ids: List<String>, isVisible: Boolean) {
        // An empty list returns before the map is touched.
        if (ids.isEmpty()) return
        mapView.setFeaturesVisibility(ids, isVisible)
        geoJsonObj.setFeaturesVisibility(ids, isVisible)
    }

    /**
     * An exception from `mapView.buildOverlay` propagates and leaves `state` at
     * `BUILDING_OVERLAY`.
     */
    override suspend fun buildOverlay() {
        state = OverlayState.BUILDING_OVERLAY
        mapView.buildOverlay()
        state = OverlayState.READY_OVERLAY
    }

    override val builtOverlay: FolderZOverlay
        get() = mapView.builtOverlay

    override fun getBoundsWithCenter(latitude: Double, longitude: Double): GeoBounds = mapView.getGeoBoundsWithCenter(latitude, longitude)

    /**
     * The touch point is stored before the same-id check, so tapping an already selected feature
     * only refreshes the coordinates. An id that is no longer in `geoJsonObj` clears the selection
     * and also the highlight.
     */
    override fun setSelected(featureId: String, latitude: Double, longitude: Double) {
        featureTouchCoordinates = GeoPoint(latitude, longitude)
        if (selectedFeatureId == featureId) return
        selectedFeatureId = featureId
        val existsFeature = getSelectedFeature()
        if (existsFeature == null) {
            selectedFeatureId = ""
            featureTouchCoordinates = null
            clearHighlighted()
            return
        }
        // The old value and the draw type are recorded so that `target` can expose them during
        // change or delete actions.
        mapDrawObject = NativeObject().apply {
            put("oldValue", this, toNativeObject(existsFeature))
            val geoJsonType = GeoJsonUtils.getType(existsFeature)
            // For example, "LineString" becomes "lineString" and "Point" becomes "point".
            put("type", this, geoJsonType?.run { toMapDrawType(this) })
        }
        // The cast throws if the conversion does not produce a `NativeObject`.
        attributes = JSEnvironmentUtils.toJS(existsFeature) as NativeObject
    }

    override fun setHighlightedLinePoint(latitude: Double, longitude: Double) {
        highlightedLinePointCoordinates = GeoPoint(latitude, longitude)
    }

    /**
     * Leaves the highlight untouched; `clearHighlighted` resets it separately.
     */
    override fun clearSelected() {
        selectedFeatureId = ""
        featureTouchCoordinates = null
        mapDrawObject = null
        attributes = Undefined.SCRIPTABLE_UNDEFINED
    }

    override var highlightedFeatureId: String = ""
        private set

    override var highlightedLinePointCoordinates: GeoPoint? = null
        private set

    /**
     * A new highlight discards any line point picked on the previous one, so `target` stops
     * returning an edit handle until `setHighlightedLinePoint` is called again.
     */
    override fun setHighlighted(featureId: String) {
        highlightedFeatureId = featureId
        highlightedLinePointCoordinates = null
        geoJsonListener.onFeatureHighlighted(featureId, true)
    }

    override fun clearHighlighted() {
        // The listener receives the old id, which may be blank when nothing was highlighted.
        geoJsonListener.onFeatureHighlighted(highlightedFeatureId, false)
        highlightedFeatureId = ""
        highlightedLinePointCoordinates = null
    }

    override var isMapDraw: Boolean = false
    private var mapDrawObject: NativeObject? = null

    /**
     * Lowercases with the default locale and only restores the camel case of "lineString".
     */
    private fun toMapDrawType(type: String): String? = when (type.lowercase(Locale.getDefault())) {
        "linestring" -> "lineString"
        else -> type.lowercase(Locale.getDefault())
    }

    /**
     * Stores this object in the script runtime as `thisWrapper` and runs `p.this = thisWrapper;`,
     * so scripts reach it as `p.this`. The parent receives the trimmed initial GeoJSON as data, so
     * this needs `init` to have run.
     */
    override fun fillContext(jsEnvironment: JSEnvironment) {
        jsEnvironment.changeFieldOnRuntime("thisWrapper", this)
        jsEnvironment.compileScript("p.this = thisWrapper;")
        _parent?.setData(JSEnvironmentUtils.toJS(geoJsonObj.initialTrimmedGeoJson))
    }

    /**
     * Delegates to the map view in both directions, so reading it before `setMapView` throws.
     */
    override var clustered: Boolean
        get() = mapView.clustered
        set(value) {
            mapView.clustered = value
        }

    /**
     * Returns null instead of an empty array when there are no features.
     */
    override fun getFeatures(): NativeArray? = geoJsonObj.features.run {
            this@run.ifEmpty { null }?.toNativeArray()
        }

    override fun setMapView(mapView: MapView) {
        _mapView = mapView
    }

    override fun getGeoJsonString(): String? = geoJsonObj.geoJsonString

    /**
     * Reports a record only when the appearance options map a click on this feature type to
     * "form". For example, a "LineString" feature becomes "line", so options
     * `{"click":{"line":"form"}}` lead to reading record and model ids from its properties. A
     * missing id of either kind gives null.
     */
    override val selectedRecordPairIds: RecordIdsPair?
        get() {
            val selectedFeature = getSelectedFeature()
            var selectedFeatureType = GeoJsonUtils.getType(selectedFeature) ?: return null
            selectedFeatureType = selectedFeatureType.lowercase(Locale.getDefault()).let {
                if (it == "linestring") "line"
                else it
            }
            val clickOperationName = (getOptions()["click"] as? NativeObject)?.get(selectedFeatureType)
            if (clickOperationName != FORM_KEY) return null
            return selectedFeature?.getProperties()?.let { properties ->
                val recordId = properties.getRecordId() ?: return null
                val modelId = properties.getModelId() ?: return null
                RecordIdsPair(recordId, modelId)
            }
        }

    override val selectedRecordCoordinates: GeoPoint?
        get() = featureTouchCoordinates

    /**
     * A JSON null `properties` gives null. A non-object value makes Gson's `asJsonObject` throw
     * `IllegalStateException`.
     */
    private fun JsonObject.getProperties(): JsonObject? = get("properties")?.let { element ->
        if (element.isJsonNull) null
        else element.asJsonObject
    }

    override fun setAction(action: String) {
        actionName = action
    }

    /**
     * Goes through `_mapView`, so it does nothing when no view is set. After it, `mapView` throws
     * until `setMapView` is called again.
     */
    override fun release() {
        _mapView?.clearKmlDocument()
        _mapView?.onDestroy()
        _mapView = null
    }

    /**
     * Removes the selected feature from the map and from `geoJsonObj`, and drops the highlight if
     * it was on the same feature. `selectedFeatureId` itself is kept.
     */
    override fun removeSelected() {
        mapView.removeOverlay(selectedFeatureId)
        removeSelectedFromFeatures()
        if (highlightedFeatureId == selectedFeatureId) clearHighlighted()
    }

    private fun removeSelectedFromFeatures() {
        geoJsonObj.removeFeature(selectedFeatureId)
    }

    /**
     * A string `ref` is parsed as a JS object and its first key is used; when that does not yield
     * an `Int`, `p-model` is used. An object `ref` uses its first key, so `{"12":345}` gives 12,
     * and a non-numeric key gives null without a fallback. An empty object or a missing `ref`
     * falls back to `p-model`.
     */
    private fun JsonObject.getModelId(): Int? {
        get("ref")?.let {
            if (it.isJsonPrimitive) {
                val str = it.asJsonPrimitive?.asString
                val modelId = when {
                    str != null -> (JSEnvironmentUtils.toJS(str) as? NativeObject)?.keys?.first() as? Int
                    else -> null
                }
                return when {
                    modelId != null -> modelId
                    else -> get("p-model")?.asInt
                }
            } else if (it.isJsonObject) {
                it.asJsonObject.entrySet().firstOrNull()?.let { entry -> return entry.key?.toIntOrNull() }
            }
        }
        return get("p-model")?.asInt
    }

    /**
     * Mirrors `getModelId` but takes the first value and falls back to `id`. For example, object
     * ref `{"12":345}` gives 345 through Gson's `asInt`.
     */
    private fun JsonObject.getRecordId(): Int? {
        get("ref")?.let {
            if (it.isJsonPrimitive) {
                val str = it.asJsonPrimitive?.asString
                val recordId = when {
                    str != null -> (JSEnvironmentUtils.toJS(str) as? NativeObject)?.values?.first() as? Int
                    else -> null
                }
                return when {
                    recordId != null -> recordId
                    else -> get("id")?.asInt
                }
            } else if (it.isJsonObject) {
                it.asJsonObject.entrySet().firstOrNull()?.let { entry -> return entry.value.asInt }
            }
        }
        return get("id")?.asInt
    }

    /**
     * The members below return undefined rather than null, so scripts see a JS undefined.
     */
    override fun getParent(): Any = _parent ?: Undefined.instance
    override val type: Any get() = GeoJsonUtils.getType(getSelectedFeature()) ?: Undefined.instance
    override val execType: Any get() = GeoJsonUtils.getType(getSelectedFeature()) ?: Undefined.instance
    override val mode: Any get() = Undefined.instance
    override fun getAction(): Any = actionName ?: Undefined.instance
    override fun getValue(key: String): Any = mapAttributes.get(key, mapAttributes)

    /**
     * Priority order: a running draw action returns the draw object; a highlighted point on the
     * selected line returns an edit-handle feature; otherwise the selected feature is returned, or
     * null.
     */
    override val target: NativeObject?
        get() = when {
            isMapDrawActionExecutes() -> mapDrawObject
            highlightedLinePointCoordinates != null && isEditingPolyline() -> getEditingPolylinePoint(highlightedLinePointCoordinates!!)
            else -> getSelectedFeature()?.let { toNativeObject(it) }
        }

    private fun getSelectedFeature() = if (selectedFeatureId.isBlank()) null else geoJsonObj.getFeature(selectedFeatureId)

    /**
     * True only for the NEW, CHANGE and DELETE actions.
     */
    private fun isMapDrawActionExecutes(): Boolean = MapDrawAction.find(actionName).run {
        this == MapDrawAction.NEW || this == MapDrawAction.CHANGE || this == MapDrawAction.DELETE
    }

    /**
     * True only when the highlighted feature is also the selected one, exists on the map and is a
     * line.
     */
    private fun isEditingPolyline(): Boolean {
        if (highlightedFeatureId.isBlank()) return false
        if (highlightedFeatureId != selectedFeatureId) return false
        mapView.findFeatureIndex(highlightedFeatureId).run {
            if (this < 0) return false
            return mapView.isFeatureLine(this)
        }
    }

    /**
     * A touch that matches an existing vertex under `GeoPointsHelper.equals` gives that vertex
     * index and type "existing". Otherwise the map supplies the insertion index and the type is
     * "intermediate".
     */
    private fun getEditingPolylinePoint(highlightedLinePointCoordinates: GeoPoint): NativeObject {
        val lineFeatureIndex = mapView.findFeatureIndex(highlightedFeatureId)
        val lineFeatureCoordinates = mapView.getFeatureCoordinates(lineFeatureIndex)
        val existingPointIndex = lineFeatureCoordinates.indexOfFirst { point ->
            GeoPointsHelper.equals(point.latitude, point.longitude, highlightedLinePointCoordinates.latitude, highlightedLinePointCoordinates.longitude)
        }
        val pointIndex: Int
        val editHandleType: String
        if (existingPointIndex >= 0) {
            pointIndex = existingPointIndex
            editHandleType = "existing"
        } else {
            pointIndex = mapView.findIntermediateIndex(lineFeatureCoordinates, highlightedLinePointCoordinates)
            editHandleType = "intermediate"
        }
        return createHighlightedLinePointTarget(lineFeatureIndex, pointIndex, highlightedLinePointCoordinates, editHandleType)
    }

    /**
     * Builds a GeoJSON Point feature marked as an edit handle. It carries the line's index on the
     * map, a one-element position index array and coordinates in longitude, latitude order.
     */
    private fun createHighlightedLinePointTarget(ordinal: Int, i: Int, intermediatePosition: GeoPoint?, editHandleType: String): NativeObject {
        val properties = NativeObject().also {
            it.put("guideType", it, "editHandle")
            it.put("positionIndexes", it, NativeArray(arrayOf<Any>(i)))
            it.put("featureIndex", it, ordinal)
            it.put("editHandleType", it, editHandleType)
        }
        val pathPoint = NativeObject().also {
            it.put("type", it, "Point")
            it.put("coordinates", it, intermediatePosition?.run { mapEventCoordinates(latitude, longitude) })
        }
        return NativeObject().also {
            it.put("type", it, "Feature")
            it.put("properties", it, properties)
            it.put("geometry", it, pathPoint)
        }
    }

    override fun getFirstFeature(): NativeObject? = geoJsonObj.features.firstOrNull()?.let { toNativeObject(it) }

    override fun getFeature(section: String?, name: String?): NativeObject? = geoJsonObj.getFeature(section, name)?.let { toNativeObject(it) }

    /**
     * Replaces all map features with the current list. On failure it logs, returns false and does
     * not notify the listener. On success the selection is rebuilt from the new data before the
     * listener hears about the change.
     */
    override fun update(): Boolean {
        try {
            mapView.setFeatures(geoJsonObj.features)
        } catch (e: Exception) {
            e.message.let { message ->
                logger.toError(message ?: "update() returns false, because error")
                return false
            }
        }
        updateSelectedFeature()

        geoJsonListener.onChanged()
        return true
    }

    /**
     * The selection is cleared first because `setSelected` returns early for an unchanged id.
     * Missing touch coordinates become 0.0, 0.0, and a feature that is gone also clears the
     * highlight.
     */
    private fun updateSelectedFeature() {
        if (selectedFeatureId.isEmpty()) return
        val lastSelectedId = selectedFeatureId
        val lastTouchCoordinates = featureTouchCoordinates
        clearSelected()
        setSelected(lastSelectedId, lastTouchCoordinates?.latitude ?: .0, lastTouchCoordinates?.longitude ?: .0)
    }

    /**
     * Hands the listener a `JsonArray` holding the current feature objects; always returns true.
     */
    override fun rebuildCache(): Boolean {
        val features = JsonArray(geoJsonObj.features.size)
        geoJsonObj.features.forEach { features.add(it) }
        geoJsonListener.onRebuildCache(features)
        return true
    }

    /**
     * Null leaves the features unchanged, and a type other than `NativeArray` throws. Only
     * `geoJsonObj` changes; the map follows on `update()`.
     */
    override fun setFeatures(features: Any?) {
        geoJsonObj.features = when {
            features == null -> return
            features is NativeArray -> features.filterNotNull().toJsonObjects()
            else -> throw IllegalArgumentException("unsupported features type")
        }
    }

    /**
     * Finds the feature by `section` and by `key` or `id`, then replaces it at the same index. It
     * returns false when no feature matches and does not touch the map.
     */
    override fun setFeature(searchAttr: NativeObject, feature: Any?): Boolean {
        val sectionAttr = getSectionAttr(searchAttr)
        val idAttr = getId(searchAttr)
        val existsFeature = geoJsonObj.getFeature(sectionAttr, idAttr)
        if (existsFeature != null) {
            val featureIndex = geoJsonObj.getFeatureIndex(existsFeature)
            val jsonFeature = toJsonObject(feature)
            geoJsonObj.setFeature(featureIndex, jsonFeature)
            return true
        } else return false
    }

    /**
     * Each feature is converted and failed conversions are dropped. The array gets the Array
     * prototype from a fresh `ImporterTopLevel`, so scripts can call JS array methods on it.
     * `Context.enter` and `Context.exit` are paired around that step.
     */
    private fun List<JsonObject>.toNativeArray(): NativeArray = mapNotNull { toNativeObject(it) }
        .toTypedArray()
        .toObjectArray()
        .run {
            NativeArray(this).also { array ->
                JSEnvironmentUtils.overrideArrayFind(array)
                val cx = Context.enter()
                val scope = ImporterTopLevel(cx)
                ScriptRuntime.setBuiltinProtoAndParent(array, scope, TopLevel.Builtins.Array)
                Context.exit()
            }
        }

    /**
     * Needed because Kotlin arrays are invariant, so an `Array<NativeObject>` cannot be passed
     * where `NativeArray` takes an `Array<Any?>`.
     */
    private fun <T> Array<T>.toObjectArray(): Array<Any?> = Array(size) { this[it] }

    /**
     * `key` wins over `id` when both are present.
     */
    private fun getId(obj: NativeObject): String? = obj.get("key")?.toString() ?: obj.get("id")?.toString()

    private fun getName(obj: NativeObject): String? = obj.get("name")?.toString()

    private fun getSectionAttr(obj: NativeObject): String? = obj.get("section")?.toString()

    /**
     * Both helpers modify the given `JsonObject` itself before it is serialized and parsed into a
     * Rhino object, so the caller's object is changed too.
     */
    private fun toNativeObject(geoJSON: JsonObject): NativeObject? {
        val jsonObject: JsonObject = geoJSON
            .parsAttrPropertyToObject()
            .renameKeyPropertyToId()
        val json = Converter.toJSON(jsonObject, true, true)
        return JSEnvironmentUtils.toJS(json) as? NativeObject
    }

    /**
     * A string `attr` is parsed and stored back as JSON. For example, `"{\"a\":1}"` becomes the
     * object `{"a":1}`. Malformed text makes the Gson parser throw.
     */
    private fun JsonObject.parsAttrPropertyToObject(): JsonObject {
        getProperties()?.get("attr")?.let { attr ->
            if (attr is JsonPrimitive) {
                JsonParser().parse(attr.asString).let { attrJson ->
                    getAsJsonObject("properties").remove("attr")
                    getAsJsonObject("properties").add("attr", attrJson)
                }
            }
        }
        return this
    }

    /**
     * Moves `key` to `id`, overwriting any existing `id`. For example, `{"key":"f1"}` becomes
     * `{"id":"f1"}`.
     */
    private fun JsonObject.renameKeyPropertyToId(): JsonObject = get("key")?.asString?.run {
        remove("key")
        add("id", JsonPrimitive(this))
        this@renameKeyPropertyToId
    }
            ?: this

    private fun replace(it: JsonObject, key: String, value: JsonElement): JsonObject {
        it.remove(key)
        it.add(key, value)
        return it
    }

    /**
     * Without a view, scripts get an empty options object.
     */
    override fun getOptions(): NativeObject {
        return view?.let { getAppearanceOptions(it) } ?: NativeObject()
    }

    /**
     * Loads the view's appearance and fills in two defaults when absent: `exec_by` as the main
     * view with the view's alias, and `draw.enable` from `isMapDraw`. A missing appearance or a
     * conversion failure returns an empty object.
     */
    private fun getAppearanceOptions(view: CustomView): NativeObject {
        val appearancesProvider: CustomResourceProvider<Appearance> = DependencyInjector.getInstance(CustomAppearancesProviderImpl::class.java)
        val appearance = appearancesProvider.getResource(server, view.coID, view.appearance)
        if (appearance == null) {
            logger.toDebug("$TAG.getOptions appearance for coID: ${view.coID} appearanceID: ${view.appearance} not found")
            return NativeObject()
        }
        val jsonOptions = correctAppearanceOptions(appearance.options)
        if (!jsonOptions.has("exec_by")) {
            jsonOptions.add("exec_by", JsonObject().apply {
                addProperty("type", "main_view")
                addProperty("alias", view.alias)
            })
        }
        if (!jsonOptions.has("draw")) {
            jsonOptions.add("draw", JsonObject().apply { addProperty("enable", isMapDraw) })
        }
        return try {
            JSEnvironmentUtils.toJS(jsonOptions) as NativeObject
        } catch (e: IllegalArgumentException) {
            logger.toError("$TAG.getOptions error: ${e.message}")
            NativeObject()
        }
    }

    /**
     * Blank or unparsable options are logged and become an empty object, so callers never receive
     * null.
     */
    private fun correctAppearanceOptions(optionsStr: String): JsonObject {
        val optionsJson = removeIncorrectJsonSymbols(optionsStr)
        if (optionsJson.isBlank()) {
            logger.toError("$TAG.correctAppearanceOptions options is blank")
            return JsonObject()
        }
        return try {
            Gson().fromJson(optionsJson, JsonObject::class.java)
        } catch (e: JsonSyntaxException) {
            logger.toError("$TAG.correctAppearanceOptions json parse error: ${e.message}")
            JsonObject()
        }
    }

    // Strips whitespace, escaped line breaks, backslashes and surrounding quotes from the stored options
    private fun removeIncorrectJsonSymbols(str: String): String = str
        .replace(Regex("\\s"), "")
        .replace("\\n", "")
        .replace("\\", "")
        .removeSurrounding("\"")

    /**
     * Null when no feature has been touched since the last clear.
     */
    override fun getEventCoordinates() = featureTouchCoordinates?.let {
        mapEventCoordinates(it.latitude, it.longitude)
    }

    /**
     * Coordinates are placed longitude first, as GeoJSON orders them. It reads the `Context`
     * already entered on this thread rather than entering one, unlike `toNativeArray`.
     */
    private fun mapEventCoordinates(latitude: Double, longitude: Double): NativeArray {
        val cx = Context.getCurrentContext()
        val scope: Scriptable = ImporterTopLevel(cx)
        return NativeArray(
            arrayOf(
                longitude,
                latitude
            )
        ).apply {
            ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Array)
        }
    }

    /**
     * Requires non-blank `section` and `name`, and creates the section with defaults if it is
     * missing. The stored copy gets the default properties, but the caller receives the original
     * script object.
     */
    override fun addGroup(group: NativeObject?): NativeObject? {
        if (group == null) return null
        val sectionId = group.get("section") as? String
        val groupName = group.get("name") as? String
        if (sectionId.isNullOrBlank() || groupName.isNullOrBlank()) throw java.lang.IllegalArgumentException("Group attributes 'section' and 'name' are required")
        addSectionIfAbsent(sectionId)
        toJsonObject(group).let {
            fillGroupMissingDefaultProperties(it)
            geoJsonObj.updateGroup(it)
            return group
        }
    }

    /**
     * Returns without change when the section exists; otherwise stores a section whose id and name
     * both equal `sectionId`.
     */
    private fun addSectionIfAbsent(sectionId: String) {
        geoJsonObj.getSection(sectionId)?.let { return }
        toJsonObject(createSectionWithDefaults(sectionId)).run {
            geoJsonObj.updateSection(this)
        }
    }

    private fun createSectionWithDefaults(name: String): JsonObject = JsonObject()
        .apply {
            addProperty("id", name)
            addProperty("name", name)
            fillSectionMissingDefaultProperties(this)
        }

    /**
     * The id defaults to the group name, so `name` must be present. `addGroup` has already checked
     * it.
     */
    private fun fillGroupMissingDefaultProperties(group: JsonObject) {
        val id = group["name"].asString
        group.addPropertyIfMissing("id", id)
        group.addPropertyIfMissing("color", "#000000")
        group.addPropertyIfMissing("icon-color", "#000000")
        group.addPropertyIfMissing("selected", true)
        group.addPropertyIfMissing("expand", true)
        group.addPropertyIfMissing("p-legend", 1)
        group.apply {
            if (!has("content")) add("content", JsonObject().apply { addProperty("include", false) })
            if (!has("cnt")) add("cnt", JsonObject().apply { addProperty("show", true) })
        }
    }

    /**
     * Needs a section plus either an id/key or a name, otherwise it throws. An unknown group gives
     * undefined.
     */
    override fun getGroup(searchAttrs: NativeObject?): Any {
        if (searchAttrs == null) return Undefined.instance
        val sectionId = getSectionAttr(searchAttrs)
        val groupId = getId(searchAttrs)
        val groupName = getName(searchAttrs)
        if (sectionId.isNullOrBlank() || (groupId.isNullOrBlank() && groupName.isNullOrBlank())) {
            throw IllegalArgumentException("getGroup: search attributes 'section' and ('name' or 'id') are required")
        }
        val group = geoJsonObj.getGroup(sectionId, groupId, groupName)?.let { toNativeObject(it) } ?: Undefined.instance
        return group
    }

    /**
     * The feature is looked up in the section its own properties name, or "default". Its
     * properties, taken from the stored feature when one exists, get the new section and the
     * group's id, or its name when id is absent. The feature is written back through `setFeature`
     * only if it already existed.
     */
    override fun adjustFeatureGroup(feature: NativeObject?, groupAttrs: NativeObject?) {
        val featureId = feature?.get("id") as? CharSequence
        val featureName = feature?.get("name") as? CharSequence
        if (feature == null || (featureId.isNullOrBlank() && featureName.isNullOrBlank())) throw IllegalArgumentException("adjustFeatureGroup: valid feature object should be specified")
        val groupSection = groupAttrs?.get("section") as? CharSequence
        val groupId = groupAttrs?.get("id") as? CharSequence
        val groupName = groupAttrs?.get("name") as? CharSequence
        if (groupSection.isNullOrBlank() || (groupId.isNullOrBlank() && groupName.isNullOrBlank())) {
            throw IllegalArgumentException("adjustFeatureGroup: valid group object should be specified")
        }
        val featureProperties = feature.get("properties") as? NativeObject
        val featureSection = (featureProperties?.get("section") as? CharSequence) ?: "default"
        val existsFeature = getFeature(featureSection.toString(), (featureId ?: featureName)?.toString())
        val properties = existsFeature?.let { (it["properties"] as? NativeObject) } ?: featureProperties ?: NativeObject()
        properties.put("section", properties, groupSection)
        properties.put("group", properties, groupId ?: groupName)
        feature.put("properties", feature, properties)
        existsFeature?.let {
            setFeature(
                NativeObject().apply {
                    put("section", this, featureSection)
                    put("id", this, featureId ?: featureName)
                },
                feature
            )
        }
    }

    /**
     * Requires a non-blank `name`. Defaults are added only to the stored copy; the caller receives
     * its own object back.
     */
    override fun addSection(section: NativeObject?): NativeObject? {
        if (section == null) return null
        val sectionName = section.get("name") as? String
        if (sectionName.isNullOrBlank()) throw java.lang.IllegalArgumentException("Section attribute 'name' is required")
        toJsonObject(section).let {
            fillSectionMissingDefaultProperties(it)
            geoJsonObj.updateSection(it)
            return section
        }
    }

    private fun fillSectionMissingDefaultProperties(section: JsonObject) {
        val id = section["name"].asString
        section.addPropertyIfMissing("id", id)
        section.addPropertyIfMissing("color", "#000000")
        section.addPropertyIfMissing("icon-color", "#000000")
        section.addPropertyIfMissing("selected", true)
        section.addPropertyIfMissing("expand", true)
        section.addPropertyIfMissing("p-legend", 1)
    }

    /**
     * Accepts only strings, booleans and numbers and throws for any other type; an existing
     * property is never overwritten.
     */
    private fun JsonObject.addPropertyIfMissing(property: String, value: Any) {
        if (has(property)) return
        add(
            property,
            when (value) {
                is String -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                else -> throw UnsupportedOperationException("not implemented value type")
            }
        )
    }

    fun getGroups(): NativeArray = geoJsonObj.groups.toNativeArray()

    fun getSections(): NativeArray = geoJsonObj.sections.toNativeArray()

    /**
     * Null input clears the groups, because the conversion turns null into an empty list.
     */
    fun setGroups(groups: NativeArray?) {
        geoJsonObj.groups = groups?.filterNotNull().toJsonObjects()
    }

    /**
     * Null input clears the sections in the same way.
     */
    fun setSections(sections: NativeArray?) {
        geoJsonObj.sections = sections?.filterNotNull().toJsonObjects()
    }

    private fun Iterable<Any>?.toJsonObjects(): List<JsonObject> = this?.map { toJsonObject(it) } ?: listOf()

    /**
     * Throws `ClassCastException` when the value does not convert to a JSON object.
     */
    private fun toJsonObject(value: Any?): JsonObject = Converter.toJsonElement(value) as JsonObject

    /**
     * `section` takes precedence over `name` as the section name, and the id comes from `key` or
     * `id`. An unknown section gives undefined.
     */
    override fun getSection(searchAttrs: NativeObject?): Any {
        if (searchAttrs == null) return Undefined.instance
        val sectionId = getId(searchAttrs)
        val sectionAttr = getSectionAttr(searchAttrs)
        val sectionName = sectionAttr ?: getName(searchAttrs)
        if (sectionId.isNullOrBlank() && sectionName.isNullOrBlank()) {
            throw IllegalArgumentException("getSection: search attributes 'section' or 'name' are required")
        }
        val section = geoJsonObj.getSection(sectionId, sectionName)?.let { toNativeObject(it) } ?: Undefined.instance
        return section
    }

    /**
     * Moves the feature into the named section and resets its group to "default". The lookup and
     * write-back follow the same rules as `adjustFeatureGroup`.
     */
    override fun adjustFeatureSection(feature: NativeObject?, sectionAttrs: NativeObject?) {
        val featureId = feature?.get("id") as? String
        val featureName = feature?.get("name") as? String
        if (feature == null || (featureId.isNullOrBlank() && featureName.isNullOrBlank())) {
            throw IllegalArgumentException("adjustFeatureSection: valid feature object should be specified")
        }
        val sectionName = sectionAttrs?.get("name") as? String
        if (sectionName.isNullOrBlank()) {
            throw IllegalArgumentException("adjustFeatureSection: valid section object should be specified")
        }
        val featureProperties = feature.get("properties") as? NativeObject
        val featureSection = (featureProperties?.get("section") as? String) ?: "default"
        val existsFeature = getFeature(featureSection, featureId ?: featureName)
        val properties = existsFeature?.let { (it["properties"] as? NativeObject) } ?: featureProperties ?: NativeObject()
        properties.put("section", properties, sectionName)
        properties.put("group", properties, "default")
        feature.put("properties", feature, properties)
        existsFeature?.let {
            setFeature(
                NativeObject().apply {
                    put("section", this, featureSection)
                    put("id", this, featureId ?: featureName)
                },
                feature
            )
        }
    }

    /**
     * Only the first element is used. A numeric id such as 7.0 becomes "7". `selected` set to
     * false clears the highlight only when it is on that feature, while null or true highlights
     * it. The map selection is not changed.
     */
    override fun setSelected(features: NativeArray?, selected: Boolean?) {
        if (features.isNullOrEmpty()) throw IllegalArgumentException("setSelected: valid features array should be specified")
        if (features[0] !is NativeObject) throw IllegalArgumentException("setSelected: valid features array should be specified")
        val featureId = (features[0] as NativeObject)["id"].let {
            if (it is Double) it.toInt().toString()
            else (features[0] as NativeObject)["id"].toString()
        }
        if (featureId.isBlank()) throw IllegalArgumentException("setSelected: valid features array should be specified")
        if (selected != null && selected != true) {
            if (highlightedFeatureId == featureId) {
                clearHighlighted()
            }
        } else {
            setHighlighted(featureId)
        }
    }

    override fun getSelected(): NativeArray {
        // Returns an empty array when no feature is highlighted.
        if (highlightedFeatureId.isBlank()) return NativeArray(0) // empty array when no feature is highlighted
        // Throws when the highlighted id is not on the map or its conversion does not yield an
        // object.
        val featureForSelection: NativeObject = mapView.getFeature(highlightedFeatureId)?.let {
            toNativeObject(it)
        } ?: throw NoSuchElementException("feature with id = $highlightedFeatureId not found")
        return NativeArray(arrayOf(featureForSelection))
    }
}
