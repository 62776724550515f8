/*
 * Shows the login screen and runs the sign-in paths: user name and password, a session token
 * passed in the fragment arguments after SSO, and opening the SSO authorization page in a Chrome
 * custom tab. onCreate binds the custom tabs service so the shared builder carries a session.
 * onCreateView wires the views, applies the config flags and may start an automatic login from the
 * arguments. Every login runs through LoginProcess in the background, and its callbacks re-enable
 * the controls and wipe the password array. onDestroy releases the listeners, the views, the
 * providers and the service binding.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.LogoProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.delegate.ForceCheckNewVersionForMandatoryUpdate;
import com.lanberix.streamline.core.controller.delegate.OnNeedApproveSession;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.LogoProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.AsyncTaskHelper;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable;
import com.lanberix.streamline.ui.widget.TextViewUtils;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.utils.ViewUtils;
import com.lanberix.streamline.utils.stopwatch.MeasuredAction;
import com.lanberix.streamline.utils.stopwatch.Stopwatch;
import com.lanberix.streamline.utils.stopwatch.StopwatchFactory;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Fragment with login controls
 * This fragment contains following login options:
 * <br/><b>1.</b> Log in by user name and password
 * <br/><b>2.</b> Log in by SSO
 */
public class LoginFragment extends AboveFragment {

	/**
	 * Intent data key:<br/>
	 * forces login by transmitted extras. Support type {@code boolean} associated with it.
	 */
	public static final String EXTRA_FORCE_LOGIN_BY_ARGS = "extra_force_login_by_args";
	
	/** Support type {@code String} associated with it. */
	public static final String EXTRA_USERNAME = "extra_username";
	
	/** Support type {@code char[]} associated with it. */
	public static final String EXTRA_USERPASSWORD = "extra_userpassword";
	
	/** Support type {@code String} with error message associated with it. */
	public static final String EXTRA_ENTERING_ERROR_MESSAGE = "extra_entering_error_message";

	/** Support type {@code String} associated with it.*/
	public static final String SSO_USER_SESSION = "extra_entering_sso_user_session";
	
	/** Support type {@code boolean} associated with it. */
	public static final String SSO_LOGIN_FAIL= "extra_entering_sso_login_fail";
	/**
	 * Config keys read through configProvider; the SSO keys drive the button label, its icon and
	 * the three parts of the authorization URL.
	 */
	private static final String SETTINGS_SSO_ENABLED = "settingsSSOCustomEnabled";
	private static final String SETTINGS_SSO_CUSTOM_NAME = "settingsSSOCustomName";
	private static final String SETTINGS_SSO_CUSTOM_ICON = "settingsSSOCustomIcon";
	private static final String SETTINGS_HIDE_USERNAME_PASSWORD = "settingsHideUserNamePassword";
	private static final String SETTINGS_FORGOT_PASSWORD = "settingsForgotPassword"; //setting to determine showing forgot password button
	private static final String SETTINGS_SSO_AUTH_URL = "settingsSSOCustomAuthURL";
	private static final String SETTINGS_SSO_CLIENT_ID = "settingsSSOCustomClientID";
	private static final String SETTINGS_SSO_CALLBACK_URL = "settingsSSOCustomCallBackURL";
	/**
	 * Shared with the service connection, which attaches a session to it once connected;
	 * loginSSOClick builds the tab intent from it whether or not a session was attached.
	 */
	CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
	CustomTabsClient customTabsClient;
	CustomTabsSession session;
	CustomTabsServiceConnection connection;
	/**
	 * True only while bindCustomTabsService succeeded and unbinding has not happened yet;
	 * onDestroy unbinds only when it is set.
	 */
	boolean isServiceBound;
	/**
	 * Resolved when the fragment is created and set to null in onDestroy, so none of these may be
	 * used after destruction.
	 */
	protected DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
	protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
	protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
	protected LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
	protected NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
	protected LogoProvider logoProvider = DependencyInjector.getInstance(LogoProviderImpl.class);
	protected StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
	protected MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
	
