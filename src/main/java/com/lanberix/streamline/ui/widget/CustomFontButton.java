/*
 * Applies a font chosen in layout XML to a button. The two constructors that receive attributes
 * read the customFont id of the CustomTextView styleable and set the matching Font; the code-only
 * constructor sets none.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

/**
 * Button whose font comes from the CustomTextView attribute (a {@link Font} id), like
 * {@link CustomFontEditText}.
 */
public class CustomFontButton extends AppCompatButton {

	public CustomFontButton(Context context) {
		// No attributes here, so the button keeps its default typeface.
		super(context);
	}

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyAttributes(context, attrs);
	}

	public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyAttributes(context, attrs);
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
