/*
 * An editor screen built on FlexObjectEditorFragment whose action bar shows the done menu.
 * Choosing the menu item navigates to InventoryUnitsFragment, and value changes reported by the
 * flex editor are ignored.
 */
package com.lanberix.streamline.ui.fragments;

import android.view.MenuItem;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.FlexObjectAdapter;

public class InventoryAddProductFragment  extends FlexObjectEditorFragment {

    @Dependency
	private NavigationManager navigationManager;
    protected FlexObjectAdapter adapter;

	public InventoryAddProductFragment() {
		super(InventoryAddProductFragment.class);
	}

	@Override
	public String getTitle() {
		return l10n.getStringFor(R.string.inventory_add_product_fragment_title);
	}

	@Override
	public int getActionBarMenuID() {
		return R.menu.done;
	}

	/**
	 * Any item from this menu triggers navigation, whichever one was tapped. The page is built
	 * without arguments, unlike InventoryFragment's row clicks, which pass a site ID.
	 */
	@Override		
	public void onMenuItemSelected(MenuItem menuItem) {
		log.toInfo("Done btn clicked");
		NavigationPage page = new NavigationPage.Builder().buildForClass(InventoryUnitsFragment.class);
		navigationManager.navigateTo(page);
	}


	@Override
	protected FlexObjectAdapter getViewAdapter() {
		return adapter;
	}

	@Override
	protected void onFlexValueChanged(FlexValue flexValue, Object value, boolean rescan) {
		// not used
	}
}
