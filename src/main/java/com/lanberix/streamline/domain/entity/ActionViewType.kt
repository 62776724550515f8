/*
 * Independent view-type flags, all false until set, not mutually exclusive.
 */
package com.lanberix.streamline.domain.entity

class ActionViewType {
    var grid: Boolean = false
    var chart: Boolean = false
    var map: Boolean = false
    var card: Boolean = false
    var calendar: Boolean = false
}
