/*
 * Builds the JavaScript environment that scripts run in for a custom instances view. The
 * constructor injects the annotated providers and fetches the positions repository, and setUIType
 * may be chained before build. build fills a JSEnvironmentCore.Builder with the coId, the ctx,
 * window, custom and system objects, and then the native callbacks. The inner wrappers answer
 * script calls for alerts, confirms, prompts, location picks, forced GPS and OCR. Before showing
 * their dialog, the wrappers hide any progress dialog the view is showing and show it again
 * afterwards. uiType and positionsRepository are the only state the builder sets itself, and every
 * build call shares them.
 */
package com.lanberix.streamline.co.builders;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.ui.JSConfirmDialog;
import com.lanberix.streamline.co.ui.JSPickLocationDialog;
import com.lanberix.streamline.co.ui.JSPromptDialog;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.form.FormListRTLItem;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListFragment;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSCustom;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomViewWrapper;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSAccurateGPSResult;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.AskActualCoordinatesWrapper;
import com.lanberix.streamline.js.wrapper.ForceGPSWrapper;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPickLocationResult;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ForceGPSDialogFragment;
import com.lanberix.streamline.utils.DateUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * uiType persists across build calls until setUIType is called again, while each call creates new
 * wrapper objects bound to the view it receives.
 */
@Global
public class JSEnvironmentBuilderForView {
	@Dependency(type = COProviderImpl.class)
	private COProvider coProvider;
	@Dependency(type = L10NProviderImpl.class)
	protected L10NProvider l10n;
	@Dependency(type = UserProviderImpl.class)
	private UserProvider userProvider;
	@Dependency(type = CustomPrivilegeProviderImpl.class)
	private CustomObjectPrivilegeProvider privilegeProvider;
	@Dependency(type = StreamlineResourceProviderImpl.class)
	StreamlineResourceProvider streamlineResourceProvider;
	@Dependency(type = CustomInstanceProviderImpl.class)
	private CustomInstanceProvider instanceProvider;
	@Dependency(type = DeviceManagerImpl.class)
	private DeviceManager deviceManager;
	@Dependency(type = NetworkManagerImpl.class)
	private NetworkManager networkManager;
	@Dependency(type = ToastProviderImpl.class)
	ToastProvider toastProvider;
	@Dependency(type = JSSystem.Creator.class)
	private JSSystem.Creator jsSystemCreator;

	/**
	 * prepareJSContext copies this into each JSCustomContext, so it stays null unless setUIType
	 * runs before build.
	 */
	private JSCustomContext.UIType uiType;
	/**
	 * Used by JSUserLocationProvider and by ForceGPSWrapperImpl, which reads the device's actual
	 * position when a manual location arrives.
	 */
	private PositionsRepository positionsRepository;

	/**
	 * Fills the annotated fields first, then takes the positions repository from the injector's
	 * RepositoryProvider instance.
	 */
	public JSEnvironmentBuilderForView() {
		DependencyInjector.injectDependency(this);
		positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
	}

	/**
	 * Returns this for chaining, for example new
	 * JSEnvironmentBuilderForView().setUIType(t).build(view).
	 */
	public JSEnvironmentBuilderForView setUIType(JSCustomContext.UIType uiType) {
		this.uiType = uiType;
		return this;
	}

	/**
	 * Builds without an action, so ctx.cAction is null for scripts.
	 */
	public JSEnvironment build(CustomInstancesView view) {
		return build(view, null);
	}

