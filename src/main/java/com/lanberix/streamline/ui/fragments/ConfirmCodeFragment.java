/*
 * Screen where the user enters a security code during login, with a countdown before another code
 * may be requested. onCreateView inflates the layout, loads the stored logos and binds the
 * controls. onViewCreated reads the resend wait from config (default 30 seconds), starts a
 * once-per-second countdown on a Handler and wires the listeners. Submitting or requesting a code
 * runs a ProgressTaskDialog task. A successful submit marks login complete and calls afterLogin,
 * while a successful request restarts the countdown. Failures either re-enable the controls or
 * replace this screen with the login page, depending on the status code. The countdown state in
 * securityCodeResendTime, mHandler and updateTimeAction is shared with the tasks and stopped in
 * onDestroy.
 */
package com.lanberix.streamline.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.LogoProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.LogoProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;
import com.lanberix.streamline.utils.stopwatch.MeasuredAction;
import com.lanberix.streamline.utils.stopwatch.Stopwatch;
import com.lanberix.streamline.utils.stopwatch.StopwatchFactory;

import java.util.concurrent.TimeUnit;

public class ConfirmCodeFragment extends AboveFragment {

	@Dependency(type = LoginProviderImpl.class)
	protected LoginProvider loginProvider;
	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;
	@Dependency(type = LogoProviderImpl.class)
	protected LogoProvider logoProvider;

	private EditText securityCode;
	private Button btnSubmit;
	private Button btnRequestAnotherCode;
	private TextView infoMessage;

	@Dependency(type = StorageManagerImpl.class)
	protected StorageManager storageManager;
	@Dependency(type = DeviceManagerImpl.class)
	protected DeviceManager deviceManager;

	/** number of seconds until next resend request */
	int securityCodeResendTime;
	/**
	 * Created in initTimeUpdates from onViewCreated, so it posts the countdown on the UI thread,
	 * where touching the views is allowed.
	 */
	Handler mHandler;
	UpdateTimeAction updateTimeAction;
	/**
	 * Config key for the resend wait in seconds; both reads fall back to 30 when it is absent.
	 */
	public static final String SECURITY_CODE_RESEND_TIME = "security_code_resend_time";

	public ConfirmCodeFragment() {
		super(ConfirmCodeFragment.class);
	}

	@Override
	public String getTitle() {
		return l10n.getStringFor(R.string.empty_string);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		logoProvider.init();// init LogoPaths (this need for building paths)

		View view = inflater.inflate(R.layout.confirm_code_fragment, null);

		// Needs logoProvider.init() above, which builds the logo paths used for the file names.
		initLogos(view);

		// init controls
		securityCode = ViewUtils.getEditText(view, R.id.securityCode);
		btnSubmit = ViewUtils.getButton(view, R.id.btnSubmit);
		btnRequestAnotherCode = ViewUtils.getButton(view, R.id.btnRequestAnotherCode);
		infoMessage = ViewUtils.getTextView(view, R.id.infoMessage);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init controls params
		securityCodeResendTime = configProvider.getIntBy(SECURITY_CODE_RESEND_TIME, 30);
		// Must run before startTimeUpdates, which posts through mHandler.
		initTimeUpdates();
		startTimeUpdates();

		// add listeners
		btnSubmit.setOnClickListener(new SubmitClickListener());
		btnRequestAnotherCode.setOnClickListener(new RequestAnotherCodeClickListener());
		EditorActionListener editorActionListener = new EditorActionListener();
		securityCode.setOnEditorActionListener(editorActionListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending tick, so the countdown stops updating the views once the fragment is
		// destroyed.
		stopTimeUpdates();
	}

	protected void initLogos(View view) {
		ImageView logoCustomer = ViewUtils.getImageView(view, R.id.logoCustomer);
		ImageView logoPartner = ViewUtils.getImageView(view, R.id.logoPartner);

		String logoPartnerFileName = logoProvider.getPartnerLogoFileName();
		String logoCustomerFileName = logoProvider.getCustomerLogoFileName();

		// A logo file that is missing leaves that ImageView as the layout defines it.
		boolean logoCustomerExists = storageManager.isFileExist(logoCustomerFileName);
		boolean logoPartnerExists = storageManager.isFileExist(logoPartnerFileName);

		// set logo to view only if its exist
		if (logoCustomerExists) {
			setDrawable(logoCustomer, logoCustomerFileName);
		}

		if (logoPartnerExists) {
			setDrawable(logoPartner, logoPartnerFileName);
		}
	}

	protected void setDrawable(ImageView imageView, String fileName) {

		String path = storageManager.getFile(fileName).getAbsolutePath();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The stored logo is treated as 320 dpi and scaled by target/source density. For example,
		// on a 480 dpi screen the scale is 480/320 = 1.5, so a 200 px wide logo decodes 300 px
		// wide.
		int logoDpi = 320;
		// scale the logo from its source density to the device density
		options.inDensity = logoDpi;
		options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;

		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inScaled = true;
		// Decodes the full bitmap rather than only its bounds.
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
		imageView.setImageDrawable(bd);

	}

	/**
	 * perform form validation and later submit to server
	 */
	protected void submitClick() {
		deviceManager.hideKeyboard(securityCode);

		// Trimming makes a whitespace-only entry count as empty, so it is rejected below.
		String securityCodeText = securityCode.getText().toString().trim();
		// validate

		if (TextUtils.isEmpty(securityCodeText)) {
			toastProvider.showWarning(l10n.getStringFor(R.string.error_empty_security_code));
			return;// exit
		}

		// Blocks a second submit while the task runs. The controls come back in onCompleted, in
		// onInterrupt, or for an expired or wrong code.
		setSubmitControlsEnabled(false);

		@SuppressWarnings("unchecked")
		final SubmitProcess submitProcess = new SubmitProcess();
		submitProcess.setSecurityCode(securityCodeText);
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// is used to let this task run alongside others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			submitProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			submitProcess.execute();
		}
	}

