/*
 * Exposes the logic's eventsChannel to internal callers as a bound property reference.
 */
package com.lanberix.streamline.domain.uscheduler

internal val USchedulerLogicDefault.eventsChannelRef get() = this::eventsChannel
