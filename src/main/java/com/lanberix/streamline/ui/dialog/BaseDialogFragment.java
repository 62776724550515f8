/*
 * Base for the app's dialog fragments: the constructor builds a logger for the concrete subclass,
 * fetches the toast, localization and dialog providers from DependencyInjector, and then lets the
 * subclass inject its own dependencies. Dismiss, cancel and interrupt all close the dialog through
 * the dialog provider, and a cancel also fires the interrupt listener. Focus listeners are told on
 * resume. Dismiss listeners are called only from onDestroy, after which the listener lists,
 * providers and texts are cleared.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.domain.Logger;

import java.util.LinkedList;

public abstract class BaseDialogFragment extends DialogFragment {

    protected final Logger log;

    /**
     * Both lists start empty and become null in onDestroy. The add methods rebuild them lazily, so
     * every reader checks for null.
     */
    protected LinkedList<OnDialogFocusChanged> mListeners;
    protected LinkedList<DismissListener> mOnDismissListener;
    protected OnInterruptListener onInterruptListener;
    protected String mTitle = "";
    protected String mSubTitle = "";

    protected DialogProvider dialogProvider;
    protected ToastProvider toastProvider;
    protected L10NProvider l10n;

    protected <T extends BaseDialogFragment> BaseDialogFragment(Class<T> clazz) {
        log = LoggerFactory.getLogger(clazz);
        mOnDismissListener = new LinkedList<>();
        mListeners = new LinkedList<>();

        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);

        // This runs from the superclass constructor, before the subclass's field initializers and
        // constructor body. A subclass must not read its own state here, and a field assigned here
        // keeps its value only if it has no initializer.
        injectDependencies();
    }

    protected abstract void injectDependencies();

    @Override
    public void onResume() {
        super.onResume();

        notifyOnFocusChanged(true);
    }

    protected void notifyOnFocusChanged(boolean hasFocus) {
        if (mListeners != null) {
            for (OnDialogFocusChanged listener : mListeners) {
                listener.onFocusChanged(hasFocus);
            }
        }
    }

    @Override
    public void dismiss() {
        // Hiding is left to the dialog provider rather than DialogFragment's own dismissal.
        // Dismiss listeners are not called here but in onDestroy.
        dialogProvider.hide(this);
    }

    protected void interrupt() {
        // An interrupt is treated as a cancel, so the dialog is hidden and the interrupt listener
        // runs.
        onCancel(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialogProvider.hide(this);

        if (onInterruptListener != null) {
            onInterruptListener.onInterrupt();
        }
    }

    public void addOnDismissListener(DismissListener listener) {
        if (mOnDismissListener == null) {
            mOnDismissListener = new LinkedList<>();
        }

        // Null listeners and listeners already registered (compared by equals) are ignored, so
        // each listener is called at most once per destroy.
        if (listener != null && !mOnDismissListener.contains(listener)) {
            mOnDismissListener.add(listener);
        }
    }

    public void setOnInterruptListener(OnInterruptListener onInterruptListener) {
        this.onInterruptListener = onInterruptListener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    public abstract boolean needToShowKeyBoard();

    public abstract View getFocusedView();

    public void addOnDialogFocusChanged(OnDialogFocusChanged listener) {
        if (mListeners == null) {
            mListeners = new LinkedList<>();
        }

        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void onDestroy() {
        if (mOnDismissListener != null) {
            // Each dismiss listener receives this fragment before the lists and references are
            // cleared and before the superclass tears down.
            for (DismissListener listener : mOnDismissListener) {
                listener.onDismiss(this);
            }
            mOnDismissListener.clear();
            mOnDismissListener = null;
        }

        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }

        onInterruptListener = null;
        toastProvider = null;
        l10n = null;
        mTitle = null;
        mSubTitle = null;

        super.onDestroy();
    }

    public interface DismissListener {
        void onDismiss(BaseDialogFragment fragment);
    }

    public interface OnInterruptListener {
        void onInterrupt();
    }
    public interface OnDialogFocusChanged {
        void onFocusChanged(boolean hasFocus);
    }
}
