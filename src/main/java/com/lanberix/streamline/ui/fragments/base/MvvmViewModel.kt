package com.lanberix.streamline.ui.fragments.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.domain.base.ProgressParams
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.SingleLiveEvent

/**
 * Base for screen view models, implementing UserInterface by holding title, subtitle, progress and
 * toast state in LiveData that fragments observe.
 */
abstract class MvvmViewModel(
    protected val l10n: L10NProvider,
    protected val navigationManager: NavigationManager
) : ViewModel(), UserInterface {
    //Title
    private val title = MutableLiveData<String>()

    //Subtitle
    private val subtitle = MutableLiveData<SubtitleData>()

    //Progress View
    private val progress = MutableLiveData<ProgressData>()

    //Toast
    private val toast = SingleLiveEvent<Toast>()

    /**
     * Returns the current title value, or an empty string if no title has been set.
     *
     * @return A non-null string representing the title.
     */
    fun getTitle(): String {
        // Returns an empty string, never null, before any setTitle call.
        return title.value ?: ""
    }

    /**
     * Observes the title of the view model.
     *
     * This function allows observers to be notified of changes to the title.
     *
     *
     * @param owner The LifecycleOwner associated with the observer.
     * @param onChanged The function to be called when the title changes.
     */
    fun observeTitle(owner: LifecycleOwner, onChanged: (String) -> Unit) {
        // Each call registers another observer bound to the owner's lifecycle, so repeated calls
        // deliver every change more than once.
        observeTitle(owner, Observer<String> { title -> onChanged(title) })
    }


    /**
     * Observes the title of the view model.
     *
     * This function allows observers to be notified of changes to the title.
     *
     * @param owner The LifecycleOwner associated with the observer.
     * @param observer The observer to be notified of changes to the title.
     */
    fun observeTitle(owner: LifecycleOwner, observer: Observer<String>) {
        title.observe(owner, observer)
    }

    fun observeSubtitle(owner: LifecycleOwner, onChanged: (SubtitleData) -> Unit) {
        observeSubtitle(owner, Observer<SubtitleData> { subtitle -> onChanged(subtitle) })
    }

    fun observeSubtitle(owner: LifecycleOwner, observer: Observer<SubtitleData>) {
        subtitle.observe(owner, observer)
    }

    /**
     * Sets the title of the view model.
     *
     * This function sets the title of the view model to the specified value.
     * The title value is used to update the UI elements that display the title.
     *
     * @param title The new value for the title.
     */
    fun setTitle(title: String) {
        // LiveData setValue must run on the main thread; calling it from another thread throws.
        this.title.value = title
    }

    /**
     * Sets the subtitle of the view model.
     *
     * @param data The subtitle data to be displayed.
     */
    fun setSubtitle(data: SubtitleData) {
        this.subtitle.value = data
    }

    /**
     * Observes the progress state of the view model.
     *
     * This function allows observers to be notified of changes to the progress state.
     *
     *
     * @param owner The LifecycleOwner associated with the observer.
     * @param onChanged The function to be called when the progress state changes.
     */
    fun observeProgressState(owner: LifecycleOwner, onChanged: (ProgressData) -> Unit) {
        observeProgressState(owner, Observer<ProgressData> { progress -> onChanged(progress) })
    }


    /**
     * Observes the progress state of the view model.
     *
     * This function allows observers to be notified of changes to the progress state.
     *
     *
     * @param owner The LifecycleOwner associated with the observer.
     * @param observer The observer to be notified of changes to the progress state.
     */
    fun observeProgressState(owner: LifecycleOwner, observer: Observer<ProgressData>) {
        progress.observe(owner, observer)
    }

    /**
     * Shows a progress indicator.
     *
     * This function renders a progress indicator to the user, indicating that a background task is in progress.
     *
     */
    override fun showProgress(message: String?, params: ProgressParams?) {
        // A null message falls back to the localized please-wait text.
        val progressText = message ?: l10n.getStringFor(R.string.progress_please_wait)
        // Without params the progress cannot be cancelled and has no cancel action.
        val cancelable = params?.cancelable ?: false
        val cancelAction = params?.cancelAction
        // Uses setValue, so it must be called on the main thread, and isProgressShowing sees the
        // change at once.
        progress.value = ProgressData(
            true,
            progressText,
            cancelable,
            cancelAction
        )
    }

    /**
     * Hides the progress indicator.
     *
     */
    override fun hideProgress() {
        // Replaces the value instead of clearing it, so cancelable resets to false and any earlier
        // cancelAction is dropped.
        progress.value = ProgressData(false, "")
    }

    /**
     * Returns true if the progress indicator is currently being displayed, false otherwise.
     *
     * @return true if the progress indicator is currently being displayed, false otherwise.
     */
    override fun isProgressShowing(): Boolean {
        // Returns false before showProgress or hideProgress has ever run.
        return progress.value?.isShowing ?: false
    }

    /**
     * Observes the toast state of the view model.
     *
     * This function allows observers to be notified of changes to the toast state.
     *
     *
     * @param owner The LifecycleOwner associated with the observer.
     * @param onToastChanged The function to be called when the toast state changes.
     */
    fun observeToastState(
        owner: LifecycleOwner,
        onToastChanged: (title: String?, message: String?, type: ToastType?) -> Unit
    ) {
        observeToastState(owner, Observer<Toast> { toast ->
            onToastChanged(
                toast.title, toast.message, toast.type
            )
        })
    }

    /**
     * Observes the toast state of the view model.
     *
     * This function allows observers to be notified of changes to the toast state.
     *
     *
     * @param owner The LifecycleOwner associated with the observer.
     * @param observer The observer to be notified of changes to the toast state.
     */
    fun observeToastState(owner: LifecycleOwner, observer: Observer<Toast>) {
        toast.observe(owner, observer)
    }

    /**
     * Displays a toast message to the user.
     *
     * The toast is posted to the toast observers.
     *
     *
     * @param toast The toast message to display.
     */
    override fun showToast(toast: Toast) {
        // Uses postValue, so it may be called from any thread and is delivered later on the main
        // thread.
        this.toast.postValue(toast)
    }

    /**
     * Displays a toast message to the user.
     *
     * Behaves the same as [showToast].
     *
     *
     * @param toast The toast message to display.
     */
    override fun showToastImmediately(toast: Toast) {
        // Still goes through postValue, so delivery is not synchronous despite the name.
        showToast(toast)
    }

    /**
     * Navigates back.
     *
     */
    override fun close() {
        navigationManager.navigateBack()
    }
}
