/*
 * Mutable record linking a model and a view by their ids and aliases, with an order.
 */
package com.lanberix.streamline.domain.entity

data class ModelChildView(var modelId: Int, var modelAlias: String, var viewId: Int, var viewAlias: String, var order: Int)
