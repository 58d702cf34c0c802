/*
 * Exposes a synchronized static hook for a delivered push ID; its body does nothing.
 */
package com.caltarex.ppg.main;

public class DeliveryNotifier {

    public static synchronized void messageDelivered(String pushId) {
    }
}
