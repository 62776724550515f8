/*
 * Dialog whose content is one large text view, built once from currentValue and reused until the
 * fragment is destroyed. Later text changes have to be written to textView directly.
 */
package com.lanberix.streamline.ui.dialog;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;

public class InfoDialogFragment extends SimpleDialogFragment {

	protected TextView textView;
	
	InfoDialogFragment() {
		super(InfoDialogFragment.class);
	}
	
	protected<T extends InfoDialogFragment> InfoDialogFragment(Class<T> clazz) {
		super(clazz);
	}
	
	@Override
	public View getContentView() {
		// The text is taken from currentValue only on first creation; later calls return the same
		// view unchanged.
		if(textView == null) {
			textView = new TextView(getActivity());
			if(currentValue != null) {
				textView.setText(currentValue.toString());
			}
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			textView.setTextColor(getResources().getColor(R.color.text));
			textView.setGravity(Gravity.START);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(params);
		}
		return textView;
	}

	@Override
	protected Object getSelectedValue() {
		return currentValue;
	}

	@Override
	protected void injectDependencies() {
		
	}
	
	@Override
	public void onDestroy() {
		// Dropping the view makes the next getContentView build a new one for the new activity.
		textView = null;
		super.onDestroy();
	}

}
