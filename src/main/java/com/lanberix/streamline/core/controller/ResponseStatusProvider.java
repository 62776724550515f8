/*
 * Declares the int status codes used across the app and the lookups that turn a code, alone or
 * with a message string, into text. It extends HashStateProvider.
 */
package com.lanberix.streamline.core.controller;

public interface ResponseStatusProvider extends HashStateProvider{

    /**
     * Every value in this interface is distinct, so a switch over these constants compiles without
     * duplicate case labels. CODE_SUCCESS is zero, and the others lie on both sides of it. As
     * compile-time constants they are inlined into callers, so changing a value requires
     * recompiling every user.
     */
    int CODE_SUCCESS = 0;
    int CODE_UNDEFINED_ERROR = 1;
    int CODE_LOCAL_ERROR = -2;
    int CODE_LOCAL_UNKNOWN_ERROR = -1;
    int CODE_INTERNET_NOT_AVAILABLE = -3;
    int CODE_WRONG_SERVER_RESPONSE = -4;
    int CODE_PROBLEM_WITH_NETWORK = -5;
    int CODE_PROBLEM_WITH_NETWORK_PROTOCOL = -6;
    int CODE_UPLOAD_NOT_CONFIRMED = -7;
    int CODE_INSTANCE_NOT_FOUND = 400;
    int CODE_NOT_AVAILABLE_FOR_UPDATE = 403;
    int CODE_REQUEST_FORBIDDEN = -1579;
    int CODE_UNKNOWN_PACKET = 7;
    int CODE_OLD_SESSION = 6;
    int CODE_IMEI_NOT_DEFINED = 8;
    int CODE_WRONG_OTP_CODE = 602;
    int CODE_DEVICE_NOT_FOUND = 601;
    int CODE_INCORRECT_LOGIN = 600;
    int CODE_CO_MAP_DIFF_TOO_LARGE = 1300;
    int CODE_CANNOT_LOGIN_TO_MOBILE_SITE = 502;
    int CODE_UNSUPPORTED_VERSION = 11;
    int CODE_UNSUPPORTED_VERSION_FORCE_UPDATE = 24;
    int CODE_RESPONSE_NOT_READY = 202;
    int CODE_REQUEST_WAS_CANCELLED = -987;
    int CODE_TEMPLATE_WAS_CHANGED = 303;

    /*
    /**
    * 15 - Wrong CRC, database is corrupted or outdated.
    *
    * 16 - Password is not complexed enough.
    *
    * 17 - Account is banned.
    *
    * 18 - Target Account is disabled.
    *
    * 19 - Account is inactive.
    *
    * 20 - You should change password.
    *
    * 21 - The entered confirmation code is expired.
    *
    * 22 - The confirmation code is wrong.
    */

    int CODE_MULTI_LOGIN_NOT_ALLOWED = 10;
    /**
     * Codes 10 to 23 form one contiguous run with this block, except 11, which is declared above
     * as CODE_UNSUPPORTED_VERSION; 29 stands apart.
     */
    int CODE_STATUS_SUSPENDED = 12;
    int CODE_ACCOUNT_SUSPENDED = 13;
    int CODE_ACCOUNT_EXPIRED = 14;
    int CODE_INCORRECT_CRC = 15;
    int CODE_INCORRECT_NEW_PASSWORD = 16;
    int CODE_ACCOUNT_BANNED = 17;
    int CODE_ACCOUNT_DISABLED = 18;
    int CODE_ACCOUNT_INACTIVE = 19;
    int CODE_NEED_CHANGE_PASSWORD = 20;
    int CODE_EXPIRED_CONFIRM_CODE = 21;
    int CODE_WRONG_CONFIRM_CODE = 22;
    int CODE_OLD_VERSION = 23;
    int CODE_SYSTEM_HAS_EXPIRED = 29;

    void clear();
    /**
     * Overloads take the code alone or together with a message string. getSavedMessageForCode is a
     * separate lookup keyed by the same int codes.
     */
    String getMessageForCode(int code, String message);
    String getMessageForCode(int code);
    String getSavedMessageForCode(int code);
}
