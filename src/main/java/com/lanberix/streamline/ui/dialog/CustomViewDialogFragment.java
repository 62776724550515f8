/*
 * Dialog shell shared by content dialogs. onCreateDialog inflates a common layout with a title, a
 * subtitle, up to three buttons and either a scrolling or a fixed content area, then places the
 * subclass's getContentView inside it. Subclasses set the titles and the button texts or image
 * resources before the dialog is created, and may override the padding and scroll hooks and the
 * click methods. A button appears only when it has text or an image; clicking it logs, hides the
 * dialog through the provider and reports to the OnButtonListener. The window is a FocusedDialog
 * that forwards window focus to the base class's focus listeners.
 */
package com.lanberix.streamline.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

public abstract class CustomViewDialogFragment extends BaseDialogFragment {

    /**
     * Decides whether each shown button displays its icon, its text or both. The default is ICON.
     */
    protected DialogButtonsType dialogButtonsType = DialogButtonsType.ICON;
    protected String positiveButtonText = "";
    protected String negativeButtonText = "";
    protected String clearButtonText = "";
    /**
     * -1 means no custom image. Any value above zero is taken as a drawable resource and also
     * makes that button visible.
     */
    protected int negativeButtonImageResource = -1;
    protected int positiveButtonImageResource = -1;
    protected int clearButtonImageResource = -1;

    protected View rootView;
    protected TextView title;
    protected TextView subTitle;
    protected ScrollView scrollView;
    protected ViewGroup scrollableContent;
    protected ViewGroup content;
    protected RelativeLayout buttonPositive;
    protected RelativeLayout buttonNegative;
    protected RelativeLayout buttonClear;

    protected ImageView buttonPositiveIconView;
    protected ImageView buttonNegativeIconView;
    protected ImageView buttonClearIconView;

    protected TextView buttonPositiveTextView;
    protected TextView buttonNegativeTextView;
    protected TextView buttonClearTextView;

    protected OnButtonListener onButtonListener;

    protected <T extends CustomViewDialogFragment> CustomViewDialogFragment(Class<T> clazz) {
        super(clazz);
    }

