/*
 * A collapsible card. The constructor inflates the frame for the chosen Type, puts the header in
 * topPanel and the content in footerPanel, then hides the footer. Each click on the whole view
 * toggles the footer with an expand or collapse animation, swaps the background color and flips
 * the optional rotating header view.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ActionMenuView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.helper.ViewAnimationHelper;
import com.lanberix.streamline.utils.ViewUtils;

public class ExpandableView extends LinearLayout {

	/**
	 * Starts false; the first click sets it to true, and that is the branch that expands the
	 * footer.
	 */
	protected boolean contentCollapsed;
	protected RelativeLayout topPanel;
	protected LinearLayout footerPanel;
	protected View rotatingView;
	protected Type type;

	protected int bgExpandedColor;
	protected int bgCollapsedColor;

	public ExpandableView(final Context context, final View header, final View content, Type type) {
		super(context);

		// Switching on a null type throws NullPointerException.
		switch (type) {
			case RECTANGLE:
				inflate(context, R.layout.expandable_view_rect, this);
				break;
			case ROUNDED:
				inflate(context, R.layout.expandable_view_rounded, this);
				break;
		}

		// Initialize header
		ActionMenuView.LayoutParams params = new ActionMenuView.LayoutParams(LayoutParams.MATCH_PARENT,
			 LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(params);

		// Find the panels and add header and content
		topPanel = ViewUtils.getRelativeLayout(this, R.id.topPanel);
		// The panels can only be found after inflate has filled this layout.
		topPanel.addView(header);

		footerPanel = ViewUtils.getLinearLayout(this, R.id.footerPanel);
		footerPanel.addView(content);

		// Setup colors for backgrounds
		bgExpandedColor = android.graphics.Color.TRANSPARENT;
		// Both colors are transparent here, so changeBG shows a visible change only if these
		// protected fields are reassigned.
		bgCollapsedColor = android.graphics.Color.TRANSPARENT;

		// Initialize the click action
		setClickAction();

		// Initialize the content state
		footerPanel.setVisibility(View.GONE);
	}

	/**
	 * Looks only inside topPanel; an id not found there leaves rotatingView null, and clicks then
	 * skip the rotation.
	 */
	public void setRotatingViewId(int viewId) {
		rotatingView = topPanel.findViewById(viewId);
	}

	protected void setClickAction() {
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				contentCollapsed = !contentCollapsed;

				if (contentCollapsed) {
					// Show the content
					ViewAnimationHelper.expand(footerPanel);
					changeBG(bgExpandedColor);
					if (rotatingView != null)
						ViewAnimationHelper.rotate(rotatingView, 0, 180, ViewAnimationHelper.AnimationVelocity.SLOW);
				} else {
					// Hide the content
					ViewAnimationHelper.collapse(footerPanel);
					changeBG(bgCollapsedColor);
					if (rotatingView != null)
						ViewAnimationHelper.rotate(rotatingView, 180, 0, ViewAnimationHelper.AnimationVelocity.SLOW);
				}
			}
		});
	}

	void changeBG(int bgColor) {
		setBackgroundColor(bgColor);
	}

	public enum Type {
		RECTANGLE,
		ROUNDED
	}
}
