/*
 * Toast severities with integer codes.
 */
package com.lanberix.streamline.domain.base

enum class ToastType(val value: Int) {
    INFO(0),
    WARNING(1),
    ERROR(2);

    companion object {
        fun getByValue(value: Int): ToastType {
            // Unmatched codes, such as 5, fall back to ERROR.
            return values().firstOrNull { it.value == value } ?: ERROR
        }
    }
}
