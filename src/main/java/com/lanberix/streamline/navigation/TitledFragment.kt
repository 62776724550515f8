package com.lanberix.streamline.navigation

import com.lanberix.streamline.R
import com.lanberix.streamline.ui.fragments.BaseFragment

/**
 * Declares the screen title and action bar menu of [AboveFragment] as Kotlin properties, so that
 * Kotlin screens override them with `override val title` / `override val actionBarMenuID` and Java
 * screens with `getTitle()` / `getActionBarMenuID()`.
 */
abstract class TitledFragment(aClass: Class<*>) : BaseFragment(aClass) {

    abstract val title: String

    open val actionBarMenuID: Int
        get() = R.menu.empty
}
