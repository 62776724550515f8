/*
 * Builds the login screen from the login_fragment layout and wires each user action, including the
 * keyboard Next and Done keys, to the LoginUIListener given at construction. The owner then drives
 * the screen through setters for logos, field and button visibility, enabled state and password
 * masking, and reads the typed credentials back through the getters. The context and every widget
 * are lateinit fields, so createView must run before any other method. onDestroy detaches the
 * button and editor listeners.
 */
package com.lanberix.streamline.ui.fragments.login

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.extensions.hideKeyboard
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable
import com.lanberix.streamline.ui.widget.disableActionModeMenu

class LoginUI(private val uiListener: LoginUIListener) {

    /**
     * Used only to log exceptions raised while building the SSO icon.
     */
    private val logger: Logger = LoggerFactory.getLogger(LoginUI::class.java)

    /**
     * Taken from the inflater in createView; supplies resources for logo decoding and the context
     * for the SSO icon drawable.
     */
    private lateinit var context: Context

    /**
     * Hidden in initViews and shown once either logo is set, so no empty logo area appears before
     * a logo arrives.
     */
    private lateinit var logoContainer: View
    private lateinit var logoPartner: ImageView
    private lateinit var logoCustomer: ImageView
    private lateinit var userNameField: RelativeLayout
    private lateinit var passwordField: RelativeLayout

    private lateinit var buttonSettings: View
    private lateinit var buttonLogin: Button
    private lateinit var loginDivider: View
    private lateinit var buttonSSOLogin: View
    private lateinit var buttonForgotPas: TextView

    private lateinit var labelSSO: TextView
    private lateinit var iconSSO: ImageView

    private lateinit var editPassword: EditText
    private lateinit var editUserName: EditText

    private lateinit var iconEye: ImageView

