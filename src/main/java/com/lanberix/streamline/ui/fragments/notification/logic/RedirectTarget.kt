/*
 * Navigation destinations for a notification; UNDEFINED means no known destination.
 */
package com.lanberix.streamline.ui.fragments.notification.logic

enum class RedirectTarget {
    UNDEFINED, FORM, VIEW
}