	/**
	 * enabled or disable all form elements that related to security code
	 * submition
	 */
	void setSubmitControlsEnabled(boolean enabled) {
		securityCode.setEnabled(enabled);
		securityCode.setClickable(enabled);
		btnSubmit.setEnabled(enabled);
		btnSubmit.setClickable(enabled);
	}

	/**
	 * enabled or disable all form elements that related to 'request another
	 * security code' proccess
	 */
	protected void setRequestAnotherCodeBtnEnabled(boolean enabled) {
		btnRequestAnotherCode.setEnabled(enabled);
		btnRequestAnotherCode.setClickable(enabled);
	}

	/**
	 * run task in the background and request security code for current user
	 */
	protected void requestAnotherCodeClick() {
		// The button stays disabled until the next countdown reaches zero, or until the task is
		// interrupted.
		setRequestAnotherCodeBtnEnabled(false);

		@SuppressWarnings("unchecked")
		final RequestAnotherCodeProcess requestAnotherCodeProcess = new RequestAnotherCodeProcess();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			requestAnotherCodeProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			requestAnotherCodeProcess.execute();
		}
	}

	final class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Only the Done action on the code field submits and consumes the event. Any other
			// action or view returns false, leaving the default handling in place.
			switch (view.getId()) {
			case R.id.securityCode:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					log.toInfo("Keyboard 'Done' btn clicked");
					submitClick();
					return true;
				}
			}
			return false;
		}

	}

	final class SubmitProcess extends ProgressTaskDialog {
		/* 1. task for sending security code to server and perform login */

		String code;

		public SubmitProcess() {
			// TimeUnit.MILLISECONDS.toMillis(50) is just 50; a conversion within the same unit
			// leaves the value unchanged.
			super("", l10n.getStringFor(R.string.logging_in), TimeUnit.MILLISECONDS.toMillis(50));
			hideMessageView();
			// set cancel possibility on back button pressed
			setCancelOnBackButtonPress(true);
		}

		void setSecurityCode(String code) {
			this.code = code;
		}

		@Override
		protected Stopwatch createStopwatch() {
			return StopwatchFactory.createStopwatch(MeasuredAction.LOGIN);
		}

		@Override
		protected void doInBackground() throws StatusException {
			loginProvider.sendLoginCode(code, getManageableDialog());
		}

		@Override
		public void onCompleted() {
			setSubmitControlsEnabled(true);
			// Login is marked complete before afterLogin is called.
			userProvider.markUserCompletedLogin();

			getMainView().afterLogin();
		}

		@Override
		protected boolean hideProgressAfterCompleted() {
			return true;
		}

		@Override
		public void onInterrupt() {
			super.onInterrupt();
			setSubmitControlsEnabled(true);
		}

		@Override
		public void onInterrupted(StatusException e) {
			String message;
			// Suspended and unlisted statuses show an error and go back to the login page. An
			// expired code re-enables the form so a new one can be entered. A wrong code also
			// re-enables the form, with a message chosen below.
			switch (e.getStatus()) {
			case ResponseStatusProvider.CODE_STATUS_SUSPENDED:
				toastProvider.showError(l10n.getStringFor(R.string.error_status_13));
				returnToLoginFragment();
				break;
			case ResponseStatusProvider.CODE_EXPIRED_CONFIRM_CODE:
				setSubmitControlsEnabled(true);
				toastProvider.showWarning(l10n.getStringFor(R.string.error_expired_security_code));
				break;
			case ResponseStatusProvider.CODE_WRONG_CONFIRM_CODE:
				setSubmitControlsEnabled(true);
				message = e.getMessage();
				// The server message is shown unless it is empty or equals the generic
				// unknown-error text, in which case the specific wrong-code text replaces it.
				if (TextUtils.isEmpty(message) || message.equals(l10n.getStringFor(R.string.error_unknown))) {
					message = l10n.getStringFor(R.string.error_wrong_security_code);
				}
				toastProvider.showWarning(message);
				break;
			default:
				toastProvider.showError(e.getMessage());
				returnToLoginFragment();
				break;
			}
		}

	};

	final class RequestAnotherCodeProcess extends ProgressTaskDialog {
		/* 2.1. task for requesting security code for current user */

		/** the response alert message */
		String message;

		public RequestAnotherCodeProcess() {
			super("", l10n.getStringFor(R.string.just_a_sec), TimeUnit.MILLISECONDS.toMillis(50));
			hideMessageView();
			// set cancel possibility on back button pressed
			setCancelOnBackButtonPress(true);
		}

		@Override
		protected void doInBackground() throws StatusException {
			// sync request
			message = loginProvider.requestLoginCode();
		}

		@Override
		public void onCompleted() {

			// Shows the message returned by requestLoginCode, then re-reads the wait and restarts
			// the countdown, which enables the request button again when it reaches zero.
			toastProvider.showInfo(message);

			// change controls states
			setSubmitControlsEnabled(true);
			setRequestAnotherCodeBtnEnabled(false);// buttn must be disabled to
			// avoid new attempts
			// load new wait time
			securityCodeResendTime = configProvider.getIntBy(SECURITY_CODE_RESEND_TIME, 30);

			// start timer
			startTimeUpdates();

		}

		@Override
		protected boolean hideProgressAfterCompleted() {
			return true;
		}

		@Override
		public void onInterrupt() {
			// Both forms are re-enabled so the user can retry either action.
			super.onInterrupt();
			setSubmitControlsEnabled(true);
			setRequestAnotherCodeBtnEnabled(true);
		}

		@Override
		public void onInterrupted(StatusException e) {
			// Every failure returns to the login page; only a suspended account gets a fixed
			// message instead of the exception's.
			switch (e.getStatus()) {
			case ResponseStatusProvider.CODE_STATUS_SUSPENDED:
				toastProvider.showError(l10n.getStringFor(R.string.error_status_13));
				returnToLoginFragment();
				break;
			default:
				toastProvider.showError(e.getMessage());
				returnToLoginFragment();
				break;
			}
		}

	}

	/** on click listener for requesting another code */
	final class RequestAnotherCodeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			log.toInfo("'RequestAnotherCode' btn clicked");
			requestAnotherCodeClick();
		}

	}

	/** on click listener */
	final class SubmitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			log.toInfo("'Submit' btn clicked");
			submitClick();
		}
	}

	// MISC

	protected class UpdateTimeAction implements Runnable {

		@Override
		public void run() {
			// Each run counts down one second and reposts itself 1000 ms later. With the default
			// 30, the first run (posted at once) shows 29. After about 30 seconds the count
			// reaches 0, and the next run clears the message and enables the request button.
			if (securityCodeResendTime > 0) {
				securityCodeResendTime--;
				updateInfoMessageTime();
				mHandler.postDelayed(updateTimeAction, 1000L);
			} else {// time is up
				stopTimeUpdates();
				cleareInfoMessage();
				setRequestAnotherCodeBtnEnabled(true);
			}

		}
	}

	void cleareInfoMessage() {
		infoMessage.setText(l10n.getStringFor(R.string.empty_string));
	}

	private void initTimeUpdates() {
		mHandler = new Handler();
		updateTimeAction = new UpdateTimeAction();
	}

	void updateInfoMessageTime() {
		// Joins the info text and the remaining seconds, as converted by
		// Converter.toReadableSeconds, with a space between them.
		infoMessage.setText(String.format("%s %s", l10n.getStringFor(R.string.confirm_code_info_message), Converter.toReadableSeconds(securityCodeResendTime)));
	}

	void stopTimeUpdates() {
		// Drops every pending post of updateTimeAction, which ends the countdown loop.
		mHandler.removeCallbacks(updateTimeAction);
	}

	void startTimeUpdates() {
		// start the Handler and update each second
		mHandler.post(updateTimeAction);
	}

	void returnToLoginFragment() {
		NavigationPage.Builder newPageBuilder = new NavigationPage.Builder();

		// The login page is built secure, with the menu disabled and the action bar hidden, and
		// navigateInstead shows it in place of this screen.
		NavigationPage newPage = newPageBuilder.secure().disableMenu().hideActionBar().buildForClass(LoginFragment.class);
		navigationManager.navigateInstead(newPage);
	}

}
