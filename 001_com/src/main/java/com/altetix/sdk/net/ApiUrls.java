/*
 * Holds the server base address and the endpoint addresses built from it, which ApiRequests passes
 * to HttpHelper; setTestMode chooses between a plain-HTTP test base and an HTTPS one.
 */
package com.altetix.sdk.net;

class ApiUrls {
    private static String baseUrl = "http://test.passport.example/api";
    public static final String smsCodeUrl = baseUrl + "/oauth2/sms_code";
    public static final String tokenUrl = baseUrl + "/oauth2/token";
    public static final String userInfoUrl = baseUrl + "/users/info";
    public static final String tokenUrlAlt = baseUrl + "/oauth2/token";
    public static final String passwordSmsCodeUrl = baseUrl + "/users/password/sms_code";
    public static final String passwordUrl = baseUrl + "/users/password";
    /**
     * Login, phone-code submit and quick login share this token path, as does tokenUrlAlt;
     * ApiRequests tells them apart by the message code it reports.
     */
    public static final String loginUrl = tokenUrl;
    public static final String mobileVerifySmsCodeUrl = baseUrl + "/users/mobile_verify/sms_code";
    public static final String mobileVerifyUrl = baseUrl + "/users/mobile_verify";
    public static final String bindMobileSmsCodeUrl = baseUrl + "/users/bind_mobile/sms_code";
    public static final String bindMobileUrl = baseUrl + "/users/bind_mobile";
    public static final String orderHistoryUrl = baseUrl + "/pay/order/history";
    public static final String quickLoginUrl = baseUrl + "/oauth2/token";
    public static final String orderUrl = baseUrl + "/pay/order";
    /**
     * Order submit and pay query share one address; submit posts JSON and query sends a GET.
     */
    public static final String orderQueryUrl = ApiUrls.orderUrl;
    public static final String ticketUrl = baseUrl + "/oauth2/ticket";

    public static void setTestMode(boolean testMode) {
        // true selects the plain-HTTP test base; false selects the HTTPS base.
        baseUrl = testMode ? "http://test.passport.example/api" : "https://passport.example/api";
    }
}
