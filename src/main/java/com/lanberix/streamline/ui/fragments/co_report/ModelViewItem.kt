/*
 * Pairs an integer id with a display name; as a data class, two items with the same id and name
 * are equal.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class ModelViewItem (val id: Int, val name: String)
