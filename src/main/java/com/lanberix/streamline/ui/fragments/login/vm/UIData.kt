/*
 * Mutable holder for login screen display state: logos, last user name, SSO settings and
 * forgot-password availability, defaulting to empty strings and false.
 */
package com.lanberix.streamline.ui.fragments.login.vm

data class UIData(
    var partnerLogo: String = "",
    var customerLogo: String = "",
    var lastLoggedUserName: String = "",
    var isHideUserName : Boolean = false,
    var ssoName: String = "",
    var ssoIcon: String = "",
    var ssoEnabled: Boolean = false,
    var hasForgotPassword: Boolean = false
)
