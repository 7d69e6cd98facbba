/*
 * Stand-in for the AppLovin MAX SDK's MaxAdapterError: the error a mediation adapter reports to MAX
 * when it cannot load.
 */
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(code=" + code + ", message=" + message + ")";
    }
}
