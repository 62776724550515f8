/*
 * Builds JavaScript environments for the places where scripts run: instance lists, forms, maps,
 * global actions, core events, background jobs and fill holders. Each one pulls providers from
 * DependencyInjector and exposes wrapper objects to scripts under globals such as ctx, form,
 * window, custom and system. The hand-written factories follow one path: resolve the current user
 * for the server, attach location, privilege and resource providers to a JSUserWrapper, store it
 * in a JSCustomContext, add further globals, then call buildEnvironment on a
 * JSEnvironmentCore.Builder. Variants with no screen install the nested non-UI wrappers, which log
 * the call and answer dialogs with fixed values. The remaining static helpers run one-line scripts
 * inside an already built environment to read or swap the user's privilege provider or the parent
 * record, and return the previous value so the caller can restore it.
 */
package com.lanberix.streamline.co.builders;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.delegates.CustomInstanceSaver;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.entities.COToCoreRelation;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper;
import com.lanberix.streamline.co.ui.ocr.TypeRecognizer;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.ChangedFieldProxy;
import com.lanberix.streamline.co_js.CurrentUserPrivilegeProvider;
import com.lanberix.streamline.co_js.JSActionListener;
import com.lanberix.streamline.co_js.JsonSerializer;
import com.lanberix.streamline.co_js.ReferenceFieldsProvider;
import com.lanberix.streamline.co_js.form.JSCustomFormWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCMDWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCoreEventWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustom;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomViewWrapper;
import com.lanberix.streamline.co_js.wrapper.JSPlasticine;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.entity.ModelDefault;
import com.lanberix.streamline.domain.entity.ModelViewDefault;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Function;

public class JSEnvironmentHelper {

	/**
	 * Shared by the static factories and by the nested wrapper classes, which log through it when
	 * a UI-only call arrives.
	 */
	static final Logger log = LoggerFactory.getLogger(JSEnvironmentHelper.class);

	/**
	 * One instance serves every background-job environment: it is installed both as the system
	 * alert function and as the alert wrapper handed to JSCustom.
	 */
	private static final BGJobsAlertWrapper BGJOBS_ALERT_WRAPPER = new BGJobsAlertWrapper();

	/**
	 * Defaults to the plain list UI type with no action, so the builder receives a null
	 * CustomAction.
	 */
	public static JSEnvironment makeForInstancesView(final CustomInstancesView view) {
		return makeForInstancesView(view, JSCustomContext.UIType.VIEW);
	}

	public static JSEnvironment makeForInstancesView(final CustomInstancesView view, final JSCustomContext.UIType uiType) {
		return DependencyInjector.getInstance(JSEnvironmentBuilderForView.class)
				.setUIType(uiType)
				.build(view, null);
	}

	/**
	 * The UI type follows the action: a MAP_BUTTON action yields UIType.MAP, and any other action
	 * type yields UIType.VIEW. The action itself is also passed on to the builder.
	 */
	public static JSEnvironment makeForInstancesView(final CustomInstancesView view, final CustomAction cAction) {
		return DependencyInjector.getInstance(JSEnvironmentBuilderForView.class)
				.setUIType(cAction.type == CustomActionType.MAP_BUTTON ? JSCustomContext.UIType.MAP : JSCustomContext.UIType.VIEW)
				.build(view, cAction);
	}

	/**
	 * Defaults to clearing the builder's native callback list first, so callbacks registered for
	 * an earlier form are dropped.
	 */
	public static JSEnvironment makeForCustomFormView(final CustomFormView view) {
		return makeForCustomFormView(view, true);
	}

	/**
	 * With clearCallbacks false, callbacks already registered on the injected builder survive into
	 * the new environment. This matters when the builder instance is reused between builds.
	 */
	public static JSEnvironment makeForCustomFormView(final CustomFormView view, final boolean clearCallbacks) {
		JSEnvironmentBuilderForForm environmentBuilder = DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
		if (clearCallbacks) {
			environmentBuilder.clearNativeCallbackList();
		}

		return environmentBuilder.build(view);
	}

	/**
	 * Both this factory and the global-actions one below pass their arguments unchanged to a
	 * builder obtained from DependencyInjector.
	 */
	public static JSEnvironment makeForMapView(final CustomObjectMapView mapView, final CustomAction cAction) {
		return DependencyInjector.getInstance(JSEnvironmentBuilderForMapView.class).build(mapView, cAction);
	}

