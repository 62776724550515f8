/*
 * Fluent builder for a JSEnvironment: each setter returns the builder so calls can chain, and
 * build produces the environment. Server and target have no setters here;
 * JSEnvironmentBuilderCreator.create takes them up front.
 */
package com.lanberix.streamline.domain.js

import com.lanberix.streamline.domain.manager.AndroidView

interface JSEnvironmentBuilder {
    val server: String
    val androidView: AndroidView?
    fun androidView(androidView: AndroidView?): JSEnvironmentBuilder
    val popupFormWrapper: PopupFormWrapper?
    fun popupFormWrapper(popupFormWrapper: PopupFormWrapper?): JSEnvironmentBuilder
    val jsUiObject: JSUiObject?
    fun uiObject(jsUiObject: JSUiObject?): JSEnvironmentBuilder

    val modelId: Int
    fun modelId(modelId: Int): JSEnvironmentBuilder


    val viewId: Int
    fun viewId(viewId: Int): JSEnvironmentBuilder

    val target: EnvironmentTarget

    fun build(): JSEnvironment
}
