package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.utils.SecureChars;

/**
 * Login and password of the last logged user, used to fetch an app update with basic auth. The
 * password array belongs to this holder; clear() wipes it.
 */
public class LastLoggedUserCredentials {
    private final String login;
    private final char[] password;

    public LastLoggedUserCredentials(String login, char[] password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public char[] getPassword() {
        return password;
    }

    public void clear() {
        SecureChars.clear(password);
    }
}
