/*
 * Lets a user change their password: the screen takes a login, the old password and a new password
 * typed twice, then sends the change request and returns to the login screen. The view is built in
 * onCreateView, which fills the login from the fragment arguments or the stored last user and
 * wires one shared listener per kind of event. The button and the keyboard's Done action on the
 * last field both go through changePasswordClick, which checks the input locally before starting a
 * ChangePasswordProcess with the values read at that moment. On success, navigation state is
 * cleared and a LoginFragment opens with the login prefilled; on a StatusException, an error toast
 * is shown.
 */
package com.lanberix.streamline.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.LogoProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.LogoProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;
import com.lanberix.streamline.utils.ViewUtils;

public class ChangePasswordFragment extends AboveFragment {

    @Dependency(type = LogoProviderImpl.class)
    protected LogoProvider logoProvider;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = LoginProviderImpl.class)
    protected LoginProvider loginProvider;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager transmissionManager;
    @Dependency
    protected NavigationManager navigationManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    EditText editUserName, editOldPassword, editNewPassword, editConfirmPassword;
    public static final String ARGS_USER_NAME = "args__user_name",
            ARGS_OLD_SESSION = "args__old_session";

    public ChangePasswordFragment() {
        super(ChangePasswordFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.change_password_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run before initLogos, which reads the logo file names from this provider.
        logoProvider.init();
        View view = inflater.inflate(R.layout.change_password_fragment, null);
        initLogos(view);
        editUserName = ViewUtils.getEditText(view, R.id.userName);
        editOldPassword = ViewUtils.getEditText(view, R.id.old_password);
        editNewPassword = ViewUtils.getEditText(view, R.id.new_password);
        editConfirmPassword = ViewUtils.getEditText(view, R.id.conf_password);
        ViewUtils.getSimpleView(view, R.id.btnChangePassword).setOnClickListener(new ChangePasswordClickListener());
        IconClickListener iconClickListener = new IconClickListener();
        ViewUtils.getSimpleView(view, R.id.iconCross).setOnClickListener(iconClickListener);
        ViewUtils.getSimpleView(view, R.id.old_iconEye).setOnClickListener(iconClickListener);
        EditorActionListener editorActionListener = new EditorActionListener();
        editOldPassword.setOnEditorActionListener(editorActionListener);
        editNewPassword.setOnEditorActionListener(editorActionListener);
        editConfirmPassword.setOnEditorActionListener(editorActionListener);
        editUserName.setOnEditorActionListener(editorActionListener);
        editUserName.setText(getUserName());
        return view;
    }

    /**
     * Each logo is loaded only if its file exists in storage, so an ImageView keeps whatever the
     * layout gives it when a file is missing.
     */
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

    /**
     * With inScaled on, BitmapFactory scales the decoded image by inTargetDensity / inDensity. For
     * example, a 200 px wide file becomes 300 px on a 480 dpi screen and 100 px on a 160 dpi
     * screen.
     */
    protected void setDrawable(ImageView imageView, String fileName) {
        Bitmap bitmap;
        String path = storageManager.getFile(fileName).getAbsolutePath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inDensity = 320;
        o.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inScaled = true;
        o.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, o);
        BitmapDrawable bmd = new BitmapDrawable(getResources(), bitmap);
        imageView.setImageDrawable(bmd);
    }

    final class ChangePasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            log.toInfo("'Change my password' btn clicked");
            changePasswordClick();
        }
    }

    /**
     * The keyboard is hidden first, so it is gone even when validation fails and a warning is
     * shown. The empty check comes before the match check, so a form with a blank field always
     * gets the empty-field warning. TextUtils.isEmpty only tests for zero length, so a field
     * holding only spaces passes. For example, new "abc" with confirm "abd" gives the mismatch
     * warning.
     */
    protected void changePasswordClick() {
        deviceManager.hideKeyboard(editConfirmPassword);
        String login = editUserName.getText().toString();
        String oldPassword = editOldPassword.getText().toString();
        String newPassword = editNewPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(oldPassword) ||
                TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            toastProvider.showWarning(l10n.getStringFor(R.string.error_empty_change_password));
        } else if (!newPassword.equals(confirmPassword)) {
            toastProvider.showWarning(l10n.getStringFor(R.string.error_new_password_not_match_confirm));
        } else {
            // The field values are copied into the task here, so later edits to the form do not
            // affect a request that is already running.
            ChangePasswordProcess changePasswordProcess = new ChangePasswordProcess();
            changePasswordProcess.setLogin(login);
            changePasswordProcess.setOldPassword(oldPassword);
            changePasswordProcess.setNewPassword(newPassword);
            changePasswordProcess.setConfirmPassword(confirmPassword);
            // This is null when the fragment has no arguments or no session entry.
            changePasswordProcess.setOldSession(getOldSession());
            changePasswordProcess.execute();
        }
    }

    /**
     * A ProgressTaskDialog labelled with the changing-password text. Its fields must be set
     * through the setters before execute is called.
     */
    final class ChangePasswordProcess extends ProgressTaskDialog {
        String login, oldPassword, newPassword, confirmPassword, oldSession;

        public ChangePasswordProcess() {
            super(l10n.getStringFor(R.string.changing_password));
        }

        void setLogin(String login) {
            this.login = login;
        }

        void setOldPassword(String oldPassword) {
            this.oldPassword = oldPassword;
        }

        void setNewPassword(String newPassword) {
            this.newPassword = newPassword;
        }

        void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }

        public void setOldSession(String oldSession) {
            this.oldSession = oldSession;
        }

        @Override
        protected void doInBackground() throws StatusException {
            // A StatusException thrown by the provider is reported through onInterrupted.
            loginProvider.changePassword(login, oldPassword, newPassword, oldSession);
        }

        @Override
        public void onCompleted() {
            // State is cleared before navigating, so the login page starts a fresh navigation
            // state rather than stacking on this screen.
            navigationManager.clearState();
            final Bundle args = new Bundle(2);
            // The login just used is passed under "extra_username", so the login page can prefill
            // it.
            args.putString("extra_username", login);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args).secure().disableMenu().hideActionBar()
                    .buildForClass(LoginFragment.class);
            navigationManager.navigateTo(navigationPage);
        }

        @Override
        public void onInterrupted(StatusException exception) {
            // This one status code gets a localized message. Every other status shows the
            // exception's own message.
            if (exception.getStatus() == ResponseStatusProvider.CODE_INCORRECT_NEW_PASSWORD) {
                toastProvider.showError(l10n.getStringFor(R.string.error_new_password_incorrect));
            } else {
                toastProvider.showError(exception.getMessage());
            }
        }
    }

    /**
     * One instance serves two views: the cross clears the login field, and the eye toggles all
     * three password fields together.
     */
    final class IconClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iconCross:
                    editUserName.setText("");
                    break;
                case R.id.old_iconEye:
                    // Each field is flipped according to its own current input type, so fields
                    // that are out of step stay out of step after a click.
                    onIconEyeClick(editOldPassword);
                    onIconEyeClick(editNewPassword);
                    onIconEyeClick(editConfirmPassword);
                    break;
            }
        }

        // Toggles the field between showing and masking the password
        void onIconEyeClick(EditText editPassword) {
            // Only the exact type TEXT | VISIBLE_PASSWORD counts as visible. Any other value,
            // including other flag combinations, goes to the default branch and is made visible.
            int currentType = editPassword.getInputType();
            switch (currentType) {
                case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    // The text is trimmed when it is masked again, so " pass " becomes "pass" and
                    // the value later submitted changes too.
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
            // After the text and input type change, the cursor is put back at the end of the text.
            editPassword.setSelection(editPassword.getText().length());
        }
    }

    private String getOldSession() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARGS_OLD_SESSION);
    }

    /**
     * An explicit user-name argument takes priority. Otherwise the last logged-in user from config
     * is used.
     */
    private String getUserName() {
        if (getArguments() != null && getArguments().containsKey(ARGS_USER_NAME)) {
            return getArguments().getString(ARGS_USER_NAME);
        }

        return configProvider.getStringBy("last_logged_user", false);
    }

    /**
     * Pressing Next moves focus down the chain login → old → new → confirm, placing the cursor at
     * the end of each field. Done on the confirm field submits the form.
     */
    final class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            switch (view.getId()) {
                case R.id.userName:
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        editOldPassword.requestFocus();
                        editOldPassword.setSelection(editOldPassword.getText().length());
                    }
                    break;
                case R.id.old_password:
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        editNewPassword.requestFocus();
                        editNewPassword.setSelection(editNewPassword.getText().length());
                    }
                    break;
                case R.id.new_password:
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        editConfirmPassword.requestFocus();
                        editConfirmPassword.setSelection(editConfirmPassword.getText().length());
                    }
                    break;
                case R.id.conf_password:
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        log.toInfo("Keyboard 'Done' btn clicked");
                        changePasswordClick();
                        // Returning true consumes Done after submitting. Every other case returns
                        // false, so the default editor handling still runs.
                        return true;
                    }
                    break;
            }
            return false;
        }
    }
}
