/*
 * A header row with one icon and one text view, configured from XML attributes. The constructor
 * reads the attributes, inflates the layout given by getLayoutId, fills the views and calls
 * fitPositions. fitPositions builds fresh RelativeLayout rules from the stored icon and text
 * positions and sizes. The position setters store the new value and rerun fitPositions, while the
 * text, icon and hint setters only update their view.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;

public class HeaderPanel extends RelativeLayout {

	protected String text = "";
	protected String hint;
	protected IconPosition iconPosition;
	protected TextPosition textPosition;
	protected Drawable icon;

	/**
	 * -1 means unset; fitPositions then uses the default icon height, a wrap-content width or the
	 * layout's own text size.
	 */
	protected float iconHeight = -1;
	protected float iconWidth = -1;
	protected float textSize = -1;
	protected TextView textView;

	protected ImageView imageView;

	/**
	 * Forwards only to the text view; the panel's own enabled state is not changed.
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		getTextView().setEnabled(enabled);
	}

	public HeaderPanel(Context context) {
		this(context, null);
	}

	public HeaderPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Load attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HeaderPanel, 0, 0);

		try {
			text = a.getString(R.styleable.HeaderPanel_hpText);
			if (text == null)
				text = "";

			hint = a.getString(R.styleable.HeaderPanel_hpHint);

			// Defaults: icon 0 maps to LEFT and text 2 maps to RIGHT. Icon values other than 0 or
			// 1, or text values outside 0 to 2, map to null, which the switches in fitPositions
			// cannot take.
			int iconIndex = a.getInt(R.styleable.HeaderPanel_hpIconPosition, 0);
			iconPosition = IconPosition.fromInteger(iconIndex);

			int textIndex = a.getInt(R.styleable.HeaderPanel_hpTextPosition, 2);
			textPosition = TextPosition.fromInteger(textIndex);

			icon = a.getDrawable(R.styleable.HeaderPanel_hpIcon);
			if (icon == null)
				icon = getResources().getDrawable(R.drawable.info);

			iconWidth = a.getDimension(R.styleable.HeaderPanel_hpIconWidth, -1);
			iconHeight = a.getDimension(R.styleable.HeaderPanel_hpIconHeight, -1);

			textSize = a.getDimension(R.styleable.HeaderPanel_hpTextSize, -1);
		} finally {
			a.recycle();
		}

		// Inflate the view
		inflate(context, getLayoutId(), this);

		// Initialize the subviews
		imageView = (ImageView) findViewById(R.id.icon);

		// Fill the content
		getTextView().setText(text);
		// An empty hint attribute leaves whatever hint the inflated layout already has.
		if (!TextUtils.isEmpty(hint)) {
			getTextView().setHint(hint);
		}

		imageView.setImageDrawable(icon);

		// Fit sizes and positions
		fitPositions();
	}

	public String getText() {
		return text;
	}

	/**
	 * Sizes and position rules are not recomputed here; only the text and the layout are
	 * refreshed.
	 */
	public void setText(String text) {
		this.text = text;
		getTextView().setText(text);
		getTextView().invalidate();
		getTextView().requestLayout();
		invalidate();
		requestLayout();
	}

	public void setIconPosition(IconPosition iconPosition) {
		this.iconPosition = iconPosition;
		fitPositions();

		invalidate();
		requestLayout();
	}

	public void setTextPosition(TextPosition textPosition) {
		this.textPosition = textPosition;
		fitPositions();

		invalidate();
		requestLayout();
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		imageView.setImageDrawable(icon);

		invalidate();
		requestLayout();
	}

	public void setHint(String hint) {
		this.hint = hint;
		getTextView().setHint(hint);

		invalidate();
		requestLayout();
	}

	protected void fitPositions() {
		int defaultIconHeight = getResources().getDimensionPixelOffset(R.dimen.header_panel_icon_height);
		int defaultIconWidth = LayoutParams.WRAP_CONTENT;

		// A set dimension is rounded to whole pixels, so 24.6 becomes 25.
		int iconHeight = this.iconHeight == -1 ? defaultIconHeight : Math.round(this.iconHeight);
		int iconWidth = this.iconWidth == -1 ? defaultIconWidth : Math.round(this.iconWidth);

		// getDimension already returned pixels, so the size is applied as px with no second
		// scaling.
		if (textSize != -1)
			getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// The new params replace the old ones entirely, so rules from an earlier position never
		// linger after a setter reruns this.
		LayoutParams iconParameters = new LayoutParams(iconWidth, iconHeight);
		LayoutParams textViewParameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		int padding = getResources().getDimensionPixelOffset(R.dimen.padding_content);

		// Stick icon to the selected side
		switch (iconPosition) {
			case LEFT:
				iconParameters.addRule(ALIGN_PARENT_LEFT);
				break;

			case RIGHT:
				iconParameters.addRule(ALIGN_PARENT_RIGHT);
				break;

		}

		// Stick text to the selected side
		switch (textPosition) {
			case LEFT:
				// Place the text beside the icon when both are on the same
				// side so they don't overlap
				if (iconPosition == IconPosition.LEFT) {
					textViewParameters.addRule(RIGHT_OF, R.id.icon);
					// The padding keeps a gap between the icon's right edge and the text.
					textViewParameters.setMargins(padding, 0, 0, 0);
				} else {
					// With the icon on the right, the text spans from the parent's left edge up to
					// the icon.
					textViewParameters.addRule(LEFT_OF, R.id.icon);
					textViewParameters.addRule(ALIGN_PARENT_LEFT);
				}
				break;

			case CENTER:
				textViewParameters.addRule(CENTER_HORIZONTAL);
				// A wrap-content width lets the text be centered; a full-width view would have
				// nothing to center.
				textViewParameters.width = LayoutParams.WRAP_CONTENT;
				break;

			case RIGHT:
				// Place the text beside the icon when both are on the same
				// side so they don't overlap
				if (iconPosition == IconPosition.RIGHT) {
					textViewParameters.addRule(LEFT_OF, R.id.icon);
					textViewParameters.setMargins(0, 0, padding, 0);
				} else
					textViewParameters.addRule(ALIGN_PARENT_RIGHT);

				break;
		}

		textViewParameters.addRule(CENTER_VERTICAL);

		imageView.setLayoutParams(iconParameters);
		getTextView().setLayoutParams(textViewParameters);
	}

	protected TextView getTextView() {
		// The view is cached after the first successful lookup; a null result is looked up again
		// on the next call.
		if (textView == null) {
			textView = (TextView) findViewById(R.id.text);
		}

		return textView;
	}

	/**
	 * Subclasses may return another layout, which must contain views with the ids icon and text.
	 */
	protected int getLayoutId() {
		return R.layout.header_panel;
	}

	public enum IconPosition {
		LEFT,
		RIGHT;

		public static IconPosition fromInteger(int value) {
			switch (value) {
				case 0:
					return LEFT;
				case 1:
					return RIGHT;
				default:
					return null;
			}
		}
	}

	public enum TextPosition {
		LEFT,
		CENTER,
		RIGHT;

		public static TextPosition fromInteger(int value) {
			switch (value) {
				case 0:
					return LEFT;
				case 1:
					return CENTER;
				case 2:
					return RIGHT;
				default:
					return null;
			}
		}
	}
}
