package com.lanberix.streamline.co.presenters.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.domain.Logger;

/**
 * Feeds the quick search edit text to the presenter: the text before each edit is kept, and once
 * the edit is done the presenter gets the old and the new text.
 */
public class QuickSearchEditTextChangedListener implements TextWatcher {

    private final QuickSearchPresenter presenter;
    private final Logger log;
    private String textBefore = "";

    public QuickSearchEditTextChangedListener(QuickSearchPresenter presenter, Logger log) {
        this.presenter = presenter;
        this.log = log;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        textBefore = s == null ? "" : s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String textAfter = s == null ? "" : s.toString();
        if (log != null) log.toTrace(String.format("Quick search text changed: '%s' -> '%s'", textBefore, textAfter));
        presenter.afterSearchTextChanged(textBefore, textAfter);
        textBefore = textAfter;
    }
}
