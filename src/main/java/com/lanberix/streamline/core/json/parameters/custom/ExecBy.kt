/*
 * Gson object that stores an ExecByType as its string value under "type", with an optional
 * ExecByParent under "parent".
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ExecBy {

    companion object {
        const val KEY_TYPE = "type"
        const val KEY_PARENT = "parent"
    }

    @Expose
    @SerializedName("type")
    var type: String
    @Expose
    @SerializedName("parent")
    var parent: ExecByParent? = null

    constructor(execByType: ExecByType) {
        this.type = execByType.value
    }

    /**
     * Wraps parentId and parentType in a new ExecByParent, so ExecByType.FORM with id 5 gives type
     * "form" and a parent with id 5.
     */
    constructor(execByType: ExecByType, parentId: Int, parentType: String) {
        this.type = execByType.value
        this.parent = ExecByParent(parentId, parentType)
    }
}
