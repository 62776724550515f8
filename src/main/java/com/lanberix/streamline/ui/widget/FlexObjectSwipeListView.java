/*
 * A SwipeListView whose rows show an arrow icon that points right while the row is open and left
 * while it is closed. The icon is swapped when a row opens, closes or starts its close animation.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

public class FlexObjectSwipeListView extends SwipeListView {

	public FlexObjectSwipeListView(Context context, int swipeBackView, int swipeFrontView) {
		super(context, swipeBackView, swipeFrontView);
	}

	public FlexObjectSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlexObjectSwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onOpened(int position, boolean toRight) {
		super.onOpened(position, toRight);

		// getChildAt returns null for a row scrolled off screen, and then nothing changes.
		View view = getChildAt(getRelativePosition(position));
		ImageView arrow = view != null ? ViewUtils.getImageView(view, R.id.arrow) : null;

		if (arrow != null) {
			arrow.setImageResource(R.drawable.ic_arrow_right);
		}
	}

	@Override
	protected void onClosed(int position, boolean fromRight) {
		super.onClosed(position, fromRight);

		changeArrow(position);
	}

	protected void changeArrow(int position) {
		View view = getChildAt(getRelativePosition(position));
		ImageView arrow = view != null ? ViewUtils.getImageView(view, R.id.arrow) : null;

		if (arrow != null) {
			arrow.setImageResource(R.drawable.ic_arrow_left);
		}
	}

	@Override
	public void closeAnimate(int position) {
		// The arrow turns before the close animation runs, not after it finishes.
		changeArrow(position);

		super.closeAnimate(position);
	}

	private int getRelativePosition(int position) {
		// Converts an adapter position into an index among the visible children
		final int start = getFirstVisiblePosition() - getHeaderViewsCount();
		// With first visible position 5 and one header, start is 4, so adapter position 7 maps to
		// child 3.
		return position - start;
	}
}
