/*
 * Callbacks LoginUI raises for each user action on the login screen.
 */
package com.lanberix.streamline.ui.fragments.login

interface LoginUIListener {
    fun onEyeClick()
    fun onCrossClick()
    fun onSettingsClick()
    fun onPasswordDoneClick()
    fun onForgotPasswordClick()
    fun onLoginClick()
    fun onSSOBtnClick()
}
