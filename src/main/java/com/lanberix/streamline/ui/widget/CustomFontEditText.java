/*
 * An EditText that takes its font from the customFont XML attribute through Font and ViewUtils,
 * and can switch to other fonts later. It records each TextWatcher registered through its own
 * addTextChangedListener, so clearTextWatchers can detach them all at once. It keeps the
 * keyboard's action button visible by clearing IME_FLAG_NO_ENTER_ACTION.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;

public class CustomFontEditText extends AppCompatEditText {

	/**
	 * Created when the first watcher is added; stays null if none are ever added.
	 */
	private ArrayList<TextWatcher> textWatchers = null;

	/**
	 * Without attributes, no font is applied here.
	 */
	public CustomFontEditText(Context context) {
		super(context);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyAttributes(context, attrs);
	}

	public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
			 R.styleable.CustomTextView);

		try {
			// customFont holds the font id. The default 0 maps to Font.LIGHT, and
			// an id with no Font makes fromId throw IllegalArgumentException.
			int fontId = attributes.getInt(R.styleable.CustomTextView_customFont, 0);
			Font font = Font.fromId(fontId);

			ViewUtils.setFont(context, this, font);
		} finally {
			attributes.recycle();
		}
	}

	@Override
	public void addTextChangedListener(final TextWatcher watcher) {
		if (textWatchers == null)
			textWatchers = new ArrayList<>(2);

		textWatchers.add(watcher);

		super.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(final TextWatcher textWatcher) {
		if (textWatchers != null) {
			// Removes only one occurrence, so a watcher added twice stays tracked once.
			int i = textWatchers.indexOf(textWatcher);
			if (i >= 0)
				textWatchers.remove(i);
		}
		super.removeTextChangedListener(textWatcher);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);

		// With no connection there is no editor to configure, so the flag is left as it is.
		if (conn == null) {
			return null;
		}

		// Clear IME_FLAG_NO_ENTER_ACTION so the keyboard shows the action button
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

		return conn;
	}

	public void clearTextWatchers() {
		if (textWatchers != null) {
			for (TextWatcher item : textWatchers) {
				// Calls the base method directly, because the overridden remove would delete from
				// the list during this loop and throw ConcurrentModificationException.
				super.removeTextChangedListener(item);
			}

			textWatchers.clear();
		}
	}

	public void makeRegular() {
		ViewUtils.setFont(getContext(), this, Font.REGULAR);
	}

	public void makeBold() {
		ViewUtils.setFont(getContext(), this, Font.BOLD);
	}

	public void makeItalic() {
		ViewUtils.setFont(getContext(), this, Font.ITALIC);
	}

	public void makeBoldItalic() {
		ViewUtils.setFont(getContext(), this, Font.BOLD_ITALIC);
	}
}