	/**
	 * Assigned in onCreateView and nulled in onDestroy; the two edit fields are package-private
	 * because the inner listeners and LoginProcess read them.
	 */
	EditText editUserName;
	EditText editPassword;
	private Button buttonLogin;
	private Button buttonForgotPas;
	private Button buttonSSOLogin;
	private View loginDivider;
	private RelativeLayout userNameField;
	private RelativeLayout passwordField;
	
	public LoginFragment() {
		super(LoginFragment.class);
	}

	@Override
	public String getTitle() {
		// The title resolves to an empty string resource, so the login screen shows no title text.
		return l10n.getStringFor(R.string.empty_string);
	}
	
	//Chrome tab bind
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Binding happens here rather than in onCreateView, so it is done once per fragment
		// instance and undone in onDestroy.
		super.onCreate(savedInstanceState);

		connection = new CustomTabsServiceConnection() {
			@Override
			public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
				// Warm-up and a new session are requested as soon as the client arrives, so the
				// later launchUrl can reuse them.
				customTabsClient = client;
				customTabsClient.warmup(0);
				session = customTabsClient.newSession(new CustomTabsCallback() {
					@Override
					public void onNavigationEvent(int navigationEvent, Bundle extras) {
						super.onNavigationEvent(navigationEvent, extras);
						// Navigation events are only logged; they do not drive the login flow.
						log.toInfo(extras != null ? extras.toString() : "extras is null");
					}
				});

				// newSession can return null, in which case the builder stays without a session
				// and the tab still opens.
				if (session != null) {
					builder.setSession(session);
				} else {
					log.toError("CustomTabsSession is null");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// Dropping the client and session here keeps stale references from being used
				// after the service goes away.
				customTabsClient = null;
				session = null;
			}
		};

