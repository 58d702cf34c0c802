/*
 * Serves an HTML provisioning form and, once a request carries msisdn, terminal and userpin
 * parameters, sends the provisioning for the chosen terminal to that msisdn through ProvMngrBean.
 * init loads the templates, registers for configuration changes and creates the manager;
 * configEvent reloads the templates later. doRequest picks one of four outcomes: the form, or the
 * OK, NOK or not-supported page. Both sendForm and sendResponse fill the request's own response
 * and return 1003. The template fields are shared by all requests and are swapped whenever the
 * configuration is reloaded.
 */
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
 * This web proxylet handles the OTA provisionning of a mobile from a web
 * browser. It first responds to the http request with a html form asking for
 * the msisdn, the terminal and the user pin. When the form is sent again, the
 * proxylet uses the provided user pin as MAC key to send the provisioning
 * matching the chosen terminal to the msisdn.
 * 
 * @parameter String wwwotaprov.formTemplate The html form which asks for the
 *            msisdn, the terminal and the user pin. It must contain the tags
 *            NX_URL_PATH, NX_MSISDN_PREFIX and NX_TERMINAL.
 * @parameter String wwwotaprov.responseTemplateOK The document which will be
 *            displayed by the client when the provisioning has succeeded.
 * @parameter String wwwotaprov.responseTemplateNOK The document which will be
 *            displayed by the client when the provisioning has failed.
 * @parameter String wwwotaprov.responseTemplateNotSupported The document which
 *            will be displayed by the client if the terminal is not
 *            supported by any provisioning.
 */
