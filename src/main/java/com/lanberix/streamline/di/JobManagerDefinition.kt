/*
 * Creates JobManagerDefault with a logger tagged with that class, taken straight from
 * LoggerFactory, plus two dependencies that Koin resolves by type.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.job.JobManagerDefault
import com.lanberix.streamline.domain.Logger
import org.koin.core.definition.Definition

internal val JobManagerDefinition: Definition<JobManagerDefault> = {
    val logger: Logger = LoggerFactory.getLogger(JobManagerDefault::class.java)
    JobManagerDefault(
        logger,
        get(),
        get()
    )
}
