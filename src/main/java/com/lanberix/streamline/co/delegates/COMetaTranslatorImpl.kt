/*
 * Copies server-provided translations onto custom-object metadata in place: the object's plural,
 * singular and name, field names, hints and enum option labels, and action, view, form, tab,
 * column and related-list titles. Each value is looked up by a dotted key, first under the
 * object's own CO id and then under the "major model" CO id cached for that server by
 * setMajorModel. A translation is applied only when it has an entry for the requested locale, so
 * untranslated text keeps its current value. Where a resource can use one of two key formats, an
 * exists check on the current CO picks the key before the lookup. Most entry points finish by
 * storing the locale in config as the last translation locale.
 */
package com.lanberix.streamline.co.delegates

import com.lanberix.common.injector.Dependency
import com.lanberix.common.injector.Global
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.CustomActionProvider
import com.lanberix.streamline.co.providers.CustomFormProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomObjectDependency
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayItem
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.domain.entity.containsLocale
import com.lanberix.streamline.domain.entity.getValue

import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton-scoped translator whose collaborators are injected into the lateinit fields, so no
 * method may run before injection has filled them.
 */
@Global
class COMetaTranslatorImpl : COMetaTranslator {

    companion object {
        /**
         * Config key under which the locale of the last completed translation pass is kept.
         */
        private const val KEY_LAST_TRANSLATION_LOCALE = "setting_last_translation_locale"
    }

    @Dependency(type = ConfigProviderImpl::class) private lateinit var configProvider: ConfigProvider
    @Dependency(type = L10NProviderImpl::class) private lateinit var l10n: L10NProvider

    @Dependency(type = CustomActionProvider::class) private lateinit var actionProvider: CustomResourceProvider<CustomAction>
    @Dependency(type = CustomViewProviderImpl::class) private lateinit var viewProvider: CustomResourceProvider<CustomView>
    @Dependency(type = CustomFormProvider::class) private lateinit var formProvider: CustomResourceProvider<CustomForm>

    /**
     * Source of translationsRepository, which is read lazily because this field is only filled by
     * injection after the instance is built.
     */
    @Dependency private lateinit var repositoryProvider: RepositoryProvider

    // Lazy property for repository access since it's initialized via @Dependency
    private val translationsRepository by lazy { repositoryProvider.translationsRepository }

    private val log = LoggerFactory.getLogger(COMetaTranslatorImpl::class.java)

    /**
     * Cache of major model CO IDs per server.
     * Key: server name, Value: major model CO ID
     */
    private val majorModels = mutableMapOf<String, Int>()

    /**
     * Returns whatever locale setLastTranslationLocale last stored under the config key.
     */
    override fun getLastTranslationLocale(): String {
        return configProvider.getStringBy(KEY_LAST_TRANSLATION_LOCALE, false)
    }

    /**
     * Stores the value with the asynchronous config write, so it does not suspend the caller.
     */
    private fun setLastTranslationLocale(value: String) {
        configProvider.putStringAsync(KEY_LAST_TRANSLATION_LOCALE, value, false)
    }

    /**
     * Translates the base meta, then fields, actions, views and forms of an already loaded CO,
     * changing the objects in place; nothing is persisted here except the locale setting written
     * at the end.
     */
    override suspend fun translateAll(server: String, localeName: String, co: CustomObjectFull) {
        log.toTrace("Translate all for full CO ${co.alias}, locale: $localeName")
        translateBaseMeta(server, localeName, co)
        val resources = co.resources
        val coId = co.id
        translateFields(server, localeName, coId, resources.fields.asList())
        translateCoActions(server, localeName, coId, resources.actions.toList())
        translateCoViews(server, localeName, coId, resources.views.toList())
        translateCoForms(server, localeName, coId, resources.forms.toList())
        setLastTranslationLocale(localeName)
    }

