/*
 * Shared empty query condition, whose null condition adds nothing to queries.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.co_core.CustomObject

object JsQueryConditionNull : JsQueryCondition(CustomObject())
