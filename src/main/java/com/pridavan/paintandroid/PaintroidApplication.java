/*
 * Application subclass whose onCreate adds nothing to the default startup.
 */
package com.pridavan.paintandroid;

import android.app.Application;

public class PaintroidApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
