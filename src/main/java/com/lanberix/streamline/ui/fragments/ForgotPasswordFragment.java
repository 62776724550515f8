/*
 * Password reset screen. It shows stored logos, takes an email, and sends the reset request in a
 * background task. A reset starts from the Reset button or the keyboard's Go action. resetClick
 * checks that the trimmed email is non-empty and that the internet is available. It then disables
 * the inputs and runs ResetProcess, which calls loginProvider.resetPassword. On success the user
 * is sent to the login page, and on failure or interruption the controls are enabled again.
 * Sign-in and back both go to the same login navigation.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.LogoProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.LogoProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.AsyncTaskHelper;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.ui.widget.TextViewUtils;
import com.lanberix.streamline.utils.ViewUtils;

public class ForgotPasswordFragment extends AboveFragment {

	/**
	 * Services are fetched from the injector when the fragment object is constructed, before any
	 * view exists.
	 */
	protected LogoProvider logoProvider = DependencyInjector.getInstance(LogoProviderImpl.class);
	protected StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
	protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
	protected NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
	protected LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

	private Button buttonReset;
	private Button buttonSignin;
	/**
	 * Package-private so the inner listeners and ResetProcess can read and clear it.
	 */
	EditText editEmail;

	public ForgotPasswordFragment() {
		super(ForgotPasswordFragment.class);
	}

	@Override
	public String getTitle() {
		return l10n.getStringFor(R.string.forgot_password);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		// Runs before initLogos, which reads the logo file names from this provider.
		logoProvider.init();
		final View rootView = inflater.inflate(R.layout.forgot_password_fragment, null);

		initLogos(rootView);
		editEmail = ViewUtils.getEditText(rootView, R.id.email);
		TextViewUtils.disableActionModeMenu(editEmail);
		buttonReset = ViewUtils.getButton(rootView, R.id.btnReset);
		buttonReset.setOnClickListener(new ResetClickListener());
		buttonSignin = ViewUtils.getButton(rootView, R.id.btnSignin);
		buttonSignin.setOnClickListener(new SigninClickListener());

		// Back goes straight to the login page without the log line that the Sign-in button
		// writes.
		ViewUtils.getSimpleView(rootView, R.id.btnBack).setOnClickListener(v -> signinClick());
		ViewUtils.getSimpleView(rootView, R.id.iconCross).setOnClickListener(new IconCrossClickListener());

		editEmail.setOnEditorActionListener(new EmailEditorActionListener());

		return rootView;
	}

	protected void initLogos(final View rootView) {
		final ImageView customerLogo = ViewUtils.getImageView(rootView, R.id.logoCustomer);
		final ImageView partnerLogo = ViewUtils.getImageView(rootView, R.id.logoPartner);

		final String partnerLogoFile = logoProvider.getPartnerLogoFileName();
		final String customerLogoFile = logoProvider.getCustomerLogoFileName();

		final boolean customerLogoExist = storageManager.isFileExist(customerLogoFile);
		final boolean partnerLogoExist = storageManager.isFileExist(partnerLogoFile);

		// Each logo is set only if its file is in storage; otherwise the ImageView keeps whatever
		// the layout gives it.
		if (customerLogoExist) { setDrawable(customerLogo, customerLogoFile); }
		if (partnerLogoExist) { setDrawable(partnerLogo, partnerLogoFile); }
	}

	protected void setDrawable(final ImageView imageView, final String file) {
		final String fileName = storageManager.getFile(file).getAbsolutePath();
		Bitmap bitmap;

		final Resources resources = getResources();
		final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// The file is treated as drawn for 320 dpi and, with inScaled, resized to the screen
		// density; on a 480 dpi screen a 100-pixel-wide logo decodes 150 pixels wide.
		bitmapOptions.inDensity = 320;
		bitmapOptions.inTargetDensity = resources.getDisplayMetrics().densityDpi;
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inScaled = true;
		bitmapOptions.inJustDecodeBounds = false;

		bitmap = BitmapFactory.decodeFile(fileName, bitmapOptions);

		final Drawable theDrawable = new BitmapDrawable(resources, bitmap);

		imageView.setImageDrawable(theDrawable);
	}

	final class ResetClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			log.toInfo("'Reset' btn clicked");
			resetClick();
		}
	}

	final class SigninClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			log.toInfo("'Signin' btn clicked");
			signinClick();
		}
	}

	final class EmailEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			boolean result = false;
			// Only the Go action is consumed (true); other actions return false and get default
			// editor handling.
			if (actionId == EditorInfo.IME_ACTION_GO) {
				log.toInfo("Keyboard 'Go' btn clicked");
				resetClick();

				result = true;
			}

			return result;
		}
	}

	final class IconCrossClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			editEmail.setText("");
		}
	}

	protected void resetClick() {
		deviceManager.hideKeyboard(editEmail);

		// Trimming makes an email of only spaces count as empty.
		final String email = editEmail.getText().toString().trim();

		// The empty check comes first, so a blank email gets its own warning even when offline.
		if (TextUtils.isEmpty(email)) {
			toastProvider.showWarning(l10n.getStringFor(R.string.error_empty_email));
		} else if (networkManager.isInternetAvailable()) {
			// Controls are disabled before the task starts, so a second Reset cannot be sent while
			// one is running; every ResetProcess outcome enables them again.
			setControlsEnabled(false);
			AsyncTaskHelper.execute(new ResetProcess(email));
		} else {
			toastProvider.showWarning(l10n.getStringFor(R.string.error_not_available_in_offline));
		}
	}

	final class ResetProcess extends ProgressTaskDialog {

		/**
		 * The email is captured at click time, so later edits to the field do not change the
		 * request.
		 */
		String email;

		ResetProcess(final String email) {
			super(l10n.getStringFor(R.string.progress_please_wait));
			this.email = email;
		}

		@Override
		protected void doInBackground() throws StatusException {
			loginProvider.resetPassword(email);
		}

		@Override
		public void onCompleted() {
			toastProvider.showInfo(l10n.getStringFor(R.string.success_reset_password));

			setControlsEnabled(true);

			// After a successful reset the user goes to the login page.
			signinClick();
		}

		@Override
		public void onInterrupted(final StatusException exception) {
			// The server or status message from the exception is shown as is.
			toastProvider.showError(exception.getMessage());

			setControlsEnabled(true);
		}

		@Override
		public void onInterrupt() {
			// The base handling runs first, then the controls are enabled again like in the other
			// outcomes.
			super.onInterrupt();

			setControlsEnabled(true);
		}
	}

	/**
	 * Both enabled and clickable are switched; the back button and clear icon are not touched and
	 * stay active while a reset runs.
	 */
	protected void setControlsEnabled(final boolean enabled) {
		editEmail.setEnabled(enabled);
		editEmail.setClickable(enabled);

		buttonReset.setEnabled(enabled);
		buttonReset.setClickable(enabled);

		buttonSignin.setEnabled(enabled);
		buttonSignin.setClickable(enabled);
	}

	protected void signinClick() {
		deviceManager.hideKeyboard(editEmail);

		NavigationPage navigationPage =
			new NavigationPage.Builder().secure().disableMenu().hideActionBar().buildForClass(LoginFragment.class);

		navigationManager.navigateTo(navigationPage);
	}

}
