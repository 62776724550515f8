/*
 * Toggles the main navigation menu when the action-bar burger/arrow button is tapped, asking the
 * MainView whether the menu is showing and then calling showContent to close it or showMenu to
 * open it.
 */
package com.lanberix.streamline.ui.activity.main;

import android.view.View;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

class MainDrawerArrowClickListener implements View.OnClickListener {
	private final Logger log = LoggerFactory.getLogger(MainDrawerArrowClickListener.class);

	private MainView mainView;

	public MainDrawerArrowClickListener(MainView mainView) {
		super();
		this.mainView = mainView;
	}
	
	@Override
	public void onClick(View v) {
		log.toInfo("Actionbar burger/arrow button clicked");
		// The MainView's own visibility state decides the direction, so the same listener serves
		// both the burger and the back-arrow look of the button.
		if (mainView.isMenuShowing()) {
			mainView.showContent();
		} else {
			mainView.showMenu();
		}
    		
	}
}
