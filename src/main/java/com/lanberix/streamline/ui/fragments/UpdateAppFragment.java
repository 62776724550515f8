/*
 * Drives a login form that re-authenticates a user and then starts an app update with the entered
 * credentials. onCreateView wires the fields, icons, keyboard actions and text watcher to handlers
 * that all lead into loginClick. loginClick checks the input, disables the form and hands the
 * credentials and a shared listener to a new UpdateAppTask. The task reports back through
 * UpdateAppListener, which re-enables the form on a rejected login or an interruption.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.delegate.UpdateAppTask;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.SecureChars;
import com.lanberix.streamline.utils.ViewUtils;

public class UpdateAppFragment extends AboveFragment
{
	/**
	 * Both collaborators come from DependencyInjector when the fragment object is created, not
	 * when its view is built, so every callback below can use them.
	 */
	protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

	protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);

	private UpdateAppTask.UpdateProcessListener updateProcessListener = new UpdateAppListener();

	private Button buttonLogin;

	private View notAuthError;

	EditText editUserName;
	EditText editPassword;

	public UpdateAppFragment()
	{
		super(UpdateAppFragment.class);
	}

	@Override
	public String getTitle()
	{
		return l10n.getStringFor(R.string.empty_string);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		View view = inflater.inflate(R.layout.fragment_update_app, container, false);

		editUserName = ViewUtils.getEditText(view, R.id.userName);
		editPassword = ViewUtils.getEditText(view, R.id.password);
		buttonLogin = ViewUtils.getButton(view, R.id.btnLogin);

		notAuthError = ViewUtils.getSimpleView(view, R.id.notAuthError);

		buttonLogin.setOnClickListener(new LoginClickListener());

		IconClickListener iconClickListener = new IconClickListener();
		ViewUtils.getSimpleView(view, R.id.iconCross).setOnClickListener(iconClickListener);
		ViewUtils.getSimpleView(view, R.id.iconEye).setOnClickListener(iconClickListener);

		EditorActionListener editorActionListener = new EditorActionListener();
		editPassword.setOnEditorActionListener(editorActionListener);
		editUserName.setOnEditorActionListener(editorActionListener);

		// Prefills the user name from the stored last_logged_user value; the text watcher is
		// attached afterwards, so this prefill does not run afterTextChanged.
		editUserName.setText(configProvider.getStringBy("last_logged_user", false));

		EditTextsWatcher editTextsWatcher = new EditTextsWatcher();
		editUserName.addTextChangedListener(editTextsWatcher);
		editPassword.addTextChangedListener(editTextsWatcher);

		return view;
	}

	protected void loginClick()
	{
		// The keyboard is hidden before validating, so it is dismissed even when validation stops
		// the login.
		deviceManager.hideKeyboard(editPassword);

		String userLogin = editUserName.getText().toString().trim();
		// The password is kept as a char array rather than a String and is trimmed like the user
		// name before it goes into the credentials object.
		char[] userPassword = SecureChars.readTrimmed(editPassword.getText());

		// Both values must be non-empty after trimming; a user name of three spaces becomes ""
		// here, so only a warning toast appears and the controls stay enabled.
		if (TextUtils.isEmpty(userLogin) || SecureChars.isEmpty(userPassword)) {
			toastProvider.showWarning(l10n.getStringFor(R.string.error_empty_login_password));
			return;
		}

		// The form stays disabled while the task runs; the listener below re-enables it on the
		// not-authenticated and interrupted outcomes.
		setControlsEnabled(false);
		notAuthError.setVisibility(View.GONE);

		new UpdateAppTask().runWithCredentials(new LastLoggedUserCredentials(userLogin, userPassword), updateProcessListener);
	}

	protected void setControlsEnabled(boolean enabled)
	{
		editPassword.setEnabled(enabled);
		editPassword.setClickable(enabled);
		editUserName.setEnabled(enabled);
		editUserName.setClickable(enabled);

		buttonLogin.setEnabled(enabled);
		buttonLogin.setClickable(enabled);
	}

	/**
	 * Any edit to either field hides the not-authenticated message, so it shows only until the
	 * user starts correcting the input.
	 */
	final class EditTextsWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable text)
		{
			notAuthError.setVisibility(View.GONE);
		}
	}

	final class UpdateAppListener implements UpdateAppTask.UpdateProcessListener
	{
		@Override
		public boolean needMakeBackup()
		{
			return false;
		}

		@Override
		public boolean needStopAllBackgroundTasks()
		{
			return true;
		}

		/**
		 * A rejected login shows the inline error view, while an interruption shows the exception
		 * message as a toast.
		 */
		@Override
		public void onNotAuthenticated()
		{
			setControlsEnabled(true);
			notAuthError.setVisibility(View.VISIBLE);
		}

		@Override
		public void onInterrupted(StatusException e)
		{
			setControlsEnabled(true);
			toastProvider.showError(e.getMessage());
		}
	}

	final class IconClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId()) {
				case R.id.iconCross:
					editUserName.setText("");
					break;
				case R.id.iconEye:
					onIconEyeClick();
					break;
			}
		}

		void onIconEyeClick()
		{
			// The current input type picks the direction: exactly TEXT plus VISIBLE_PASSWORD means
			// the password is shown and gets masked again; any other value, including the initial
			// masked type, makes it visible.
			int currentType = editPassword.getInputType();

			switch (currentType) {
				case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
					// When masking again, the text is copied, trimmed and set back, so leading and
					// trailing whitespace is dropped.
					String tempText = editPassword.getText().toString().trim();

					editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					editPassword.setText(tempText);
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				default:
					editPassword.setTransformationMethod(null);
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;
			}
			// Setting the text or input type can move the cursor, so in both directions it is put
			// back after the last character.
			editPassword.setSelection(editPassword.getText().length());
		}
	}

	final class EditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction( TextView textView, int actionId, KeyEvent keyEvent)
		{
			// Next on the user name moves focus to the password with the cursor at its end. Done
			// on the password starts the login and returns true to consume the action. Every other
			// case returns false so default handling goes on.
			switch (textView.getId()) {
				case R.id.userName:
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						editPassword.requestFocus();
						editPassword.setSelection(editPassword.getText().length());
					}
					break;
				case R.id.password:
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						log.toInfo("Keyboard 'Done' btn clicked");
						UpdateAppFragment.this.loginClick();
						return true;
					}
			}
			return false;
		}
	}

	final class LoginClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			log.toInfo("'Login' btn clicked on Update app screen");
			UpdateAppFragment.this.loginClick();
		}
	}
}
