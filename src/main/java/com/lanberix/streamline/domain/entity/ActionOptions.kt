/*
 * Mutable options whose mc part is Serializable, though this class isn't.
 */
package com.lanberix.streamline.domain.entity

class ActionOptions {
    var mc: ActionMCOptions = ActionMCOptions()
    var fieldRelated: String = ""
}
