/*
 * Backs the signature screen, and setArguments must run first: it sets the server, object id and
 * signature field and appends the given fill parameters and modified ids to this object's own
 * collections, which every later call reads. sign and unsign write the new value into the fill
 * parameter matching the field, record the field's id as modified, and then navigate back with
 * both collections in a Bundle. Editability combines the read-only argument with create
 * permissions that depend on connectivity. Watermark settings are rebuilt from config values on
 * each read.
 */
package com.lanberix.streamline.ui.fragments.signature.vm

import android.os.Bundle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.ext.PermissionAction
import com.lanberix.streamline.co_core.field.CFSignature
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.navigation.NavigationManager

import kotlinx.coroutines.launch

class SignatureViewModelImpl(
    private val logger: Logger,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    private val permissionProvider: CustomPermissionProvider,
    private val networkManager: NetworkManager,
    private val configProvider: ConfigProvider
) : SignatureViewModel(l10n, navigationManager), UserInterface {

    companion object {
        const val KEY_WATERMARK_ENABLE = "watermark_enable"
        const val KEY_WATERMARK_FONT_SIZE = "watermark_font_size"
        const val KEY_WATERMARK_TEXT_COLOR = "watermark_text_color"
        const val KEY_WATERMARK_TEXT = "watermark_text"
        const val KEY_PROJECT_NAME = "project_name"

        const val DEFAULT_FONT_SIZE = 100f
        const val DEFAULT_ANGLE = 315f
        const val DEFAULT_OPACITY = 50f
        const val DEFAULT_HEX_COLOR = "#E6E6E6"
        const val DEFAULT_WATERMARK_TEXT = "StreamlineApplication"
        const val DEFAULT_DISTANCE_MULTIPLIER = 5
    }

    /**
     * Set only by setArguments; reading it earlier throws, which canUserUpdateField catches and
     * treats as not editable.
     */
    private lateinit var server: String
    private var coId: Int = -1
    private lateinit var signatureField: CFSignature
    private val dynamics: ArrayList<CustomFillParameter> = ArrayList()
    private val modifiedFieldIds: HashSet<Int> = HashSet()
    private var isReadOnlyArg: Boolean = false

    private val signatureImage: MutableLiveData<ByteArray> = MutableLiveData()
    override val signature: ByteArray?
        get() = signatureImage.value

    /**
     * Recomputed on every read, so the permission and connectivity checks run each time.
     */
    override val isReadOnly: Boolean
        get() = isReadOnlyArg || !canUserUpdateField()

    /**
     * Online, the CREATE permission alone decides; offline, both CREATE and CREATE_OFFLINE must
     * hold. Any exception is logged and gives false, which makes the field read-only.
     */
    private fun canUserUpdateField(): Boolean {
        return try {
            val environment = JSEnvironmentHelper.makeForCO(server, coId)

            val permissionCreate = permissionProvider.hasPermissionFor(
                PermissionAction.CREATE, environment, server, coId
            )
            val permissionCreateOffline = permissionProvider.hasPermissionFor(
                PermissionAction.CREATE_OFFLINE, environment, server, coId
            )

            if (networkManager.isInternetAvailable) {
                permissionCreate
            } else {
                permissionCreate && permissionCreateOffline
            }
        } catch (e: Exception) {
            logger.toError(e)
            false
        }
    }

    override fun observeSignature(owner: LifecycleOwner, onChanged: (ByteArray) -> Unit) {
        signatureImage.observe(owner) { onChanged(it) }
    }

    override fun setArguments(viewArgs: ViewArgs) {
        server = viewArgs.server
        coId = viewArgs.coId
        signatureField = viewArgs.signature
        dynamics.addAll(viewArgs.dynamics)
        modifiedFieldIds.addAll(viewArgs.modifiedFieldIds)
        isReadOnlyArg = viewArgs.isReadOnly
    }

    /**
     * Progress is shown before the coroutine starts. The field converts the bytes, and its
     * resulting string value, not the raw bytes, is stored in the fill parameters.
     */
    override fun sign(signatureImage: ByteArray) {
        showProgress()
        viewModelScope.launch {
            signatureField.setBytes(signatureImage)
            val stringValue = signatureField.getValue()
            updateSignatureDynamic(stringValue)
            hideProgress()
            navigateBack()
        }
    }

    /**
     * Stores an empty string under the field's id, so the field is still reported as modified and
     * is passed back cleared.
     */
    override fun unsign() {
        showProgress()
        viewModelScope.launch {
            updateSignatureDynamic("")
            hideProgress()
            navigateBack()
        }
    }

    /**
     * Finds the first parameter whose id equals the field's id. When none matches, it appends a
     * new one and uses the last index; for example, with three parameters and no match, the index
     * becomes 3. Adding the id to the set again has no effect.
     */
    private fun updateSignatureDynamic(value: String) {
        var index = dynamics.indices.find { dynamics[it].id == signatureField.id }
        if (index == null || index < 0) {
            dynamics.add(CustomFillParameter())
            index = dynamics.size - 1
        }
        dynamics[index].id = signatureField.id
        dynamics[index].setValue(value)
        modifiedFieldIds.add(signatureField.id)
    }

    /**
     * The ArrayList and HashSet are put in as Serializable values, so the result carries the whole
     * parameter list and all modified ids.
     */
    private fun navigateBack() {
        val args = Bundle(2).apply {
            putSerializable("ci_fill_parameters", dynamics)
            putSerializable("modifiedIDs", modifiedFieldIds)
        }
        navigationManager.navigateBack(args)
    }

    override val watermarkSettings: WatermarkArgs
        get() {
            // Watermark is enabled when the key is missing.
            val enable = configProvider.getBool(KEY_WATERMARK_ENABLE, true)
            // Drops "em" and scales by 100, so "1.5em" gives 150. A missing or unparsable value
            // gives 1 × 100 = 100.
            val fontSize = (configProvider.getString(KEY_WATERMARK_FONT_SIZE).orEmpty()
                .replace("em", "")
                .toFloatOrNull() ?: 1f) * DEFAULT_FONT_SIZE
            val textColor = configProvider.getString(KEY_WATERMARK_TEXT_COLOR).orEmpty()
            // Falls back to the project name, then to DEFAULT_WATERMARK_TEXT below.
            val text = configProvider.getString(KEY_WATERMARK_TEXT).orEmpty().ifEmpty {
                configProvider.getString(KEY_PROJECT_NAME).orEmpty()
            }
            // Spacing is five font sizes, for example 150 → 750.
            val spacing = DEFAULT_DISTANCE_MULTIPLIER * fontSize
            return WatermarkArgs(
                enable,
                DEFAULT_ANGLE,
                fontSize,
                spacing,
                DEFAULT_OPACITY,
                textColor.ifEmpty { DEFAULT_HEX_COLOR },
                text.ifEmpty { DEFAULT_WATERMARK_TEXT }
            )
        }
}
