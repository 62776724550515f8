/*
 * Shows a dialog with a SeekBar and a percent label, both set from currentValue when the cached
 * content view is first built. The label follows every progress change, and getSelectedValue
 * returns the bar's progress as an Integer.
 */
package com.lanberix.streamline.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

public class SeekBarDialogFragment extends SimpleDialogFragment {

    private View contentView;
    protected SeekBar seekBar;


    public SeekBarDialogFragment() {
        super(SeekBarDialogFragment.class);
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    protected Object getSelectedValue() {
        // Requires getContentView to have run. Otherwise seekBar is null.
        return seekBar.getProgress();
    }

    @Override
    public View getContentView() {
        if (contentView != null) {
            return contentView;
        }
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.seek_bar_dialog_fragment, null);
        seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
        seekBar.setProgress((Integer) currentValue);
        final TextView progress = ViewUtils.getTextView(contentView, R.id.progress);
        progress.setText(String.format("%d%%", (Integer) currentValue));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // fromUser is ignored, so changes made in code also update the label and are
                // logged.
                log.toInfo(String.format("Progress changed to %d", progressValue));
                progress.setText(String.format("%d%%", progressValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return contentView;
    }
}