public class WwwOtaProvisioningProxylet
    implements BufferedHttpRequestProxylet, ProxyletConfigListener {

    public WwwOtaProvisioningProxylet() {}

    /**
     * Parameters load first, so a bad form template fails init before the listener is registered
     * or the manager is built.
     */
    public void init(ProxyletConfig config) throws ProxyletException {
        ctx = config.getProxyletContext();
        loadParameters(config);
        config.registerProxyletConfigListener(this);
        try {
            // Any failure in the manager's constructor is wrapped in a ProxyletException and fails
            // init.
            provMngr = new ProvMngrBean();
        } catch (Exception e) {
            throw new ProxyletException(
                    "Can not initialize provisioning manager", e);
        }
    }

    public String getProxyletInfo() {
        return "Ota provisioning 1.0";
    }

    public void destroy() {}

    public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
        if (ctx.isDebugEnabled()) {
            ctx.debug(
                    "WwwOtaProvisioningProxylet: accept request?, msisdn="
                            + prolog.getRequest().getHeaders().getHeader("msisdn"));
            ctx.debug(
                    "WwwOtaProvisioningProxylet: accept request?, terminal="
                            + prolog.getRequest().getHeaders().getHeader("terminal"));
        }
        // Every request gets the same code 7; nothing in the prolog or headers changes it.
        return 7;
    }

    /**
     * All three parameters are required; the checks run in the order msisdn, terminal, userpin,
     * and the first missing one returns the form.
     */
    public int doRequest(HttpRequest request) {
        String terminal = request.getProlog().getParameter("terminal");
        String msisdn = request.getProlog().getParameter("msisdn");
        String pwd = request.getProlog().getParameter("userpin");
        // The try also covers sendForm, which declares Exception, so a failure while building the
        // form ends in a warning and the NOK page.
        try {
            if (msisdn == null) {
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WwwOtaProvisioningProxylet.doRequest: msisdn not provided in url parameters, returning a form");
                }
                return sendForm(request, provMngr);
            }
            if (terminal == null) {
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WwwOtaProvisioningProxylet.doRequest: terminal not provided in url parameters, returning a form");
                }
                return sendForm(request, provMngr);
            }
            if (pwd == null) {
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WwwOtaProvisioningProxylet.doRequest: password not provided in url parameters, returning a form");
                }
                return sendForm(request, provMngr);
            }
            if (ctx.isDebugEnabled()) {
                ctx.debug(
                        "WwwOtaProvisioningProxylet.doRequest: provisioning msisdn " + msisdn
                                + " for terminal " + terminal);
            }
            // Puts the number in international form: "123" becomes "+123", while "+123" stays as
            // it is.
            if (!msisdn.startsWith("+")) {
                msisdn = "+" + msisdn;
            }
            // The lookup is by description because the form's radio buttons submit descriptions as
            // their values; no match gives the not-supported page.
            ProvBean prov = provMngr.findProvisioningByDesc(terminal);
            if (prov != null) {
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WwwOtaProvisioningProxylet: starting prov for clid="
                                    + msisdn);
                }
                // The user pin becomes the MAC under USERPIN security, for example pin 1234 gives
                // "MAC=1234".
                String status = provMngr.send(prov, msisdn, "sec=USERPIN",
                        "MAC=" + pwd);
                if (ctx.isDebugEnabled()) {
                    ctx.debug(
                            "WwwOtaProvisioningProxylet: Ota provisioning done for clid "
                                    + msisdn + ", status=\n" + status);
                }
                // Success is judged only by this substring in the returned status text; any other
                // text gives NOK, and a null status throws inside the try and also ends in NOK.
                if (status.indexOf("Request accepted for processing") != -1) {
                    return sendResponse(request, responseOK);
                }
                return sendResponse(request, responseNOK);
            }
            return sendResponse(request, responseNotSupported);
        } catch (Exception e) {
            ctx.warn("failed to send provisioning for clid " + msisdn, e);
            return sendResponse(request, responseNOK);
        }
    }

    /**
     * A ProxyletException from loadParameters propagates to the caller and leaves the earlier
     * templates in place.
     */
    public void configEvent(ProxyletConfigEvent event)
            throws ProxyletException {
        loadParameters(event.getProxyletConfig());
    }

    /**
     * The form must contain all three tags because sendForm replaces each of them. All three are
     * checked on init and on every reload; a form without one leaves the previous one in use.
     */
    private void loadParameters(ProxyletConfig config)
            throws ProxyletException {
        String template = config.getStringParameter(CNF_FORM);
        if (template.indexOf(URL_PATH_TAG) == -1) {
            throw new ProxyletException(
                    "Invalid template form: tag " + URL_PATH_TAG + " is missing");
        }
        if (template.indexOf(MSISDN_PREFIX_TAG) == -1) {
            throw new ProxyletException(
                    "Invalid template form: tag " + MSISDN_PREFIX_TAG + " is missing");
        }
        if (template.indexOf(TERMINAL_TAG) == -1) {
            throw new ProxyletException(
                    "Invalid template form: tag " + TERMINAL_TAG + " is missing");
        }
        // The fields are assigned only after all three checks pass, so a rejected form also leaves
        // the three response templates unchanged.
        form = template;
        responseOK = config.getStringParameter(CNF_RESPONSE_OK);
        responseNOK = config.getStringParameter(CNF_RESPONSE_NOK);
        responseNotSupported = config.getStringParameter(CNF_RESPONSE_NOT_SUP);

    }

    /**
     * Writes the given content as a 200 text/html response.
     */
    private int sendResponse(HttpRequest request, String content) {
        HttpHeaders headers = request.getHeaders();
        String type = "text/plain";
        headers.getHeader("Accept");
        type = "text/html";
        HttpResponse response = request.getResponse();
        response.getProlog().setStatus(200);
        response.getHeaders().setHeader("Content-Type", type);
        response.getBody().setContent(content);
        return 1003;
    }

    /**
     * Each tag is filled once, in order: the escaped request path, the manager's msisdn prefix,
     * then a block of radio buttons built from the provisioning keys.
     */
    private int sendForm(HttpRequest request, ProvMngrBean provMngr)
            throws Exception {
        HttpResponse response = request.getResponse();
        response.getProlog().setStatus(200);
        response.getHeaders().setHeader("Content-Type", "text/html");
        // The path is escaped because it is copied into HTML markup.
        String out = replace(form, URL_PATH_TAG, escapeMarkup(request.getProlog().getURL().getPath()));
        out = replace(out, MSISDN_PREFIX_TAG, provMngr.getMsisdnPrefix());
        StringBuffer buf = new StringBuffer();
        String[] keys = provMngr.getProvisioningKeys();
        // One radio input per provisioning key, with the description as both value and label;
        // descriptions "A" and "B" give two buttons named terminal, and submitting sends
        // terminal=A or terminal=B back to doRequest.
        for (int i = 0; i < keys.length; i++) {
            String desc = provMngr.findProvisioning(keys[i]).getDesc();
            buf.append("\n<INPUT type=\"radio\" name=\"terminal\" value=\"" + desc + "\"> "
                    + desc + "<BR>\n");
        }
        out = replace(out, TERMINAL_TAG, buf.toString());
        response.getBody().setContent(out);
        if (ctx.isDebugEnabled()) {
            ctx.debug("WwwOtaProvisioningProxylet: sending form " + out);
        }
        return 1003;
    }

    /**
     * Replaces the five markup characters with entities, for example "/a<b" becomes "/a&lt;b"; a
     * null input returns null.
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
            default: res.append(c);
            }
        }
        return res.toString();
    }

    /**
     * Only the first occurrence is replaced, for example ("xTAGyTAG", "TAG", "1") gives "x1yTAG";
     * if the pattern is absent the result is null.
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

    /**
     * Placeholders that the form template must contain; loadParameters checks for each one and
     * sendForm replaces each one.
     */
    private String URL_PATH_TAG = "NX_URL_PATH";
    private String MSISDN_PREFIX_TAG = "NX_MSISDN_PREFIX";
    private String TERMINAL_TAG = "NX_TERMINAL";

    /**
     * Configuration keys read by loadParameters at init and on every reload.
     */
    private String CNF_FORM = "wwwotaprov.formTemplate";
    private String CNF_RESPONSE_OK = "wwwotaprov.responseTemplateOK";
    private String CNF_RESPONSE_NOK = "wwwotaprov.responseTemplateNOK";
    private String CNF_RESPONSE_NOT_SUP = "wwwotaprov.responseTemplateNotSupported";

    /**
     * Shared across requests; configEvent replaces the four template fields while the proxylet is
     * running.
     */
    private ProxyletContext ctx;
    private String responseOK;
    private String responseNOK;
    private String responseNotSupported;
    private String form;

    private ProvMngrBean provMngr;

}
