/*
 * Carries the message shown on the provisioning status page. startProvisioning fills it with a
 * started message, and getPageFile names the page that displays it.
 */
package com.caltarex.ppg.mgmt.servlet.otaprov;

import com.caltarex.mgmt.servlet.ResponseBean;

public class ProvStatusBean implements ResponseBean {

    public static final String PROV_STATUS_PAGE = "/jsp/push/otaprov/provstatus.jsp";

    private String status;

    public ProvStatusBean(String status) {
        this.status = status;
    }

    public String getPageFile() {
        return PROV_STATUS_PAGE;
    }

    /**
     * @return the status.
     */
    public String getStatus() {
        return this.status;
    }

}