    /**
     * Inflates with attachToRoot false, leaving attachment to the caller, and fills every lateinit
     * field before returning the root.
     */
    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        context = inflater.context
        val rootView: View = inflater.inflate(R.layout.login_fragment, container, false)
        initViews(rootView)
        return rootView
    }

    private fun initViews(rootView: View) {
        logoContainer = rootView.findViewById(R.id.logos)
        logoContainer.setVisible(false)
        logoCustomer = rootView.findViewById(R.id.logoCustomer)
        logoPartner = rootView.findViewById(R.id.logoPartner)

        userNameField = rootView.findViewById(R.id.user_name_field)
        editUserName = rootView.findViewById(R.id.userName)
        // Next on the username keyboard moves focus to the password field with the cursor after
        // any existing text; returning false leaves the event unconsumed, so default handling
        // still runs.
        editUserName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                editPassword.requestFocus()
                editPassword.setSelection(editPassword.text.length)
            }
            false
        }
        editUserName.disableActionModeMenu()
        rootView.findViewById<View>(R.id.iconCross).setOnClickListener { uiListener.onCrossClick() }

        passwordField = rootView.findViewById(R.id.password_field)
        editPassword = rootView.findViewById(R.id.password)
        // Done on the password keyboard submits through onPasswordDoneClick and returns true, so
        // the editor's default Done handling is skipped; other actions fall through unhandled.
        editPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                uiListener.onPasswordDoneClick()
                return@setOnEditorActionListener true
            }
            false
        }
        editPassword.disableActionModeMenu()

        iconEye = rootView.findViewById(R.id.iconEye)
        iconEye.setOnClickListener { uiListener.onEyeClick() }

        buttonLogin = rootView.findViewById(R.id.btnLogin)
        buttonLogin.setOnClickListener {
            // The keyboard is hidden before the listener is notified.
            editPassword.hideKeyboard()
            uiListener.onLoginClick()
        }
        loginDivider = rootView.findViewById(R.id.login_divider)

        buttonSSOLogin = rootView.findViewById(R.id.btnSSOLogin)
        buttonSSOLogin.setOnClickListener { uiListener.onSSOBtnClick() }
        iconSSO = rootView.findViewById(R.id.ssoIcon)
        labelSSO = rootView.findViewById(R.id.ssoLabel)

        buttonForgotPas = rootView.findViewById(R.id.btnForgotPas)
        buttonForgotPas.setOnClickListener {
            // Either field may hold focus, so the keyboard is hidden from both.
            editUserName.hideKeyboard()
            editPassword.hideKeyboard()
            uiListener.onForgotPasswordClick()
        }

        buttonSettings = rootView.findViewById(R.id.btnUserSettings)
        buttonSettings.setOnClickListener { uiListener.onSettingsClick() }
    }


    fun setCustomerLogo(pathName: String) {
        setDrawable(logoCustomer, pathName)
        logoContainer.setVisible(true)
    }

    fun setPartnerLogo(pathName: String) {
        setDrawable(logoPartner, pathName)
        logoContainer.setVisible(true)
    }

    /**
     * Decodes the file as if it were drawn for xhdpi (320 dpi), and inScaled rescales it to the
     * device density: a 200-pixel-wide logo becomes 300 pixels on a 480 dpi screen and 100 pixels
     * on a 160 dpi screen. If the file can't be decoded, decodeFile returns null and the view gets
     * an empty drawable rather than an error.
     */
    private fun setDrawable(imageView: ImageView, pathName: String) {
        val options = BitmapFactory.Options().apply {
            inDensity = DisplayMetrics.DENSITY_XHIGH
            inTargetDensity = context.resources.displayMetrics.densityDpi
            inPurgeable = true
            inInputShareable = true
            inScaled = true
            inJustDecodeBounds = false
        }
        val bitmapLogo = BitmapFactory.decodeFile(pathName, options)
        val drawable = BitmapDrawable(context.resources, bitmapLogo)
        imageView.setImageDrawable(drawable)
    }

    /**
     * Returns the text exactly as typed, untrimmed; empty when the field is blank.
     */
    fun getUserName(): String {
        return editUserName.text.toString()
    }

    fun setUserName(userName: String) {
        editUserName.setText(userName)
    }

    fun setUserNameVisible(isVisible: Boolean) {
        userNameField.setVisible(isVisible)
    }

    fun setPasswordVisible(isVisible: Boolean) {
        passwordField.setVisible(isVisible)
    }

    fun getPassword(): String {
        return editPassword.text.toString()
    }

    fun setPassword(password: String) {
        editPassword.setText(password)
    }

    /**
     * Only an inputType exactly equal to the visible-password text type counts as shown; any other
     * value is treated as hidden and switches to visible.
     */
    fun hideShowPassword() {
        // Both types share TYPE_CLASS_TEXT and differ only in the variation, so the equality check
        // below tells the two states apart.
        val typePassword = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val typeVisibleText = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

        if (editPassword.inputType == typeVisibleText) {
            // The trimmed text is written back, so spaces typed at either end while the password
            // was visible are dropped when it is masked again.
            val tempText = editPassword.text.toString().trim()
            editPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            editPassword.setText(tempText)
            editPassword.inputType = typePassword
            iconEye.setImageResource(R.drawable.outline_eye_24)
        } else {
            // Clearing the transformation removes the dot masking so the characters show.
            editPassword.transformationMethod = null
            editPassword.inputType = typeVisibleText
            iconEye.setImageResource(R.drawable.outline_eye_off_24)
        }
        editPassword.setSelection(editPassword.text.length) // for setting cursor at end of text
    }

    fun setSSOBtnText(text: String) {
        labelSSO.text = text
    }

    fun setSSOBtnIcon(iconName: String) {
        // Builds a 16sp font icon from iconName in a fixed dark colour; if anything throws, the
        // error is logged and the previous icon stays.
        try {
            val drawableIcon = FontDrawable(context, iconName).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTextColor(Color.parseColor("#0B1215"))
            }
            iconSSO.setImageDrawable(drawableIcon)
        } catch (e: Exception) {
            logger.toError(e)
        }
    }

    fun setLoginBtnVisible(isVisible: Boolean) {
        buttonLogin.setVisible(isVisible)
    }

    fun setLoginDividerVisible(isVisible: Boolean) {
        loginDivider.setVisible(isVisible)
    }

    fun setSSOBtnVisible(isVisible: Boolean) {
        buttonSSOLogin.setVisible(isVisible)
    }

    fun setForgotPasswordBtnVisible(isVisible: Boolean) {
        buttonForgotPas.setVisible(isVisible)
    }

    /**
     * Only the two text fields and the login and forgot-password buttons change; the SSO,
     * settings, eye and cross controls keep their current state.
     */
    fun setControlsEnabled(enabled: Boolean) {
        editPassword.apply {
            isEnabled = enabled
            isClickable = enabled
        }

        editUserName.apply {
            isEnabled = enabled
            isClickable = enabled
        }

        buttonLogin.apply {
            isEnabled = enabled
            isClickable = enabled
        }

        buttonForgotPas.apply {
            isEnabled = enabled
            isClickable = enabled
        }
    }

    fun onDestroy() {
        // Removes the click listeners of the login, forgot-password and SSO buttons and both
        // editor-action listeners, so these widgets stop calling into uiListener.
        buttonLogin.setOnClickListener(null)
        buttonForgotPas.setOnClickListener(null)
        buttonSSOLogin.setOnClickListener(null)
        editPassword.setOnEditorActionListener(null)
        editUserName.setOnEditorActionListener(null)
    }

}
