/*
 * Defines the actions the debug fragment triggers, the custom objects it lists for meta sync, and
 * two ways to observe its view states, one taking a lambda and one taking an Observer.
 */
package com.lanberix.streamline.ui.fragments.debug

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lanberix.streamline.co_core.CustomObject

abstract class DebugModeViewModel(application: Application) : AndroidViewModel(application) {

    abstract fun selectCOForSyncMeta()
    abstract fun syncCORecords()
    abstract fun syncCOJournals()
    abstract fun syncCOScheduler()
    abstract fun sendPosition()
    abstract fun forceSyncCoMeta(coId: Int)
    abstract fun syncMetaForAllCOs()
    abstract val customObjects: List<CustomObject>
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (DebugModeViewState) -> Unit)
    abstract fun observeViewState(lifecycleOwner: LifecycleOwner, observer: Observer<DebugModeViewState>)
}
