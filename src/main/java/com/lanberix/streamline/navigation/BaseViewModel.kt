/*
 * Base ViewModel that serves as the UserInterface for a logic object supplied by the subclass.
 * onViewCreated stores the args and attaches the logic, and onCleared detaches it. Progress and
 * toast requests are merged into one BaseViewState, which is kept in a field and published through
 * LiveData. observe lets a lifecycle owner render that state, and onToastShown clears the toast
 * after it has been displayed.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ProgressParams
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.base.UserInterfaceLogic
import com.lanberix.streamline.utils.Converter

abstract class BaseViewModel<V : UserInterface>(
    protected val log: Logger,
    protected val navigationManager: NavigationManager,
) : ViewModel(), UserInterface {

    /**
     * Stays empty until onViewCreated runs, so a subclass that reads it earlier gets no values.
     */
    protected var args: Bundle = Bundle.EMPTY

    /**
     * Each change copies from this field rather than from the LiveData, so it builds on the latest
     * state even when a posted update has not been delivered yet.
     */
    private var baseViewState: BaseViewState = BaseViewState()
    private val baseViewStateData = MutableLiveData(baseViewState)

    open fun onViewCreated(args: Bundle) {
        log.toDebug("$this: on create, args: ${Converter.bundleToString(args)}")
        this.args = args
        // Each subclass implements its own V, the interface its logic drives.
        @Suppress("UNCHECKED_CAST")
        getLogic().onCreateView(this as V)
    }

    override fun onCleared() {
        super.onCleared()
        log.toDebug("$this: on cleared")
        getLogic().onDestroyView()
    }

    override fun showProgress(message: String?, params: ProgressParams?) {
        // params is ignored; only the message reaches the state.
        changeViewState(baseViewState.copy(blockingProgress = BlockingProgress(message)))
    }

    private fun changeViewState(state: BaseViewState) {
        baseViewState = state
        // postValue can be called from any thread but delivers later on the main thread; several
        // quick posts can collapse, so observers see only the last one.
        baseViewStateData.postValue(baseViewState)
    }

    override fun hideProgress() {
        changeViewState(baseViewState.copy(blockingProgress = null))
    }

    override fun isProgressShowing(): Boolean = baseViewState.blockingProgress != null

    override fun showToast(toast: Toast) {
        changeViewState(baseViewState.copy(toast = toast))
    }

    override fun showToastImmediately(toast: Toast) {
        baseViewState = baseViewState.copy(toast = toast)
        // Setting value delivers at once, but this must run on the main thread.
        baseViewStateData.value = baseViewState
    }

    override fun close() {
        navigationManager.navigateBack()
    }

    abstract fun getLogic(): UserInterfaceLogic<V>

    /**
     * LiveData gives its latest value to each new observer, so without this reset the same toast
     * would show again, for example after the view is recreated.
     */
    fun onToastShown() {
        changeViewState(baseViewState.copy(toast = null))
    }

    fun observe(owner: LifecycleOwner, onChanged: (BaseViewState) -> Unit) {
        baseViewStateData.observe(owner) {
            onChanged.invoke(it)
        }
    }

}
