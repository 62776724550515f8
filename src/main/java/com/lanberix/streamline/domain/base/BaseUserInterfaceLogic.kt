/*
 * Base screen logic that binds a UI on view creation, gives it a main-thread coroutine scope, and
 * drops both on destruction.
 */
package com.lanberix.streamline.domain.base

import com.lanberix.streamline.domain.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseUserInterfaceLogic<T: UserInterface>(private val log: Logger): UserInterfaceLogic<T> {

    var ui: T? = null
        protected set

    private lateinit var uiJob: Job
    lateinit var uiScope: CoroutineScope
        protected set

    override fun onCreateView(ui: T) {
        log.toDebug("On create view: %s".format(this))
        uiJob = Job()
        uiScope = CoroutineScope(Dispatchers.Main + uiJob)
        this.ui = ui
    }

    override fun onDestroyView() {
        log.toDebug("On destroy view: %s".format(this))
        // Cancels the coroutines in uiScope; calling this before onCreateView throws, because
        // uiJob is still uninitialized.
        uiJob.cancel()
        ui = null
    }
}
