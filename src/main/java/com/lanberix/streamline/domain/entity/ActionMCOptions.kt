/*
 * Serializable holder of a mutable exec setting, starting at mcExec.OFF.
 */
package com.lanberix.streamline.domain.entity

import java.io.Serializable

class ActionMCOptions : Serializable {
    var exec: mcExec = mcExec.OFF
}
