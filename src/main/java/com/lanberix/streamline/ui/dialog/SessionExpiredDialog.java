package com.lanberix.streamline.ui.dialog;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.events.ApplicationStateEvent;

/**
 * Shown when the server reports that the user's session has expired. It cannot be dismissed
 * otherwise than with its button, which asks the application to log out, so the user is taken to
 * the login screen.
 */
public class SessionExpiredDialog extends InfoDialogFragment {

    public SessionExpiredDialog() {
        super(SessionExpiredDialog.class);
        setTitle(l10n.getStringFor(R.string.session_expired_title));
        setCurrentValue(l10n.getStringFor(R.string.session_expired_message));
        setPositiveButtonText(l10n.getStringFor(R.string.ok));
        setButtonsType(DialogButtonsType.TEXT);
        setCancelable(false);
    }

    @Override
    protected void positiveButtonClick() {
        super.positiveButtonClick();
        DependencyInjector.getInstance(GreenRobotEventBus.class)
                .post(new ApplicationStateEvent(this, ApplicationStateEvent.State.NEED_MAKE_LOGOUT));
    }
}
