package com.altetix.sdk.util;

/**
 * Message codes: ApiRequests posts each reply under its MSG_ name, and the screens read it under
 * the same name. COUNTDOWN is the screens' one-second tick, a value that no reply uses.
 */
public class MessageCodes {

    public static final int MSG_TICKET = 1;
    public static final int MSG_SMS_CODE = 2;
    public static final int MSG_VERIFY_CODE = 3;
    public static final int MSG_ACCOUNT_LOGIN = 4;
    public static final int MSG_USER_INFO = 5;
    public static final int MSG_MODIFY_PASSWORD = 6;
    public static final int MSG_OLD_PHONE_CODE = 7;
    public static final int MSG_SUBMIT_OLD_PHONE_CODE = 8;
    public static final int MSG_CHARGE_HISTORY = 9;
    public static final int MSG_QUICK_LOGIN = 10;
    public static final int MSG_SUBMIT_ORDER = 11;
    public static final int MSG_PAY_RESULT = 12;

    public static final int COUNTDOWN = 100;
}
