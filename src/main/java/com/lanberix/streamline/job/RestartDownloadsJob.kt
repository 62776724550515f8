/*
 * Job that, when executed, asks the injected downloader to start all waiting downloads on each
 * host the multi-server provider reports as available; its parameter is unused.
 */
package com.lanberix.streamline.job

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.domain.download.Downloader
import com.lanberix.streamline.domain.providers.MultiServerProvider

import org.koin.core.KoinComponent
import org.koin.core.inject

class RestartDownloadsJob:Job<Void?>, KoinComponent {
    override var id: Int = 19
    override val groupId: Int = 19
    override var hash: Long = 19

    /**
     * Both dependencies are resolved lazily from Koin on first access, so definitions must be
     * registered before execute runs.
     */
    private val downloader:Downloader by inject()
    private val serverProvider: MultiServerProvider by inject()
    override fun execute(params: Void?) {
        val availableHosts = serverProvider.getAllAvailableHosts()
        for(host in availableHosts){
            downloader.startAllWaiting(host)
        }
    }
}
