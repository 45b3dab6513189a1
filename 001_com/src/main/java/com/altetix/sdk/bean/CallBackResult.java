package com.altetix.sdk.bean;

/**
 * Result handed to ICallBackListener and ICodeCallBackListener: success, a message and, for the
 * network replies, the reply body or the error.
 */
public class CallBackResult {
    private boolean success;
    private String msg;
    private Object object;

    public CallBackResult() {
    }

    public CallBackResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