	/**
	 * The order is fixed: coId, the four JS objects, then the callbacks; ctx and custom are
	 * prepared from the same view at build time, so later changes to the view are not reflected in
	 * them.
	 */
	public JSEnvironment build(
			CustomInstancesView view,
			CustomAction cAction
	) {
		JSEnvironmentCore.Builder builder = new JSEnvironmentCore.Builder(view.getServer());
		// A ReferenceToListFragment with arguments takes its coId from the co_id argument, which
		// Bundle.getInt returns as 0 when absent; otherwise the view's own custom object id is
		// used, and if neither case applies no coId is set.
		if (view instanceof ReferenceToListFragment && ((ReferenceToListFragment) view).getArguments() != null) {
			int parentCoId = ((ReferenceToListFragment) view).getArguments().getInt("co_id");
			builder.setCoId(parentCoId);
		} else if (view.getCustomObject() != null) {
			builder.setCoId(view.getCustomObject().getId());
		}
		builder.insertJSField("ctx", prepareJSContext(view, cAction));
		builder.insertJSField("window", new JSWindow());

		// One alert wrapper backs both the custom object and the system alert function, so both
		// routes produce the same toasts.
		ToastAlertWrapper alertWrapper = new ToastAlertWrapper();
		builder.insertJSField("custom", prepareJSCustom(view, alertWrapper));
		// A system object is created for the view's server on every build.
		builder.insertJSField("system", jsSystemCreator.create(view.getServer()));
		builder.defineSystemAlertFunction(alertWrapper);
		builder.defineSystemConfirmFunction(new ConfirmWrapper(view));
		builder.defineSystemPromptFunction(new PromptWrapper(view));
		builder.defineAskActualCoordinatesWrapper(new AskCoordinatesWrapper(view));
		builder.defineOpenOCRWrapper(new OpenOCRListener(view));
		// Routed through view.runOnUI so the action bar menu is rebuilt on the UI thread whatever
		// thread the script calls it from.
		builder.defineInvalidateActionsDelegate(() -> view.runOnUI(view::invalidateActionbarMenu));
		builder.defineUiObject(new JSUiViewObject(view));
		// The view itself acts as the progress dialog wrapper.
		builder.defineProgressDialogWrapper(view);
		return builder.buildEnvironment();
	}

	/**
	 * Assembles ctx from the current user, network manager, action and UI type, then adds the
	 * parent or instance wrapper, the selected view and the parent field when the view provides
	 * them.
	 */
	private JSCustomContext prepareJSContext(CustomInstancesView view, CustomAction cAction) {
		JSCustomContext jsContext = new JSCustomContext(view.getServer());
		jsContext.currentUser = prepareJSUserWrapper(view);
		jsContext.networkManager = networkManager;
		jsContext.cAction = cAction;
		jsContext.setUIType(uiType);

		CustomInstance instance = view.getParentInstance();
		ArrayList<CField> fields = view.getParentInstanceFields();

		// The instance and its fields are both required; any exception while fetching the custom
		// object or building the wrapper is swallowed, leaving both parent and instance unset.
		if (instance != null && fields != null) {
			try {
				CustomObject obj = coProvider.getCustomBy(instance.getCoID(), view.getServer());
				// Inside a FormListRTLItem the parent instance is exposed to scripts as
				// ctx.instance, in every other view as ctx.parent.
				if (view instanceof FormListRTLItem)
					jsContext.instance =
							new JSCustomInstanceWrapper(view.getServer(), obj, fields, instance);
				else
					jsContext.parent = new JSCustomInstanceWrapper(view.getServer(), obj, fields, instance);
			} catch (Exception ignored) {
			}
		}

		if (view.getSelectedCustomView() != null) {
			jsContext.view = new JSCustomViewWrapper(view.getSelectedCustomView());
		}

		// A null id means the view has no parent field; otherwise the field is copied from the
		// view's custom object by that id.
		Integer parentFieldId = view.getParentFieldId();
		if (parentFieldId != null) {
			jsContext.parentField = view.getCustomObject().getCopyCustomFieldBy(parentFieldId);
		}

		return jsContext;
	}

