/*
 * Keeps two stored mode flags, safety mode and on-shift, in the config provider, and pairs each
 * change with a request to the default host. Turning safety on schedules the safety-mode job, and
 * turning it off or calling clear cancels that job. rebuildConfiguration enables safety when the
 * server config asks for it, and it registers a listener that writes back the shift state of
 * completed offline SHIFT_NOTIFY requests and posts a shift-change event. When a safety check
 * fires, an in-app dialog with vibration is shown if MainActivity is among the injector's
 * singletons; otherwise a separate dialog activity is launched. Answering yes sends a confirmation
 * on a background thread.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.Intent;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineProvider;
import com.lanberix.streamline.core.controller.OfflineRequestWatcher;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.SafetyParameters;
import com.lanberix.streamline.core.json.parameters.StatusParameters;
import com.lanberix.streamline.domain.usecase.SafetyModeJobCleaner;
import com.lanberix.streamline.domain.usecase.SafetyModeJobScheduler;
import com.lanberix.streamline.events.ApplicationStateEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.ui.activity.dialog.SafetyDialog;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;

import java.util.concurrent.TimeUnit;

@Global
public class ModeProviderImpl extends BaseProviderImpl implements ModeProvider {

	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;
	@Dependency
	protected Context context;
	@Dependency(type = NetworkManagerImpl.class)
	protected NetworkManager networkManager;
	@Dependency(type = OfflineProviderImpl.class)
	protected OfflineProvider offlineProvider;
	@Dependency(type = JobsProvider.class)
	protected JobsProvider jobsProvider;
	@Dependency(type = GreenRobotEventBus.class)
	protected LanberixEventBus eventBus;
	@Dependency(type = L10NProviderImpl.class)
	protected L10NProvider l10n;


	private static final String SERVER_CONFIG_SAFETY_MODE = "safety_mode";
	private static final String SERVER_CONFIG_SAFETY_PERIOD = "safety_period";

	/**
	 * These keys hold the local shift and safety flags in the config provider. KEY_MODE_SAFETY is
	 * also the tag of the in-app safety dialog.
	 */
	private static final String KEY_MODE_SHIFT = "mode_shift";
	private static final String KEY_MODE_SAFETY = "mode_safety";

	public ModeProviderImpl() {
		super(ModeProviderImpl.class);
	}

	@Override
	public void rebuildConfiguration() {
		//Parse config from Server
		final boolean serverSafetyEnabled = configProvider.getBoolBy(SERVER_CONFIG_SAFETY_MODE);
		// Only a true server value has an effect. A false value leaves the stored flag as it is,
		// so this path can turn safety on but never turns it off.
		if (serverSafetyEnabled) {
			try {
				// The flag is stored and the job scheduled before the request is sent. If the
				// request throws, the exception is only logged, so safety stays enabled locally.
				sendSafetyEnabled(true);
			} catch (StatusException e) {
				log.toError(e);
			}
		}

		// When an offline SHIFT_NOTIFY request completes, the listener takes the shift state from
		// that request's own parameters.
		offlineProvider.listen(NetCommands.SHIFT_NOTIFY, new ShiftOfflineRequestCompletedListener());
	}

	@Override
	public boolean isSafetyEnabled() {
		return configProvider.getBoolBy(KEY_MODE_SAFETY);
	}

	@Override
	public void sendSafetyEnabled(final boolean enabled) throws StatusException {
		// The local flag and the job change first, so they stay in place even if execute throws.
		setSafetyEnabled(enabled);

		final SafetyParameters parameters = new SafetyParameters();
		// The same SAFETY_TOGGLE command both enters and leaves safety mode; enter carries which
		// one.
		parameters.enter = enabled;

		final RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.SAFETY_TOGGLE)
				.setRequestParameters(parameters).build();
		networkManager.execute(request);
	}

	@Override
	public void setSafetyEnabled(final boolean enabled) {
		configProvider.putBoolean(KEY_MODE_SAFETY, enabled);
		updateSafetyServiceAction(enabled);
	}

	@Override
	public boolean isOnShift() {
		return configProvider.getBoolBy(KEY_MODE_SHIFT);
	}

	@Override
	public void sendOnShiftLater(final boolean onShift) throws StatusException {
		// Both shift senders store the flag before sending. They differ only in executeLater
		// versus execute.
		setOnShift(onShift);
		networkManager.executeLater(prepareShiftRequest(onShift));
	}

	@Override
	public void sendOnShiftRightNow(final boolean onShift) throws StatusException {
		setOnShift(onShift);
		networkManager.execute(prepareShiftRequest(onShift));
	}

	/**
	 * The StatusParameters built here are what ShiftOfflineRequestCompletedListener casts back and
	 * reads its status from.
	 */
	protected RequestTransmissionHolder prepareShiftRequest(final boolean onShift) {
		final StatusParameters parameters = new StatusParameters();
		parameters.status = onShift;

		return networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.SHIFT_NOTIFY)
				.setRequestParameters(parameters).build();
	}

	@Override
	public void setOnShift(final boolean onShift) {
		log.toDebug(String.format("Set on shift: %s", onShift));
		configProvider.putBoolean(KEY_MODE_SHIFT, onShift);
	}

	@Override
	public void startBackgroundAction() {
		// Schedules or cancels the safety job to match the currently stored safety flag.
		updateSafetyServiceAction(isSafetyEnabled());
	}

	/**
	 * Shows the safety dialog in the app while it is running,
	 * otherwise starts the safety dialog activity.
	 */
	@Override
	public void backgroundSafetyInvoke() {

		// The app's UI counts as alive when MainActivity is among the injector's current
		// singletons.
		final boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
		if (appNotKilled) {
			final DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
			final DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
			final BaseDialogFragment safetyDialogFragment = DialogFragmentBuilderFactory.create()
					.setTitle(l10n.getStringFor(R.string.safety_mode))
					.setVisualValue(l10n.getStringFor(R.string.are_you_ok_question))
					.makePositiveButton(l10n.getStringFor(R.string.yes))
					.setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
						@Override
						public void onPositiveClick() {
							log.toInfo("Safety dialog YES button clicked");
							sendSafetyOK();
						}

						// Only a positive button is created, so the other callbacks are left
						// empty.
						public void onNegativeClick() {
						}

						public void onClearClick() {
						}
					})
					.build();
			// The dialog is shown under the KEY_MODE_SAFETY tag. The vibration lasts 2 seconds,
			// which converts to 2000 ms.
			dialogProvider.show(safetyDialogFragment, KEY_MODE_SAFETY, true);
			deviceManager.vibrate(TimeUnit.SECONDS.toMillis(2));
		} else {
			final Intent intent = new Intent(context, SafetyDialog.class);
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing SafetyDialog forward by clearing
			// activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	@Override
	public void sendSafetyOK() {
		// Running execute on a new thread lets the click callback return without waiting for the
		// network. A failure is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {

				final StatusParameters parameters = new StatusParameters();
				parameters.status = true;

				final RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
						.setCommand(NetCommands.SAFETY_NOTIFY)
						.setRequestParameters(parameters).build();
				try {
					networkManager.execute(request);
				} catch (StatusException e) {
					log.toError(e);
				}
			}
		}).start();

	}

	/**
	 * Schedule or unschedule safety mode task
	 */
	protected void updateSafetyServiceAction(boolean isSafetyEnabled) {
		if (isSafetyEnabled) {
			SafetyModeJobScheduler safetyModeJobScheduler = jobsProvider.getSafetyModeJobScheduler();
			safetyModeJobScheduler.execute();
		} else {
			SafetyModeJobCleaner safetyModeJobCleaner = jobsProvider.getSafetyModeJobCleaner();
			safetyModeJobCleaner.cancel();
		}
	}

	class ShiftOfflineRequestCompletedListener implements OfflineRequestWatcher.OfflineRequestCompletedListener {

		@Override
		public void requestCompleted(final Request request, final Object response) {
			// The cast relies on the listener being registered only for SHIFT_NOTIFY, whose
			// requests carry StatusParameters.
			final StatusParameters parameters = (StatusParameters) request.parameters;
			final boolean onShift = parameters.status;

			// setOnShift only writes the flag and sends nothing, so this does not trigger another
			// request.
			setOnShift(onShift);

			// The event's source is the listener instance, not the provider.
			eventBus.post(new ApplicationStateEvent(this, ApplicationStateEvent.State.SHIFT_CHANGE));
		}

		@Override
		public void onInterrupted(final Request request, final StatusException exception) {
			log.toError(exception);
		}

	}

	@Override
	public void clear() {
		// Only the job is cancelled. The stored safety flag stays as it is, so a later
		// startBackgroundAction reschedules the job if the flag is still true.
		SafetyModeJobCleaner safetyModeJobCleaner = jobsProvider.getSafetyModeJobCleaner();
		safetyModeJobCleaner.cancel();
	}
}
