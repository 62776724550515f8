/*
 * Independent mutable view-mode flags, all false at start; nothing stops several being set
 * together.
 */
package com.lanberix.streamline.domain.entity

class ActionViewMode {
    var rtl: Boolean = false
    var mainView: Boolean = false
    var relatedView: Boolean = false
    var referenceView: Boolean = false
    var embeddedView: Boolean = false
    var attachmentView: Boolean = false
    var globalReferenceView: Boolean = false
}
