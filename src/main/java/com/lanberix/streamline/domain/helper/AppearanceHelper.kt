/*
 * Declares lookups that derive a record's display attributes from its server, model and appearance
 * settings: its title, background, side color, border color and border width. Title and background
 * are offered for a nullable AppearanceDefault or for AppearanceData, while the remaining
 * attributes take AppearanceData only.
 */
package com.lanberix.streamline.domain.helper

import com.lanberix.streamline.domain.entity.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.Record

interface AppearanceHelper {
    fun getTitleForRecord(server: String, model: ModelDefault, appearance: AppearanceDefault?, record: Record): String
    fun getTitleForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String
    fun getBackgroundForRecord(server: String, model: ModelDefault, appearance: AppearanceDefault?, record: Record): String
    fun getBackgroundForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String
    fun getSideColorForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String

    fun getBorderColorForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String

    /**
     * Border width is the only attribute here returned as an Int rather than a String.
     */
    fun getBorderWidthForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): Int
}
