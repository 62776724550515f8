/*
 * Applies a font chosen in layout XML to a text view and lets code switch it later. Constructors
 * with attributes read the customFont id of the CustomTextView styleable and set the matching
 * Font; the code-only constructor sets none. makeRegular, makeBold and makeBoldItalic each replace
 * whatever font is current.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

/**
 * TextView whose font comes from the CustomTextView attribute (a {@link Font} id), like
 * {@link CustomFontEditText}.
 */
public class CustomFontTextView extends AppCompatTextView {

	public CustomFontTextView(Context context) {
		// No attributes here, so the default typeface stays until a make method is called.
		super(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyAttributes(context, attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyAttributes(context, attrs);
	}

	/**
	 * Each make method sets a fixed Font, replacing the one taken from attributes.
	 */
	public void makeRegular() {
		ViewUtils.setFont(getContext(), this, Font.REGULAR);
	}

	public void makeBold() {
		ViewUtils.setFont(getContext(), this, Font.BOLD);
	}

	public void makeBoldItalic() {
		ViewUtils.setFont(getContext(), this, Font.BOLD_ITALIC);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

		try {
			// An absent attribute reads as 0 before conversion.
			int fontId = attributes.getInt(R.styleable.CustomTextView_customFont, 0);
			Font font = Font.fromId(fontId);

			ViewUtils.setFont(context, this, font);
		} finally {
			// Recycled in finally, so the TypedArray is returned even when font lookup or setFont
			// throws.
			attributes.recycle();
		}
	}
}
