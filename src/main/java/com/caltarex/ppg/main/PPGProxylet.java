/*
 * Entry point for push initiator HTTP requests. init optionally loads a PushConverter by
 * reflection, registers for configuration and monitoring events, builds the profile and user
 * managers and the PushHandler, then applies the dynamic parameters. accept reuses the verdict
 * stored by PPGFirstProxylet, and doRequest wraps the body into a Multipart and hands it to
 * PushHandler.processRequest. Failures go through sendError, which fires a failure event and
 * writes an error status. Management commands go to PushHandler first and are handled here only
 * when it declines them.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.Multipart;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.util.PushConverter;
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
import com.caltarex.proxylet.http.HttpUtils;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.proxylet.mgmt.Monitor;
import com.caltarex.proxylet.mgmt.Monitorable;
import com.caltarex.uaprof.UAProfException;
import com.caltarex.uaprof.user.UserManager;
import com.caltarex.uaprof.wap.WapProfileManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PPGProxylet
		implements
			BufferedHttpRequestProxylet,
			ProxyletConfigListener,
			Monitorable {
	
	public static final String ATTR_PUSH_REQUEST = "PUSH-REQUEST";
	public static final String ATTR_PUSH_MESSAGE = "PUSH-MESSAGE";
	public static final String ATTR_PAP_BEAN = "PAP-BEAN";
  public static final String APPLICATION_NAME = "PPGProxylet";

        public void init(ProxyletConfig config)  throws ProxyletException {
		ctx = config.getProxyletContext();
		if (ctx.isDebugEnabled()) {
			ctx.debug("In PPGProxylet.init");
		}

		// instantiate the pushConverter class if necessary
		String className = config.getStringParameter("Push.pushConverter", null);
		if (className != null) {
			ctx.debug("Loading push converter class " + className + " ...");
			try {
				Class<?> cl = Class.forName(className);
				Constructor<?> c = cl.getConstructor(ProxyletConfig.class);
				pushConverter = (PushConverter)c.newInstance(config);
			}
			catch (InvocationTargetException e) {
				throw new ProxyletException("PPGProxylet: could not load push converter class: " + className, e.getCause());
			}
			catch (Exception e) {
				throw new ProxyletException("PPGProxylet: could not load push converter class: " + className, e);
			}
		}

		// Later configuration changes arrive in configEvent, which reruns loadParameters.
		config.registerProxyletConfigListener(this);

		monitor = ctx.getMonitor();
                monitor.registerMonitorable(this);

		try {
			// get the database handle from the Proxylet Context
			FastCache dbHandle = (FastCache) ctx.getAttribute("db.handle");

			// create the profile and user managers
			wapProfileManager = new WapProfileManager(config);
			userManager = new UserManager(wapProfileManager);
			
			// The inner catch rewraps any PushHandler construction failure; the outer catch covers
			// only UAProfException thrown while the profile manager is set up.
			try {
				pushHandler = new PushHandler(this, config, userManager, dbHandle);
			}
			catch (Exception e) {
				ctx.warn("Unable to instantiate PushHander", e);
				throw new ProxyletException("Unable to instantiate PushHander", e);
			}
		}
		catch (UAProfException e) {
			ctx.warn("ProfileStoreException while initializing the profile repository", e);
			throw new ProxyletException("ProfileStoreException while initializing the profile repository: ", e);
		}

		// Must run after pushHandler is built, because loadParameters calls
		// pushHandler.activateStatistics.
		loadParameters(config);
		ctx.warn("PPGProxylet initialized");
	}
	
	public String getProxyletInfo() {
		return "Push Proxy version 1.2";
	}
	
	public void destroy() {
	   // Writes out buffered access log entries before the proxylet is discarded.
	   pushHandler.getAccessLogger().flush();
	}
	
        public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
         // 1 or 0 is the verdict already taken by PPGFirstProxylet; the default -1 means that
         // header is absent, so the same content-type test is repeated here.
         switch (headers.getIntHeader(
                   PPGFirstProxylet.INTERNAL_HEADER_IS_PAP, -1)) {
         case 0:
           return 0;
          case 1:
            return 7;
          default:
            if (ctx.isDebugEnabled())
              ctx.debug("PPG: accept request? Content-Type : "
                  + headers.getContentType());
            String value = headers.getContentType();
            if (value != null
                && (value.indexOf("application/xml") != -1 || value
                    .indexOf("multipart/related") != -1))
              return 7;
            else {
              if (ctx.isDebugEnabled())
                ctx.debug("Ignoring query, not a pap message");
              return 0;
            }
        }
	}
	
	public int doRequest(HttpRequest httpRequest) {
		try {
			// The received event fires before any check, so requests rejected below are reported
			// as received too.
			pushHandler.getEventManager().fireHttpRequestReceived(httpRequest);
			if (!licenseIsOk()) {
				ctx.warn("Client license does not allow Push operations");
				return sendError(httpRequest, 503); 
			}
			
			PushRequest pushRequest = new PushRequest();
			if (ctx.isDebugEnabled()) {
				ctx.debug("setting remote host: " + httpRequest.getRemoteHost());
			}
			pushRequest.setInitiatorAddress(httpRequest.getRemoteAddr());
			// Authentication is derived from the protocol header checked in isHttps, not from the
			// connection itself.
			pushRequest.setAuthenticated(this.isHttps(httpRequest));
			
			boolean multipart = httpRequest.getHeaders().getContentType().startsWith("multipart/related");
			if (multipart) {
				if (!handleMultipart(httpRequest, pushRequest)) {
					return sendError(httpRequest, 500);	
				}
			}
			else {
				if (ctx.isDebugEnabled())
					ctx.debug("Parsing normal http request");
				String ct = httpRequest.getHeaders().getContentType();
				if ((ct == null) || !ct.startsWith("application/xml")) {
					ctx.warn("Push request rejected: Improper content type " + httpRequest.getHeaders().getContentType());
					return sendError(httpRequest, 500);
				} else {
					// A plain XML body becomes a one-part Multipart, so PushHandler receives the
					// same parts structure in both branches.
					Multipart parts = new Multipart();
					Multipart.Part part0 = new Multipart.Part();
					part0.setData(httpRequest.getBody().getContent(), 0, httpRequest.getBody().getContent().length, false);
					parts.addPart(part0);
					
					pushRequest.setParts(parts);
				}
			}
			pushHandler.processRequest(pushRequest, httpRequest.getResponse());
			return 1003;
		} catch (Exception e) {
			ctx.warn("failed to handle push initiator request:" + httpRequest.toString(), e);
			return sendError(httpRequest, 500);
		} 
	}
	
	public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
		loadParameters(event.getProxyletConfig());
	}
	
	public int getMajorVersion() {
		return 1;
	}
	
	public int getMinorVersion() {
		return 2;
	}
	
	/**
	 * Before init has built pushHandler, an all-zero array of INDEX_SIZE entries is returned.
	 */
	public int[] getCounters() {
		if(null == pushHandler) {
			return new int[DefaultPushCounter.INDEX_SIZE];
		}
		return pushHandler.getCounter().getCounters();
	}
	
	public void commandEvent(CommandEvent ev) {
		if (ctx.isDebugEnabled()) {
			ctx.debug("PPGProxylet: received command " + ev.getCommandId());
		}
		// The local switch runs only when processEvent returns false; command ids other than 0, 1,
		// 3 and 4 are then ignored.
		if (!pushHandler.processEvent(ev)) {
			switch (ev.getCommandId()) {
				case 4 :
					pushHandler.getCounter().reset();
					break;
				case 1 :
					Traces.def.logNotice("Agent: Flushing logs to disk");
					Traces.flush();
					break;
				case 0 :
					Traces.clear();
					Traces.def.logNotice("Agent: Clearing logs");
					break;
				case 3 : 
					abortPushRequests();
					break;
    	}
    }
	}
	
	public static PushConverter getPushConverter() {
		return pushConverter;
	}
	
	/**
	 * Flushes the DB_PUSHREQ_ID, DB_PUSHSIA_ID and DB_SMSDELIVERY_ID tables one after another; an
	 * exception on one of them skips the remaining ones and is only logged.
	 */
	private void abortPushRequests() {
		try {
			ctx.warn("PPG: Aborting all Push transactions");
			String dbAddress = GWUtils.getDbaseAddress();
			// With no database address nothing is flushed and only a warning is logged.
			if (dbAddress != null) {
				DbaseLib dbase = new DbaseLib(Constants.DB_PUSHREQ_ID);
				dbase.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
				dbase.flush();
				dbase.disconnect();
				DbaseLib dbase1 = new DbaseLib(Constants.DB_PUSHSIA_ID);
				dbase1.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
				dbase1.flush();
				dbase1.disconnect();
				
				DbaseLib dbase2 = new DbaseLib(Constants.DB_SMSDELIVERY_ID);
				dbase2.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
				dbase2.flush();
				dbase2.disconnect();

				if (ctx.isDebugEnabled())
					ctx.debug("PPG: pushs requests aborted");
			} else {
				ctx.warn("PPG: Can not abort all push transaction (could not connect to database)");
			}
		} catch (Exception e) {
			ctx.warn("PPG: failed to abort push transactions", e);
		}
	}
	
	private void loadParameters(ProxyletConfig config) throws ProxyletException {
		ctx.log("loading dynamic parameters ...");
		
		// Falls back to FR when the parameter is missing; the code is stored statically on
		// ClientAddress rather than per request.
		String countryCode = config.getStringParameter("msisdnResolver.localCountryCode", "FR");
		config.getProxyletContext().debug("PPG: local country code used=" + countryCode);
		ClientAddress.setLocalCountryCode(countryCode);
		
		// activate/desactivate push statistics
		pushHandler.activateStatistics(config.getBooleanParameter("Push.Statistics"));

                // read the "Push.addPushFlag" property
                PushCompiler.addPushFlagByDefault(config.getBooleanParameter("Push.addPushFlag",true));
	}
	
	/**
	 * Returns false, which leads doRequest to answer 500, when the body has no parts, the first
	 * part is not application/xml, or parsing throws; on success the whole multipart is kept, not
	 * only its first part.
	 */
	private boolean handleMultipart(HttpRequest httpRequest,
			PushRequest pushRequest) {
		try {
			if (ctx.isDebugEnabled()) {
				ctx.debug("PPG: parsing pap message: " + httpRequest.toString());
			}
			Multipart multipart = new Multipart(httpRequest.getHeaders().getHeader("content-type"),
					httpRequest.getBody().getContent());
			
			if (multipart.getPartsSize() == 0) {
				if (ctx.isDebugEnabled())
					ctx.debug("no parts found in message");
				return false;
			}
			Multipart.Part part = multipart.getPart(0);
			if (part.getContentType() == null || !part.getContentType().startsWith("application/xml")) {
				ctx.warn("Rejected invalid multipart content type: "
						+ part.getContentType());
				return false;
			}
			pushRequest.setParts(multipart);
			return true;
		} catch (Exception e) {
			ctx.warn("Exception parsing multipart message", e);
			return false;
		}
	}
	
	/**
	 * Sets status 200 with its standard reason and the given content type; a null response is
	 * ignored and a null content leaves the body as it is.
	 */
	public static void buildHttpResponse(HttpResponse response, int code, String contentType, String content) {
		if (response == null) 
			return;
		response.getProlog().setStatus(200);
		response.getProlog().setReason(HttpUtils.getHttpReason(200));
		response.getHeaders().setContentType(contentType);
		if (content != null)
			response.getBody().setContent(content);
	}
	
	private boolean licenseIsOk() {
		return true;
	}
	
	private int sendError(HttpRequest httpRequest, int errorCode) {
			return sendError(httpRequest, errorCode, null);
	}
	
	/**
	 * Clears any partial body so the error response carries only the status line; without errorMsg
	 * the standard reason phrase for the code is used.
	 */
	private int sendError(HttpRequest httpRequest, int errorCode, String errorMsg) {
		pushHandler.getEventManager().firePushRequestHttpFailed(httpRequest.getRequest(), errorCode, -1); 
		httpRequest.getResponse().getBody().clearContent();
		httpRequest.getResponse().getProlog().setStatus(errorCode);
		if (errorMsg == null) 
			httpRequest.getResponse().getProlog().setReason(HttpUtils.getHttpReason(errorCode));
		else 
			httpRequest.getResponse().getProlog().setReason(errorMsg);
		return 1004;
	}
	
	/**
	 * The header is named by GWUtils.getProtocolHeaderName and compared case-insensitively; a
	 * missing header counts as not HTTPS.
	 */
	private boolean isHttps(HttpRequest httpRequest) {
		String headerName = GWUtils.getProtocolHeaderName();
		String val = httpRequest.getHeaders().getHeader(headerName);
		return (val != null && val.equalsIgnoreCase("https")); 

	}

	private UserManager userManager;
	private WapProfileManager wapProfileManager;
	private ProxyletContext ctx = null;
	private PushHandler pushHandler;
	private String contentAdaptUrl;
	private String wapTemplate;
	private String notifOption;
	private String distantPPGUrl;
	private Monitor monitor;
	/**
	 * Static, so the converter set during init is shared by every instance and by callers of
	 * getPushConverter.
	 */
	private static PushConverter pushConverter;
}
