package cn.com.norverio.ppg.pxlets.auth;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.Initiator;
import com.caltarex.ppg.main.PPGProxylet;
import com.caltarex.ppg.main.PushCounter;
import com.caltarex.ppg.main.PushHandler;
import com.caltarex.ppg.main.PushRequest;
import com.caltarex.ppg.pap.PAPException;
import com.caltarex.ppg.pap.PAPParser;
import com.caltarex.ppg.pap.beans.PAPBadMsg;
import com.caltarex.ppg.pap.beans.PAPBadMsg20;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.ppg.pap.beans.PAPRespResult;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.dns.DNSClient;
import com.caltarex.proxylet.dns.DNSClientFactory;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpUtils;

import java.io.UnsupportedEncodingException;

/**
 * Capabilities & Features:
 * <ul>
 * <li>Multiple authentication modes, specified by the "piauth.method" pxlet property:
 * <ul>
 * <li>authentication by IP: a correspondance is made between the IP of the sender and a PI entry in the configuration.
 * After that, the PI level information (status, secure connection, max throughput) is checked.</li>
 * <li>authentication by Accounts: HTTP Basic authentication is requested by the PPG, and the information provided by
 * the PI is checked.</li>
 * </ul>
 * <li>Push Reponses generation.</li>
 * </ul>
 * 
 * Known limitations:
 * <ul>
 * <li>Reverse lookups are performed by this pxlet, and not by the PPG.</li>
 * </ul>
 * 
 */
