/*
 * A geometry field holding its raw string value. For embedding, the value is JS-escaped and
 * surrounded by the given quote character, and a missing value is written as unquoted null.
 */
package com.lanberix.streamline.co_core.field

import com.lanberix.streamline.utils.StringUtils

class CFGeoGeometry: CField {
    override fun getType(): CFType {
        return CFType.GEO_GEOMETRY
    }

    constructor()

    constructor(field: CField): super(field)

    override fun clone(): CFGeoGeometry {
        return CFGeoGeometry(this)
    }

    override fun getValueBySpecifyType(): String? {
        return value
    }

    override fun getValueAsPartOfString(quoteCharacter: String?): String {
        val valueBySpecifyType = getValueBySpecifyType()

        return if (valueBySpecifyType != null) quoteCharacter + StringUtils.escapeForJS(valueBySpecifyType) + quoteCharacter else "null"
    }

    override fun getValueForJSScript(): String? {
        return getValueBySpecifyType()
    }
}
