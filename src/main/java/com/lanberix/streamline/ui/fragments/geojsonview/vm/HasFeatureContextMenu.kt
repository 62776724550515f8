/*
 * Reports, through featureContextMenuCreator, whether a feature context menu is available.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

suspend fun GeoJsonViewViewModelImpl.hasFeatureContextMenu() =
    featureContextMenuCreator.has()
