/*
 * Groups what the scheduler needs to show records of one model through one of its views.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.ModelViewDefault
import com.lanberix.streamline.domain.helper.FilterMatcher
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendGroup

/**
 * USchedulerEventsRetriever takes these as its main and sub sources, and recordsMatcher holds the
 * FilterMatcher tied to this source.
 */
class USchedulerSourceDefault(
    val model: ModelDefault,
    val view: ModelViewDefault,
    val appearance: AppearanceDefault,
    val actions: List<USchedulerAction>,
    val legend: List<LegendGroup>,
    val recordsMatcher: FilterMatcher
)
