/*
 * Shows a dialog where the user picks a left and right tick index on a RangeBar and enters a
 * title. The titles and tick count are stored by setters and applied once, when getContentView
 * first builds the view. The range listener records the chosen indices, and getSelectedValue packs
 * the text, indices and tick count into a RangeDialogValue.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.edmodo.rangebar.RangeBar;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.entity.RangeDialogValue;
import com.lanberix.streamline.utils.ViewUtils;

public class RangeDialogFragment extends SimpleDialogFragment {

    private View contentView;
    private String leftTitle;
    private String rightTitle;
    private int tickCount;
    private RangeBar rangeBar;
    private EditText editText;
    /**
     * -1 means the bar has not reported a change yet, so getSelectedValue falls back to the bar's
     * current indices.
     */
    int selectedLeft = -1;
    int selectedRight = -1;

    public RangeDialogFragment() {
        super(RangeDialogFragment.class);
    }

    public void setLeftTitle(String leftTitle) {
        this.leftTitle = leftTitle;
    }

    public void setRightTitle(String rightTitle) {
        this.rightTitle = rightTitle;
    }

    public void setTickCount(int tickCount) {
        this.tickCount = tickCount;
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    protected Object getSelectedValue() {
        RangeDialogValue value = new RangeDialogValue();
        value.title = editText.getText().toString();

        value.left = selectedLeft < 0 ? rangeBar.getLeftIndex() : selectedLeft;
        value.right = selectedRight < 0 ? rangeBar.getRightIndex() : selectedRight;
        value.tickCount = tickCount;

        return value;
    }

    @Override
    public View getContentView() {
        if (contentView != null) {
            return contentView;
        }
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_range, null);
        ViewUtils.getTextView(contentView, R.id.leftTitle).setText(leftTitle);
        ViewUtils.getTextView(contentView, R.id.rightTitle).setText(rightTitle);
        rangeBar = (RangeBar) contentView.findViewById(R.id.rangeBar);
        editText = (EditText) contentView.findViewById(R.id.edit);
        rangeBar.setTickCount(tickCount);

        Resources res = getActivity().getResources();
        rangeBar.setBarColor(ResourcesCompat.getColor(res, R.color.brown_light, null));
        rangeBar.setTickHeight(res.getDimensionPixelSize(R.dimen.dp4));

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int left, int right) {
                selectedLeft = left;
                selectedRight = right;
            }
        });

        return contentView;
    }
}