    /**
     * Unlike translateAll, this loads each resource type from its provider by server and CO id and
     * writes the translated list back through the same provider.
     */
    override suspend fun translateResourcesAndSave(server: String, localeName: String, coId: Int) {
        log.toDebug("Translate resources for $coId and save to DB, locale: $localeName")
        val coActions = actionProvider.getResources(server, coId)
        // An empty action list is neither translated nor saved.
        if (coActions.isNotEmpty()) {
            translateCoActions(server, localeName, coId, coActions)
            actionProvider.saveResources(server, coId, coActions)
        }

        val coViews = viewProvider.getResources(server, coId)
        if (coViews.isNotEmpty()) {
            translateCoViews(server, localeName, coId, coViews)
            viewProvider.saveResources(server, coId, coViews)
        }

        // Forms follow the same rule, but because the locale must be recorded in both branches,
        // the empty case sets it and returns early.
        val coForms = formProvider.getResources(server, coId)
        if (coForms.isNotEmpty()) {
            translateCoForms(server, localeName, coId, coForms)
        } else {
            setLastTranslationLocale(localeName)
            return
        }
        formProvider.saveResources(server, coId, coForms)
        setLastTranslationLocale(localeName)
    }

    /**
     * Each of the three blocks reads one object key, trying co.id first and then the server's
     * major model, and overwrites the property only if the locale is present.
     */
    override suspend fun translateBaseMeta(server: String, localeName: String, co: CustomObject) {
        log.toTrace("Translate base meta for ${co.alias}, locale: $localeName")

        run {
            val key = "object.plural"
            // Try to find translation for current CO, fall back to major model
            val translation = translationsRepository.get(server, co.id, key)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, key) }
            if (translation != null && translation.containsLocale(localeName)) {
                co.plural = translation.getValue(localeName)
            }
        }
        run {
            val key = "object.singular"
            val translation = translationsRepository.get(server, co.id, key)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, key) }
            if (translation != null && translation.containsLocale(localeName)) {
                co.singular = translation.getValue(localeName)
            }
        }
        run {
            val key = "object.name"
            val translation = translationsRepository.get(server, co.id, key)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, key) }
            if (translation != null && translation.containsLocale(localeName)) {
                co.name = translation.getValue(localeName)
            }
        }
    }

    /**
     * An empty list returns before the locale setting is written, so that setting only changes
     * when at least one field was processed.
     */
    override suspend fun translateFields(server: String, localeName: String, coId: Int, fields: List<CField>) {
        log.toTrace("Translate fields for $coId, locale: $localeName")
        if (fields.isEmpty()) return

        for (field in fields) {
            // NAME
            val nameKey = "fields.${field.id}.name"
            val nameTranslation = translationsRepository.get(server, coId, nameKey)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, nameKey) }
            if (nameTranslation != null && nameTranslation.containsLocale(localeName)) {
                field.name = nameTranslation.getValue(localeName)
            }
            
            // HINT
            val hintKey = "fields.${field.id}.hint"
            val hintTranslation = translationsRepository.get(server, coId, hintKey)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, hintKey) }
            if (hintTranslation != null && hintTranslation.containsLocale(localeName)) {
                field.hint = hintTranslation.getValue(localeName)
            }
            
            // Update field value, if we have translated values
            val valuesKey = "fields.${field.id}.values"
            val valuesTranslation = translationsRepository.get(server, coId, valuesKey)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, valuesKey) }
            if (valuesTranslation != null && valuesTranslation.containsLocale(localeName)) {
                // The values translation holds the option labels as JSON text; updateFieldValue
                // acts on it only for enum fields.
                updateFieldValue(field, valuesTranslation.getValue(localeName)!!)
            }
        }
        setLastTranslationLocale(localeName)
    }

    /**
     * Fields of any other type ignore the values translation, and malformed JSON is logged instead
     * of interrupting the rest of the field loop.
     */
    private fun updateFieldValue(field: CField, translation: String) {
        // Update array field if we have a translated values.
        if (field.getType() == CFType.ENUM) {
            try {
                // The cast assumes every ENUM field is a CFArray; a field of another class would
                // fail here with ClassCastException, which the JSONException handler does not
                // catch.
                updateArrayFieldValues(field as CFArray, translation)
            } catch (e: JSONException) {
                log.toError(e)
            }
        }
    }

    @Throws(JSONException::class)
    private fun updateArrayFieldValues(cfArray: CFArray, translation: String) {
        // The JSON object maps option ids, as strings, to labels; for example {"3":"Red"} renames
        // the option whose id is 3 to "Red", and options with no entry keep their names.
        val json = JSONObject(translation)
        // The loop renames items in a copy of the options list, then assigns the copy back, which
        // passes the change through the options setter.
        val cfArrayItems = ArrayList(cfArray.options)
        for (cfArrayItem: CFArrayItem in cfArrayItems) {
            val valueKay = cfArrayItem.id.toString()
            if (json.has(valueKay)) cfArrayItem.name = json.getString(valueKay)
        }
        cfArray.options = cfArrayItems
    }

    /**
     * Dispatches on the array class the caller passes in, because the element type T is erased at
     * runtime and cannot be checked directly.
     */
    override suspend fun <T : CustomObjectDependency> translateResources(
        server: String,
        localeName: String,
        coId: Int,
        resources: List<T>,
        type: Class<Array<T>>
    ) {
        // Empty input returns at once, without logging or recording the locale.
        if (resources.isEmpty()) return
        log.toTrace("Translate resources for $coId, locale: $localeName")
        when (type) {
            Array<CustomAction>::class.java -> translateCoActions(server, localeName, coId, resources as List<CustomAction>)
            Array<CustomView>::class.java -> translateCoViews(server, localeName, coId, resources as List<CustomView>)
            Array<CustomForm>::class.java -> translateCoForms(server, localeName, coId, resources as List<CustomForm>)
            else -> return
        }
        setLastTranslationLocale(localeName)
    }

    /**
     * Replaces the names of known built-in action aliases with app string resources; an unknown
     * alias or a null alias leaves the existing name untouched.
     */
    override fun translateActionName(customAction: CustomAction) {
        var name: String? = customAction.name
        customAction.alias?.let {
            name = when (it) {
                "sysdef_attachments" -> l10n.getStringFor(R.string.attachments)
                "sysdef_new" -> l10n.getStringFor(R.string.create)
                "map_action_save_area" -> l10n.getStringFor(R.string.save_area)
                "map_action_cached_areas" -> l10n.getStringFor(R.string.cached_areas)
                "map_action_legend" -> l10n.getStringFor(R.string.legend)
                "sysdef_create" -> l10n.getStringFor(R.string.create)
                "sysdef_delete" -> l10n.getStringFor(R.string.delete)
                "map_action_update" -> l10n.getStringFor(R.string.update)
                "sysdef_date_pick" -> l10n.getStringFor(R.string.select_date)
                "sysdef_update" -> l10n.getStringFor(R.string.update)
                else -> name
            }
        }

        customAction.name = name
    }

    /**
     * Keeps one fallback CO id per server; a later call for the same server replaces the earlier
     * id, and servers never set here get no fallback lookup.
     */
    override fun setMajorModel(server: String, coId: Int) {
        majorModels[server] = coId
    }

    private suspend fun translateCoActions(server: String, localeName: String, coId: Int, actions: List<CustomAction>) {
        log.toTrace("Translate actions for $coId, locale: $localeName")
        for (coAction: CustomAction in actions) {
            // Action names use the key "actions.<id>.name", checked under coId and then the major
            // model.
            val key = "actions.${coAction.id}.name"
            val translation = translationsRepository.get(server, coId, key)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, key) }
            if (translation != null && translation.containsLocale(localeName)) {
                coAction.name = translation.getValue(localeName)
            }
        }
    }

    private suspend fun translateCoViews(server: String, localeName: String, coId: Int, views: List<CustomView>) {
        log.toTrace("Translate views for $coId, locale: $localeName")
        for (coView: CustomView in views) {
            // View names use the key "views.<id>.name" with the same fallback.
            val key = "views.${coView.id}.name"
            val translation = translationsRepository.get(server, coId, key)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, key) }
            if (translation != null && translation.containsLocale(localeName)) {
                coView.name = translation.getValue(localeName)
            }
        }
    }

    /**
     * For each form this translates the form name, the related lists, the reference lookups, and
     * then every tab title and column title inside the tabs.
     */
    private suspend fun translateCoForms(server: String, localeName: String, coId: Int, forms: List<CustomForm>) {
        log.toTrace("Translate forms for $coId, locale: $localeName")
        for (coForm: CustomForm in forms) {
            val formId = coForm.id

            // Translate form name
            val formNameKey = findFormNameTranslationKey(server, coId, formId)
            val formNameTranslation = translationsRepository.get(server, coId, formNameKey)
                ?: majorModels[server]?.let { translationsRepository.get(server, it, formNameKey) }
            if (formNameTranslation != null && formNameTranslation.containsLocale(localeName)) {
                coForm.name = formNameTranslation.getValue(localeName)
            }

            // Translate form related lists
            for (formRelatedList in coForm.relatedList) {
                // Related lists and reference lookups share one key builder, so both take their
                // names from the same key formats.
                val relatedListKey = getFormRelatedNameKey(server, coId, formId,
                    formRelatedList.id, formRelatedList.fieldID, formRelatedList.coID, formRelatedList.viewID)
                val relatedListTranslation = translationsRepository.get(server, coId, relatedListKey)
                    ?: majorModels[server]?.let { translationsRepository.get(server, it, relatedListKey) }
                if (relatedListTranslation != null && relatedListTranslation.containsLocale(localeName)) {
                    formRelatedList.name = relatedListTranslation.getValue(localeName)
                }
            }

            // Translate lookups
            for (formRef in coForm.referenceToList) {
                val referenceRefKey = getFormRelatedNameKey(server, coId, formId,
                    formRef.id, formRef.fieldID, formRef.coID, formRef.viewID)
                val referenceRefTranslation = translationsRepository.get(server, coId, referenceRefKey)
                    ?: majorModels[server]?.let { translationsRepository.get(server, it, referenceRefKey) }
                if (referenceRefTranslation != null && referenceRefTranslation.containsLocale(localeName)) {
                    formRef.name = referenceRefTranslation.getValue(localeName)
                }
            }

            // Translate tabs and columns
            for (coFormTab in coForm.tabs) {
                // A null tab alias becomes an empty string inside findTabTranslationKey, which
                // still yields a key that is looked up.
                val tabKey = findTabTranslationKey(server, coId, formId, coFormTab?.alias)
                log.toTrace("Bug #80742 Translation key  $tabKey")
                // Try to find translation for current CO, fall back to major model
                val tabTranslation = translationsRepository.get(server, coId, tabKey)
                    ?: majorModels[server]?.let { translationsRepository.get(server, it, tabKey) }
                if (tabTranslation != null && tabTranslation.containsLocale(localeName)) {
                    coFormTab.title = tabTranslation.getValue(localeName)
                    log.toTrace("Bug #80742 Translation exist  key=$tabKey, coid = $coId")
                }
                log.toTrace("Bug #80742 Translation tab.title  ${coFormTab.title}")
                
                // Columns are translated after their tab's title, using the same key formats as
                // tabs but with the column alias.
                for (coFormColumn in coFormTab.columns) {
                    val columnKey = findColumnTranslationKey(server, coId, formId, coFormColumn?.alias)
                    log.toTrace("Bug #80742 Translation key column  $columnKey")
                    // Try to find translation for current CO, fall back to major model
                    val columnTranslation = translationsRepository.get(server, coId, columnKey)
                        ?: majorModels[server]?.let { translationsRepository.get(server, it, columnKey) }
                    if (columnTranslation != null && columnTranslation.containsLocale(localeName)) {
                        coFormColumn.title = columnTranslation.getValue(localeName)
                        log.toTrace("Bug #80742 Translation exist  key=$columnKey, coid = $coId")
                    }
                    log.toTrace("Bug #80742 Translation column.title  ${coFormColumn.title}")
                }
            }
        }
    }

    /**
     * Prefers the related_views key when it exists under coId; otherwise returns the
     * related_components key built from four ids. Example: formId 5, list 7, field 3, CO 9, view 2
     * gives "forms.5.related_views.7.name" if present, else "forms.5.related_components.5_3_9_2".
     */
    private suspend fun getFormRelatedNameKey(server: String, coId: Int, formId: Int, formRelatedListId: Long, formRelatedListFieldId: Int, formRelatedListCoId: Int, formRelatedListViewId: Int): String {
        val co1Key = "forms.$formId.related_views.$formRelatedListId.name"
        val co2Key = "forms.$formId.related_components.${formId}_${formRelatedListFieldId}_${formRelatedListCoId}_$formRelatedListViewId"

        // The existence check only consults coId, so a key that exists only under the major model
        // falls through to the second format.
        return when {
            translationsRepository.exists(server, coId, co1Key) -> co1Key
            else -> co2Key
        }
    }

    /**
     * Prefers the key with the form id repeated before the alias. For formId 12 and alias "main"
     * it checks "forms.12.components.12_main" and otherwise returns "forms.12.components.main".
     */
    private suspend fun findTabTranslationKey(server: String, coId: Int, formId: Int, alias: String?): String {
        // A null alias gives "forms.12.components.12_" and "forms.12.components." for the same
        // form.
        val aliasStr = alias ?: ""
        val co2Key = "forms.$formId.components.${formId}_$aliasStr"
        val co1Key = "forms.$formId.components.$aliasStr"

        return when {
            translationsRepository.exists(server, coId, co2Key) -> co2Key
            else -> co1Key
        }
    }

    /**
     * Builds the same two key formats as findTabTranslationKey for column aliases and checks only
     * the current CO for the prefixed form.
     */
    private suspend fun findColumnTranslationKey(server: String, coId: Int, formId: Int, alias: String?): String {
        val aliasStr = alias ?: ""
        val co2Key = "forms.$formId.components.${formId}_$aliasStr"
        val co1Key = "forms.$formId.components.$aliasStr"

        return when {
            translationsRepository.exists(server, coId, co2Key) -> co2Key
            else -> co1Key
        }
    }

    /**
     * Helper function to find and apply translation from repository.
     * Tries coId first, then falls back to major model CO if not found.
     */
    private suspend fun findAndApplyTranslation(
        server: String,
        coId: Int,
        key: String,
        localeName: String,
        func: (String?) -> Unit
    ) {
        val translation = translationsRepository.get(server, coId, key)
            ?: majorModels[server]?.let { translationsRepository.get(server, it, key) }
        // The callback runs only when a translation exists and contains the locale, so the
        // caller's target keeps its value otherwise.
        if (translation != null && translation.containsLocale(localeName)) {
            func(translation.getValue(localeName))
        }
    }

    /**
     * Uses "forms.<id>.name" when that key exists under coId, otherwise "forms.<id>.form_name";
     * for form 4 that is "forms.4.name" or "forms.4.form_name".
     */
    private suspend fun findFormNameTranslationKey(server: String, coId: Int, formId: Int): String {
        val co1Key = "forms.$formId.name"
        val co2Key = "forms.$formId.form_name"

        return when {
            translationsRepository.exists(server, coId, co1Key) -> co1Key
            else -> co2Key
        }
    }
}
