/*
 * A shared instance built over a fresh, empty CustomObject.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co_core.CustomObject

object JsQueryConditionNull: JsQueryCondition(CustomObject())
