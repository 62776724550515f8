/*
 * A GeoJSON field whose raw value goes into strings and scripts unquoted and unescaped, as literal
 * JSON. A null value is rendered as null, and the quote character is ignored.
 */
package com.lanberix.streamline.co_core.field

class CFGeoJson: CField {
    override fun getType(): CFType {
        return CFType.GEOJSON
    }

    constructor()

    constructor(field: CField): super(field)

    override fun clone(): CFGeoJson {
        return CFGeoJson(this)
    }

    override fun getValueBySpecifyType(): String? {
        return value
    }

    override fun getValueAsPartOfString(quoteCharacter: String?): String {
        return getValueBySpecifyType() ?: "null"
    }

    override fun getValueForJSScript(): String {
        return getValueBySpecifyType() ?: "null"
    }
}
