/*
 * Pairs a record id with its model id.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

data class RecordIdsPair(val id: Int, val modelId: Int)