    /**
     * Final, so every subclass gets the same layout. The view fields used elsewhere are non-null
     * only after this has run.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog, null);

        resolveViews(rootView);

        // Exactly one of the fixed and scrollable containers is shown, matching the container that
        // getContentContainer returns below.
        ViewUtils.setVisible(content, disableScrollView());
        ViewUtils.setVisible(scrollableContent, !disableScrollView());

        if (removeHorizontalPadding()) {
            // Keeps the root's top and bottom padding but zeroes the left and right padding on
            // whichever container holds the content.
            getContentContainer().setPadding(0, rootView.getPaddingTop(), 0, rootView.getPaddingBottom());
        }

        if (removePadding()) {
            content.setPadding(0, 0, 0, 0);
            scrollView.setPadding(0, 0, 0, 0);
        }

        FocusedDialog dialog = new FocusedDialog(getActivity());

        title = ViewUtils.getTextView(rootView, R.id.title);
        // ScrollingMovementMethod lets a long title or subtitle scroll inside its own bounds
        // instead of being cut off.
        title.setMovementMethod(new ScrollingMovementMethod());
        title.setText(mTitle);

        subTitle = ViewUtils.getTextView(rootView, R.id.sub_title);
        subTitle.setMovementMethod(new ScrollingMovementMethod());
        // With an empty subtitle nothing is set, and the view keeps the visibility given by the
        // layout.
        if (!TextUtils.isEmpty(mSubTitle)) {
            subTitle.setText(mSubTitle);
            subTitle.setVisibility(View.VISIBLE);
        }

        boolean hasNegativeCustomImage = negativeButtonImageResource > 0;
        boolean hasPositiveCustomImage = positiveButtonImageResource > 0;
        boolean hasClearCustomImage = clearButtonImageResource > 0;

        // Example: negativeButtonText "Cancel" with the default -1 image gives withNegativeButton
        // true. Under ICON the text view is hidden, and with no custom image the icon keeps the
        // layout's drawable.
        boolean withNegativeButton = !TextUtils.isEmpty(negativeButtonText) || hasNegativeCustomImage;
        boolean withPositiveButton = !TextUtils.isEmpty(positiveButtonText) || hasPositiveCustomImage;
        boolean withClearButton = !TextUtils.isEmpty(clearButtonText) || hasClearCustomImage;

        // The whole button row is hidden when no button has text or an image.
        boolean isButtonsRequired = withNegativeButton || withPositiveButton || withClearButton;

        ViewUtils.setVisible(ViewUtils.getLinearLayout(rootView, R.id.dialog_buttons), isButtonsRequired);

        ViewUtils.setVisible(buttonNegative, withNegativeButton);
        if (withNegativeButton) {
            dialogButtonsType.configureButton(buttonNegativeIconView, buttonNegativeTextView);

            if (dialogButtonsType.isTextVisible()) {
                buttonNegativeTextView.setText(negativeButtonText);
            }

            if (hasNegativeCustomImage) {
                if (dialogButtonsType.isIconVisible()) {
                    buttonNegativeIconView.setImageResource(negativeButtonImageResource);
                }
            }

            buttonNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the button text and the runtime subclass name. An icon-only button with
                    // empty text logs as ''.
                    log.toInfo(String.format("'%s' btn clicked in '%s'", negativeButtonText, CustomViewDialogFragment.this.getClass().getSimpleName()));
                    negativeButtonClick();
                }
            });
        }

        ViewUtils.setVisible(buttonPositive, withPositiveButton);
        if (withPositiveButton) {
            dialogButtonsType.configureButton(buttonPositiveIconView, buttonPositiveTextView);

            if (dialogButtonsType.isTextVisible()) {
                buttonPositiveTextView.setText(positiveButtonText);
            }

            if (hasPositiveCustomImage) {
                if (dialogButtonsType.isIconVisible()) {
                    buttonPositiveIconView.setImageResource(positiveButtonImageResource);
                }
            }
            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log.toInfo(String.format("'%s' btn clicked in '%s'", positiveButtonText, CustomViewDialogFragment.this.getClass().getSimpleName()));
                    positiveButtonClick();
                }
            });
        }

        ViewUtils.setVisible(buttonClear, withClearButton);
        if (withClearButton) {
            dialogButtonsType.configureButton(buttonClearIconView, buttonClearTextView);

            if (dialogButtonsType.isTextVisible()) {
                buttonClearTextView.setText(clearButtonText);
            }

            if (hasClearCustomImage) {
                if (dialogButtonsType.isIconVisible()) {
                    buttonClearIconView.setImageResource(clearButtonImageResource);
                }
            }

            buttonClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log.toInfo(String.format("'%s' btn clicked in '%s'", clearButtonText, CustomViewDialogFragment.this.getClass().getSimpleName()));
                    clearButtonClick();
                }
            });
        }

        ViewParent parent = getContentView().getParent();
        // The content view may still have a parent from an earlier build of the dialog, and
        // addView throws for a view that already has a parent. All children of that old parent are
        // removed to free it.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeAllViews();
        }
        getContentContainer().addView(getContentView());

        dialog.setContentView(rootView);
        // onShowDialog runs each time the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                onShowDialog();
            }
        });
        return dialog;
    }

    private void resolveViews(View rootView) {
        buttonNegative = ViewUtils.getRelativeLayout(rootView, R.id.buttonNegative);
        buttonNegativeIconView = ViewUtils.getImageView(rootView, R.id.buttonNegativeIcon);
        buttonNegativeTextView = ViewUtils.getTextView(rootView, R.id.buttonNegativeText);
        buttonPositive = ViewUtils.getRelativeLayout(rootView, R.id.buttonPositive);
        buttonPositiveIconView = ViewUtils.getImageView(rootView, R.id.buttonPositiveIcon);
        buttonPositiveTextView = ViewUtils.getTextView(rootView, R.id.buttonPositiveText);
        buttonClear = ViewUtils.getRelativeLayout(rootView, R.id.buttonClear);
        buttonClearIconView = ViewUtils.getImageView(rootView, R.id.buttonClearIcon);
        buttonClearTextView = ViewUtils.getTextView(rootView, R.id.buttonClearText);

        scrollView = ViewUtils.getScrollView(rootView, R.id.scrollView);
        scrollableContent = ViewUtils.getViewGroup(rootView, R.id.scrollableContent);
        content = ViewUtils.getViewGroup(rootView, R.id.content);
    }

    protected boolean removeHorizontalPadding() {
        return false;
    }

    protected boolean removePadding() {
        return false;
    }

    protected boolean disableScrollView() {
        return false;
    }

    /**
     * Besides choosing the container, this sets the scroll view's visibility, so each call also
     * fixes whether the scroll frame shows.
     */
    private ViewGroup getContentContainer() {
        if (disableScrollView()) {
            scrollView.setVisibility(View.GONE);
            return content;
        } else {
            scrollView.setVisibility(View.VISIBLE);
            return scrollableContent;
        }
    }

