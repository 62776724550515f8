/*
 * Enumerates the three kinds of script environment a builder can target.
 */
package com.lanberix.streamline.domain.js

enum class EnvironmentTarget {
    JS_JOBS,
    SIMPLE_CONDITION,
    UI;
}
