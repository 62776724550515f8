/*
 * Closed set of targets passed to UINavigator.navigate; None carries nothing, and the others name
 * a server and model plus a record or view id.
 */
package com.lanberix.streamline.domain.navigation

sealed class Destination {
    object None : Destination()
    
    data class Form(val server: String, val modelId: Int, val recordId: Int) : Destination()
    
    data class Grid(val server: String, val modelId: Int, val viewId: Int, val conditions: String?) : Destination()
    
    data class Map(val server: String, val modelId: Int, val viewId: Int, val conditions: String?) : Destination()
    
    data class Calendar(val server: String, val modelId: Int, val viewId: Int) : Destination()
}
