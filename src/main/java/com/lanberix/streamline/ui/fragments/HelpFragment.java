/*
 * Shows the bundled help page in the base web view, titled with the localised help string and with
 * an empty subtitle.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.lanberix.streamline.R;

public class HelpFragment extends BaseWebFragment {

	public HelpFragment() {
		super(HelpFragment.class);
	}

	@Override
	public String getTitle() {
		return l10n.getStringFor(R.string.help);
	}

	@Override
	public String getSubTitle() {
		return "";
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The android_asset file URL reads help.html from the app's packaged assets folder.
		loadUrl("file:///android_asset/help.html");
	}

}
