/*
 * Builds a new WapClientImpl on each call from the config's proxylet context, the monitored
 * proxylet and the status callback.
 */
package com.caltarex.ppg.util;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.mgmt.Monitorable;

public class WapClientFactory {
    /**
     * Returns a new instance of WapClient
     */
    public static WapClient newInstance(ProxyletConfig cfg,
            Monitorable proxylet, WapClientCallback callback) throws Exception {
        return new WapClientImpl(cfg.getProxyletContext(), proxylet, callback);
    }
}
