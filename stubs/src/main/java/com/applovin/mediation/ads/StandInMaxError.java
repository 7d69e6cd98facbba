/*
 * Part of the AppLovin MAX stand-in: the MaxError of a failed load ("No Fill") or show
 * ("Ad not ready").
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxError;

final class StandInMaxError implements MaxError {
    private final int code;
    private final String message;

    StandInMaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError(code=" + code + ", message=" + message + ")";
    }
}
