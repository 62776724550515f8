/*
 * Builds the default downloader with a logger named after its own class, plus the downloads
 * repository, status notifier and user repository resolved from the same scope. Resolution fails
 * if any of those three is not registered.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.delegate.DownloadsStatusNotifier
import com.lanberix.streamline.domain.download.DownloadsRepository
import com.lanberix.streamline.domain.repository.UserRepository
import com.lanberix.streamline.file.DownloaderDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val DownloaderFactory: Scope.(parameters: DefinitionParameters) -> DownloaderDefault =
    {
        DownloaderDefault(
            LoggerFactory.getLogger(DownloaderDefault::class.java),
            get<DownloadsRepository>(),
            get<DownloadsStatusNotifier>(),
            get<UserRepository>()
        )
    }