	public static JSEnvironment makeForGlobalActions(final String server, final MainView mainView, final CustomAction cAction) {
		return DependencyInjector.getInstance(JSEnvironmentBuilderForGlobalActions.class).build(server, mainView, cAction);
	}

	/**
	 * Only the object's id is used; the rest of the CustomObject is ignored.
	 */
	public static JSEnvironment makeForCO(String server, final CustomObject customObject) {
		return JSEnvironmentHelper.makeForCO(server, customObject.getId());
	}

	/**
	 * Builds a minimal environment that exposes only ctx, holding the current user and the network
	 * manager. No form, custom or system globals are added.
	 */
	public static JSEnvironment makeForCO(String server, final int coID) {
		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

		// The privilege level is resolved once, here. Later changes reach scripts only through
		// setCurrentUserPrivilegeLevel or changeCurrentUserPrivilegeProvider.
		PrivilegeLevel level = privilegeProvider.getPrivilegeForCO(server, coID);

		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server);

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
		userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(level));
		userWrapper.setResourceProvider(streamlineResourceProvider);

		JSCustomContext jsContext = new JSCustomContext(server);
		jsContext.currentUser = userWrapper;
		jsContext.networkManager = networkManager;

		jsEnvironmentBuilder.insertJSField("ctx", jsContext);

		return jsEnvironmentBuilder.buildEnvironment();
	}

	/**
	 * ChangedFieldProxyNull ignores id changes and always reports an id as unchanged.
	 */
	public static JSEnvironment makeForCoreEvent(Event event) throws StatusException {
		return makeForCoreEvent(event, new ChangedFieldProxyNull());
	}

	/**
	 * Builds a non-UI environment for the record an event points at, using event.coRelation to
	 * find the server, object, record, view and group. It throws StatusException if the relation
	 * is missing, the object lookup fails, or the record is not saved locally. Once built, it
	 * injects the event as core_record_data and hands it to ctx.setCoreRecord, so scripts see both
	 * the record and the event.
	 */
	public static JSEnvironment makeForCoreEvent(Event event, ChangedFieldProxy changedFieldProxy) throws StatusException {
		COToCoreRelation coRelation = event.coRelation;

		if (coRelation == null) {
			throw new StatusException("Event without CO relation");
		}

		COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);

		CustomObject customObject;
		// Any failure of the lookup is logged and turned into a StatusException that keeps only
		// the object id. The original cause is not attached.
		try {
			customObject = coProvider.getCustomBy(coRelation.coId, coRelation.server);
		} catch (Exception e) {
			log.toError(e);
			throw new StatusException(String.format("Custom object with id %d not found", coRelation.coId));
		}

		CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);

		// The saved-state check comes before getInstance, so a record that exists only in memory
		// is rejected rather than loaded.
		if (!instanceProvider.isSavedToDB(coRelation.server, coRelation.coId, coRelation.ciId)) {
			throw new StatusException("Callback record not found");
		}

		String server = coRelation.server;
		int coID = customObject.getId();

		CustomInstance instance = instanceProvider.getInstance(coRelation.server, coRelation.coId, coRelation.ciId);

		// Script dialogs cannot be shown here. Confirm answers true, prompt returns its default
		// text, starting an activity reports failure, and OCR calls are only logged.
		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server)
				.defineSystemAlertFunction((msg, type) -> {
					// Maps the numeric type to a toast: INFO and WARNING get their own toast, and
					// every other value falls through to an error toast. Unlike
					// BGJobsAlertWrapper, this does not check that a toast provider is registered.
					ToastType toastType = ToastType.Companion.getByValue(type);

					switch (toastType) {
						case INFO:
							DependencyInjector.getInstance(ToastProviderImpl.class)
									.showInfo(null, msg);
							break;
						case WARNING:
							DependencyInjector.getInstance(ToastProviderImpl.class)
									.showWarning(null, msg);
							break;
						default: {
							DependencyInjector.getInstance(ToastProviderImpl.class)
									.showError(null, msg);
						}
						break;
					}
				})
				.defineSystemConfirmFunction(new NonUIConfirmWrapper())
				.defineSystemPromptFunction(new NonUIPromptWrapper())
				.defineSystemStartActivityFunction(new NonUIStartActivityWrapper())
				.defineOpenOCRWrapper(new NonUIOpenOCRtWrapper());

		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));

		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		JSUserLocationProvider userLocationProvider = new JSUserLocationProvider(positionsRepository);
		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		PrivilegeLevel currentPrivilegeLevel = privilegeProvider.getPrivilegeForCO(server, coID);
		JSUserDirectionPrivilegeProvider userPrivilegeProvider = new JSUserDirectionPrivilegeProvider(currentPrivilegeLevel);
		userWrapper.setCurrentUserLocationProvider(userLocationProvider);
		userWrapper.setCurrentUserPrivilegeProvider(userPrivilegeProvider);
		userWrapper.setResourceProvider(streamlineResourceProvider);

		// The same field list goes to the instance wrapper and to the saver below, so values
		// changed by scripts are what the saver sees.
		ArrayList<CField> fields = COFieldHelper.makeFilledFields(customObject, instance);
		JSCustomInstanceWrapper instanceWrapper = new JSCustomInstanceWrapper(server, customObject, fields, instance);
		// One stateless listener fills several roles. The reference-field role, however, is
		// replaced below by a provider that really queries the field provider.
		InstanceWrapperNonUIListener listener = new InstanceWrapperNonUIListener();
		instanceWrapper.setChangedFieldProxy(changedFieldProxy);
		instanceWrapper.setJsActionListener(listener);
		instanceWrapper.setJsonSerializer(listener);
		// Each lookup fetches CustomFieldProviderImpl at call time and captures server,
		// customObject and instance from this method. A StatusException from a reference lookup is
		// logged and yields null, so scripts receive null instead of an error.
		instanceWrapper.setReferenceFieldsProvider(new ReferenceFieldsProvider() {
			@Override
			public ReferenceValue getReferenceValueByResource(int parentResourceId, CFReference parentField) {
				try {
					CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
					return fieldProvider.getReferenceDetails(server, customObject, instance, parentField, parentResourceId);
				} catch (StatusException e) {
					log.toError(e);
					return null;
				}
			}

			@Override
			public ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList parentField, Integer[] records) {
				CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
				return fieldProvider.getRTLValues(server,
						customObject.getId(),
						instance.getCiID(),
						parentField,
						0,
						records);
			}

			@Override
			public List<ReferenceToListValue> getRTLLocally(CFReferenceToList parentField, Integer[] records) {
				CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
				return fieldProvider.getRTLLocally(server, parentField, records);
			}

			@Override
			public ReferenceValue getGlobalReferenceValueByResource(int resourceID, int parentResourceID, CFGlobalReference parentField) {
				try {
					CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
					return fieldProvider.getGlobalReferenceDetails(server, customObject, instance, parentField, resourceID, parentResourceID);
				} catch (StatusException e) {
					log.toError(e);
					return null;
				}
			}
		});
		instanceWrapper.setValidateFieldsListener(listener);

		CustomInstanceSaver saver;
		// View and group ids come from the event's relation, so a save triggered by a script
		// targets the same view and group the event refers to.
		saver = new CustomInstanceSaver(server, customObject, instance, coRelation.viewId, coRelation.groupId, fields);

		instanceWrapper.defineInstanceSaver(saver);

		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

		JSCustomContext context = new JSCustomContext(server);
		// For example, under engine 2 a record that is not yet inserted gives "create", and an
		// inserted one gives "edit".
		context.action = isNew(instance) ? "create" : "edit";
		context.currentUser = userWrapper;
		context.instance = instanceWrapper;
		context.parent = null;
		context.networkManager = networkManager;
		context.onClientBackCalledListener = null;

		// The form wrapper has no view, so it exposes only the instance. The attachment flag
		// starts false.
		JSCustomFormWrapper formWrapper = new JSCustomFormWrapper(null, instanceWrapper);
		formWrapper.setAttachmentChanged(false);

		DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		JSCustom jsCustom = new JSCustom(server, null);
		jsCustom.customObjectProvider = DependencyInjector.getInstance(COProviderImpl.class);
		jsCustom.ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		jsCustom.networkManager = networkManager;
		jsCustom.deviceManager = deviceManager;

		// The first call registers a creator, and every later environment reuses it, even if
		// different providers are passed in.
		JSSystem.Creator jsSystemCreator = provideJSSystemCreator(coProvider, instanceProvider, networkManager, deviceManager);

		JSEnvironmentCore.Builder builder = jsEnvironmentBuilder.insertJSField("ctx", context)
				.insertJSField("form", formWrapper)
				.insertJSField("window", new JSWindow())
				.insertJSField("custom", jsCustom)
				.insertJSField("system", jsSystemCreator.create(server));

		// The event global can only be added after building, and the script that follows needs ctx
		// to be present already. Reordering these steps would make ctx.setCoreRecord fail.
		JSEnvironment environment = builder.buildEnvironment();

		environment.changeFieldOnRuntime(
				"core_record_data",
				new JSCoreEventWrapper(coRelation.server, event)
		);

		environment.compileScript("ctx.setCoreRecord(core_record_data);");

		return environment;
	}

	/**
	 * Decides whether a record counts as new, depending on the configured engine version. Above 1,
	 * a record is new when it is not inserted; otherwise the record's own isNew flag decides. For
	 * example, an engine value of 2 with isInserted() false returns true. A null instance always
	 * returns false, which callers map to "edit".
	 */
	static boolean isNew(final CustomInstance instance) {
		ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
		boolean isCo2 = ConfigHelper.getCoEngine(configProvider) > 1;
		boolean isNew = false;
		if (instance != null) {
			isNew = (isCo2 && !instance.isInserted())
					|| (!isCo2 && instance.isNew());
		}

		return isNew;
	}

	/**
	 * The lightest variant: ctx holds only a user with a location provider and the network
	 * manager. There is no privilege or resource provider, so scripts get whatever JSUserWrapper
	 * does when those are unset.
	 */
	public static JSEnvironment makeTinyEnvironment(String server) {
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server);

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));

		JSCustomContext jsContext = new JSCustomContext(server);
		jsContext.currentUser = userWrapper;
		jsContext.networkManager = networkManager;

		jsEnvironmentBuilder.insertJSField("ctx", jsContext);

		return jsEnvironmentBuilder.buildEnvironment();
	}

	/**
	 * Fields are filled from the holder before delegating, so both overloads end up with one field
	 * list per environment.
	 */
	public static JSEnvironment makeForFillParameterHolderWithoutUI(String server, CustomObject customObject, CustomFillParameterHolder holder) {
		List<CField> fields = COFieldHelper.makeFilledFields(customObject, holder);

		return makeForFillParameterHolderWithoutUI(server, customObject, fields, holder);
	}

	/**
	 * Builds a form-like environment with no UI around a fill holder. The nested listener serves
	 * every callback role, so reference lookups return null, function calls report true and id
	 * changes are ignored.
	 */
	public static JSEnvironment makeForFillParameterHolderWithoutUI(String server, CustomObject customObject, List<CField> fields, CustomFillParameterHolder holder) {
		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server)
				.defineSystemAlertFunction(new NonUIAlertWrapper())
				.defineSystemConfirmFunction(new NonUIConfirmWrapper())
				.defineSystemPromptFunction(new NonUIPromptWrapper())
				.defineSystemStartActivityFunction(new NonUIStartActivityWrapper())
				.defineOpenOCRWrapper(new NonUIOpenOCRtWrapper());

		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));

		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		JSUserLocationProvider userLocationProvider = new JSUserLocationProvider(positionsRepository);
		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		PrivilegeLevel currentPrivilegeLevel = privilegeProvider.getPrivilegeForCO(server, customObject.getId());
		JSUserDirectionPrivilegeProvider userPrivilegeProvider = new JSUserDirectionPrivilegeProvider(currentPrivilegeLevel);
		userWrapper.setCurrentUserLocationProvider(userLocationProvider);
		userWrapper.setCurrentUserPrivilegeProvider(userPrivilegeProvider);
		userWrapper.setResourceProvider(streamlineResourceProvider);

		// Compares the exact class. An instance of a CustomInstance subclass is therefore wrapped
		// in a new CustomInstance, just like any other holder.
		boolean isCustomInstance = holder.getClass() == CustomInstance.class;

		// For a plain holder, a new CustomInstance is built from the server, the object id and the
		// holder's values. Changes made by scripts land on that copy.
		CustomInstance instance = isCustomInstance ? (CustomInstance) holder : new CustomInstance(server, customObject.getId(), holder);
		JSCustomInstanceWrapper instanceWrapper = new JSCustomInstanceWrapper(server, customObject, fields, instance);
		InstanceWrapperNonUIListener listener = new InstanceWrapperNonUIListener();
		instanceWrapper.setChangedFieldProxy(listener);
		instanceWrapper.setJsActionListener(listener);
		instanceWrapper.setJsonSerializer(listener);
		instanceWrapper.setReferenceFieldsProvider(listener);
		instanceWrapper.setValidateFieldsListener(listener);

		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

		JSCustomContext context = new JSCustomContext(server);
		// For holders that are not exactly CustomInstance, ctx.action is never set and keeps
		// whatever default JSCustomContext gives it.
		if (isCustomInstance) {
			context.action = isNew((CustomInstance) holder) ? "create" : "edit";
		}
		context.currentUser = userWrapper;
		context.instance = instanceWrapper;
		context.parent = null;
		context.networkManager = networkManager;
		context.onClientBackCalledListener = null;

		JSCustomFormWrapper formWrapper = new JSCustomFormWrapper(null, instanceWrapper);
		formWrapper.setAttachmentChanged(false);

		COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
		CustomInstanceProvider ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);

		JSCustom jsCustom = new JSCustom(server, null);
		jsCustom.customObjectProvider = coProvider;
		jsCustom.ciProvider = ciProvider;
		jsCustom.networkManager = networkManager;
		jsCustom.deviceManager = deviceManager;

		JSSystem.Creator jsSystemCreator = provideJSSystemCreator(coProvider, ciProvider, networkManager, deviceManager);

		JSEnvironmentCore.Builder builder = jsEnvironmentBuilder.insertJSField("ctx", context)
				.insertJSField("form", formWrapper)
				.insertJSField("window", new JSWindow())
				.insertJSField("custom", jsCustom)
				.insertJSField("system", jsSystemCreator.create(server));

		return builder.buildEnvironment();
	}

	/**
	 * Builds an environment for background jobs from the server and model id supplied by the
	 * caller. Alerts show as toasts when a toast provider exists and go to the log otherwise.
	 * There is no form global, and ctx carries no instance.
	 */
	public static JSEnvironment makeForBackgroundJobs(JSEnvironmentBuilder builder) {
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
		COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
		CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);

		String server = builder.getServer();
		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server)
				.defineSystemAlertFunction(BGJOBS_ALERT_WRAPPER);

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		JSUserLocationProvider userLocationProvider = new JSUserLocationProvider(positionsRepository);
		userWrapper.setCurrentUserLocationProvider(userLocationProvider);
		// The privilege comes from the builder's model id, read through getModelId, and is fixed
		// at build time.
		PrivilegeLevel level = privilegeProvider.getPrivilegeForCO(server, builder.getModelId());
		userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(level));
		userWrapper.setResourceProvider(streamlineResourceProvider);

		JSCustomContext context = new JSCustomContext(server);
		context.currentUser = userWrapper;
		context.networkManager = networkManager;

		DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
		JSCustom jsCustom = new JSCustom(server, BGJOBS_ALERT_WRAPPER);
		jsCustom.customObjectProvider = coProvider;
		jsCustom.ciProvider = instanceProvider;
		jsCustom.networkManager = networkManager;
		jsCustom.deviceManager = deviceManager;

		JSSystem.Creator jsSystemCreator = provideJSSystemCreator(coProvider, instanceProvider, networkManager, deviceManager);

		return jsEnvironmentBuilder.insertJSField("ctx", context)
				.insertJSField("window", new JSWindow())
				.insertJSField("custom", jsCustom)
				.insertJSField("system", jsSystemCreator.create(server))
				.buildEnvironment();
	}

	/**
	 * Returns the JSSystem.Creator registered in DependencyInjector, treating
	 * IllegalStateException from the lookup as meaning none is registered. In that case it creates
	 * one from the given providers and registers it as a singleton, so the arguments matter only
	 * on the first call.
	 */
	private static JSSystem.Creator provideJSSystemCreator(COProvider coProvider,
														   CustomInstanceProvider ciProvider,
														   NetworkManager networkManager,
														   DeviceManager deviceManager) {
		JSSystem.Creator jsSystemCreator;
		try {
			jsSystemCreator = DependencyInjector.getInstance(JSSystem.Creator.class);
		} catch (IllegalStateException e) {
			jsSystemCreator = new JSSystem.Creator(coProvider, ciProvider, networkManager, deviceManager);
			DependencyInjector.putSingleton(JSSystem.Creator.class, jsSystemCreator);
		}
		return jsSystemCreator;
	}

	/**
	 * Builds a ctx-only environment for a model and one of its views. It passes the model id to
	 * setCoId and wraps the view in ctx.view.
	 */
	public static JSEnvironment makeFor(String server, ModelDefault model, ModelViewDefault view) {
		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

		PrivilegeLevel level = privilegeProvider.getPrivilegeForCO(server, model.getId());

		JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(server);
		jsEnvironmentBuilder.setCoId(model.getId());

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
		userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(level));
		userWrapper.setResourceProvider(streamlineResourceProvider);

		JSCustomContext jsContext = new JSCustomContext(server);
		jsContext.currentUser = userWrapper;
		jsContext.networkManager = networkManager;
		jsContext.view = new JSCustomViewWrapper(view);

		jsEnvironmentBuilder.insertJSField("ctx", jsContext);

		return jsEnvironmentBuilder.buildEnvironment();
	}

	/**
	 * Builds an environment whose ctx.parent wraps the parent record, so a child object's scripts
	 * can read it. Privileges come from the child object; the parent object is used only for the
	 * wrapper.
	 */
	public static JSEnvironment makeFor(final String server,
										final CustomObject object,
										final CustomObject parentObject,
										final CustomInstance parentInstance,
										final List<CField> parentFields) {

		CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
		PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
		NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

		PrivilegeLevel level = privilegeProvider.getPrivilegeForCO(server, object.getId());

		JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
		userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
		userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(level));
		userWrapper.setResourceProvider(resourceProvider);

		JSCustomContext jsContext = new JSCustomContext(server);
		jsContext.currentUser = userWrapper;
		jsContext.networkManager = networkManager;
		jsContext.parent = new JSCustomInstanceWrapper(server, parentObject, parentFields, parentInstance);

		JSEnvironmentCore.Builder builder = new JSEnvironmentCore.Builder(server);
		builder.insertJSField("ctx", jsContext);
		// Only ctx and window are exposed; there are no form, custom or system globals.
		builder.insertJSField("window", new JSWindow());

		return builder.buildEnvironment();
	}

	/**
	 * Defaults to showing an alert on failure and returning false as the fallback result.
	 */
	public static boolean compileScriptSafe(JSEnvironment environment, String script) {
		return compileScriptSafe(environment, script, true);
	}

	public static boolean compileScriptSafe(JSEnvironment environment, String script, boolean showAlert) {
		return compileScriptSafe(environment, script, false, showAlert);
	}

	/**
	 * First tries to run the text as a plain script. If that throws for any reason, it retries the
	 * same text through compileFunction, which receives defaultResult and showAlert. As a result,
	 * one script text can be written either as statements or as a function body.
	 */
	public static boolean compileScriptSafe(final JSEnvironment environment, final String script, final boolean defaultResult, final boolean showAlert) {
		try {
			return environment.compileScriptOrThrow(script);
		} catch (Exception unused) {
			return environment.compileFunction(script, defaultResult, showAlert);
		}
	}

	/**
	 * Same two-step attempt, except the fallback also throws instead of falling back to a default
	 * or showing an alert.
	 */
	public static boolean compileScriptOrThrow(final JSEnvironment environment, final String script, final boolean defaultResult) {
		try {
			return environment.compileScriptOrThrow(script);
		} catch (Exception unused) {
			return environment.compileFunctionOrThrow(script, defaultResult);
		}
	}

	/**
	 * Replaces the privilege provider of ctx.currentUser with one fixed at the given level. If the
	 * user wrapper cannot be read, nothing happens.
	 */
	public static void setCurrentUserPrivilegeLevel(final JSEnvironment environment, final PrivilegeLevel privilegeLevel) {
		final JSUserWrapper userWrapper = getJSUserWrapper(environment);

		if (userWrapper != null) {
			userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(privilegeLevel));
		}
	}

	/**
	 * Returns the previous provider so the caller can put it back later. It returns null when the
	 * wrapper cannot be read or when no provider was set.
	 */
	public static CurrentUserPrivilegeProvider changeCurrentUserPrivilegeProvider(final JSEnvironment environment, final CurrentUserPrivilegeProvider userPrivilegeProvider) {
		final JSUserWrapper userWrapper = getJSUserWrapper(environment);

		CurrentUserPrivilegeProvider previousPrivilegeProvider = null;

		if (userWrapper != null) {
			previousPrivilegeProvider = userWrapper.getCurrentUserPrivilegeProvider();
			userWrapper.setCurrentUserPrivilegeProvider(userPrivilegeProvider);
		}

		return previousPrivilegeProvider;
	}

	/**
	 * Reads ctx.currentUser from inside the script runtime. It injects an AtomicReference as a
	 * global and runs a script that stores the value there. Any failure, such as a missing ctx, is
	 * logged and yields null.
	 */
	private static JSUserWrapper getJSUserWrapper(final JSEnvironment environment) {
		try {
			final AtomicReference<JSUserWrapper> result = new AtomicReference<>();

			// The global has to be defined before the script runs, or the script would reference
			// an unknown name.
			environment.changeFieldOnRuntime("getJSUserWrapperResult", result);
			environment.compileScript("getJSUserWrapperResult.set(ctx.currentUser);");

			return result.get();
		} catch (final Exception exc) {
			log.toError(exc);

			return null;
		}
	}

	/**
	 * Swaps the parent record held by the script global p and returns the old one for restoring.
	 * If p cannot be read, nothing changes and null is returned.
	 */
	public static JSCustomRecordWrapper changeParentRecord(final JSEnvironment environment, final JSCustomRecordWrapper parentRecord) {
		JSCustomRecordWrapper previousParentRecord = null;
		JSPlasticine plasticine = getJSPlasticineWrapper(environment);

		if (plasticine != null) {
			previousParentRecord = plasticine.getParentRecord();
			plasticine.setParentRecord(parentRecord);
		}

		return previousParentRecord;
	}

	/**
	 * Uses the same AtomicReference trick as getJSUserWrapper, this time reading the global p. It
	 * returns null when p is absent or the script fails.
	 */
	private static JSPlasticine getJSPlasticineWrapper(final JSEnvironment environment) {
		try {
			final AtomicReference<JSPlasticine> result = new AtomicReference<>();

			environment.changeFieldOnRuntime("getPlasticineParentRecordResult", result);
			environment.compileScript("getPlasticineParentRecordResult.set(p);");

			return result.get();
		} catch (final Exception exc) {
			log.toError(exc);

			return null;
		}
	}

	/**
	 * Collects optional listeners, a saver and an action, then copies them onto a form builder
	 * fetched from DependencyInjector when this object is constructed.
	 */
	public static class FormJSEnvironmentBuilder {
		private JSEnvironmentBuilderForForm builder;

		private JSCustomContext.OnClientBackCalledListener clientBackCalledListener;
		private JSCustomInstanceWrapper.InstanceSaver instanceSaver;
		private JSCustomContext.OnGetMapViewCoordinatesListener getMapViewCoordinatesListener;
		private JSCustomContext.MapModeListener mapModeListener;
		private CustomAction cAction;

		public FormJSEnvironmentBuilder() {
			builder = DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
		}

		public FormJSEnvironmentBuilder withOnClientBackCalledListener(final JSCustomContext.OnClientBackCalledListener listener) {
			this.clientBackCalledListener = listener;

			return this;
		}

		public FormJSEnvironmentBuilder withInstanceSaver(final JSCustomInstanceWrapper.InstanceSaver saver) {
			this.instanceSaver = saver;

			return this;
		}

		public FormJSEnvironmentBuilder withCustomAction(final CustomAction cAction) {
			this.cAction = cAction;

			return this;
		}

		/**
		 * Each stored value is set on the builder even when null, so anything not configured
		 * overwrites an earlier setting on that builder with null.
		 */
		public JSEnvironment build(final CustomFormView view) {
			builder.setClientBackCalledListener(clientBackCalledListener);
			builder.setGetMapViewCoordinatesListener(getMapViewCoordinatesListener);
			builder.setInstanceSaver(instanceSaver);
			builder.setCustomAction(cAction);

			return builder.build(view);
		}

		public FormJSEnvironmentBuilder withOnGetMapViewCoordinatesListener(final JSCustomContext.OnGetMapViewCoordinatesListener listener) {
			this.getMapViewCoordinatesListener = listener;

			return this;
		}

		public FormJSEnvironmentBuilder withOnSetMapModeListener(final JSCustomContext.MapModeListener listener) {
			this.mapModeListener = listener;

			return this;
		}
	}

	// region UI wrappers without UI

	private static final class BGJobsAlertWrapper implements JSAlertWrapper {

		/**
		 * Shows a toast only when ToastProviderImpl is registered as a singleton, since background
		 * jobs may run without one. Otherwise the message is logged at info level. The type
		 * mapping matches the event alert: INFO and WARNING are distinct, and anything else is
		 * shown as an error.
		 */
		@Override
		public void alert(String msg, int type) {
			if (DependencyInjector.containsSingleton(ToastProviderImpl.class)) {
				ToastType toastType = ToastType.Companion.getByValue(type);
				switch (toastType) {
					case INFO:
						DependencyInjector.getInstance(ToastProviderImpl.class)
								.showInfo(null, msg);
						break;
					case WARNING:
						DependencyInjector.getInstance(ToastProviderImpl.class)
								.showWarning(null, msg);
						break;
					default: {
						DependencyInjector.getInstance(ToastProviderImpl.class)
								.showError(null, msg);
					}
					break;
				}
			} else {
				log.toInfo(String.format("BG Jobs alert called, no toast provider in DI: %s", msg));
			}
		}
	}

	/**
	 * Only logs that an alert was attempted; the message text and type are dropped.
	 */
	private static final class NonUIAlertWrapper implements JSAlertWrapper {

		@Override
		public void alert(String msg, int type) {
			log.toError("Alert called without UI in JS");
		}
	}

	/**
	 * Logs the message and answers true, so scripts take the confirmed branch when no UI is
	 * present.
	 */
	private static final class NonUIConfirmWrapper implements JSConfirmWrapper {

		@Override
		public Boolean confirm(String msg) {
			log.toError(String.format("Confirm called without UI in JS: %s", msg));
			return true;
		}
	}

	/**
	 * Logs both texts and returns the default text, as if the user had accepted it unchanged.
	 */
	private static final class NonUIPromptWrapper implements JSPromptWrapper {

		@Override
		public String prompt(String message, String defaultText) {
			log.toError(String.format("Prompt called without UI in JS: '%s' and '%s'", message, defaultText));
			return defaultText;
		}
	}

	/**
	 * Synchronous starts report false, and asynchronous starts return 0. Both are also logged as
	 * errors.
	 */
	private static final class NonUIStartActivityWrapper implements JSCMDWrapper.JSStartActivityWrapper {
		@Override
		public Boolean startActivity(String params, int timeOut) {
			log.toError("Start activity called without UI in JS");
			return false;
		}

		@Override
		public int startActivityAsync(ActivityAsyncActionType action, String params, int timeOut) {
			log.toError("Start activity async called without UI in JS");
			return 0;
		}
	}

	/**
	 * Reports camera permission as granted, so no permission request is ever made. Opening the
	 * dialog only logs an error and never calls the result listener.
	 */
	private static final class NonUIOpenOCRtWrapper implements OpenOCRWrapper {

		@Override
		public boolean cameraPermissionGranted() {
			return true;
		}

		@Override
		public void requestCameraPermission(OCRDialog.OCRPermissionsListener listener) {
		}

		@Override
		public void openOCRDialog(OCRDialog.ResultListener listener, TypeRecognizer type, boolean multipleSelection) {
			log.toError("Open OCR dialog called without UI in JS");
		}

		@Override
		public int getCamerasCount() {
			return 2;
		}

		@Override
		public void showCamerasCountError() {
		}

		@Override
		public void showOCRDialog(OCRDialog.ResultListener listener,
								  TypeRecognizer type,
								  boolean multipleSelection) {
			log.toError("Open OCR dialog called without UI in JS");
		}
	}

	// endregion

	// region Without UI javascript wrappers
	private static final class InstanceWrapperNonUIListener implements ChangedFieldProxy,
			JSActionListener,
			JsonSerializer,
			ReferenceFieldsProvider,
			JSCustomInstanceWrapper.ValidateFieldsListener {
		/**
		 * Stands in for every UI callback the instance wrapper needs. Id changes are ignored,
		 * function calls are allowed with true, JSON goes through Converter, reference lookups
		 * give null, and validation findings are dropped.
		 */
		@Override
		public void onIdChanged(int id) {}

		@Override
		public boolean isIdChanged(int id) {
			return false;
		}

		@Override
		public boolean onFunctionCall(String funcName, Object... params) {
			return true;
		}

		@Override
		public void addOnChangeNativeCallback(String action, Function jsFunc) {}

		@Override
		public String toJson(Object object) {
			return Converter.toJSON(object);
		}

		@Override
		public ReferenceValue getReferenceValueByResource(int parentResourceId, CFReference parentField) {
			return null;
		}

		@Override
		public ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList parentField, Integer[] records) {
			return null;
		}

		@Override
		public List<ReferenceToListValue> getRTLLocally(CFReferenceToList parentField, Integer[] records) {
			return null;
		}

		@Override
		public ReferenceValue getGlobalReferenceValueByResource(int resourceID, int parentResourceID, CFGlobalReference parentField) {
			return null;
		}

		@Override
		public void onFoundInvalidField() {

		}

		@Override
		public void onFoundLongText(String fieldName) {

		}
	}

	/**
	 * Ignores id changes and never reports one, for core events whose caller supplies no proxy.
	 */
	private static final class ChangedFieldProxyNull implements ChangedFieldProxy {
		@Override
		public void onIdChanged(int id) {}

		@Override
		public boolean isIdChanged(int id) {
			return false;
		}
	}

	// endregion

}
