/*
 * Feedback dialog built on the full-text TextDialogFragment. Its content view wraps the parent's
 * text input inside a support layout. The constructor injects the localized strings and sets the
 * title, the Send and Cancel texts and a button listener whose handlers do nothing.
 * getSelectedValue always returns null, whatever was typed.
 */
package com.lanberix.streamline.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.utils.ViewUtils;

public class SupportDialogFragment extends TextDialogFragment {

    @Dependency(type = L10NProviderImpl.class)
    L10NProvider l10n;

    /**
     * Cached wrapper layout; it is inflated on the first getContentView call and returned
     * afterwards.
     */
    protected View contentView;

    public SupportDialogFragment() {
        super(Type.FULL);
        DependencyInjector.injectDependency(this);
        init();
    }

    @Override
    protected Object getSelectedValue() {
        return null;
    }

    /**
     * The parent's input view is added into R.id.content only on the first call. Later calls
     * return the cached wrapper, so that view is added once.
     */
    @Override
    public View getContentView() {

        if (contentView != null) {
            return contentView;
        }

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.support_dialog_fragment, null);
        RelativeLayout parent = ViewUtils.getRelativeLayout(contentView, R.id.content);
        parent.addView(super.getContentView());

        return contentView;
    }

    protected void init() {
        setTitle(l10n.getStringFor(R.string.feedback_dialog));
        setPositiveButtonText(l10n.getStringFor(R.string.send));
        setNegativeButtonText(l10n.getStringFor(R.string.cancel));
        setOnButtonClickListener(new MyOnButtonListener());
    }


    /**
     * Every handler is empty, so clicks do nothing beyond the dialog's own button handling.
     */
    private static class MyOnButtonListener implements OnButtonListener {
        @Override
        public void onPositiveClick() {
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onClearClick() {
        }
    }
}