	/**
	 * The privilege is read once for the view's custom object id and fixed for the environment's
	 * lifetime, as is the current user of the view's server.
	 */
	private JSUserWrapper prepareJSUserWrapper(CustomInstancesView view) {
		String server = view.getServer();
		int coID = view.getCustomObject().getId();
		PrivilegeLevel coPrivilege = privilegeProvider.getPrivilegeForCO(server, coID);

		JSUserWrapper jsUserWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		jsUserWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
		jsUserWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(coPrivilege));
		jsUserWrapper.setResourceProvider(streamlineResourceProvider);
		// Each user wrapper gets its own forced-GPS handler bound to this view.
		jsUserWrapper.defineForceGPSWrapper(new ForceGPSWrapperImpl(view));
		return jsUserWrapper;
	}

	/**
	 * viewId is set only when a custom view is selected; otherwise JSCustom keeps its default.
	 */
	private JSCustom prepareJSCustom(
			CustomInstancesView view,
			ToastAlertWrapper alertWrapper
	) {
		JSCustom jsCustom = new JSCustom(view.getServer(), alertWrapper);
		jsCustom.customObjectProvider = coProvider;
		jsCustom.ciProvider = instanceProvider;
		jsCustom.networkManager = networkManager;
		jsCustom.deviceManager = deviceManager;
		if (view.getSelectedCustomView() != null) {
			jsCustom.viewId = view.getSelectedCustomView().getId();
		}
		return jsCustom;
	}

	/**
	 * Non-static because it uses the injected toastProvider; INFO and WARNING get their own
	 * toasts, and every other type value shows an error toast.
	 */
	private final class ToastAlertWrapper implements JSAlertWrapper {
		@Override
		public void alert(String msg, int type) {
			ToastType toastType = ToastType.Companion.getByValue(type);
			switch (toastType) {
				case INFO:
					toastProvider.showInfo(null, msg);
					break;
				case WARNING:
					toastProvider.showWarning(null, msg);
					break;
				default:
					toastProvider.showError(null, msg);
					break;
			}
		}
	}

	/**
	 * Returns whatever dialog.show() returns for a dialog titled Confirm, with msg as the body.
	 */
	private static final class ConfirmWrapper implements JSConfirmWrapper {
		Activity activity;
		private final CustomInstancesView view;

		public ConfirmWrapper(CustomInstancesView view) {
			this.view = view;
			activity = view.getActivity();
		}

		@Override
		public Boolean confirm(String msg) {
			boolean progressShowingBefore = view.isProgressDialogShowing();
			// Hiding first keeps the progress dialog from covering the question; the flag makes
			// sure it is re-shown only if it was showing before.
			if (progressShowingBefore) {
				view.hideProgressDialog();
			}
			JSConfirmDialog dialog = new JSConfirmDialog(activity);
			dialog.setTitle("Confirm");
			dialog.setMessage(msg);
			Boolean result = dialog.show();
			if (progressShowingBefore) {
				view.showProgressDialog();
				DateUtils.sleep500millis();
			}
			return result;
		}
	}

	/**
	 * Follows the same progress dialog handling as ConfirmWrapper; answer pre-fills the input and
	 * the method returns the string the dialog yields.
	 */
	private static final class PromptWrapper implements JSPromptWrapper {
		Activity activity;
		private final CustomInstancesView view;

		public PromptWrapper(CustomInstancesView view) {
			this.view = view;
			activity = view.getActivity();
		}

		@Override
		public String prompt(String question, String answer) {
			boolean progressShowingBefore = view.isProgressDialogShowing();
			if (progressShowingBefore) {
				view.hideProgressDialog();
			}
			JSPromptDialog dialog = new JSPromptDialog(activity);
			dialog.setQuestion(question);
			dialog.setAnswer(answer);
			String result = dialog.show();
			if (progressShowingBefore) {
				view.showProgressDialog();
				DateUtils.sleep500millis();
			}
			return result;
		}
	}

	/**
	 * Opens the location picker at the given coordinates with message as its title and returns the
	 * picked result unchanged.
	 */
	private static final class AskCoordinatesWrapper implements AskActualCoordinatesWrapper {
		Activity activity;
		private final CustomInstancesView view;

		public AskCoordinatesWrapper(CustomInstancesView view) {
			this.view = view;
			activity = view.getActivity();
		}

		@Override
		public JSPickLocationResult askActualCoordinates(
				double latitude,
				double longitude,
				String message
		) {
			boolean progressShowingBefore = view.isProgressDialogShowing();
			if (progressShowingBefore) {
				view.hideProgressDialog();
			}
			JSPickLocationDialog dialog = new JSPickLocationDialog(activity);
			dialog.setTitle(message);
			dialog.setInitialLatitude(latitude);
			dialog.setInitialLongitude(longitude);
			JSPickLocationResult pickLocationResult = dialog.show();
			if (progressShowingBefore) {
				view.showProgressDialog();
				DateUtils.sleep500millis();
			}
			return pickLocationResult;
		}
	}

	/**
	 * Shows a non-cancelable GPS dialog and makes the calling thread wait on a latch until a
	 * button is pressed, while location updates build the result. It is non-static because it
	 * reads positionsRepository and the enclosing logger factory output.
	 */
	private final class ForceGPSWrapperImpl implements ForceGPSWrapper {
		private Logger log = LoggerFactory.getLogger(ForceGPSWrapperImpl.class);
		/**
		 * The latch has a count of one and is created anew for each forceGPS call, so the first
		 * button click of that call releases its wait.
		 */
		private CountDownLatch latch = new CountDownLatch(1);
		private JSAccurateGPSResult result;
		private CustomInstancesView view;
		private Activity activity;

		public ForceGPSWrapperImpl(CustomInstancesView view) {
			this.view = view;
			activity = view.getActivity();
		}

		@Override
		public JSAccurateGPSResult forceGPS(int gpsUpdateTime, int gpsDistance, int accuracy, int searchTime, boolean canManual) {
			boolean progressShowingBefore = view.isProgressDialogShowing();
			if (progressShowingBefore) {
				view.hideProgressDialog();
			}

			// The result starts as canceled and changes only when a location update or the
			// positive button sets it.
			result = new JSAccurateGPSResult();
			result.setCanceled();
			latch = new CountDownLatch(1);
			ForceGPSDialogFragment dialog = new ForceGPSDialogFragment(activity);
			dialog.setCancelable(false);
			dialog.setGpsUpdateTime(gpsUpdateTime);
			dialog.setGpsDistance(gpsDistance);
			dialog.setAccuracy(accuracy);
			dialog.setSearchTime(searchTime);
			dialog.setCanManual(canManual);
			dialog.setOnButtonListener(new ForceGPSDialogFragment.OnButtonListener() {
				@Override
				public void onPositiveClick() {
					// The positive click keeps whatever coordinates the last location update
					// stored and marks the result as success.
					result.setSuccess();
					latch.countDown();
				}

				@Override
				public void onNegativeClick() {
					// The negative click discards any collected coordinates, so scripts receive a
					// bare canceled result.
					result.clear();
					result.setCanceled();
					latch.countDown();
				}
			});
			// Each update clears the previous values first, so the result always reflects only the
			// latest location; a null location marks it failed.
			dialog.setOnValueChangedListener(newValue -> {
				Location loc = (Location) newValue;
				result.clear();
				if (loc == null) {
					result.setFail();
					return;
				}

				// A location whose provider is manual is a point the user entered. It fills the
				// manual fields, while the device's actual position supplies the accuracy, and
				// also the automatic coordinates if its accuracy is at most the requested one. For
				// example, with accuracy 20, an actual position accurate to 15 fills p_lat and
				// p_lon, but one accurate to 35 leaves them empty.
				if (Objects.equals(loc.getProvider(), "manual")) {
					result.setP_lat_manual(loc.getLatitude());
					result.setP_lon_manual(loc.getLongitude());
					Position actualPosition = positionsRepository.getActualPosition();
					result.setAccuracy(actualPosition.getAccuracy());
					if (actualPosition.getAccuracy() <= accuracy) {
						result.setP_lat(actualPosition.getLatitude());
						result.setP_lon(actualPosition.getLongitude());
					}
				} else {
					// Any other provider is a device fix: its accuracy and coordinates are stored
					// without comparing them to the requested accuracy.
					result.setAccuracy(loc.getAccuracy());
					result.setP_lat(loc.getLatitude());
					result.setP_lon(loc.getLongitude());
				}

				result.setSuccess();

			});

			// The dialog is shown on the UI thread while this thread waits on the latch below.
			DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
			activity.runOnUiThread(() -> dialogProvider.show(dialog, "js_force_gps"));
			try {
				// Waits until a button listener counts down; an interrupt is only logged, and the
				// result is returned as it stands.
				latch.await();
			} catch (InterruptedException e) {
				log.toError(e);
			}

			if (progressShowingBefore) {
				view.showProgressDialog();
				DateUtils.sleep500millis();
			}

			return result;
		}

		@Override
		public void release() {
			latch = null;
			view = null;
			activity = null;
		}
	}

	/**
	 * Wraps the script's OCR listener to restore the progress dialog that openOCRDialog hid. The
	 * AtomicBoolean restricts the re-show to the first result, while every result is still
	 * forwarded when a listener is present.
	 */
	class OCRDialogResultListener implements OCRDialog.ResultListener {
		private final CustomInstancesView view;
		boolean progressShowingBefore;
		private OCRDialog.ResultListener listener;
		private final AtomicBoolean delivered = new AtomicBoolean(false);

		public OCRDialogResultListener(CustomInstancesView view, boolean progressShowingBefore, OCRDialog.ResultListener listener) {
			this.view = view;
			this.progressShowingBefore = progressShowingBefore;
			this.listener = listener;
		}

		@Override
		public void onResult(final String recognisedText) {
			if (delivered.compareAndSet(false, true) && progressShowingBefore) {
				view.showProgressDialog();
			}
			if (listener != null) {
				listener.onResult(recognisedText);
			}
		}
	}

	/**
	 * Checks camera permission and hardware before opening the OCR dialog; unlike the other
	 * wrappers, results reach the script later through the listener instead of as a return value.
	 */
	class OpenOCRListener implements OpenOCRWrapper {
		private CountDownLatch cameraPermissionLatch;

		private final CustomInstancesView view;

		OpenOCRListener(CustomInstancesView view) {
			this.view = view;
		}

		@Override
		public boolean cameraPermissionGranted() {
			return isPermissionGranted(Manifest.permission.CAMERA);
		}

		/**
		 * Checks the permission against the view's activity.
		 */
		protected boolean isPermissionGranted(String permission) {
			return (ContextCompat.checkSelfPermission(view.getActivity(), permission) == PackageManager.PERMISSION_GRANTED);
		}

		@Override
		public void requestCameraPermission(OCRDialog.OCRPermissionsListener listener) {
			// The view performs the request and reports the outcome to listener.
			view.requestCameraPermissions(listener);
		}

		/**
		 * Returns right after showing the dialog; the hidden progress dialog is shown again by
		 * OCRDialogResultListener once a result arrives.
		 */
		@Override
		public void openOCRDialog(final OCRDialog.ResultListener listener, com.lanberix.streamline.co.ui.ocr.TypeRecognizer type, boolean multipleSelection) {
			boolean progressShowingBefore = view.isProgressDialogShowing();
			if (progressShowingBefore) {
				view.hideProgressDialog();
			}
			OCRDialog dialog = new OCRDialog(type, multipleSelection);
			dialog.setResultListener(new OCRDialogResultListener(view, progressShowingBefore, listener));
			dialog.show(view.getActivity());
		}

		@Override
		public int getCamerasCount() {
			// Counts cameras through the android.hardware.Camera API.
			return Camera.getNumberOfCameras();
		}

		@Override
		public void showCamerasCountError() {
			// The same localized toast is also shown for denied permission and for an interrupted
			// permission wait.
			toastProvider.showError(
					l10n.getStringFor(R.string.please_enable_camera_hardware)
			);
		}


		@Override
		public void showOCRDialog(OCRDialog.ResultListener listener, com.lanberix.streamline.co.ui.ocr.TypeRecognizer type, boolean multipleSelection) {
			// With permission already granted it goes straight to the camera count check;
			// otherwise it requests permission and waits on a one-count latch until either
			// callback fires.
			if (cameraPermissionGranted()) {
				openOCRDialogInternal(listener, type, multipleSelection);
				return;
			}

			cameraPermissionLatch = new CountDownLatch(1);
			view.requestCameraPermissions(new OCRDialog.OCRPermissionsListener() {
				@Override
				public void onPermissionsGranted() {
					cameraPermissionLatch.countDown();
					// The latch is released before the dialog opens, so the waiting thread may
					// resume while the dialog is still being set up.
					openOCRDialogInternal(listener, type, multipleSelection);
				}

				@Override
				public void onPermissionsDenied() {
					cameraPermissionLatch.countDown();
					showCamerasCountError();
					// On denial the listener is never called; the error toast shows and any
					// progress dialog still visible is hidden.
					boolean progressShowingBefore = view.isProgressDialogShowing();
					if (progressShowingBefore) {
						view.hideProgressDialog();
					}
				}
			});
			try {
				cameraPermissionLatch.await();
			} catch (InterruptedException e) {
				showCamerasCountError();
			}
		}

		private void openOCRDialogInternal(final OCRDialog.ResultListener listener, com.lanberix.streamline.co.ui.ocr.TypeRecognizer type, boolean multipleSelection) {
			// With no camera the listener receives null and no dialog opens, so scripts must
			// handle null text.
			if (getCamerasCount() == 0) {
				showCamerasCountError();
				listener.onResult(null);
				return;
			}

			openOCRDialog(listener, type, multipleSelection);
		}
	}
}
