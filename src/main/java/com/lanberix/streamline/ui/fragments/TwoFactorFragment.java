/*
 * Runs the two-factor step of login, either as activation (showing the secret, a QR code and a
 * copy button) or as plain code entry, then logs in in the background with the typed code.
 * onCreateView binds the view fields, and onViewCreated must run after it to pick the mode from
 * the current user's twoFactorActivated flag and attach the listeners. The Submit button and the
 * keyboard Done action both lead to submitClick, which starts a LoginProcess task. Its callbacks
 * re-enable the controls, clear the password it holds and navigate according to the outcome.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.LogoProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.ForceCheckNewVersionForMandatoryUpdate;
import com.lanberix.streamline.core.controller.delegate.OnNeedApproveSession;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.LogoProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.service.StreamlineEntryPoint;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.utils.ViewUtils;
import com.lanberix.streamline.utils.stopwatch.MeasuredAction;
import com.lanberix.streamline.utils.stopwatch.Stopwatch;
import com.lanberix.streamline.utils.stopwatch.StopwatchFactory;

import java.util.concurrent.TimeUnit;

public class TwoFactorFragment extends AboveFragment {
	public TwoFactorFragment() {
		// The superclass receives ConfirmCodeFragment.class, and how it uses that class is decided
		// in AboveFragment.
		super(ConfirmCodeFragment.class);
	}

	/**
	 * Config key read in onViewCreated into securityCodeResendTime.
	 */
	public static final String SECURITY_CODE_RESEND_TIME = "security_code_resend_time";

	@Dependency(type = ConfigProviderImpl.class) protected ConfigProvider configProvider;
	@Dependency(type = StorageManagerImpl.class) protected StorageManager storageManager;
	@Dependency(type = MultiServerProviderImpl.class) protected MultiServerProvider multiServerProvider;
	@Dependency(type = LoginProviderImpl.class) protected LoginProvider loginProvider;
	@Dependency(type = LogoProviderImpl.class) protected LogoProvider logoProvider;
	@Dependency(type = DeviceManagerImpl.class) protected DeviceManager deviceManager;

	private ImageView imvQrCode;
	private ImageView imvCopyIcon;
	private TextView step1MessagePart1;
	private TextView step1MessagePart2;
	private EditText twoFactorSecret;
	private RelativeLayout twoFactorSecretSection;
	private TextView infoMessage;
	private EditText securityCode;
	private Button btnSubmit;

	/**
	 * Filled in onViewCreated from config, with 30 passed as the default.
	 */
	int securityCodeResendTime;

	@Override
	public String getTitle() {
		return l10n.getStringFor(R.string.empty_string);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		// The logo provider is initialised before any view exists, so initLogos can later ask it
		// for logo file names.
		logoProvider.init();
		View view = inflater.inflate(R.layout.two_factor_fragment, null);
		securityCode = ViewUtils.getEditText(view, R.id.securityCode);
		btnSubmit = ViewUtils.getButton(view, R.id.btnSubmit);
		infoMessage = ViewUtils.getTextView(view, R.id.infoMessage);
		twoFactorSecret = ViewUtils.getEditText(view, R.id.two_fa_secret);
		step1MessagePart1 = ViewUtils.getTextView(view, R.id.step1_message_part1);
		step1MessagePart2 = ViewUtils.getTextView(view, R.id.step1_message_part2);
		twoFactorSecretSection = ViewUtils.getRelativeLayout(view, R.id.two_fa_secret_section);
		imvQrCode = ViewUtils.getImageView(view, R.id.qr_code_img);
		imvCopyIcon = ViewUtils.getImageView(view, R.id.copy_icon);
		return view;
	}

	/**
	 * Fills the activation layout: the secret goes into a disabled field, so it can be read and
	 * copied but not edited, and a QR code for authenticator apps is rendered from it.
	 */
	private void prepareActivationView(User user) {
		twoFactorSecret.setText(user.twoFactorSecret);
		twoFactorSecret.setEnabled(false);
		step1MessagePart1.setText(l10n.getStringFor(R.string.two_fa_step1_message_part1));
		step1MessagePart2.setText(l10n.getStringFor(R.string.two_fa_step1_message_part2));
		infoMessage.setText(l10n.getStringFor(R.string.two_fa_step2_message));

		try {
			String qr_code_uri = "otpauth://totp/" + multiServerProvider.getDefaultHost() + ":" + user.getLogin() + "?secret=" + user.twoFactorSecret + "&issuer=" + multiServerProvider.getDefaultHost();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// The QR side is a third of the screen width, so a 1080 px wide display asks for a 360
			// by 360 code.
			Bitmap bitmap = textToImage(qr_code_uri, width / 3, width / 3);
			imvQrCode.setImageBitmap(bitmap);
		} catch (Exception ex) {
			imvQrCode.setVisibility(View.GONE);
			log.toError(ex.getMessage());
		}

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The listener is attached only to the copy icon, and this check keeps it from
				// acting if it is ever attached to another view.
				if (view.equals(imvCopyIcon)) {
					Context context = getActivity().getApplicationContext();
					ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("twoFactorSecret", twoFactorSecret.getText());
					clipboard.setPrimaryClip(clip);

					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, l10n.getStringFor(R.string.two_fa_copy_done), duration);
					toast.show();
				}
			}
		};
		imvCopyIcon.setOnClickListener(clickListener);
	}

	/**
	 * Code-entry mode hides every activation-only element, leaving the message and the code field.
	 */
	private void prepareEnterCodeView() {
		infoMessage.setText(l10n.getStringFor(R.string.two_fa_enter_code_message));
		step1MessagePart1.setVisibility(View.GONE);
		step1MessagePart2.setVisibility(View.GONE);
		twoFactorSecretSection.setVisibility(View.GONE);
		imvQrCode.setVisibility(View.GONE);
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
		// The current user is looked up for the default host, and that user's twoFactorActivated
		// flag selects the layout.
		User user = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());

		if (!user.twoFactorActivated) {
			prepareActivationView(user);
		} else {
			prepareEnterCodeView();
		}

		securityCodeResendTime = configProvider.getIntBy(SECURITY_CODE_RESEND_TIME, 30);

		btnSubmit.setOnClickListener(new SubmitClickListener());
		securityCode.setOnEditorActionListener(new EditorActionListener());
		securityCode.addTextChangedListener(new SecurityCodeTextChangedListener());
	}

	@SuppressWarnings("deprecation")
	protected void initLogos(View view) {
		ImageView logoCustomer = ViewUtils.getImageView(view, R.id.logoCustomer);
		ImageView logoPartner = ViewUtils.getImageView(view, R.id.logoPartner);

		String logoPartnerFileName = logoProvider.getPartnerLogoFileName();
		String logoCustomerFileName = logoProvider.getCustomerLogoFileName();

		boolean logoCustomerExists = storageManager.isFileExist(logoCustomerFileName);
		boolean logoPartnerExists = storageManager.isFileExist(logoPartnerFileName);

		if (logoCustomerExists) {
			setDrawable(logoCustomer, logoCustomerFileName);
		}

		if (logoPartnerExists) {
			setDrawable(logoPartner, logoPartnerFileName);
		}
	}

	@SuppressWarnings("deprecation")
	protected void setDrawable(ImageView imageView, String fileName) {
		String logoPartnerFullPath = storageManager.getFile(fileName).getAbsolutePath();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = DisplayMetrics.DENSITY_XHIGH;
		options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inScaled = true;
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(logoPartnerFullPath, options);
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);

		imageView.setImageDrawable(drawable);
	}

	/**
	 * Returns null when ZXing rejects the input with IllegalArgumentException, and setImageBitmap
	 * then receives null.
	 */
	private Bitmap textToImage(String str, int width, int height) throws WriterException, NullPointerException {
		BitMatrix bitMatrix;
		try {
			bitMatrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, width, height, null);
		} catch (IllegalArgumentException Illegalargumentexception) {
			return null;
		}
		int bitMatrixWidth = bitMatrix.getWidth();
		int bitMatrixHeight = bitMatrix.getHeight();
		// The pixels are stored row by row, so cell (x, y) sits at y × width + x, and in a
		// 360-wide matrix (5, 2) lands at index 725.
		int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
		int white = 0xFFFFFFFF;
		int black = 0xFF000000;
		for (int y = 0; y < bitMatrixHeight; y++) {
			int offset = y * bitMatrixWidth;
			for (int x = 0; x < bitMatrixWidth; x++) {
				// Set matrix cells become opaque black and the rest opaque white.
				pixels[offset + x] = bitMatrix.get(x, y) ? black : white;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
		bitmap.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight);
		return bitmap;
	}

	/**
	 * The keyboard is hidden first, so a warning toast or progress dialog is not covered.
	 */
	protected void submitClick() {
		deviceManager.hideKeyboard(securityCode);

		String securityCodeText = securityCode.getText().toString().trim();

		// The text is trimmed before this check, so a code of only spaces enables the button
		// through the text watcher but still gets the empty-code warning here.
		if (TextUtils.isEmpty(securityCodeText)) {
			toastProvider.showWarning(l10n.getStringFor(R.string.error_empty_security_code));
		} else {
			// The controls are disabled so the task cannot be started twice, and each LoginProcess
			// callback turns them back on.
			setSubmitControlsEnabled(false);

			LoginProcess loginProcess = new LoginProcess();

			UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
			User user = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());
			loginProcess.setLogin(user.getLogin());
			// The task clears its own password array once it finishes or is interrupted.
			loginProcess.setPassword(SecureChars.copy(user.getPassword()));
			loginProcess.setOtpToken(user.otpToken);
			loginProcess.setOtpCode(securityCodeText);

			// On Honeycomb and later, the task is put explicitly on the thread pool executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loginProcess.execute();
			}
		}
	}

	/**
	 * Enabled and clickable are always switched together for both the field and the button.
	 */
	void setSubmitControlsEnabled(boolean enabled) {
		securityCode.setEnabled(enabled);
		securityCode.setClickable(enabled);
		btnSubmit.setEnabled(enabled);
		btnSubmit.setClickable(enabled);
	}

	void returnToLoginFragment() {
		NavigationPage page = new NavigationPage.Builder().secure().disableMenu().hideActionBar()
				.buildForClass(com.lanberix.streamline.ui.fragments.login.LoginFragment.class);
		// navigateInstead is used here rather than the navigateTo call used elsewhere in this
		// class.
		navigationManager.navigateInstead(page);
	}

	/**
	 * Background login task. The setters must all be called before execute, because doInBackground
	 * reads the four fields directly.
	 */
	final class LoginProcess extends ProgressTaskDialog {
		String login;
		char[] password;
		String otpToken;
		String otpCode;

		public LoginProcess() {
			// The title is empty, and the message view is hidden right after being set, so only
			// the progress indicator shows.
			super("", l10n.getStringFor(R.string.logging_in), TimeUnit.MILLISECONDS.toMillis(50));
			hideMessageView();
			setCancelOnBackButtonPress(true);
		}

		void setLogin(String login) {
			this.login = login;
		}

		void setPassword(final char[] password) {
			this.password = password;
		}

		void setOtpToken(final String otpToken) {
			this.otpToken = otpToken;
		}

		void setOtpCode(final String otpCode) {
			this.otpCode = otpCode;
		}

		@Override
		protected boolean hideProgressAfterCompleted() {
			return true;
		}

		@Override
		protected Stopwatch createStopwatch() {
			return StopwatchFactory.createStopwatch(MeasuredAction.LOGIN);
		}

		@Override
		protected void doInBackground() throws StatusException {
			// Login waits in 3-second polls until the service's global tasks have finished. An
			// interrupt during the wait ends the task through onInterrupt.
			while (StreamlineEntryPoint.isRunningGlobalTasks()) {
				try {
					log.toTrace("Wait until service completes running tasks before start login");
					TimeUnit.SECONDS.sleep(3);
				} catch (final InterruptedException e) {
					log.toError(e);
					onInterrupt();
					return;
				}
			}

			// With no OTP token yet, a first server login is done to obtain one, and the token is
			// then read back from the refreshed current user.
			if (otpToken.equals("")) {
				userProvider.loginToServer(multiServerProvider.getDefaultHost(), login, password, otpToken, otpCode);
				User user = userProvider.getCurrentUser(multiServerProvider.getDefaultHost());
				otpToken = user.otpToken;
			}

			loginProvider.login(login, password, otpToken, otpCode, getManageableDialog());
		}

		/**
		 * A run that ends without a logged user only re-enables the controls.
		 */
		@Override
		public void onCompleted() {
			setSubmitControlsEnabled(true);

			if (!userProvider.hasLoggedUser()) {
				return;
			}

			// The login name and, only if settingSavePassword is on, the password are stored. This
			// must happen before the clear below, since putChars is handed the same array.
			configProvider.putString("last_logged_user", login, false);

			if (configProvider.getBoolBy("settingSavePassword")) {
				configProvider.putChars("last_logged_user_password", password, false);
			}

			SecureChars.clear(password);
			password = null;

			multiServerProvider.clearLoginError(multiServerProvider.getDefaultHost());
			// A session that needs approval goes to OnNeedApproveSession, otherwise the login is
			// marked complete and the main view continues.
			if (userProvider.isSessionWithNeedApproveStatus(multiServerProvider.getDefaultHost())) {
				new OnNeedApproveSession().execute();
			} else {
				userProvider.markUserCompletedLogin();
				getMainView().afterLogin();
			}
		}

		@Override
		public void onInterrupt() {
			super.onInterrupt();
			setSubmitControlsEnabled(true);

			SecureChars.clear(password);
			password = null;

			loginProvider.logoutQuietly();
		}

		@Override
		public void onInterrupted(final StatusException e) {
			setSubmitControlsEnabled(true);

			// Case 14 has no break, so it shows the error and then also opens the change-password
			// page like the next case.
			switch (e.getStatus()) {
				case 14:
					toastProvider.showError(e.getMessage());
				case ResponseStatusProvider.CODE_NEED_CHANGE_PASSWORD:
					Bundle arguments = new Bundle(1);
					arguments.putString("args__user_name", login);
					NavigationPage page = new NavigationPage.Builder()
							.setArguments(arguments)
							.secure()
							.buildForClass(ChangePasswordFragment.class);
					navigationManager.navigateTo(page);
					break;
				case ResponseStatusProvider.CODE_UNSUPPORTED_VERSION_FORCE_UPDATE: {
					// The credentials get their own copy of the password, taken before the array
					// is cleared at the end of this method.
					LastLoggedUserCredentials loggedUser = new LastLoggedUserCredentials(login, SecureChars.copy(password));
					ForceCheckNewVersionForMandatoryUpdate delegate = new ForceCheckNewVersionForMandatoryUpdate(loggedUser);

					String errorMessage = TextUtils.isEmpty(e.getMessage())
							? statusProvider.getMessageForCode(e.getStatus())
							: e.getMessage();

					delegate.setErrorMessageIfNoVersion(errorMessage);

					// The progress is hidden before the update check starts.
					hideCurrentProgress();
					delegate.execute();
					break;
				}
				default:
					toastProvider.showError(e.getMessage());
			}

			// Every status path reaches this clear, including the force-update case.
			SecureChars.clear(password);
			password = null;
		}
	}

	/**
	 * The button path into submitClick.
	 */
	final class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			log.toInfo("'Submit' btn clicked");
			submitClick();
		}
	}

	final class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			switch (v.getId()) {
				case R.id.securityCode:
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						log.toInfo("Keyboard 'Done' btn clicked");
						submitClick();
						return true;
					}
					return false;
				default:
					return false;
			}
		}
	}

	final class SecurityCodeTextChangedListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Submit is enabled only while the field holds at least one character, and it becomes
			// enabled again when text comes back after a delete.
			btnSubmit.setEnabled(s.length() > 0);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
