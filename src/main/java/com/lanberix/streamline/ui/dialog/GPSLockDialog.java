/*
 * Blocking dialog plugin that checks whether GPS, assisted GPS and mock-location settings meet the
 * configured rules, and shows a warning that explains the first unmet requirement. The rules come
 * from configuration when the dialog is built. The mock-location state is supplied from outside
 * through a setter. The dialog provider can call checkCondition, read the dialog through
 * getPluginDialog and refresh its text through updateStateWhileShowing. The positive button sends
 * the user to the app's settings when location permission is missing.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.ProviderProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.domain.providers.PhoneStateProvider;

public class GPSLockDialog extends InfoDialogFragment implements DialogProviderImpl.DialogPlugin {

	private static final String NAME_PLUGIN_DIALOG = "GPS lock dialog";
	@Dependency(type = ConfigProviderImpl.class)
	private ConfigProvider configProvider;
    @Dependency(type = DeviceManagerImpl.class)
    DeviceManager deviceManager;
    @Dependency(type = L10NProviderImpl.class)
    L10NProvider l10n;

	private boolean mockLocationsEnabled;

	private PhoneStateProvider phoneStateProvider;

	protected boolean forceGPSOn;
	protected boolean forceAGPSOn;
	protected boolean forbidFakeGPS;

	/**
	 * Injection must run first, because configProvider and l10n are filled by it and are used
	 * right after. GPS and A-GPS enforcement default to on when the keys are absent.
	 */
	public GPSLockDialog() {
		super(GPSLockDialog.class);
		DependencyInjector.injectDependency(this);
		phoneStateProvider = DependencyInjector.getInstance(ProviderProvider.class).getPhoneStateProvider();
		forceGPSOn = configProvider.getBoolBy("gps_force_on", true);
		forceAGPSOn = configProvider.getBoolBy("agps_force_on", true);
		forbidFakeGPS = configProvider.getBoolBy("forbid_fake_gps");
		setCancelable(false);
		setTitle(l10n.getStringFor(R.string.warning));
		setButtonsType(DialogButtonsType.TEXT);
		setPositiveButtonText(l10n.getStringFor(R.string.battery_optimization_dialog_positive_button));
	}

	/**
	 * Sets the message before the parent builds its text view, because the parent reads
	 * currentValue only when that view is first created.
	 */
	@Override
	public View getContentView() {
        setCurrentValue(getWarningMessage());
		return super.getContentView();
	}

	@Override
	public boolean checkCondition() {
		log.toTrace(String.format("Check GPS plugin for next condition [force gps is: %b] [force A-gps is: %b]", forceGPSOn, forceAGPSOn));
		if(forceGPSOn && !phoneStateProvider.isGpsOn()) {
			log.toTrace(String.format("Check condition breaks, 'gps' is turned on: %s", phoneStateProvider.isGpsOn()));
			return false;
		}
		if(forceAGPSOn && !phoneStateProvider.isAGpsOn()) {
			log.toTrace(String.format("Check condition breaks, 'a-gps' is turned on: %s", phoneStateProvider.isAGpsOn()));
			return false;
		}
		if(forbidFakeGPS && mockLocationsEnabled) {
			log.toTrace("Check condition breaks, 'fake gps' enabled");
			return false;
		}
		return true;
	}

	@Override
	public BaseDialogFragment getPluginDialog() {
		return this;
	}

	@Override
	public String getPluginName() {
		return NAME_PLUGIN_DIALOG;
	}

	@Override
	public void updateStateWhileShowing() {
		if(textView != null) {
            textView.setText(getWarningMessage());
			textView.invalidate();
		}
	}

	/**
	 * Picks the first problem in a fixed order: location permission, then Play Services (only when
	 * GPS or A-GPS is forced), then both off, GPS off, A-GPS off, and mock locations. For example,
	 * with both forced, GPS off and A-GPS on, the third test fails and the GPS-only message is
	 * chosen. It returns an empty string when nothing applies.
	 */
	protected String getWarningMessage() {
		String result = "";
		if(!PermissionHelper.INSTANCE.accessLocationPermissionsGranted(getActivity())) {
			result = l10n.getStringFor(R.string.plugin_gps_agps_force_location_access);
		} else if ((forceGPSOn || forceAGPSOn) && !deviceManager.playServicesAvailable()) {
			result = l10n.getStringFor(R.string.plugin_gps_agps_no_play_services);
		} else if(forceGPSOn && forceAGPSOn && !phoneStateProvider.isGpsOn() && !phoneStateProvider.isAGpsOn()) {
			result = l10n.getStringFor(R.string.plugin_gps_agps_force_on_message);
		} else if(forceGPSOn && !phoneStateProvider.isGpsOn()) {
			result = l10n.getStringFor(R.string.plugin_gps_force_on_message);
		} else if(forceAGPSOn && !phoneStateProvider.isAGpsOn()) {
			result = l10n.getStringFor(R.string.plugin_agps_force_on_message);
		} else if(forbidFakeGPS && mockLocationsEnabled) {
			result = l10n.getStringFor(R.string.plugin_forbid_fake_gps_message);
		}
		return result;
	}

	@Override
	protected void positiveButtonClick() {
		// Without permission, this opens the system details page for this package instead of
		// running the default button action.
		if(!PermissionHelper.INSTANCE.accessLocationPermissionsGranted(getActivity())) {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
			getActivity().startActivity(intent);
		} else {
			super.positiveButtonClick();
		}
	}

	public void setMockLocationsEnabled(boolean mockLocationsEnabled) {
		this.mockLocationsEnabled = mockLocationsEnabled;
	}
}
