/*
 * Carries a PAP status code alongside the failure message and optional cause.
 */
package com.caltarex.ppg.util;

public class PushConverterException
        extends Exception {
    private int papStatus;

    public PushConverterException(String msg, int papStatus) {
        super(msg);
        this.papStatus = papStatus;
    }

    public PushConverterException(String msg, Throwable ex, int papStatus) {
        super(msg, ex);
        this.papStatus = papStatus;
    }

    /**
     * Cannot be called from outside and would leave papStatus at 0.
     */
    private PushConverterException() {
    }

    public int getPapStatus() {
        return papStatus;
    }
}
