/*
 * Holds a recharge outcome for the listener: a success flag, plus the amount and order number kept
 * as strings exactly as set. It has bean accessors and no checks.
 */
package com.altetix.sdk.bean;

/**
 * Recharge outcome handed to IOnRechargeListener.
 */
public class RechargeResult {
    private boolean success;
    private String amount;
    private String order_number;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOrder_number() {
        return order_number;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }
}
