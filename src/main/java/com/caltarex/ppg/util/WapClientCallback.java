/*
 * Receives a push's transmission status per push id and recipient.
 */
package com.caltarex.ppg.util;

public interface WapClientCallback {
    void pushTransmissionStatus(String pushId, int recipient, int status);
}
