/*
 * Single sign-on contract with connect, login taking an auth Uri, and onDestroy.
 */
package com.lanberix.streamline.ui.fragments.login

import android.net.Uri

interface SSOBuilder {
    fun connect()

    fun login(authUri: Uri)

    fun onDestroy()
}
