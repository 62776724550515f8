/*
 * Registers the two logic definitions as singletons in the given module, bound under their
 * interface types so lookups must request the interface, not the implementation.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.co_report.COReportsLogic
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic
import org.koin.core.module.Module

object LogicModuleDefinition : Function1<Module, Unit> {
    override fun invoke(module: Module) {
        with(module) {
            single<USchedulerLogic>(definition = USchedulerLogicDefinition)
            single<COReportsLogic>(definition = COReportsLogicDefinition)
        }
    }
}
