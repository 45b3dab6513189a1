package com.altetix.sdk.util;

/**
 * Message codes: ApiRequests posts each reply under its MSG_ name, and the screens read it under
 * the reply's own name, which carries the same value. COUNTDOWN and MESSAGE_REQUEST_CODE are the
 * screens' one-second ticks, values that no reply uses.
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

    public static final int INIT_RESULT = MSG_TICKET;
    public static final int RESPONSE = MSG_SUBMIT_ORDER;
    public static final int RECHARGE_RESULT = MSG_PAY_RESULT;
    public static final int GET_SMS_CODE = MSG_SMS_CODE;
    public static final int SMS_LOGIN = MSG_VERIFY_CODE;
    public static final int ACCOUNT_LOGIN = MSG_ACCOUNT_LOGIN;
    public static final int QUICK_LOGIN = MSG_QUICK_LOGIN;
    public static final int GET_USER_INFO = MSG_USER_INFO;
    public static final int MODIFY_PASSWORD = MSG_MODIFY_PASSWORD;
    public static final int MESSAGE_MODIFY_PASSWORD = MSG_MODIFY_PASSWORD;
    public static final int CHARGE_HISTORY = MSG_CHARGE_HISTORY;
    public static final int MESSAGE_REQUEST_CODE_ERROR = MSG_SMS_CODE;
    public static final int MESSAGE_REQUEST_SEND_BIND_PHONE_CODE = MSG_VERIFY_CODE;
    public static final int MESSAGE_GET_OLDPHONECODE_ERROR = MSG_OLD_PHONE_CODE;
    public static final int MESSAGE_SEND_OLDPHONECODE_RESP = MSG_SUBMIT_OLD_PHONE_CODE;

    public static final int COUNTDOWN = 100;
    public static final int MESSAGE_REQUEST_CODE = 101;
}