    protected void positiveButtonClick() {
        // Hides the dialog first, then notifies the listener. With a null listener the dialog is
        // simply hidden.
        dialogProvider.hide(this);

        if (onButtonListener != null) {
            onButtonListener.onPositiveClick();
        }
    }

    protected void negativeButtonClick() {
        dialogProvider.hide(this);

        if (onButtonListener != null) {
            onButtonListener.onNegativeClick();
        }
    }

    protected void clearButtonClick() {
        dialogProvider.hide(this);

        if (onButtonListener != null) {
            onButtonListener.onClearClick();
        }
    }

    /**
     * Empty hook called from the dialog's show listener.
     */
    protected void onShowDialog() { }

    /**
     * Must return the same view instance on each call, since it is read once to detach it from its
     * old parent and again to add it.
     */
    public abstract View getContentView();

    public void setOnButtonListener(OnButtonListener listener) {
        this.onButtonListener = listener;
    }

    public View getPositiveButton() {
        return buttonPositive;
    }

    /**
     * Drops the show listener and the button click listeners and nulls the views before the base
     * class runs. As a result, dismiss listeners fired from the base onDestroy see null views, for
     * example from getPositiveButton.
     */
    @Override
    public void onDestroy() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnShowListener(null);
        }

        rootView = null;
        title = null;
        subTitle = null;
        scrollView = null;
        scrollableContent = null;
        content = null;
        if (buttonPositive != null) {
            buttonPositive.setOnClickListener(null);
        }
        buttonPositive = null;
        buttonPositiveIconView = null;
        buttonPositiveTextView = null;
        if (buttonNegative != null) {
            buttonNegative.setOnClickListener(null);
        }
        buttonNegative = null;
        buttonNegativeIconView = null;
        buttonNegativeTextView = null;
        if (buttonClear != null) {
            buttonClear.setOnClickListener(null);
        }
        buttonClear = null;
        buttonClearIconView = null;
        buttonClearTextView = null;

        onButtonListener = null;

        super.onDestroy();
    }

    public interface OnButtonListener {
        void onPositiveClick();

        void onNegativeClick();

        void onClearClick();
    }

    /**
     * Inner rather than static, so its focus changes can reach the enclosing fragment's
     * notifyOnFocusChanged.
     */
    public class FocusedDialog extends Dialog {

        public FocusedDialog(Context context) {
            super(context);

            // The no-title feature is requested in the constructor, before onCreateDialog sets the
            // content view, as Android requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Colour 0 is fully transparent, so only the inflated layout's own background shows.
            // ADJUST_RESIZE shrinks the window when the soft keyboard opens.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            notifyOnFocusChanged(hasFocus);
        }
    }

    /**
     * No-op adapter, so a caller overrides only the callbacks it needs.
     */
    public static abstract class SimpleButtonListener implements OnButtonListener {

        @Override
        public void onPositiveClick() { }

        @Override
        public void onNegativeClick() { }

        @Override
        public void onClearClick() { }
    }
}
