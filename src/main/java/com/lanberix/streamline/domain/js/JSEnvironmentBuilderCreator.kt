/*
 * Factory that starts a builder from a server string and a target.
 */
package com.lanberix.streamline.domain.js

interface JSEnvironmentBuilderCreator {
    fun create(server: String, target: EnvironmentTarget): JSEnvironmentBuilder
}
