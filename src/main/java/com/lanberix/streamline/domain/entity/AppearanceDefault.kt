/*
 * Appearance configuration with read-only properties and no defaults, bundling start and end field
 * ids, color and text rules, data entries and resources.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceDefault(
    val id: Int,
    val type: AppearanceType,
    val startAtFieldId: Int,
    val endAtFieldId: Int,
    val backgroundColorRules: List<AppearanceRule>,
    val defaultBackgroundColor: String,
    val resource: AppearanceResource,
    val script: String,
    val textRules: List<AppearanceTextRule>,
    val options: String,
    val data: List<AppearanceData>,
    val resources: AppearanceResources,
)
