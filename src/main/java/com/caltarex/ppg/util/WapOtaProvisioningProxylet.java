package com.caltarex.ppg.util;

import com.caltarex.ppg.mgmt.servlet.otaprov.ProvBean;
import com.caltarex.ppg.mgmt.servlet.otaprov.ProvMngrBean;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;

/**
 * This web proxylet handles the OTA provisioning of a Wap mobile. It first
 * responds to the http request which was made by the mobile with a wml form
 * asking for the user pin. When the form is sent again, the proxylet uses the
 * provided user pin as MAC key to send the provisioning matching the mobile
 * user agent to the client id.
 * 
 * @parameter String wapotaprov.formTemplate The wml form which will be
 *            displayed by the mobile to the client, to ask him for the user
 *            pin. It must contain the tag NX_URL_PATH.
 * @parameter String wapotaprov.responseTemplateOK The document which will be
 *            displayed by the client when the provisioning has succeeded.
 * @parameter String wapotaprov.responseTemplateNOK The document which will be
 *            displayed by the client when the provisioning has failed.
 * @parameter String wapotaprov.responseTemplateNotSupported The document which
 *            will be displayed by the client if his mobile/user agent is not
 *            supported by any provisioning.
 */
public class WapOtaProvisioningProxylet
    implements BufferedHttpRequestProxylet, ProxyletConfigListener {

    public WapOtaProvisioningProxylet() {}

    /**
     * The templates are loaded and checked before the config listener is registered. A form
     * without the URL tag therefore fails init first. A failure to build the provisioning manager
     * also aborts init.
     */
    public void init(ProxyletConfig config) throws ProxyletException {
        ctx = config.getProxyletContext();
        loadParameters(config);
        config.registerProxyletConfigListener(this);
        try {
            provMngr = new ProvMngrBean();
        } catch (Exception e) {
            throw new ProxyletException(
                    "Can not initialize provisioning manager", e);
        }
    }

    public String getProxyletInfo() {
        return "Ota provisionning 1.0";
    }

    public void destroy() {}

    /**
     * Every request is accepted. The debug output shows only whether userpin is present, masked as
     * "***", so the pin never reaches the log.
     */
    public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
        if (ctx.isDebugEnabled()) {
            ctx.debug("WapOtaProvisioningProxylet: accept request?, remote id="
                    + prolog.getSession().getRemoteId());
            ctx.debug("WapOtaProvisioningProxylet: accept request?, ua="
                    + headers.getHeader("User-Agent"));
            ctx.debug("WapOtaProvisioningProxylet: accept request?, userpin="
                    + (prolog.getURL().getParameterValue("userpin", false) != null ? "***" : "null"));
        }
        return 7;
    }

    /**
     * Without a client id or a User-Agent, the NOK page is returned. Without userpin, the WML form
     * is returned, which is the first step of the exchange. Once a pin is given, the provisioning
     * is chosen by User-Agent. If none matches, the not-supported page is sent.
     */
    public int doRequest(HttpRequest request) {
        HttpHeaders header = request.getHeaders();
        String ua = header.getHeader("User-Agent");
        String clid = request.getSession().getRemoteId();
        String mac = request.getProlog().getURL().getParameterValue("userpin",
                false);
        if (clid == null) {
            if (ctx.isDebugEnabled()) {
                ctx.debug(
                        "WapOtaProvisioningProxylet.doRequest: can not perform provisionning "
                                + "for user which clid is not known (ip addr="
                                + request.getSession().getRemoteAddr() + ")");
            }
            return sendResponse(request, wmlTemplateNOK);
        }
        if (ua == null) {
            if (ctx.isDebugEnabled()) {
                ctx.debug(
                        "WapOtaProvisioningProxylet.doRequest: can not perform provisionning "
                                + "for user " + clid
                                + " (user agent not provided in http request headers)");
            }
            return sendResponse(request, wmlTemplateNOK);
        }
        if (mac == null) {
            if (ctx.isDebugEnabled()) {
                ctx.debug(
                        "WapOtaProvisioningProxylet.doRequest: can not perform provisionning "
                                + "for user " + clid
                                + " (userpin not provided in url parameters)");
            }
            return sendForm(request);
        }
        try {
            ProvBean prov = provMngr.findProvisioningForUA(ua);
            if (prov != null) {
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WapOtaProvisioningProxylet: starting prov for clid="
                                    + clid);
                }
                // The user pin is sent as the MAC key. For example, pin 1234 gives "MAC=1234" with
                // "sec=USERPIN".
                String status = provMngr.send(prov, clid, "sec=USERPIN",
                        "MAC=" + mac);
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WapOtaProvisioningProxylet: Ota provisionning done for clid "
                                    + clid + ", status=\n" + status);
                }
                // Success depends only on this text being present in the returned status. Any
                // other status gives the NOK page.
                if (status.indexOf("Request accepted for processing") != -1) {
                    return sendResponse(request, wmlTemplateOK);
                }
                return sendResponse(request, wmlTemplateNOK);
            }
            return sendResponse(request, wmlTemplateNotSupported);
        } catch (Exception e) {
            ctx.warn("failed to send provisionning for clid " + clid, e);
            return sendResponse(request, wmlTemplateNOK);
        }
    }

    public void configEvent(ProxyletConfigEvent event)
            throws ProxyletException {
        loadParameters(event.getProxyletConfig());
    }

    private void loadParameters(ProxyletConfig config)
            throws ProxyletException {
        String form = config.getStringParameter(CNF_TEMPLATE_FORM);
        // The form must contain NX_URL_PATH because sendForm replaces it. The check runs on every
        // reload, not just at init, and a form without it leaves the previous one in use.
        if (form.indexOf(URL_PATH_TAG) == -1) {
            throw new ProxyletException(
                    "wml form template does not contains the tag " + URL_PATH_TAG);
        }
        wmlForm = form;
        wmlTemplateOK = config.getStringParameter(CNF_TEMPLATE_OK);
        wmlTemplateNOK = config.getStringParameter(CNF_TEMPLATE_NOK);
        wmlTemplateNotSupported = config.getStringParameter(CNF_TEMPLATE_NOT_SUPPORTED);

    }

    /**
     * Both response helpers answer 200 with WML content and return 1003.
     */
    private int sendResponse(HttpRequest request, String content) {
        String type = "text/vnd.wap.wml";
        HttpResponse response = request.getResponse();
        response.getProlog().setStatus(200);
        response.getHeaders().setHeader("Content-Type", type);
        response.getBody().setContent(content);
        return 1003;
    }

    private int sendForm(HttpRequest request) {
        // The request path is escaped before being put into the form, so markup characters in the
        // URL cannot change the page.
        String out = replace(wmlForm, URL_PATH_TAG,
                escapeMarkup(request.getProlog().getURL().getPath()));
        String type = "text/vnd.wap.wml";
        HttpResponse response = request.getResponse();
        response.getProlog().setStatus(200);
        response.getHeaders().setHeader("Content-Type", type);
        response.getBody().setContent(out);
        return 1003;
    }

    /**
     * Escapes the XML markup characters. '$' is doubled because WML reads '$' as a variable
     * reference and '$$' as a literal dollar. For example, "/a&b$" becomes "/a&amp;b$$". A null
     * input returns null.
     */
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer res = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': res.append("&amp;"); break;
            case '<': res.append("&lt;"); break;
            case '>': res.append("&gt;"); break;
            case '"': res.append("&quot;"); break;
            case '\'': res.append("&#39;"); break;
            case '$': res.append("$$"); break;
            default: res.append(c);
            }
        }
        return res.toString();
    }

    /**
     * Replaces only the first occurrence of the pattern and returns null when it is absent. For
     * example, "x NX_URL_PATH y" with "/p" gives "x /p y".
     */
    private String replace(String in, String pattern, String value) {
        int index = in.indexOf(pattern);
        if (index == -1) {
            return null;
        }
        StringBuffer res = new StringBuffer(in.substring(0, index));
        res.append(value);
        res.append(in.substring(index + pattern.length()));
        return res.toString();
    }

    private String CNF_TEMPLATE_FORM = "wapotaprov.formTemplate";
    private String CNF_TEMPLATE_OK = "wapotaprov.responseTemplateOK";
    private String CNF_TEMPLATE_NOK = "wapotaprov.responseTemplateNOK";
    private String CNF_TEMPLATE_NOT_SUPPORTED = "wapotaprov.responseTemplateNotSupported";

    private String URL_PATH_TAG = "NX_URL_PATH";

    private ProxyletContext ctx;
    private String wmlForm;
    private String wmlTemplateOK;
    private String wmlTemplateNOK;
    private String wmlTemplateNotSupported;
    
    private ProvMngrBean provMngr;
}