		//bind the chrome app
		isServiceBound = CustomTabsClient.bindCustomTabsService(requireActivity(),
				"com.android.chrome",
				connection);
		// A false result leaves isServiceBound false, so onDestroy will not try to unbind.
		if (!isServiceBound) {
			log.toError("Failed to bind CustomTabsService. Fallback to default browser.");
		}
	}

	//oncreateView
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Must run before initLogos, which asks logoProvider for the logo file names.
		logoProvider.init();
		View view = inflater.inflate(R.layout.login_fragment, null);
		initLogos(view);
		buttonLogin = ViewUtils.getButton(view, R.id.btnLogin);
		buttonLogin.setOnClickListener(new LoginClickListener());

		buttonForgotPas = ViewUtils.getButton(view, R.id.btnForgotPas);
		buttonForgotPas.setOnClickListener(new ForgotPasswordClickListener());

		IconClickListener iconClickListener = new IconClickListener();
		ViewUtils.getSimpleView(view, R.id.iconCross).setOnClickListener(iconClickListener);
		ViewUtils.getSimpleView(view, R.id.iconEye).setOnClickListener(iconClickListener);
		EditorActionListener editorActionListener = new EditorActionListener();
		editPassword = ViewUtils.getEditText(view, R.id.password);
		editPassword.setOnEditorActionListener(editorActionListener);
		TextViewUtils.disableActionModeMenu(editPassword);

		editUserName = ViewUtils.getEditText(view, R.id.userName);
		editUserName.setOnEditorActionListener(editorActionListener);
		// Prefills the name saved by LoginProcess.onCompleted under the same key after the last
		// successful login.
		editUserName.setText(configProvider.getStringBy("last_logged_user",
				false));
		TextViewUtils.disableActionModeMenu(editUserName);

		buttonSSOLogin = ViewUtils.getButton(view, R.id.btnSSOLogin);

		String ssoCustomBtnName = configProvider.getStringBy(SETTINGS_SSO_CUSTOM_NAME);
		// When the custom name setting is empty, the label from the layout is kept.
		if (!ssoCustomBtnName.isEmpty()) {
			buttonSSOLogin.setText(ssoCustomBtnName);
		}
		// setting default and if has value to use
		buttonSSOLogin.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bug, 0, 0, 0);
		// The default icon is set first, so a failure in getFontDrawable below is only logged and
		// the button keeps that default.
		String ssoCustomBtnIconName = configProvider.getStringBy(SETTINGS_SSO_CUSTOM_ICON);
		if (!ssoCustomBtnIconName.isEmpty()) {
			try {
				FontDrawable drawable = getFontDrawable(ssoCustomBtnIconName);
				buttonSSOLogin.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
			} catch (Exception e) {
				log.toError(e);
			}
		}

		loginDivider = ViewUtils.getImageView(view, R.id.login_divider);
		buttonSSOLogin.setOnClickListener(new LoginSSOClickListener());

		userNameField = ViewUtils.getRelativeLayout(view,R.id.user_name_field);
		passwordField = ViewUtils.getRelativeLayout(view,R.id.password_field);

		// Visibility must be applied after all the views above are looked up, because
		// setButtonsVisibility touches each of them.
		setButtonsVisibility();

		// Runs last because it may write editUserName and post a login that needs every control
		// assigned; the view is returned in either case.
		if (tryLoginByBundleArgs(view)) {
			return view;
		}

		return view;
	}

	/**
	 * Creates a white font icon drawable for the SSO button.
	 */
	private FontDrawable getFontDrawable(String ssoCustomBtnIconName) {
		// requireNonNull makes a detached fragment fail here, and the try block in onCreateView
		// catches that failure.
		FontDrawable drawable = new FontDrawable(Objects.requireNonNull(getActivity()), ssoCustomBtnIconName, true, false);
		// The icon is sized at 16 sp and painted white.
		drawable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		drawable.setTextColor(Color.WHITE);
		return drawable;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A non-empty error message passed in the arguments is shown once as an error toast when
		// the view appears.
		if (getArguments() != null && getArguments().containsKey(EXTRA_ENTERING_ERROR_MESSAGE)) {
			String error = getArguments().getString(EXTRA_ENTERING_ERROR_MESSAGE);
			if (!TextUtils.isEmpty(error)) {
				toastProvider.showError(error);
			}
		}

		try {
			Runtime rt = Runtime.getRuntime();
			// Bytes are divided by 1048576 (1024 × 1024) to get whole megabytes; for example, 200
			// MB total and 50 MB free give 150 used, and a 512 MB maximum then leaves 362
			// available.
			long usedMemInMB=(rt.totalMemory() - rt.freeMemory()) / 1048576L;
			long maxHeapSizeInMB=rt.maxMemory() / 1048576L;
			long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

			log.toDebug(String.format(Locale.US
					, "MEMORY: usedMemInMB = %d", usedMemInMB));
			log.toDebug(String.format(Locale.US
					, "MEMORY: maxHeapSizeInMB = %d", maxHeapSizeInMB));
			log.toDebug(String.format(Locale.US
					, "MEMORY: availHeapSizeInMB = %d", availHeapSizeInMB));
		} catch (Exception ex) {
			// Memory logging is diagnostic only, so any failure is logged and the view setup goes
			// on.
			log.toError("Cann't get memory info");
			log.toError(ex);
		}
	}

	//Fragment arguments validations
	private boolean tryLoginByBundleArgs(View v) {

		if (getArguments() != null) {
			// The checks run in a fixed order: SSO failure flag, then SSO token, then user name
			// and password; the first match decides the result.
			boolean isSSOError = getArguments().getBoolean(SSO_LOGIN_FAIL);
			if (isSSOError){
				toastProvider.showError(l10n.getStringFor(R.string.error_incorrect_user_or_password));
				return false;
			}

			String userToken= getArguments().getString(SSO_USER_SESSION);
			// A non-empty token starts a token login and skips the password path; posting defers
			// the work until the view is attached and the dialog can show.
			if(userToken != null && !userToken.isEmpty()) {

				if (v != null) {
					v.post(new Runnable() {
						@Override
						public void run() {
							LoginProcess operation = new LoginProcess();
							operation.setSsoSession(userToken);
							AsyncTaskHelper.execute(operation);
						}
					});
				}
				return true;
			}

			final String userName = getArguments().getString(EXTRA_USERNAME);
			// The password is removed from the arguments at once, so a later call (for example
			// from checkForceLoginByArgs) cannot reuse it.
			final char[] userPassword = getArguments().getCharArray(LoginFragment.EXTRA_USERPASSWORD);
			getArguments().remove(LoginFragment.EXTRA_USERPASSWORD);
			// Both values must be non-empty; otherwise the array is wiped and nothing starts, e.g.
			// a name with a null password returns false.
			if (!TextUtils.isEmpty(userName) && !SecureChars.isEmpty(userPassword)) {
				log.toTrace("Try login by data from arguments");
				// The name is shown in the field because onCompleted saves the last user from
				// editUserName, not from the login value.
				editUserName.setText(userName);
				if (v != null) {
					v.post(new Runnable() {
						@Override
						public void run() {
							startLogin(userName, userPassword);
						}
					});
				}
				return true;
			} else {
				SecureChars.clear(userPassword);
			}
		}
		return false;
	}

	/**
	 * Shows or hides the login controls according to the settings.
	 */
	private void setButtonsVisibility() {
		ViewUtils.setVisible(buttonForgotPas, configProvider.getBoolBy(SETTINGS_FORGOT_PASSWORD));
		ViewUtils.setVisible(buttonSSOLogin, configProvider.getBoolBy(SETTINGS_SSO_ENABLED));
		// The divider shows only when both the SSO button and the forgot-password button are
		// visible.
		ViewUtils.setVisible(loginDivider, configProvider.getBoolBy(SETTINGS_SSO_ENABLED) && configProvider.getBoolBy(SETTINGS_FORGOT_PASSWORD));
		// One flag hides the name field, the password field and the login button together, which
		// leaves SSO as the visible way in.
		ViewUtils.setVisible(userNameField, !configProvider.getBoolBy(SETTINGS_HIDE_USERNAME_PASSWORD));
		ViewUtils.setVisible(passwordField, !configProvider.getBoolBy(SETTINGS_HIDE_USERNAME_PASSWORD));
		ViewUtils.setVisible(buttonLogin, !configProvider.getBoolBy(SETTINGS_HIDE_USERNAME_PASSWORD));
	}
	
	/**
	 * Shows customer and partner logos if their files exist.
	 */
	protected void initLogos(View view){
		ImageView logoCustomer = ViewUtils.getImageView(view, R.id.logoCustomer);
		ImageView logoPartner = ViewUtils.getImageView(view, R.id.logoPartner);
		
		String logoPartnerFileName = logoProvider.getPartnerLogoFileName();
		String logoCustomerFileName = logoProvider.getCustomerLogoFileName();
		// A logo is set only when its file exists; otherwise the image view keeps what the layout
		// gives it.
		boolean logoCustomerExists = storageManager.isFileExist(logoCustomerFileName);
		boolean logoPartnerExists = storageManager.isFileExist(logoPartnerFileName);
		
		if(logoCustomerExists){
			setDrawable(logoCustomer, logoCustomerFileName);
		}
		
		if(logoPartnerExists){
			setDrawable(logoPartner, logoPartnerFileName);
		}
	}
	
	/**
	 * Decodes the stored image file scaled to the screen density and sets it to the image view.
	 */
	protected void setDrawable(ImageView imageView, String fileName){
		
		String logo = storageManager.getFile(fileName).getAbsolutePath();
		
		BitmapFactory.Options bo = new BitmapFactory.Options();
        
		// Decoding treats the file as xhdpi (320 dpi) and scales it to the device density; for
		// example, on a 480 dpi screen a 300 px wide image decodes to 450 px.
		bo.inDensity = DisplayMetrics.DENSITY_XHIGH;
		bo.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
		bo.inPurgeable	   = true;
		bo.inInputShareable= true;
		bo.inScaled        = true;
		bo.inJustDecodeBounds = false;
		
		// The decoded bitmap is wrapped with the fragment's resources so the drawable uses the
		// screen density.
		Bitmap bitmap = BitmapFactory.decodeFile(logo, bo);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		
		imageView.setImageDrawable(bitmapDrawable);
	}

	/**
	 * Starts async task to perform login process
	 */
	protected void loginClick(){
		deviceManager.hideKeyboard(editPassword);
		String userLogin = editUserName.getText().toString().trim();
		// Reading into a char array rather than a String lets the password be wiped later with
		// SecureChars.clear.
		char[] userPassword = SecureChars.readTrimmed(editPassword.getText());
		// The name is trimmed as well, so "  ann " becomes "ann", while a name or password of only
		// spaces triggers the warning.
		if (!TextUtils.isEmpty(userLogin) && !SecureChars.isEmpty(userPassword)) {
			startLogin(userLogin, userPassword);
		} else {
			SecureChars.clear(userPassword);
			toastProvider.showWarning(l10n.getStringFor(R.string.error_empty_login_password));
		}
	}

	/**
	 * Starts login process or auto login.
	 *
	 * @param userLogin the user login.
	 * @param userPassword the user password.
	 */
	private void startLogin(String userLogin, char[] userPassword) {
		// Controls stay disabled until onCompleted, onInterrupt or onInterrupted enables them
		// again, which also blocks checkForceLoginByArgs while a login runs.
		setControlsEnabled(false);
		LoginProcess operation = new LoginProcess();
		operation.setLogin(userLogin);
		operation.setPassword(userPassword);
		AsyncTaskHelper.execute(operation);
	}

	/**
	 * Clears entered password if were entered. Do nothing otherwise.
	 */
	private void clearEnteredPassword() {
		if (editPassword != null) {
			// The text is cleared inside the field's own editable buffer rather than copied out
			// first.
			SecureChars.clear(editPassword.getText());
		}
	}

	/**
	 * Opens the SSO authorization page in a Chrome custom tab.
	 */
	protected void loginSSOClick() {
		// Offline, the SSO page is not opened and an error toast is shown.
		boolean isNetworkAvailable = networkManager.isConnectedToInternet();

		if (!isNetworkAvailable) {
			toastProvider.showError(l10n.getStringFor(R.string.error_not_available_sso_in_offline));
		} else {

			// The authorization URL gets the callback URL, the client id, response_type=code and a
			// fixed state value, all taken from settings except the last two.
			Uri auth_uri = Uri.parse(configProvider.getStringBy(SETTINGS_SSO_AUTH_URL))
					.buildUpon()
					.appendQueryParameter("redirect_uri", configProvider.getStringBy(SETTINGS_SSO_CALLBACK_URL))
					.appendQueryParameter("client_id", configProvider.getStringBy(SETTINGS_SSO_CLIENT_ID))
					.appendQueryParameter("response_type", "code")
					.appendQueryParameter("state", "FUtasITJveTYYBGWs0PMfg")
					.build();

			// The intent comes from the shared builder, so it uses the custom tabs session when
			// one was attached in onCreate.
			CustomTabsIntent customTabsIntent = builder.build();
			customTabsIntent.launchUrl(requireActivity(), auth_uri);
		}
	}

	/**
	 * Updates editText, buttons as enabled/disabled
	 * 
	 * @param enabled {@code true} or {@code false}
	 */
	protected void setControlsEnabled(boolean enabled) {
		// Both enabled and clickable are toggled for each field and button so no tap gets through
		// while disabled.
		editPassword.setEnabled(enabled);
		editPassword.setClickable(enabled);
		editUserName.setEnabled(enabled);
		editUserName.setClickable(enabled);
		
		buttonLogin.setEnabled(enabled);
		buttonLogin.setClickable(enabled);
		
		buttonForgotPas.setEnabled(enabled);
		buttonForgotPas.setClickable(enabled);
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Every new arguments bundle is checked right away, so an added fragment can start a login
		// without being recreated.
		checkForceLoginByArgs(args);
	}

	private void checkForceLoginByArgs(Bundle arguments) {
		// Before the fragment is added, the views are not there; the arguments are then handled by
		// onCreateView instead.
		if (isAdded()) {
			if (arguments != null && arguments.getBoolean(EXTRA_FORCE_LOGIN_BY_ARGS, false)) {
				// A disabled login button means a login is already running, so the force flag is
				// left in place and no second login starts.
				if (buttonLogin.isEnabled()) {
					if (getArguments() != null) {
						// The flag is removed before trying, so the same bundle does not force a
						// login again when checked after a failed attempt.
						getArguments().remove(EXTRA_FORCE_LOGIN_BY_ARGS);
					}
					tryLoginByBundleArgs(getView());
				}
			}
		}
	}

	/**
	 * forgot password button click
	 * or other forgot password cases
	 */
	protected void forgotPasswordClick(){
		deviceManager.hideKeyboard(editUserName);
		deviceManager.hideKeyboard(editPassword);
		
		// Recovery defaults to enabled when the setting is missing; the connectivity check runs
		// first and wins when both would fail.
		boolean isPasswordRecoveryEnabled = configProvider.getBoolBy("password_recovery", true);
		
		if(!networkManager.isInternetAvailable()){
			toastProvider.showWarning(l10n.getStringFor(R.string.error_not_available_in_offline));
			return ;
		}
		
		if(!isPasswordRecoveryEnabled){
			toastProvider.showError(l10n.getStringFor(R.string.error_password_recovery_disabled));
			return ;
		}
		
		// The page is built as secure, the same way as the change-password page opened after a
		// login error.
		NavigationPage navPage = new NavigationPage.Builder()
							.secure()
							.buildForClass(ForgotPasswordFragment.class);
		
		navigationManager.navigateTo(navPage);
	}

	@Override
	public void onDestroy() {
		
		dbManager = null;
		configProvider = null;
		deviceManager = null;
		loginProvider = null;
		networkManager = null;
		logoProvider = null;
		storageManager = null;
		multiServerProvider = null;

		// Unbinding needs an activity and a live binding; the flag is reset so a second pass would
		// not unbind twice.
		if (isServiceBound && connection != null && getActivity() != null) {
			getActivity().unbindService(connection);
			isServiceBound = false;
		}
		connection = null;
		customTabsClient = null;
		session = null;
		builder = null;
		
		if (buttonLogin != null) {
			buttonLogin.setOnClickListener(null);
		}
		if (buttonForgotPas != null){
			buttonForgotPas.setOnClickListener(null);
		}
		if (buttonSSOLogin != null){
			buttonSSOLogin.setOnClickListener(null);
		}
		// The password is wiped before the listener is removed and the field reference is dropped,
		// since afterwards it can no longer be reached.
		if (editPassword != null) {
			clearEnteredPassword();
			editPassword.setOnEditorActionListener(null);
		}
		if (editUserName != null) {
			editUserName.setOnEditorActionListener(null);
		}
		
		editUserName = null;
		editPassword = null;
		buttonLogin = null;
		buttonForgotPas = null;
		buttonSSOLogin = null;
		loginDivider = null;
		userNameField = null;
		passwordField = null;
		
		// The parent's onDestroy runs only after all references have been released.
		super.onDestroy();
	}
	
	/**
	 * Forwards login button taps to loginClick.
	 */
	final class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			log.toInfo("'Login' btn clicked");
			loginClick();
		}
	}
	
	/**
	 * Forwards forgot-password taps to forgotPasswordClick.
	 */
	final class ForgotPasswordClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			log.toInfo("'Forgot Password' btn clicked");
			forgotPasswordClick();
		}
	}
	
	/**
	 * Forwards SSO button taps to loginSSOClick.
	 */
	final class LoginSSOClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			log.toInfo("'LoginSSO' btn clicked");
			loginSSOClick();
		}
	}

	/**
	 * One listener serves both field icons and picks the action by view id: the cross clears the
	 * user name, the eye toggles password visibility.
	 */
	final class IconClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.iconCross: editUserName.setText(""); break;
				case R.id.iconEye: {
					onIconEyeClick();
					break;
				}
			}
		}

		void onIconEyeClick() {
			int currentType = editPassword.getInputType();
			switch (currentType) {
				// Only the exact visible-password type switches back to hidden; any other type,
				// including the masked password type, switches to visible.
				case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD: {
					// hide password
					editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				}
				default: {
					// show password
					editPassword.setTransformationMethod(null);
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;
				}
			}

			// set cursor position to the end of entered text
			editPassword.setSelection(editPassword.getText().length());
		}
	}

	/**
	 * Links the keyboard actions of the two fields; actions not handled here return false so the
	 * default handling still runs.
	 */
	final class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			switch (view.getId()) {
				case R.id.userName: {
					// Next on the name field moves focus to the password field with the cursor
					// after any text already typed.
					if (EditorInfo.IME_ACTION_NEXT == actionId) {
						editPassword.requestFocus();
						editPassword.setSelection(editPassword.getText().length());
					}
					break;
				}
				case R.id.password: {
					if (EditorInfo.IME_ACTION_DONE == actionId) {
						log.toInfo("Keyboard 'Done' btn clicked");
						// Done on the password field submits like the login button and returns
						// true to consume the action.
						loginClick();
						return true;
					}
					break;
				}
			}
			return false;
		}
	}

	/**
	 * Displays progress dialog flow separately in other thread to perform login.
	 */
	final class LoginProcess extends ProgressTaskDialog {

		/**
		 * Either login and password or ssoSession is set by the caller; a non-empty ssoSession
		 * takes precedence in doInBackground.
		 */
		String login;
		char[] password;
		String ssoSession;
				
		public LoginProcess() {
			super("", l10n.getStringFor(R.string.logging_in), TimeUnit.MILLISECONDS.toMillis(50));
			
			hideMessageView();
			setCancelOnBackButtonPress(true);
		}
		
		void setLogin(String login){
			this.login = login;
		}
		
		void setPassword(char[] password){
			this.password = password;
		}

		void setSsoSession(String ssoSession) {
			this.ssoSession = ssoSession;
		}

		@Override
		protected Stopwatch createStopwatch() {
			return StopwatchFactory.createStopwatch(MeasuredAction.LOGIN);
		}

		@Override
		protected void doInBackground() throws StatusException {
			// Login waits, checking every 3 seconds, until the service reports no global tasks
			// running; an interrupt during a wait ends the task through onInterrupt without
			// logging in.
			while (StreamlineEntryPoint.isRunningGlobalTasks()) {
				try {
					log.toTrace("Wait until service completes running tasks before start login");
					TimeUnit.SECONDS.sleep(3);
				} catch (InterruptedException e) {
					log.toError(e);
					onInterrupt();
					return;
				}
			}

			if(ssoSession != null && !ssoSession.isEmpty()){
				loginProvider.loginByToken(ssoSession, getManageableDialog());
			}else {
				loginProvider.login(login, password, getManageableDialog());
			}
		}
		
		@Override
		public void onCompleted() {
			setControlsEnabled(true);
			
			// With no logged user after the call, the password is wiped and the arguments are
			// checked again, which can start a forced login now that the controls are enabled.
			if (!userProvider.hasLoggedUser()) {
				SecureChars.clear(password);
				password = null;
				checkForceLoginByArgs(getArguments());
				return;
			}
			
			// The saved name is read from editUserName, which the bundle path also fills, and
			// onCreateView reads it back to prefill the field.
			configProvider.putString("last_logged_user"
										, editUserName.getText().toString()
										, false);
			// The password is saved only when the setting allows it, and this must happen before
			// the array is wiped below.
			if(configProvider.getBoolBy("settingSavePassword")){
				configProvider.putChars("last_logged_user_password"
										, password
										, false);
			}

			// clear sensitive data
			clearEnteredPassword();
			SecureChars.clear(password);
			password = null;
			login = null;
			Runtime.getRuntime().gc(); //clean up as much data as possible.

			// A session still needing approval hands over to OnNeedApproveSession; otherwise the
			// user is marked as fully logged in and the main view continues.
			if(userProvider.isSessionWithNeedApproveStatus(multiServerProvider.getDefaultHost())){
				new OnNeedApproveSession().execute();
			} else {
				userProvider.markUserCompletedLogin();
				getMainView().afterLogin();
			}
		}
		
		@Override
		public void onInterrupt() {
			// After the parent's handling, the controls come back and the credentials are dropped.
			super.onInterrupt();
			setControlsEnabled(true);
			// clear sensitive data
			SecureChars.clear(password);
			password = null;
			login = null;
			Runtime.getRuntime().gc(); //clean up as much data as possible.

			// logout quietly to enforce clearing session data
			loginProvider.logoutQuietly();
		}
		
		@Override
		public void onInterrupted(final StatusException exc) {
			setControlsEnabled(true);
			final Bundle bundle;
			NavigationPage changePwdPage;
			// Each status is handled first and the credentials are wiped after the switch,
			// whichever branch runs.
			switch (exc.getStatus()) {
				case 14:
					toastProvider.showError(exc.getMessage());
				// The user name goes to the change-password page under "args__user_name", taken
				// from the edit field.
				case ResponseStatusProvider.CODE_NEED_CHANGE_PASSWORD:
					bundle = new Bundle(1);
					bundle.putString("args__user_name", editUserName.getText().toString());
					changePwdPage = new NavigationPage.Builder()
							.setArguments(bundle)
							.secure()
							.buildForClass(ChangePasswordFragment.class);
					navigationManager.navigateTo(changePwdPage);
					break;
				case ResponseStatusProvider.CODE_UNSUPPORTED_VERSION_FORCE_UPDATE:
					// The password is copied because the original array is wiped right after this
					// switch, while the credentials object keeps its own copy.
					LastLoggedUserCredentials credentials
									= new LastLoggedUserCredentials(login, SecureChars.copy(password));

					ForceCheckNewVersionForMandatoryUpdate forceCheckNewVersion
									= new ForceCheckNewVersionForMandatoryUpdate(credentials);

					// An empty exception message falls back to the message the status provider
					// maps to the status code.
					String errMsg = TextUtils.isEmpty(exc.getMessage())
									? statusProvider.getMessageForCode(exc.getStatus())
									: exc.getMessage();

					forceCheckNewVersion.setErrorMessageIfNoVersion(errMsg);

					// The login progress is hidden before the version check starts its own flow.
					hideCurrentProgress();
					forceCheckNewVersion.execute();
					break;
				default:
					toastProvider.showError(exc.getMessage());
					break;
			}
			SecureChars.clear(password);
			password = null;
			login = null;
			Runtime.getRuntime().gc(); //clean up as much data as possible.
		}
		
		@Override
		protected boolean hideProgressAfterCompleted() {
			// Returning true makes the progress dialog close once the task has completed.
			return true;
		}
	}
}
