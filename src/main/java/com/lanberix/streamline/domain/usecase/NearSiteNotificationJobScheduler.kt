/*
 * Contract for starting the periodic near-site notification job.
 */
package com.lanberix.streamline.domain.usecase

interface NearSiteNotificationJobScheduler {
    fun execute()
}
