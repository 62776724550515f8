/*
 * Publishes download state changes on the GreenRobot event bus. A finished download is posted as a
 * DownloadCompletedEvent and the current list as an ActualDownloadsListEvent, each with this
 * notifier as its first argument. The bus is looked up from DependencyInjector on every call, so
 * the notifier holds no state.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.domain.delegate.DownloadsStatusNotifier
import com.lanberix.streamline.domain.download.Download
import com.lanberix.streamline.events.ActualDownloadsListEvent
import com.lanberix.streamline.events.DownloadCompletedEvent

class DownloadsStatusNotifierDefault : DownloadsStatusNotifier {

    override fun notifyDownloadCompleted(download: Download) {
        val eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java)
        eventBus.post(DownloadCompletedEvent(this, download))
    }

    override fun notifyAboutActualDownloads(downloads: List<Download>) {
        val eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java)
        eventBus.post(ActualDownloadsListEvent(this, downloads))
    }
}
