/*
 * Decides whether an incoming push request may go ahead. authInitiator runs its checks in a fixed
 * order: global flow control, initiator lookup by source IP and Basic credentials, the enabled
 * flag, the HTTPS requirement, per-initiator throughput, optional per-source throughput, part
 * content types, then forwarding. On the first failure it sends a FORBIDDEN PAP push response
 * through the handler and returns false. Settings are loaded once in the constructor and then
 * updated through configEvent when the handler's configuration changes, and the PiCache supplies
 * initiators and throughput state.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.GWUtils;

import cn.com.norverio.ppg.pxlets.auth.Base64;
import cn.com.norverio.ppg.pxlets.auth.PiCache;
import cn.com.norverio.wapgw.flow.FlowController;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.Initiator;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.ppg.pap.beans.PAPRespResult;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.UnsupportedEncodingException;

class PushAuthorizer implements ProxyletConfigListener
{
  
  /*@
  @name = push.isAnonymousEnabled
  @descr = Determines whether anonymous push initiators are accepted.
  @default = true
 */
 protected final static String PROPERTY_IS_ANONYMOUS_ENABLED = "push.isAnonymousEnabled";
 
 /**
  * Key of the switch for the throughput check on the PAP source-reference; it is read with a
  * default of false.
  */
 public static String PARAM_PPG_SPFLOW_LIMIT = "flowControl.ppgSPFlowLimit";
 
 /**
  * The request header carrying the credentials.
  */
 protected final static String WWW_AUTH_RESP = "Authorization";

 /**
  * The username:password scheme string.
  */
 protected final static String BASIC_SCHEME = "Basic";

 /**
  * US-ASCII. HTTP header fields should be encoded in US-ASCII.
  */
 protected final static String HTTP_ELEMENT_CHARSET = "US-ASCII";
 
 private PushHandler handler;
 
 /**
  * Written only in configEvent; the constructor's first call gives it the configured value, or
  * true when none is set.
  */
 private boolean isAnonymousEnabled;
 
 private boolean isPpgSPFlowLimitEnabled = false;
 
 private PiCache cache = new PiCache();
 
 private FlowController flowController;
  
  PushAuthorizer(PushHandler handler) throws ProxyletException 
  {
    this.handler = handler;
    // The flow controller is created and initialized before configEvent runs, because the interval
    // branches there read their values from it rather than from the config.
    flowController = new FlowController(true, handler.getPPG());
    flowController.init(handler.getConfig());
    // Passing all four parameter names as changed loads every setting once. The listener is
    // registered only afterwards, so later changes arrive through configEvent(event).
    configEvent(handler.getConfig(), new String[]
                                                {
                                                  PROPERTY_IS_ANONYMOUS_ENABLED,
                                                  PARAM_PPG_SPFLOW_LIMIT,
                                                  FlowController.PARAM_ENQUIRY_INTERVAL,
                                                  FlowController.PARAM_REPORT_INTERVAL  
                                                    
                                                });
    handler.getConfig().registerProxyletConfigListener(this);
    cache.start();
  }
  
 /**
  * See config parameter JavaDoc above.
  * 
  * @param event the Proxylet config event.
  * @throws ProxyletException on error.
  */
  public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
    configEvent(event.getProxyletConfig(), event.getChangedParameters());
  }

  void configEvent(ProxyletConfig config, String[] changedParameters) throws ProxyletException
  {
    // Only the names in changedParameters are handled, and unknown names are ignored; the two
    // interval settings are copied from the flow controller into the cache.
    for (int i = 0; i < changedParameters.length; i++) {
      String changedParameter = changedParameters[i];
      if (PROPERTY_IS_ANONYMOUS_ENABLED.equals(changedParameter)) {
        isAnonymousEnabled = config.getBooleanParameter(PROPERTY_IS_ANONYMOUS_ENABLED, true);
        if (this.handler.doDebug ()) {
          this.handler.debug ("isAnonymousEnabled = " + isAnonymousEnabled);
        }
      }
      else if(FlowController.PARAM_REPORT_INTERVAL.equals(changedParameter))
      {
        cache.setReportInterval( flowController.getReportInterval() );
      }
      else if(FlowController.PARAM_ENQUIRY_INTERVAL.equals(changedParameter))
      {
        cache.setEnqueryInterval( flowController.getEnquiryInterval() );
      }
      else if(PARAM_PPG_SPFLOW_LIMIT.equals(changedParameter))
      {
        isPpgSPFlowLimitEnabled = config.getBooleanParameter(PARAM_PPG_SPFLOW_LIMIT, false);
      }
    }
  }  
  
  public boolean authInitiator(HttpResponse resp, PushRequest request, PAPBean bean)
  {
    HttpRequest req = resp.getRequest();
    // The global check runs before the initiator lookup, so an overloaded gateway rejects even
    // unknown senders with a throughput message.
    if(!authGlobleFlow(handler.getCounter()))
    {
      if(handler.doLog())
      {
        handler.log("PI Auth: Push Proxy throughput exceeded");
      }
      this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN,
          "Push Proxy throughput exceeded");
      return false;
    }
    
    Initiator initiator = findInitiator(req, resp, request, bean);
    // findInitiator has already sent the FORBIDDEN response when it returns null, so this branch
    // only returns.
    if (null == initiator)
    {
      return false;
    }
    if (handler.doDebug())
    {
      handler.debug("Found initiator. " + initiator);
    }
    
    // Save the found initiator
    request.setInitiator(initiator);

    // The initiator is attached to the request before the remaining checks, so a request rejected
    // below still carries it.
    if (!initiator.getEnabled())
    {
      handler.warn("PI Auth: Push Message from disabled initiator: " + initiator.getName());
      this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN,
          "Disabled Push Initiator");
      return false;
    }

    /*
     * Check whether the initiator needs authentication
     */
    handler.debug("PI Auth: Checking if initiator needs authentication");
    // Initiators flagged as authenticated must arrive with the protocol header set to https in any
    // case; others may use plain HTTP.
    if (initiator.getAuthenticated() && !isHttps(req))
    {
      handler.warn("PI Auth: Push Message from non authenticated initiator: " + initiator.getName());
      this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN,
          "Push Initiator requires secure connection");
      return false;
    }
    
    /*
     * Check throughput control
     */
   if (cache.isMaxThroughputExceeded(initiator)) {
      if (handler.doLog()) {
        handler.log("PI Auth: Push Initiator '" + initiator.getName() + "' throughput exceeded");
      }
      this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN,
          "Push Initiator throughput exceeded");
      return false;
    }
   
   if(isPpgSPFlowLimitEnabled)
   {
     // source-reference names an account. The extra check runs only when it is present and differs
     // from the initiator's own account, and an account the cache does not know gets a warning and
     // is let through.
     String spName = (String) bean.get("source-reference");
     if(spName != null 
         && ! spName.equals(initiator.getAccount()))
     {
       Initiator spobj = cache.getInitiatorByAccount(spName);
       if( spobj == null )
       {
         handler.warn("PI Auth: Push Initiator source'"+ spName +"' has no  performace id!");
         // unknown account: the push is not rejected
       }
       else if (cache.isMaxThroughputExceeded(spobj)) {
         if (handler.doLog()) {
           handler.log("PI Auth: Push Initiator source'" + spobj.getName() + "' throughput exceeded");
         }
         this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN,
             "SP throughput exceeded");
         return false;
       }
     }
   }

    /*
     * Ensure that the content-type of all request parts is allowed
     */
    if (!authContentType(initiator, req, resp, request, bean))        
    {
      return false;
    }
    
    /*
     * Check whether the client should have been forwarded.
     */
    if (initiator.isForwardedRequired())
    {
      // Any initiator that requires forwarding is rejected here, once every earlier check has
      // passed.
      this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN, "You must be forwarded by " + initiator.getForwardedGateway());
      return false;
    }

    return true;
  }
  
  
  /*
   * Find the PI based upon the source ip and the authorization header.
   */
  Initiator findInitiator(HttpRequest req, HttpResponse resp, PushRequest request, PAPBean bean)
  {
    String ip = req.getRemoteAddr();

    // A missing, empty, non-Basic or colon-less Authorization header yields null, and the lookup
    // then runs with a null user and password instead of rejecting the request.
    String[] userPass = decodeBasicAuthorization(req, resp, request, bean);

    String user = null;
    String password = null;

    if (null != userPass)
    {
      user = userPass[0];
      password = userPass[1];
    }

    Initiator initiator = cache.findFirstAuthorizedInitiator(ip, user, password);

    if (null == initiator)
    {
      /*
       * Anonymous initiator
       */
      if (!isAnonymousEnabled)
      {
        handler.warn("PI Auth: Forbidden - password authentication failure");
        this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN,
            "IP and Basic authentication failure");
        return null;
      }
      else
      {
        // With anonymous push enabled, an unmatched sender becomes a new initiator named
        // "anonymous" with its IP, so authInitiator still applies the remaining checks to it.
        initiator = new Initiator("anonymous");
        initiator.setAddress(ip);
        cache.isMaxThroughputExceeded(null);
      }
    }
    return initiator;
  }

  /*
   * Checks if one of the part of the request has a forbidden content type.
   */
  boolean authContentType(Initiator initiator, HttpRequest req, HttpResponse resp, PushRequest request, PAPBean bean)
  {
    int len = request.getPartsCount();

    /*
     * Part 0 is the PAP part and is not checked
     */
    for (int i = 1; i < len; i++)    
    {
      String contentType = request.getPart(i).getContentType();
      if (!initiator.isEnabledContentType(contentType))
      {
        handler.warn("PI Auth: The content type is is forbidden. pi = " + initiator.getName() + ", part = " + i + ", contentType = " + contentType);
        this.pushResponse(resp, request, bean, DTDUtils.FORBIDDEN, "The content type of part " + i + " that is " + contentType  + " is forbidden." );
        return false;
      }
    }
    return true;
  }
  
  private void pushResponse(HttpResponse resp, PushRequest request, PAPBean bean, int code, String errorMessage)
  {
    PAPPushResp respObj = preparePAPResp( bean );
    handler.pushResponse(resp, null, respObj, code, errorMessage, -1);
  }
  
  /**
   * The response echoes the request's PAP version and push-id, adds the PPG sender address and
   * name, and carries a result object with only its version set; pushResponse passes the status
   * code separately.
   */
  private PAPPushResp preparePAPResp(PAPBean bean)
  {
    PAPPushResp resp = new PAPPushResp();
    resp.setVersion( bean.getVersion() );
    resp.set("push-id", bean.getString("push-id"));
    resp.set("sender-address", handler.ppgAddress);
    resp.set("sender-name", handler.ppgName);
    PAPRespResult result = new PAPRespResult();
    result.setVersion( bean.getVersion() );
    resp.set("response-result", result);
    return resp;
  }

  private boolean isHttps(HttpRequest req)
  {
    String protocolHeaderName = GWUtils.getProtocolHeaderName();
    String protocolHeaderValue = req.getHeaders().getHeader(protocolHeaderName);
    return protocolHeaderValue != null && protocolHeaderValue.equalsIgnoreCase("https");
  }
  
  private boolean authGlobleFlow(PushCounter counter) {
    boolean result;     
    result = flowController.accept();  
    // The current PPG flow is recorded in the counter whether or not the request is accepted.
    counter.setEntirePerformance(flowController.getPpgFlow());
    return result;
  }
  
  private String[] decodeBasicAuthorization(HttpRequest req, HttpResponse resp, PushRequest request, PAPBean bean)
  {
    String authHeader = req.getHeaders().getHeader(WWW_AUTH_RESP);

    // An empty header is treated the same as a missing one.
    if ((authHeader != null) && (!authHeader.equals("")))
    {
      authHeader = authHeader.trim();
    }
    else
    {
      return null;
    }

    // The prefix match is case-sensitive. A non-Basic scheme returns null, so the request goes on
    // without credentials instead of being rejected here.
    if (!authHeader.startsWith(BASIC_SCHEME))
    {
      handler.warn("PI Auth: Forbidden - only basic authentication accepted - " + authHeader);
      return null;
    }
    // Skips the scheme name and the single character after it, normally the space before the
    // encoded credentials.
    String base64Challenge = authHeader.substring(BASIC_SCHEME.length() + 1);
    byte[] responseBytes = null;
    String nameChallenge = "";
    try
    {
      responseBytes = Base64.decodeBase64(base64Challenge.getBytes(HTTP_ELEMENT_CHARSET));
      nameChallenge = new String(responseBytes, HTTP_ELEMENT_CHARSET);
    }
    catch (UnsupportedEncodingException e)
    {
      handler.warn("PI Auth: Unsupported encoding: " + HTTP_ELEMENT_CHARSET + ". System default encoding used");
      nameChallenge = new String(responseBytes);
    }

    // Separate user and password
    int columnSep = nameChallenge.indexOf(':');
    if (columnSep < 0)
    {
      handler.warn("PI Auth: Forbidden - Wrong username:password pair - " + nameChallenge);
      return null;
    }

    // Splits at the first colon: a decoded "pi:pw:1" gives user "pi" and password "pw:1", and an
    // empty user or password stays an empty string.
    String[] result = new String[2];
    result[0] = nameChallenge.substring(0, columnSep);
    result[1] = nameChallenge.substring(columnSep + 1);

    return result;
  }

}
