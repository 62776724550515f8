/*
 * Names a translation and holds its string-to-string map, which stays mutable inside this
 * otherwise read-only class.
 */
package com.lanberix.streamline.domain.entity

import java.util.HashMap

data class ModelTranslation(val name:String, val value: HashMap<String ,String>)
