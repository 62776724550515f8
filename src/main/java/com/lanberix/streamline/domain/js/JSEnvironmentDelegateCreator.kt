/*
 * Factory that turns a configured JSEnvironmentBuilder into a JSEnvironmentDelegate.
 */
package com.lanberix.streamline.domain.js

interface JSEnvironmentDelegateCreator {
    fun create(builder: JSEnvironmentBuilder): JSEnvironmentDelegate
}
