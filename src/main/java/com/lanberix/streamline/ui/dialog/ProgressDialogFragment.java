/*
 * Shows a progress dialog with a progress bar, an optional title and message, a collapsible
 * key/value table and an interrupt button. Setters only store values in fields, and onCreateView
 * and onViewCreated apply them to the views. Info added before the fragment is attached is
 * buffered in keyValues and replayed once the view exists. Progress, info rows, message text and
 * the cancel state may be pushed from other threads; each UI change runs through runOnUiThread,
 * and message refreshes are throttled through the handler. Two static runnables hold the fragment
 * weakly, and the lifecycle callbacks remove their pending posts and drop view and drawable
 * references.
 */
package com.lanberix.streamline.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProgressDialogFragment extends BaseDialogFragment implements ManageableDialog {

    protected static final long DURATION_LONG = 600;
    protected static final long DURATION_SHORT = 400;

    protected Logger log = LoggerFactory.getLogger(ProgressDialogFragment.class);
    /**
     * When true, the first Back key press calls interrupt() and consumes the key, so the dialog's
     * default Back handling does not run.
     */
    protected boolean cancelOnBackButtonPress;

    /* View refs */
    protected ImageView buttonInterrupt;
    protected TextView messageView;
    protected ProgressBar progressBar;
    protected View tableWrapper;
    protected TableLayout table;
    protected TextView titleView;
    protected View progressView;

    protected Animation fadeIn;
    /**
     * Runs the delayed message refresh. It is set to null in onDetach and onDestroy, and
     * updateMessage returns on !isAdded() before it reaches the handler.
     */
    protected Handler handler;
    protected UpdateCancelState updateCancelRunnable;
    protected UpdateMessageTask updateMessageTask;
    protected String title;
    protected String message;
    /**
     * Buffers rows passed to addInfo before the fragment is added. LinkedHashMap keeps insertion
     * order, so the rows are replayed in the order they were added, and a repeated key replaces
     * its value but keeps its first position.
     */
    protected Map<String, String> keyValues;
    /**
     * Delay after view creation before the interrupt button is made visible. A value of zero or
     * less never schedules UpdateCancelState, so the button keeps the visibility it has in the
     * layout.
     */
    protected long thresholdInMillis;
    protected boolean messageIsHidden;
    protected boolean titleIsHidden;
    /**
     * Wall-clock time of the last message written to messageView. It is set on the UI thread, and
     * updateMessage uses it to decide whether to write at once.
     */
    protected long lastUpdateMessageTime;


    /**
     * Both runnables are created here, holding this fragment weakly, so they exist before any
     * lifecycle callback posts or removes them.
     */
    public ProgressDialogFragment(Handler handler) {
        super(ProgressDialogFragment.class);
        this.handler = handler;
        updateCancelRunnable = new UpdateCancelState(this);
        updateMessageTask = new UpdateMessageTask(this);
    }

    /**
     * A main-looper handler makes the delayed message refresh run on the UI thread.
     */
    public ProgressDialogFragment() {
        this(new Handler(Looper.getMainLooper()));
    }

    @Override
    public View getFocusedView() {
        return progressView;
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    protected void injectDependencies() {
    }

    public void setThresholdInMillis(long thresholdInMillis) {
        this.thresholdInMillis = thresholdInMillis;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets both flags. onCreateView reads them, so a later change only takes effect through
     * updateTitleView or updateMessageView.
     */
    public void setTextIsHidden(boolean textIsHidden) {
        this.titleIsHidden = textIsHidden;
        this.messageIsHidden = textIsHidden;
    }

    public void setMessageIsHidden(boolean textIsHidden) {
        this.messageIsHidden = textIsHidden;
    }

    public void setCancelOnBackButtonPress(boolean cancelOnBackButtonPress) {
        this.cancelOnBackButtonPress = cancelOnBackButtonPress;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A repeat count of 0 means a held Back key calls interrupt() once. Returning true
                // consumes the event so the dialog is not also cancelled.
                if (cancelOnBackButtonPress && keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    interrupt();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_dialog, null);
        progressView = ViewUtils.getViewGroup(view, R.id.progress);
        progressBar = ViewUtils.getProgressBar(view, R.id.progressBar);
        buttonInterrupt = ViewUtils.getImageView(view, R.id.cross);
        tableWrapper = ViewUtils.getSimpleView(view, R.id.tableWrapper);
        table = ViewUtils.getTableLayout(view, R.id.table);
        titleView = ViewUtils.getTextView(view, R.id.title);
        titleView.setText(title);
        messageView = ViewUtils.getTextView(view, R.id.message);
        messageView.setText(message);
        ViewUtils.setVisible(titleView, !titleIsHidden && !TextUtils.isEmpty(title));
        ViewUtils.setVisible(messageView, !messageIsHidden);
        // The minimum width is the first line of the message, measured at the view's text size,
        // plus the dp48 dimension. For "Copying\nfile 3" only "Copying" is measured.
        if (!messageIsHidden && !TextUtils.isEmpty(message)) {
            Paint paint = new Paint();
            paint.setTextSize(messageView.getTextSize());
            int lastCharsIndex = message.contains("\n") ? message.indexOf("\n") : message.length();
            float maxTextWidth = paint.measureText(message, 0, lastCharsIndex);
            messageView.setMinWidth(Math.round(maxTextWidth) + getResources()
                    .getDimensionPixelSize(R.dimen.dp48));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays info buffered by addInfo. isAdded() is true by now, so addInfo builds rows
        // instead of buffering them again.
        if (keyValues != null && !keyValues.isEmpty()) {
            updateInfo(keyValues);
        }
        ViewUtils.getImageButton(view, R.id.buttonShowTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.toInfo("'Show/hide table' btn clicked");
                ViewUtils.setVisible(table, !ViewUtils.isVisible(table));
            }
        });

        fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        fadeIn.setDuration(400);

        buttonInterrupt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.toInfo("'Interrupt' btn clicked");
                interrupt();
            }
        });
        // view.postDelayed runs the reveal on the view's thread, and onDestroyView removes it from
        // the same view.
        if (thresholdInMillis > 0) {
            view.postDelayed(updateCancelRunnable, thresholdInMillis);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(updateMessageTask);
            handler.removeCallbacks(updateCancelRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View v = getView();
        if (v != null) {
            v.removeCallbacks(updateCancelRunnable);
        }
        if (buttonInterrupt != null) {
            buttonInterrupt.setBackground(null);
            buttonInterrupt.setImageDrawable(null);
            buttonInterrupt.setOnClickListener(null);
        }
        if (progressBar != null) {
            progressBar.setProgressDrawable(null);
            progressBar.setIndeterminateDrawable(null);
        }
        View buttonShowTable = v != null ? v.findViewById(R.id.buttonShowTable) : null;
        if (buttonShowTable != null) {
            buttonShowTable.setBackground(null);
            buttonShowTable.setOnClickListener(null);
            if (buttonShowTable instanceof ImageButton) {
                ImageButton ib = (ImageButton) buttonShowTable;
                ib.setImageDrawable(null);
            }
        }
        View spinner = v != null ? v.findViewById(R.id.spinner) : null;
        if (spinner != null && spinner instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) spinner;
            pb.setIndeterminateDrawable(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            handler.removeCallbacks(updateMessageTask);
            handler.removeCallbacks(updateCancelRunnable);
            handler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(updateMessageTask);
            handler.removeCallbacks(updateCancelRunnable);
            handler = null;
        }
        if (keyValues != null) {
            keyValues.clear();
            keyValues = null;
        }
        if (buttonInterrupt != null) {
            buttonInterrupt.setBackground(null);
            buttonInterrupt.setImageDrawable(null);
            buttonInterrupt.setOnClickListener(null);
        }
        if (progressBar != null) {
            progressBar.setProgressDrawable(null);
            progressBar.setIndeterminateDrawable(null);
        }
        progressView = null;
        buttonInterrupt = null;
        progressBar = null;
        tableWrapper = null;
        titleView = null;
        messageView = null;
        table = null;
        if (updateCancelRunnable != null) {
            updateCancelRunnable.clear();
            updateCancelRunnable = null;
        }
        if (updateMessageTask != null) {
            updateMessageTask.clear();
            updateMessageTask = null;
        }
        if (fadeIn != null) {
            fadeIn.cancel();
            fadeIn = null;
        }
        title = null;
        message = null;
    }

    @Override
    public void updateProgress(final int progress) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ViewUtils.isVisible(progressView)) {
                    ViewUtils.setVisible(progressView, true);
                }
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void forbidCancel() {
        setCancelable(false);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonInterrupt.setBackgroundResource(R.drawable.interrupt_passive);
                buttonInterrupt.setEnabled(false);
            }
        });
    }

    @Override
    public void addInfo(String key, String value) {
        if (!isAdded()) {
            if (keyValues == null) {
                keyValues = new LinkedHashMap<>(4);
            }
            keyValues.put(key, value);
            return;
        }

        // The row is inflated and filled on the calling thread, but the table is shown and the
        // row is added to it on the UI thread.
        final TableRow row = (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.table_row, null);

        row.setBackgroundColor(getResources().getColor(R.color.white));
        TextView textViewKey = ViewUtils.getTextView(row, R.id.key);
        TextView textViewValue = ViewUtils.getTextView(row, R.id.value);
        textViewKey.setText(key);
        textViewValue.setText(value);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ViewUtils.isVisible(tableWrapper)) {
                    ViewUtils.setVisible(tableWrapper, true);
                }
                table.addView(row);
            }
        });

    }

    @Override
    public void updateInfo(Map<String, String> infoMap) {
        table.removeAllViews();
        for (String key : infoMap.keySet()) {
            addInfo(key, infoMap.get(key));
        }
    }

    @Override
    public void updateMessage(final String message) {
        setMessage(message);
        if (getView() == null || !isAdded()) {
            return;
        }
        handler.removeCallbacks(updateMessageTask);
        handler.postDelayed(updateMessageTask, 300);
        if (System.currentTimeMillis() - lastUpdateMessageTime > TimeUnit.SECONDS.toMillis(2)) {
            updateMessageView();
        }
    }

    protected void updateTitleView() {
        // && binds tighter than ||. The method returns when the title is empty and not hidden, or
        // when there is no activity or view. A hidden empty title still runs, and it hides the
        // view.
        if (TextUtils.isEmpty(title) && !titleIsHidden || getActivity() == null || getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setVisible(titleView, !titleIsHidden);
                if (!titleIsHidden) {
                    titleView.setText(title);
                    titleView.invalidate();
                }
            }
        });
    }

    protected void updateMessageView() {
        // Same precedence as in updateTitleView. lastUpdateMessageTime changes only when text is
        // actually written.
        if (TextUtils.isEmpty(message) && !messageIsHidden || getActivity() == null || getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setVisible(messageView, !messageIsHidden);
                if (!messageIsHidden) {
                    messageView.setText(message);
                    messageView.invalidate();
                    lastUpdateMessageTime = System.currentTimeMillis();
                }
            }
        });
    }

    @Override
    public void showMessage() {
        this.messageIsHidden = false;
    }


    /**
     * Makes the interrupt button visible after the threshold. The isAdded and getView checks turn
     * a late run into a no-op.
     */
    static class UpdateCancelState implements Runnable {

        private WeakReference<ProgressDialogFragment> fragmentRef;

        UpdateCancelState(ProgressDialogFragment progressDialogFragment) {
            fragmentRef = new WeakReference<>(progressDialogFragment);
        }

        @Override
        public void run() {
            ProgressDialogFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded() && fragment.getView() != null) {
                if (fragment.buttonInterrupt != null) {
                    fragment.buttonInterrupt.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * After clear, get() returns null, so a queued run does nothing.
         */
        void clear() {
            fragmentRef.clear();
        }
    }

    /**
     * Forwards to updateMessageView, which itself checks for an activity and a view before posting
     * to the UI thread.
     */
    static class UpdateMessageTask implements Runnable {

        private WeakReference<ProgressDialogFragment> fragmentRef;

        UpdateMessageTask(ProgressDialogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            ProgressDialogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.updateMessageView();
            }
        }

        void clear() {
            fragmentRef.clear();
        }
    }
}