public class PiAuthProxylet
    implements BufferedHttpRequestProxylet, ProxyletConfigListener
{
    protected final static String AUTH_MOTHED_PROPERTY = "piauth.method";
    protected final static String AUTH_MOTHED_IP = "IP";
    protected final static String AUTH_MOTHED_WWW_AUTH = "WWW-Authenticate";
    protected final static String WWW_AUTH_RESP = "Authorization";
    protected final static String BASIC_SCHEME = "Basic";
    protected static final String HTTP_ELEMENT_CHARSET = "US-ASCII";

    String ppgAddress;
    String ppgName;
    String method;
    int limit;

    PiCache cache = new PiCache();

    private PAPParser parser = new PAPParser();

    private ProxyletContext ctx = null;
    private DNSClient dnsClient = DNSClientFactory.newDNSClient();

    private String className = "PiAuthProxylet";
    private PushCounter pushCounter;

    public void init(ProxyletConfig cfg) throws ProxyletException
    {
        ctx = cfg.getProxyletContext();
        pushCounter = PushHandler.getPushCounter(cfg);
        // Initial values are read here, before the cache starts. Later changes arrive through the
        // listener registered below.
        configEvent(cfg);
        cache.start();
        cfg.registerProxyletConfigListener(this);

        // This runs after configEvent, so debug lines written during the first configEvent carry
        // the default "PiAuthProxylet" prefix. For example,
        // "cn.com.norverio.ppg.pxlets.auth.PiAuthProxylet" becomes "PiAuthProxylet", and a subclass
        // gets its own simple name.
        className = this.getClass().getName();
        int lastDot = className.lastIndexOf('.');

        className = (lastDot < 0) ? className : className.substring(lastDot + 1, className.length());
    }

    public int accept(HttpRequestProlog prolog, HttpHeaders hdr)
    {
        // When this internal header is 0 or 1, it decides alone. When it is absent (default -1) or
        // holds any other value, the decision falls through to the Content-Type check below.
        int ppgInternalHeaderIsPap = hdr.getIntHeader("PPG_INTERNAL_HEADER_IS_PAP", -1);
        switch (ppgInternalHeaderIsPap)
        {
            // These early returns skip the debug logging of the content type below.
            case 0:
                return 0;
            case 1:
                return 7;
        }
        if (ctx.isDebugEnabled())
        {
            ctx.debug("PPG: accept request? Content-Type : " + hdr.getContentType());
        }
        String ct = hdr.getContentType();
        // This is a substring match, so a value with parameters such as "application/xml;
        // charset=utf-8" still matches. The match is case-sensitive.
        if (ct != null && (ct.indexOf("application/xml") != -1 || ct.indexOf("multipart/related") != -1))
        {
            return 7;
        }

        if (ctx.isDebugEnabled())
        {
            ctx.debug("Ignoring query, not a pap message");
        }
        return 0;
    }

    public int doRequest(HttpRequest req) throws ProxyletException
    {
        // Every branch below overwrites this value.
        int status = 10001;
        // The proxy-wide limit is checked before any authentication, so it applies whatever method
        // is configured.
        if (cache.isMaxThroughputExceeded(this.limit, pushCounter))
        {
            this.pxletWarn("PI Auth: Push Proxy throughput exceeded");
            HttpResponse res = req.getResponse();
            PAPPushResp papResp = preparePAPResp(req);
            // preparePAPResp returns null after it has already written its own error response (a
            // 500 or a bad-message response). In that case no push response is added, and the
            // status is still 1003.
            if (papResp != null)
            {
                pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                        "Push Proxy throughput exceeded");
            }
            status = 1003;
        }

        else if (method.equals(AUTH_MOTHED_IP))
        {
            status = authByIP(req);
        }

        else if (method.equals(AUTH_MOTHED_WWW_AUTH))
        {
            status = authByAccount(req);
        }

        else
        {
            cache.isMaxThroughputExceeded(null);
            // No known method: the push cannot be authenticated, so it is refused.
            this.pxletWarn("PI Auth: unknown " + AUTH_MOTHED_PROPERTY + " '" + method + "' - push refused");
            PAPPushResp papResp = preparePAPResp(req);
            if (papResp != null)
            {
                pushResponse(req.getResponse(), papResp, DTDUtils.FORBIDDEN,
                        "Unauthorized Push Initiator");
            }
            status = 1003;
        }

        return status;
    }

    public void destroy()
    {
    }

    public String getProxyletInfo()
    {
        return this.getClass().toString();
    }

    public void configEvent(ProxyletConfigEvent cfgevent) throws ProxyletException
    {
        ProxyletConfig cfg = cfgevent.getProxyletConfig();
        configEvent(cfg);
    }

    public void configEvent(ProxyletConfig cfg) throws ProxyletException
    {
        ctx = cfg.getProxyletContext();
        try
        {
            ppgAddress = cfg.getStringParameter("Push.PPGAddress", "");
            pxletDebug("Push.PPGAddress = " + ppgAddress);
            ppgName = cfg.getStringParameter("Push.PPGName", "");
            pxletDebug("Push.PPGName = " + ppgName);
            // The value is trimmed so stray whitespace in the property still selects a mode. The
            // empty default, or any value other than "IP" or "WWW-Authenticate" in exact case,
            // reaches the last branch of doRequest, which refuses every push.
            method = cfg.getStringParameter(AUTH_MOTHED_PROPERTY, "").trim();
            pxletDebug(AUTH_MOTHED_PROPERTY + " = " + method);
            limit = cfg.getIntParameter("Push.MaxTransactions", 0);
            pxletDebug("Push.MaxTransactions = " + limit);
        }
        catch (Exception e)
        {
            // A failure part way through leaves the earlier fields with their new values and the
            // later ones with their previous values. The exception is only logged, never rethrown.
            this.pxletWarn("properties refresh - " + e.toString());
        }
    }

    void pxletDebug(String str)
    {
        if (ctx.isDebugEnabled())
        {
            ctx.debug(className + " [Debug] " + str);
        }
    }

    void pxletWarn(String str)
    {
        if (ctx.isWarnEnabled())
        {
            ctx.warn(className + " [Warn] " + str);
        }
    }

    void pxletInfo(String str)
    {
        if (ctx.isLogEnabled())
        {
            ctx.log(className + " [Info] " + str);
        }
    }

    /**
     * Authentication by Account:
     * <ul>
     * <li>If no Authorization header present, client is challenged (HTTP 401)</li>
     * <li>IF present but not Basic, client gets HTTP 403</li>
     * <li>Basic authentication is performed on the username:password pair</li>
     * <li>Status of the client is checked:
     * <ul>
     * <li>If disabled, a PAP response with error code 3 is generated</li>
     * <li>If secure = true, the request must arrive over a secured connection, or a PAP
     * response with error code 3 is generated</li>
     * </ul>
     * </ul>
     */
    int authByAccount(HttpRequest req)
    {
        // Take the Authorization header
        HttpHeaders hdr = req.getHeaders();
        String wwwAuth = hdr.getHeader(WWW_AUTH_RESP);
        // If null or empty, drop it right away and challenge the client
        if (wwwAuth == null || wwwAuth.equals("")) { this.pxletWarn("PI Auth: HTTP basic authentication required in PAP/HTTP - challenge"); HttpResponse res = req.getResponse(); res.getHeaders().setHeader("Www-Authenticate", "Basic realm=\"" + ppgName + "\""); res.getProlog().setStatus(401); res.getProlog().setReason(HttpUtils.getHttpReason(401)); return 1004; }
        // Trimming keeps leading whitespace from hiding the scheme. The check below is
        // case-sensitive, so "basic" in lower case gets a 403.
        wwwAuth = wwwAuth.trim();
        // The scheme (Basic) and the Base64 encoded username:password pair
        // (separated by a space) are checked
        if (!wwwAuth.startsWith(BASIC_SCHEME)) { this.pxletWarn("PI Auth: Forbidden - only basic authentication accepted - " + wwwAuth); return sendError(req, 403); }
        // This skips "Basic" plus exactly one separator character, so "Basic dXNlcjpwdw==" yields
        // "dXNlcjpwdw==". Any extra spaces between the scheme and the token stay in the Base64
        // text.
        String b64pair = wwwAuth.substring(BASIC_SCHEME.length() + 1);
        // The pair is Base64 decoded and separated in username and password
        // First the b64 part is decoded to a byte array
        byte[] pairBarray = null;
        String pair = "";
        try
        {
            // US-ASCII is a charset every Java platform must support, so the catch below is not
            // reached in practice.
            pairBarray = Base64.decodeBase64(b64pair.getBytes(HTTP_ELEMENT_CHARSET));
            pair = new String(pairBarray, HTTP_ELEMENT_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            this.pxletWarn("PI Auth: Unsupported encoding: " + HTTP_ELEMENT_CHARSET + ". System default encoding used");
            pair = new String(pairBarray);
        }

        // Now that the pair in String, the username and password can be
        // extracted
        int colon = pair.indexOf(':');
        if (colon < 0) { this.pxletWarn("PI Auth: Forbidden - Wrong username:password pair - " + pair); return sendError(req, 403); }
        // The pair is split at the first colon only, so a password may itself contain colons:
        // "u:p:q" gives username "u" and password "p:q".
        String username = pair.substring(0, colon);
        String password = pair.substring(colon + 1);
        this.pxletDebug("PI Auth: Username = " + username);

        Initiator initiator = cache.getInitiatorByAccount(username);

        // If no initiator has been found for the given username, send a bad
        // auth error
        if (initiator == null || (!initiator.getPassword().equals(password))) {
        // An unknown username and a wrong password get the same 403, so the reply does not tell
        // the client which of the two failed.
        this.pxletWarn("PI Auth: Forbidden - password authentication failure");
        return sendError(req, 403); }
        this.pxletDebug("PI Auth: PI found by username"); 
        
        // If the initiator is found but not enabled, send a restricted service error
        if (!initiator.getEnabled()) {
        this.pxletWarn("PI Auth: Forbidden - Initiator is disabled - " + initiator.getName());
        HttpResponse res = req.getResponse();
        PAPPushResp papResp = preparePAPResp(req);
        if (papResp != null)
        {
            pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                    "Initiator is disabled");
        }
        return 1003; }
        
        // If the initiator is found and should use secure connection, but isn't, send a restricted service error
        if (initiator.getAuthenticated() && !isHttps(req)) {
        this.pxletWarn("PI Auth: Non secure connection - Push Initiator requires secure connection: " + initiator.getName());
        HttpResponse res = req.getResponse();
        PAPPushResp papResp = preparePAPResp(req);
        if (papResp != null)
        {
            pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                    "Push Initiator requires secure connection");
        }
        return 1003; }
        
        // Per-initiator throughput is checked only after the account, enabled and
        // secure-connection checks have all passed.
        if (cache.isMaxThroughputExceeded(initiator))
        {
            this.pxletWarn("PI Auth: Push Initiator '" + initiator.getName() + "' throughput exceeded");
            HttpResponse res = req.getResponse();
            PAPPushResp papResp = preparePAPResp(req);
            if (papResp != null)
            {
                pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                        "Push Initiator throughput exceeded");
            }
            return 1003;
        }
        this.pxletDebug("Successfully authenticated");
        return 10001;
    }

    /**
     * Authentication by IP:
     * <ul>
     * <li>If no IP can be found, or the IP doesn't have a PI entry:
     * <ul>
     * <li>Reverse lookup is performed</li>
     * <li>If the reverse lookup returns no known entry, a PAP response with error code 3 is generated</li>
     * <li>If an entry is found in the configuration, status checks are delayed until the next part</li>
     * </ul>
     * </li>
     * <li>Status of the client is checked:
     * <ul>
     * <li>If disabled, a PAP response with error code 3 is generated</li>
     * <li>If secure is true, the request must arrive over a secured connection, or a PAP
     * response with error code 3 is generated</li>
     * </ul>
     * <li>On success, the request is passed on untouched</li>
     * </ul>
     */
    int authByIP(HttpRequest req)
    {
        HttpResponse res = req.getResponse();
        // First take the sender's address
        String addr = req.getRemoteHost();

        this.pxletDebug("PI Auth: Looking up Push Initiator by address " + addr);

        // Then search the cache for corresponding PI
        Initiator initiator = cache.getInitiatorByAddress(addr);

        // In case no initiator is found with the regular address, try to resolve
        // it
        if (initiator == null)
        {
            this.pxletDebug("PI Auth: Initiator not found, resolving address " + addr);
            String[] names = dnsClient.getHostByAddr(addr);

            if (names != null)
            {
                // For each name returned by the DNS server
                for (int i = 0; i < names.length; i++)
                {
                    if (names[i] == null)
                    {
                        continue;
                    }

                    // Check if this initiator in defined
                    Initiator init = cache.getInitiatorByAddress(names[i]);

                    // If it is
                    if (init != null)
                    {
                        // Every returned name is tried with no early exit. When several names
                        // match, the last matching one wins, and its name replaces addr in the log
                        // lines below.
                        initiator = init;
                        addr = names[i];
                    }
                }
            }

            // Even after dns resolution, no initiator has been found: drop the
            // message
            if (initiator == null)
            {
                this.pxletWarn("PI Auth: Push Message from unauthorized initiator: " + addr);

                PAPPushResp papResp = preparePAPResp(req);
                if (papResp != null)
                {
                    pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                            "Unauthorized Push Initiator");
                }

                return 1003;
            }
        }

        this.pxletDebug("PI Auth: Initiator found. Checking if enabled");

        // If the initiator is found but not enabled, drop the message
        if (!initiator.getEnabled())
        {
            this.pxletWarn("PI Auth: Push Message from disabled initiator: " + addr);

            PAPPushResp papResp = preparePAPResp(req);
            if (papResp != null)
            {
                pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                        "Disabled Push Initiator");
            }

            return 1003;
        }

        this.pxletDebug("PI Auth: Checking if initiator needs authentication");

        // If the initiator is found but needs secure connection and the
        // connection is not secure, drop the message
        if (initiator.getAuthenticated() && !isHttps(req))
        {
            this.pxletWarn("PI Auth: Push Message from non authenticated initiator: " + addr);

            PAPPushResp papResp = preparePAPResp(req);
            if (papResp != null)
            {
                pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                        "Push Initiator requires secure connection");
            }

            return 1003;
        }

        if (cache.isMaxThroughputExceeded(initiator))
        {
            this.pxletWarn("PI Auth: Push Initiator '" + addr + "' throughput exceeded");
            PAPPushResp papResp = preparePAPResp(req);
            if (papResp != null)
            {
                pushResponse(res, papResp, DTDUtils.FORBIDDEN,
                        "Push Initiator throughput exceeded");
            }
            return 1003;
        }

        return 10001;
    }

    //
    // Push Reponses generation
    //

    /**
     * Sends a push response to the initiator
     */
    void pushResponse(HttpResponse res, PAPPushResp papResp, int error_code, String error_desc)
    {
        papResp.set("reply-time", DTDUtils.getTimestamp());
        // This relies on the "response-result" bean that preparePAPResp always sets.
        PAPBean pb = papResp.getBean("response-result");
        pb.set("code", DTDUtils.getErrorString(error_code));
        // A null description falls back to the standard text for error_code. The PAP error travels
        // in the body, so the HTTP status is always 200.
        pb.set("desc", (error_desc != null) ? error_desc : DTDUtils.getErrorDescription(error_code));

        // Build the bean's xml representation
        StringBuffer bf = new StringBuffer();
        papResp.getXML(bf);

        pxletDebug("PI Auth: Sending Push Response to initiator" + //
                bf.toString());

        // And send it
        PPGProxylet.buildHttpResponse(res, 200, //
                "application/xml", bf.toString());
    }

    /**
     * Take an http request, reads its body and sets its parts into the given
     * PushRequest if it contains valid content type and a bloc of data.
     */
    private boolean handleMultipart(HttpRequest request, PushRequest pReq)
    {
        try
        {
            pxletDebug("PI Auth: parsing pap message: " + request.toString());
            Multipart multipart = new Multipart(request.getHeaders().getHeader("content-type"), request.getBody()
                    .getContent());
            if (multipart.getPartsSize() == 0)
            {
                pxletDebug("no parts found in message");
                return false;
            }
            Multipart.Part part = multipart.getPart(0);
            if (part.getContentType() == null || !part.getContentType().startsWith("application/xml"))
            {
                pxletWarn("PI Auth: Rejected invalid multipart content type: " + part.getContentType());
                return false;
            }

            pReq.setParts(multipart);
        }
        catch (Exception e)
        {
            pxletWarn("PI Auth: Exception parsing multipart message - " + e);
            return false;
        }

        return true;
    }

    private int sendError(HttpRequest req, int code)
    {
        return sendError(req, code, null);
    }

    private int sendError(HttpRequest req, int code, String reason)
    {
        // The body is cleared first so no earlier content goes out with the error status. A null
        // reason gives the standard reason phrase for the code.
        req.getResponse().getBody().clearContent();
        req.getResponse().getProlog().setStatus(code);
        if (reason == null)
            req.getResponse().getProlog().setReason(HttpUtils.getHttpReason(code));
        else
            req.getResponse().getProlog().setReason(reason);
        return 1004;
    }

    private boolean isHttps(HttpRequest req)
    {
        // extract the header name to mark as https
        String headername = GWUtils.getProtocolHeaderName();
        // if ppg running in https mode,
        // PxletProcessor has added a header with the same name
        String proto = req.getHeaders().getHeader(headername);
        // Secure-connection detection depends on a header added upstream under the name GWUtils
        // supplies. The comparison ignores case, and a missing header counts as plain HTTP.
        return (proto != null && proto.equalsIgnoreCase("https"));
    }

    void badMessageResponse(HttpResponse res, byte[] requestData, int version, int error_code, String error_desc)
    {
        // Build the bean to send in http response
        PAPBean resp;

        // Create a DTD 2.0 response
        if (version == PAPParser.PAP_2_0)
        {
            // PAP 2.0 is the only version given the 2.0 bean. Every other value, including unknown
            // ones, gets the 1.0 bean, which carries the fragment but no code or description.
            PAPBadMsg20 bean = new PAPBadMsg20();
            bean.setVersion(PAPParser.PAP_2_0);
            bean.set("code", DTDUtils.getErrorString(error_code));
            bean.set("desc", error_desc);
            bean.set("bad-message-fragment", xmlCompat(requestData));
            resp = bean;
        }
        // Create a DTD 1.0 response
        else
        {
            PAPBadMsg bean = new PAPBadMsg();
            bean.setVersion(PAPParser.PAP_1_0);
            bean.set("bad-message-fragment", xmlCompat(requestData));
            resp = bean;
        }

        // Build the http response
        StringBuffer buffer = new StringBuffer();
        resp.getXML(buffer);

        pxletDebug("PI Auth: Sending Bad Message Response to initiator" + //
                buffer.toString());

        // And send it
        PPGProxylet.buildHttpResponse(res, 200, //
                "application/xml", buffer.toString());
    }

    /**
     * This rewrites the caller's array in place, so the PushRequest part that supplied requestData
     * is changed too. The String is built with the platform default charset.
     */
    private String xmlCompat(byte[] data)
    {
        // replace double quotes by single quotes
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == '"')
            {
                data[i] = '\'';
            }
        }
        return new String(data);
    }

    /**
     * Generate the corresponding Push Response.
     * <ul>
     * <li>Fill push-id from the request's PAP message</li>
     * <li>Fill PPG name and address</li>
     * <li>If the request's PAP message can not be parsed, a bad message response
     * is generated</li>
     * </ul>
     */
    PAPPushResp preparePAPResp(HttpRequest req)
    {
        HttpResponse res = req.getResponse();

        PushRequest pReq = new PushRequest();

        pxletDebug("PI Auth: setting remote host - " + req.getRemoteHost());
        pReq.setInitiatorAddress(req.getRemoteHost());
        // The secure flag is taken from the same header check used by the authentication methods.
        pReq.setAuthenticated(isHttps(req));

        // The request comes in a multipart/related mime Envelop
        if (req.getHeaders().getContentType() != null && req.getHeaders().getContentType().startsWith("multipart/related"))
        {
            // Only the first part is inspected, and it must be application/xml for the request to
            // be parsed.
            if (!handleMultipart(req, pReq))
            {
                sendError(req, 500);
                return null;
            }
        }
        // The request comes in a generic HTTP body (not mime)
        else
        {
            pxletDebug("PI Auth: Parsing normal http request");
            String ct = req.getHeaders().getContentType();

            // Reject the request if it is not a Push message
            if (ct == null || !ct.startsWith("application/xml"))
            {
                pxletWarn("PI Auth: Push request rejected: Improper content type "
                        + req.getHeaders().getContentType());
                sendError(req, 500);
                return null;
            }

            // Then set this part into the PushRequest bean
            Multipart multipart = new Multipart();
            Multipart.Part part = new Multipart.Part();
            // A plain body is wrapped as a single part so the code below reads part 0 the same way
            // for both content types.
            part.setData(req.getBody().getContent(), 0, req.getBody().getContent().length, false);
            multipart.addPart(part);
            pReq.setParts(multipart);
        }

        // Retrieve the PAP datas
        byte[] requestData = pReq.getPart(0).getData();
        PAPBean papMessage = null;

        // Then try to parse them
        try
        {
            papMessage = parser.parse(requestData, 0, requestData.length);
        }
        catch (PAPException e)
        {
            // Parse error: send a bad message response
            this.pxletWarn("PI Auth: PAP message decode error (" + e.toString() + ") -" + e);
            // A parse failure is answered with a bad-message response in the version the parser
            // reports. Returning null tells the caller that a response is already written.
            badMessageResponse(res, requestData, e.getVersion(),
                    (e.getCode() == PAPException.UNSUP_PAP_VERSION ? DTDUtils.VERSION_UNSUP
                            : DTDUtils.BAD_REQUEST), e.toString());

            // And drop the request
            return null;
        }

        // Build the push response from the parsed message
        PAPPushResp resp = new PAPPushResp();
        // The response copies the request's PAP version, so the reply uses the same DTD version as
        // the push.
        resp.setVersion(papMessage.getVersion());
        resp.set("push-id", papMessage.getString("push-id"));
        resp.set("sender-address", ppgAddress);
        resp.set("sender-name", ppgName);

        // Build the body of PAP response :
        // - the "response-result" part
        PAPRespResult respResult = new PAPRespResult();
        respResult.setVersion(papMessage.getVersion());
        resp.set("response-result", respResult);

        return resp;
    }
}
