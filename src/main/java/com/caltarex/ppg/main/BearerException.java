package com.caltarex.ppg.main;

/**
 * Raised when no bearer can be chosen for a push. The log text goes to the PPG traces, the
 * message to the push initiator.
 */
public class BearerException extends Exception {

    private String log;

    public BearerException(String log, String message) {
        super(message);
        this.log = log;
    }

    public String getLog() {
        return log;
    }

}
