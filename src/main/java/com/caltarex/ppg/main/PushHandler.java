/*
 * Receives PAP requests from push initiators, decodes them with a shared parser and answers each
 * with a PAP XML document, dispatching on message type: push submission, cancel, status query and
 * client capability query. A push submission runs through an ordered chain of checks (body parts,
 * DTD decoding, initiator permissions, bearer choice, push-id uniqueness, replacement, routing,
 * recipient authorization); the first failure writes one PAP response and stops. An accepted push
 * is persisted, then delivery is started by firing a proxylet event on the HTTP request, which
 * comes back to proxyletEvent here. The same object is the persistence listener, so persistence
 * hands back delayed or expired pushes and SMS delivery reports, whose handled count is kept and
 * reset by toString. Sender, reporter, compiler, authorizers and persistence are built in the
 * constructor with a reference back to this handler, and a null config switches logging to
 * standard output and parameter lookup to built-in values.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.Multipart;

import cn.com.norverio.wapgw.utils.pm.PmDispatcher;
import cn.com.norverio.wapgw.utils.pm.PmPpgAgent;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.DtdException;
import com.caltarex.ppg.dtd.Initiator;
import com.caltarex.ppg.dtd.PushDescriptor;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.pap.PAPException;
import com.caltarex.ppg.pap.PAPParser;
import com.caltarex.ppg.pap.beans.PAPAddressBean;
import com.caltarex.ppg.pap.beans.PAPBadMsg;
import com.caltarex.ppg.pap.beans.PAPBadMsg20;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPCCQResp;
import com.caltarex.ppg.pap.beans.PAPCancelResp;
import com.caltarex.ppg.pap.beans.PAPCancelResult;
import com.caltarex.ppg.pap.beans.PAPProgressBean;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.ppg.pap.beans.PAPQOSBean;
import com.caltarex.ppg.pap.beans.PAPRespResult;
import com.caltarex.ppg.pap.beans.PAPStatusResp;
import com.caltarex.ppg.pap.beans.PAPStatusResult;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.mgmt.CommandEvent;
import com.caltarex.uaprof.UAProfException;
import com.caltarex.uaprof.user.UserManager;
import com.caltarex.uaprof.wap.WapProfile;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Implements PushPersistenceListener so persistence can call handleSysUserAdded,
 * handlePushMessageExpired and handleSmsStatusUpdated, and ProxyletEventListener so the event
 * fired on a request after a push is stored reaches proxyletEvent.
 */
public class PushHandler implements PushPersistenceListener,
		ProxyletEventListener {

	/**
	 * A null config is the debug mode: isDebug returns true, the log methods print to standard
	 * output and parameter lookups fall back to built-in values.
	 */
	private ProxyletConfig cnf = null;
	private ProxyletContext ctx = null;
	private PPGProxylet ppg;
	private PushCounter pushCounter;
	private PushAccessLogger pushAccessLogger;
	private UserManager userManager = null;
	/**
	 * Used only to build a random multipart boundary for capability query responses.
	 */
	private Random rnd = new Random();
	/**
	 * One parser instance serves every request handled by processRequest.
	 */
	private PAPParser parser = new PAPParser();
	private BearerSelector bearerSelector = new BearerSelector();
	private PushSender pushSender;
	private PushReporter pushReporter;
	private PushPersistence pushPersistence;
	private boolean enablePmPpgAgent;
	private PmPpgAgent pmPpgAgent;
	private PushCompiler pushCompiler;
	private FastCache fc;
	/**
	 * Statistics thread, null while statistics are off; created and cleared only inside the
	 * synchronized activateStatistics.
	 */
	private PPGStatistics stat;
	String ppgAddress, ppgName;
	/**
	 * Seconds read from Push.MaxTransactionTime (600 by default, 60 with no config) and passed to
	 * PushMessage.init for each push.
	 */
	private int maxTransactionTime;
	private int archivalTime;
	/**
	 * Guards the sequence from the duplicate push-id check through routing to the database insert
	 * in handlePushMessage, so two pushes with the same push-id handled by this instance cannot
	 * both pass checkMessage before either is stored.
	 */
	private Object lock = new Object();
	private PushAuthorizer pushAuthorizer;
	private PushMessageAuthorizer pushMessageAuthorizer;
	private PushEventManager eventManager;
	/**
	 * drIgnored and drHandled are updated under synchronized(this) and set back to zero each time
	 * toString reads them.
	 */
	private int drIgnored;
	private int drHandled;

	// ATTR_COUNTER & ATTR_ACCESS_LOGGER avoid multiple creation of counter and
	// accessloggers on multiple push handlers.
	/** Context attribute name for PushCounter */
	public static final String ATTR_COUNTER = "PPG_ATTR_COUNTER";
	/** Context attribute name for PushAccessLogger */
	public static final String ATTR_ACCESS_LOGGER = "PPG_ATTR_ACCESS_LOGGER";

	/*
	 * Returns a counter from the ProxyletContext attribute,
	 * If not set, creates an instance from the <code>Push.counterClass</code> parameter, defaults to
	 * <code>com.caltarex.ppg.main.DefaultPushCounter</code>.
	 */
	public static PushCounter getPushCounter(ProxyletConfig cfg)
	throws ProxyletException {
		ProxyletContext ctx = cfg.getProxyletContext();
		// The counter is kept as a context attribute, so the first handler that asks creates and
		// stores it and later handlers in the same context get that same object and register it
		// again with their own event manager.
		PushCounter pc = (PushCounter) ctx.getAttribute(ATTR_COUNTER);
		if (null == pc) {
			pc = (PushCounter) createInstance(cfg, "Push.counterClass",
			"com.caltarex.ppg.main.DefaultPushCounter");
			ctx.setAttribute(ATTR_COUNTER, pc);
		}
		return pc;
	}

	/*
	 * Returns an access logger from the ProxyletContext attribute
	 * If not set, creates an instance from the <code>Push.accessLoggerClass</code> parameter, defaults to
	 * <code>com.caltarex.ppg.main.DefaultPushAccessLogger</code>.
	 */
	public static PushAccessLogger getPushAccessLogger(ProxyletConfig cfg)
	throws ProxyletException {
		ProxyletContext ctx = cfg.getProxyletContext();
		// Same sharing rule as the counter: one access logger per context, created from
		// Push.accessLoggerClass on first request.
		PushAccessLogger al = (PushAccessLogger) ctx
		.getAttribute(ATTR_ACCESS_LOGGER);
		if (null == al) {
			al = (PushAccessLogger) createInstance(cfg,
					"Push.accessLoggerClass",
			"com.caltarex.ppg.main.DefaultPushAccessLogger");
			ctx.setAttribute(ATTR_ACCESS_LOGGER, al);
		}
		return al;
	}

	public static PushPersistence createPushPersistence(ProxyletConfig cfg)
	throws ProxyletException {
		// Unlike the counter and logger this is not cached in the context, so each call creates a
		// fresh persistence object from Push.persistenceClass.
		return (PushPersistence) createInstance(cfg, "Push.persistenceClass",
		"com.caltarex.ppg.main.FcdbPushPersistence");
	}

	// creates an instance of the class corresponding to parameter <code>paramName</code>.
	// if parameter is not set, uses <code>defValue</code> value.
	// Traps exceptions to throw a meaningful ProxyletException.
	static Object createInstance(ProxyletConfig cfg, String paramName,
			String defValue) throws ProxyletException {
		// Returns null when the parameter is unset and the default is null, which is how the
		// optional Push.messageAuthorizerClass is left out. The class needs a public no-argument
		// constructor; the cast to the wanted interface is done by the caller, outside this try,
		// so a class of the wrong type fails there with ClassCastException rather than a
		// ProxyletException.
		String className = cfg.getStringParameter(paramName, defValue);
		if (null == className) {
			return null; // may happen.
		}
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new ProxyletException(
					"PPGProxylet: could not create object from class: "
					+ className, e);
		}
	}

	/**
	 * Order matters here: parameters are read first, so a missing PPG address or name aborts
	 * construction before any collaborator exists; the access logger gets this handler before it
	 * is registered for events; persistence receives its listener and context before init and
	 * start, so callbacks raised once it starts already reach this handler. The PM agent is
	 * created only when push.pm.enabled is true, and the config is registered as an event listener
	 * last.
	 */
	PushHandler(PPGProxylet ppg, ProxyletConfig config, UserManager um,
			FastCache fastcache) throws Exception {
		this.ppg = ppg;
		this.cnf = config;
		ctx = config.getProxyletContext();
		this.eventManager = new PushEventManager(this.ctx);
		userManager = um;
		fc = fastcache;

		maxTransactionTime = getIntParameter("Push.MaxTransactionTime", 600);
		try {
			// Both values are echoed in every push response as sender-address and sender-name; a
			// lookup failure is logged and rethrown, so no handler is built.
			ppgAddress = getStringParameter("Push.PPGAddress");
			ppgName = getStringParameter("Push.PPGName");
		} catch (Exception e) {
			warn("PPG: Exception while retrieving PPG address/name", e);
			throw e;
		}

		pushAccessLogger = getPushAccessLogger(config);
		// The logger is given this handler before it is registered with the event manager, so it
		// can reach the handler as soon as events arrive.
		pushAccessLogger.setPushHandler(this);
		eventManager.registerEventListener(pushAccessLogger);
		pushCounter = getPushCounter(config);
		eventManager.registerEventListener(pushCounter);
		pushSender = new PushSender(this);
		pushReporter = new PushReporter(this);
		pushPersistence = createPushPersistence(config);

		pushCompiler = new PushCompiler(this);
		pushAuthorizer = new PushAuthorizer(this);
		// Passing null as the default makes the message authorizer optional; every later use
		// checks it for null first.
		pushMessageAuthorizer = (PushMessageAuthorizer) createInstance(config,
				"Push.messageAuthorizerClass", null); // null if not set.

		if (null != pushMessageAuthorizer)
			pushMessageAuthorizer.setPushHandler(this);
		if (null != pushMessageAuthorizer)
			pushMessageAuthorizer.init(config);
		pushPersistence.setListener(this);
		pushPersistence.setProxyletContext(ctx);
		// The instance name comes from the context monitor for the owning PPGProxylet, and start
		// is called only after init.
		pushPersistence.init(config, "PPGProxylet", getInstanceName());
		pushPersistence.start();
		enablePmPpgAgent = config.getBooleanParameter("push.pm.enabled", false);
		if (enablePmPpgAgent) {
			pmPpgAgent = new PmPpgAgent();
			PmDispatcher.init(config.getProxyletContext().getMonitor(),
					pmPpgAgent);
		}
		if (config == null) {
			FakeReceiver fakeReceiver = new FakeReceiver();
			fakeReceiver.start(); // for debugging purposes only
		}
		this.eventManager.registerEventListener(config);
	}

	/**
	 * Synchronized so that concurrent toggles cannot start two statistics threads; switching off
	 * interrupts the thread, which ends its sleep loop, and clears the field so a later call can
	 * start a new one.
	 */
	synchronized void activateStatistics(boolean active) {
		if (active) {
			if (stat == null) {
				// start stats
				stat = new PPGStatistics();
				stat.start();
			}
		} else {
			// kill stats
			if (stat != null) {
				stat.interrupt();
				stat = null;
			}
		}
	}

	/**
	 * True only when the handler was built without a config.
	 */
	boolean isDebug() {
		return (cnf == null);
	}

	public PushCompiler getCompiler() {
		return pushCompiler;
	}

	public PushSender getSender() {
		return pushSender;
	}

	public PushReporter getReporter() {
		return pushReporter;
	}

	public PushPersistence getPersistence() {
		return pushPersistence;
	}

	PAPParser getParser() {
		return parser;
	}

	PushCounter getCounter() {
		return pushCounter;
	}

	PushAccessLogger getAccessLogger() {
		return pushAccessLogger;
	}

	public PushEventManager getEventManager() {
		return eventManager;
	}

	public String getPpgName() {
		return ppgName;
	}

	boolean processEvent(CommandEvent evt) {
		// Command events are not handled here; the sender decides and its result is returned as
		// is.
		return pushSender.processEvent(evt);
	}

	void processRequest(PushRequest req, HttpResponse httpResponse)
	throws Exception {
		if (doDebug())
			debug("PPG: Processing new Push Initiator request");

		// Part 0 holds the PAP control entity that is parsed here; handlePushMessage later takes
		// part 1 as the content to push.
		byte[] reqData = req.getPart(0).getData();

		PAPBean papBean = null;
		try {
			papBean = parser.parse(reqData, 0, reqData.length);
		} catch (PAPException e) {
			warn("PPG: PAP message decode error (" + e.toString() + ")", e);
			// The raw request bytes go back as the bad-message fragment.
			int code = (e.getCode() == PAPException.UNSUP_PAP_VERSION ? DTDUtils.VERSION_UNSUP : DTDUtils.BAD_REQUEST);
			badMessageResponse(req, httpResponse, reqData, e.getVersion(),
					code, e.toString());
			return;
		}

		if (doDebug()) {
			StringBuffer logBuf = new StringBuffer();
			papBean.getXML(logBuf);
			debug("PPG: New message received: " + logBuf.toString());
		}
		// When authorization fails this method returns without writing anything itself, so any
		// reply to the initiator is left to authInitiator, which is given the response.
		if (!pushAuthorizer.authInitiator(httpResponse, req, papBean))
			return;
		// Fired only after authorization, so listeners never see unauthorized requests; each
		// handler then fires its own parsed event.
		getEventManager().firePushRequestAuthorized(httpResponse.getRequest(),
				req, papBean);
		switch (papBean.getType()) {
		case PAPBean.PUSH_MSG:
			handlePushMessage(httpResponse, req, papBean);
			break;
		case PAPBean.CANCEL_MSG:
			handleCancelMessage(httpResponse, req, papBean);
			break;
		case PAPBean.STATUS_MSG:
			handleStatusMessage(httpResponse, req, papBean);
			break;
		case PAPBean.CCQ_MSG:
			handleCcqMessage(httpResponse, req, papBean);
			break;
		default:
			// A parsed bean of any other type is answered as a bad message using the bean's own
			// version.
			warn("PPG: Unexpected PAP message received, type = "
					+ papBean.getName());
			badMessageResponse(req, httpResponse, reqData,
					papBean.getVersion(), DTDUtils.BAD_REQUEST,
					"Unexpected initiator message type (" + papBean.getName()
					+ ")");
		}
	}

	/**
	 * Each failed check writes exactly one PAP push response through pushResponse and returns;
	 * success writes ACCEPTED and then starts delivery. While the message is still undecoded msg
	 * is passed as null to pushResponse, later the decoded message is passed. Progress notes are
	 * appended at each stage only when the initiator asked for them.
	 */
	void handlePushMessage(HttpResponse httpResponse, PushRequest req,
			PAPBean papBean) throws Exception {
		if (doDebug())
			debug("PPG: New Push Message received from Push Initiator");

		/* Create a PushResponse message */

		PAPPushResp papPushResp = new PAPPushResp();
		// The response is built before any check so every early return can fill in its result code
		// and send it; it always carries the request's push-id and this gateway's address and
		// name.
		papPushResp.setVersion(papBean.getVersion());
		papPushResp.set("push-id", papBean.getString("push-id"));
		papPushResp.set("sender-address", ppgAddress);
		papPushResp.set("sender-name", ppgName);
		PAPRespResult papResult = new PAPRespResult();
		papResult.setVersion(papBean.getVersion());
		papPushResp.set("response-result", papResult);

		// When true, each stage below appends a progress note pairing the stage reached with the
		// next step, so the response lists the path taken up to the point of acceptance or
		// failure.
		boolean requestedProgress = papBean.getBoolean("progress-notes-requested");
		if (requestedProgress)
			addProgressNote(papPushResp, "Request decoded",
			"Checking consistency");

		/*
		 * A PushMessage must have exactly 2 body parts
		 */

		int bodyParts = req.getPartsCount();
		// A third part would be a capabilities entity, which is not supported.
		if (bodyParts == 3) {
			// Sent with the default description for CAPA_MATCH_UNSUP; no message exists yet, so
			// null is passed.
			pushResponse(httpResponse, null, papPushResp,
					DTDUtils.CAPA_MATCH_UNSUP, null);
			return;
		} else if (bodyParts != 2) {
			// For example 1 part or 4 parts lands here, answered BAD_REQUEST with the description
			// "Improper body parts count for PushMessage (4)".
			warn("PPG: Push Message has unacceptable parts count: " + bodyParts);
			pushResponse(httpResponse, null, papPushResp,
					DTDUtils.BAD_REQUEST,
					"Improper body parts count for PushMessage ("
					+ bodyParts + ")");
			return;
		}

		if (doDebug())
			debug("PPG: Decoding PAP message");

		/*
		 * Decode the PAPBean to a PushMessage object
		 */

		PushMessage msg = new PushMessage();
		try {
			// Decodes the PAP bean into addresses, QoS and timing, using maxTransactionTime; a
			// DtdException is mapped to a PAP code below.
			msg.init(papBean, maxTransactionTime);
		} catch (DtdException e) {
			warn("PPG: Got DTD Exception " + e.getCode() + " ("
					+ e.getString() + ")\n" + "    Error token: '"
					+ e.getValue() + "'",e);
			int errCode;
			// The first matching category wins, tested in the order address, network, bearer,
			// multiple addresses; anything else becomes BAD_REQUEST, and the description names the
			// failing token.
			if (e.isAddressException())
				errCode = DTDUtils.ADDRESS_ERROR;
			else if (e.isNetworkException())
				errCode = DTDUtils.NETWORK_NOT_AVAIL;
			else if (e.isBearerException())
				errCode = DTDUtils.BEARER_NOT_AVAIL;
			else if (e.getCode() == DtdException.MULTI_ADDRESSES)
				errCode = DTDUtils.MULT_ADDR_UNSUP;
			else
				errCode = DTDUtils.BAD_REQUEST;
			// Only timestamp errors carry a sub-code; the others go through the five-argument
			// overload.
			if (e.isTimestampException())
				pushResponse(httpResponse, null, papPushResp, errCode, e
						.getString()
						+ " in token '"
						+ e.getValue() + "'",
						PushAccessLogger.SUB_ERROR_CODE_INVALID_TIME);
			else
				pushResponse(httpResponse, null, papPushResp, errCode, e
						.getString()
						+ " in token '"
						+ e.getValue()
						+ "'");
			return;
		}

		// The second body part is kept unchanged as the content to push.
		msg.setOriginalContent(req.getPart(1));
		if (doDebug())
			debug(msg.dump("PPG: Push message received:").toString());

		/* Add extension headers */

		HttpHeaders headers = httpResponse.getRequest().getHeaders();
		// Every header whose upper-cased name starts with X- becomes a message attribute under the
		// upper-cased name minus that prefix, so x-charging: yes becomes attribute CHARGING=yes;
		// headers with empty or missing values are skipped.
		Enumeration names = headers.getHeaderNames();
		while (names.hasMoreElements()) {
			String headerName = ((String) names.nextElement()).toUpperCase();
			if (headerName.startsWith("X-")) {
				String value = headers.getHeader(headerName);
				if (null != value && 0 != value.length())
					msg.setAttribute(headerName.substring(2), value);
			}
		}

		/* Add prolog parameters */

		HttpRequestProlog prolog = (HttpRequestProlog) httpResponse.getRequest()
		.getProlog();
		// Request prolog parameters are copied under their own names after the headers, again
		// skipping empty values.
		Enumeration enu = prolog.getParameterNames();
		while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			String value = prolog.getParameter(name);
			if (null != value && 0 != value.length())
				msg.setAttribute(name, value);
		}

		// Fired after all attributes are set, so listeners see the complete decoded message.
		getEventManager().firePushMessageParsed(httpResponse.getRequest(), req,
				papBean, msg);

		if (requestedProgress)
			addProgressNote(papPushResp, "Request parsed",
			"Validating PI permissions");

		/* Apply initiator permissions if initiator specified */

		Initiator pi = req.getInitiator();
		// Initiator permissions apply only when the request carries an Initiator; without one
		// these checks are skipped entirely.
		if (null != pi) {
			// The receiver checks run only for more than one address: for example 5 addresses with
			// a maximum of 3 is answered FORBIDDEN with "Your maximum receiver count is 3", while
			// a single address skips both checks.
			int maxRcvrs = msg.getAddresses().size();
			if (1 < maxRcvrs) {
				if (!pi.isMultiReceiverAllowed()) {
					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.FORBIDDEN,
					"Send to multiple receivers isn't allowed.");
					return;
				} else if (pi.hasMaxReceiver()
						&& maxRcvrs > pi.getMaxReceiver()) {
					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.FORBIDDEN,
							"Your maximum receiver count is "
							+ pi.getMaxReceiver());
					return;
				}
			}
			// A priority value below the initiator's maximum value is rejected as forbidden.
			if (msg.getPriority() < pi.getMaxPriority()) {
				pushResponse(httpResponse, msg, papPushResp,
						DTDUtils.FORBIDDEN,
						"Your maximum priority is "
						+ DTDUtils.getPriorityString(pi.getMaxPriority()));
				return;
			}
			// The bearer is checked against the initiator only when the message marks the bearer
			// as required.
			if (msg.getBearerRequired()
					&& !pi.isBearerAllowed(msg.getBearer())) {
				pushResponse(httpResponse, msg, papPushResp,
						DTDUtils.FORBIDDEN,
						"Bear '"
						+ DTDUtils.getBearerString(msg.getBearer())
						+ "' isn't allowed");
				return;
			}
			if (!pi.isDeliveryMethodAllowed(msg.getDeliveryMethod())) {
				pushResponse(httpResponse, msg, papPushResp,
						DTDUtils.FORBIDDEN,
						"Deliver method '"
						+ DTDUtils.getDeliveryMethodString(msg
								.getDeliveryMethod()) + "' isn't allowed");
				return;
			}
		}

		if (requestedProgress)
			addProgressNote(papPushResp, "PI permissions accepted",
			"Validating Bearer");

		/* Select bearer */

		try {
			// The selector returns the bearer to use for these addresses from the requested
			// bearer, whether it is required and the delivery method; it replaces the bearer on
			// the message.
			int iBearer = bearerSelector.getBearer(msg.getAddresses(), msg
					.getBearer(), msg.getBearerRequired(), msg
					.getDeliveryMethod());
			if (doDebug())
				debug("PPG: Setting bearer to " + iBearer);
			msg.setBearer(iBearer);
		} catch (BearerException e) {
			warn("PPG: got bearer exception: " + e.getLog(),e);
			// The exception's message becomes the response description, with DELIV_METHOD_NOT_POSS
			// as the code.
			pushResponse(httpResponse, msg, papPushResp,
					DTDUtils.DELIV_METHOD_NOT_POSS, e.getMessage());
			return;
		}

		if (requestedProgress)
			addProgressNote(papPushResp, "Bearer accepted",
			"Validating initiator");

		/* Set originator's Address/Name into PushMessage object. */

		String address = req.getInitiatorAddress();
		String name = req.getInitiatorName();
		
		// Authentication state and initiator identity come from the transport request, not from
		// the PAP document, and travel with the message from here on.
		msg.setAuthenticated(req.getAuthenticated());
		msg.setInitiatorAddress(address);
		msg.setInitiatorName(name);

		if (requestedProgress)
			addProgressNote(papPushResp, "Initiator accepted",
			"Checking throughput");

		/* Check throughput */

		if (doDebug())
			debug("PPG: Checking throughput");

		if (requestedProgress)
			addProgressNote(papPushResp, "Throughput not exceeded",
			"Checking PushId uniqueness");

		/* Check uniqueness of PushId */

		if (doDebug())
			debug("PPG: Checking PushId uniqueness for PushId "
					+ msg.getPushId());

		// Set inside the lock but acted on after it, so the ACCEPTED response and delivery start
		// happen without holding the lock.
		boolean dbInsert = false;		
		/* Store message in db (only if necessary) */		
		synchronized(lock){	
			try {
				// True means a message with this push-id is already stored; a failing lookup is
				// answered INTERNAL_ERROR instead of accepting a push that might be a duplicate.
				if (pushPersistence.checkMessage(msg)) {
					/* Message already exists */
					warn("PPG: Push Message rejected: PushId already exists");
					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.DUPLICATE_PUSH_ID, null);
					return;
				}
			} catch (Exception e) {
				warn("PPG: Unable to check PushId existence, ID="
						+ msg.getPushId() + ". ", e);
				pushResponse(httpResponse, msg, papPushResp,
						DTDUtils.INTERNAL_ERROR, null);
				return;
			}

			if (requestedProgress)
				addProgressNote(papPushResp, "PushId is valid",
				"Looking for pushId replacement");

			if (doDebug())
				debug("PPG: Looking for Push replacement");
			// When false, handlePushReplacement has already written the rejection response, so
			// this method only returns.
			if (!handlePushReplacement(httpResponse, papPushResp, msg,
					requestedProgress))
				return;
			
			if (requestedProgress)
				addProgressNote(papPushResp, "Message accepted",
				"Deciding on delivery method");

			// Routing runs before the SMS check below, which reads each address's bearer as it
			// stands after route.
			if (doDebug())
				debug("PPG: Deciding on delivery method");
			/* Decide on delivery method */
			if (!pushSender.route(msg)) {
				/* Failed to decide on delivery method */
				warn("PPG: Delivery method not possible, ID=" + msg.getPushId());
				pushResponse(httpResponse, msg, papPushResp,
						DTDUtils.DELIV_METHOD_NOT_POSS, null);
				return;
			}

			/*
			 * For recipients on the SMS bearer, check that the message may be
			 * transformed.
			 */

			for (int ii = 0; ii < msg.getNumAddresses(); ii++) {
				// A single recipient that fails this check rejects the whole push.
				if (msg.getAddress(ii).getBearer() == DTDUtils.BEARER_SMS
						&& !PushCompiler.mayTransform(msg, ii)) {
					warn("PPG: Delivery method not possible because the push contains a no-transform directive, ID="
							+ msg.getPushId());
					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.TRANSFORM_FAILED, null);
					return;
				}
			}

			/* Validate recipients */

			if (null != pushMessageAuthorizer) {
				if (doDebug())
					debug("PPG: Check recipient validation");
				// pi may be null here when the request carried no initiator; the authorizer
				// receives it as is.
				if (!pushMessageAuthorizer.validate(pi, msg)) {
					warn("PPG: Failed to validate whole message, ID="
							+ msg.getPushId());
					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.BAD_REQUEST, null);
					return;
				}
				// Once the whole message is validated, per-recipient refusals only set that
				// address to FORBIDDEN. The push still goes on, and proxyletEvent later reports
				// those recipients through handleForbiddenRecipients.
				for (int ii = 0; ii < msg.getNumAddresses(); ii++)
					if (!pushMessageAuthorizer.auth(pi, msg, ii))
						msg.getAddress(ii).setStatus(DTDUtils.FORBIDDEN);
			}

			// Set before the delayed-delivery check. A delayed push overrides it with DELAYED,
			// and handleExpiredOrDelayedPushes looks for that value.
			msg.setStatus(DTDUtils.ACCEPTED); /* globally pending */

			/*
			 * If message is to be delivered after a given time, handle it
			 * accordingly, else deliver it now.
			 */

			if (doDebug())
				debug("PPG: Checking on delayed delivery");

			if (requestedProgress)
				addProgressNote(papPushResp, "Delivery method selected",
				"Checking delayed delivery");

			// A deliver-after time later than now takes the delayed path: for example a timestamp
			// one minute ahead is stored with that time, while zero or a past time falls through
			// to immediate storage.
			long headerTime = msg.getDeliverAfterTimestamp();
			long now = System.currentTimeMillis();
			if (!msg.getPpgNotifyRequestedTo().equals("")){
			}	
			
			if (headerTime > now) {
				if (doDebug())
					debug("PPG: Message needs delayed delivery. Storing to database");

				/*
				 * Message is to be delivered after "headerTime", so store it in
				 * long-term storage
				 */

				if (requestedProgress)
					addProgressNote(papPushResp, "Delayed delivery requested",
					"Queuing message");

				// The DELAYED status lets handleExpiredOrDelayedPushes tell this message apart
				// when persistence hands it back, and its DELAYED branch is what later delivers
				// it.
				msg.setStatus(DTDUtils.DELAYED);
				// On success the initiator gets ACCEPTED immediately even though nothing is
				// delivered yet; on failure the response is INTERNAL_ERROR and nothing is queued.
				if (pushPersistence.insertMessage(msg, msg
						.getDeliverAfterTimestamp())) {
					if (doDebug())
						debug("PPG: Message queued for delayed delivery, ID="
								+ msg.getPushId() + ", now=" + now
								+ ", deliverAfter=" + headerTime);

					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.ACCEPTED, null);
					pushSender.handleCancelledRecipients(msg); // immediately
																// notify
																// cancelled
																// recipients

				} else {
					warn("PPG: Unable to store PushMessage for delayed delivery, ID="
							+ msg.getPushId());
					pushResponse(httpResponse, msg, papPushResp,
							DTDUtils.INTERNAL_ERROR, null);
				}
				// Both delayed outcomes end here, so the immediate-insert path below never runs
				// for a delayed push.
				return;
			}

			if (doDebug())
				debug("PPG: Message delivery time reached. Storing to database");

			/* Message is to be delivered now. Store it to db */				
			dbInsert = pushPersistence.insertMessage(msg);
		}
		// The response is sent before the event fires, so the initiator's ACCEPTED does not depend
		// on delivery.
		if (dbInsert) {
			if (doDebug())
				debug("PPG: Message stored, initiating delivery ID="
						+ msg.getPushId());

			// Now send PAP response, then initiate deliveries.
			pushResponse(httpResponse, msg, papPushResp, DTDUtils.ACCEPTED, null);

			/* Delivery is triggered through a proxylet event on the request */
			httpResponse.getRequest().registerProxyletEventListener(this);
			// The message is stored on the request under this handler as key, after registering
			// the listener, so proxyletEvent can find it when the event fires.
			httpResponse.getRequest().setAttribute(this, msg);
			
			httpResponse.getRequest().fireProxyletEvent(
					new ProxyletEvent(this, httpResponse.getRequest()), true);
		} else {
			warn("PPG: Unable to store PushMessage, ID=" + msg.getPushId());
			pushResponse(httpResponse, msg, papPushResp,
					DTDUtils.INTERNAL_ERROR, null);
		}
	}

	/**
	 * Recovers the message stored under this handler's key; cancelled and forbidden recipients are
	 * notified before the remaining recipients are delivered.
	 */
	public void proxyletEvent(ProxyletEvent event) {
		PushMessage msg = (PushMessage) ((HttpRequest)event.getProxyletData()).getAttribute(this);
		if (msg != null) {
			pushSender.handleCancelledRecipients(msg); // immediately notify
			pushSender.handleForbiddenRecipients(msg); // immediately notify
			pushSender.deliver(msg);
		} else 
			ctx.warn("Null message received in proxylet event");
		
	}

	/**
	 * Returns true when the new push should go on and false when a rejection has already been
	 * written. An empty replace push-id means no replacement was requested; for each new recipient
	 * matched by full address to the original message, an outstanding delivery is cancelled, and
	 * under ReplacePending any recipient that cannot be cancelled is marked CANCEL_NOT_POSSIBLE.
	 */
	private boolean handlePushReplacement(HttpResponse httpResponse,
			PAPPushResp papPushResp, PushMessage msg,
			boolean requestedProgressNotes) throws Exception {
		if (msg.getReplacePushId().equals("")) {
			if (doDebug())
				debug("handlePushReplacement: Push replacement not requested");
			return true;
		}

		if (requestedProgressNotes)
			addProgressNote(papPushResp, "Push Replacement requested",
			"Processing old message");

		if (doDebug())
			debug("handlePushReplacement: Push replacement requested, original PushId = "
					+ msg.getReplacePushId()
					+ ", replacement method = "
					+ DTDUtils.getReplaceString(msg.getReplaceMethod()));

		/* Retrieve original message in db */

		PushMessage oldMsg = null;
		try {
			// A lookup exception is treated the same as an unknown push-id.
			oldMsg = pushPersistence.getMessage(msg.getReplacePushId());
		} catch (Exception e) {
			/* Ignored (e.g. id not found) */
		}

		if (oldMsg == null) {
			/* Couldn't retrieve original message */

			warn("handlePushReplacement: Original Push Message not found, ID="
					+ msg.getReplacePushId());

			// ReplacePending needs the original message, so it is rejected with PUSH_ID_NOT_FOUND;
			// any other method falls through and the push is handled as new.
			if (msg.getReplaceMethod() == DTDUtils.REPLACE_PENDING) {
				if (requestedProgressNotes)
					addProgressNote(papPushResp, "Rejecting request",
					"ReplacePending replacement: original Push Message not found");
				warn("handlePushReplacement: Rejecting request: Replace Pending replacement and original request not found");
				pushResponse(httpResponse, msg, papPushResp,
						DTDUtils.PUSH_ID_NOT_FOUND, null);
				return false;
			}

			if (requestedProgressNotes)
				addProgressNote(papPushResp, "Handling message as new",
				"ReplaceAll replacement and original Push Message not found");

			if (doDebug())
				debug("handlePushReplacement: Processing request as new: ReplaceAll requested and original request not found");
			return true;
		}

		/* Examine recipients one by one to handle the replacement */

		int nbRecipients = 0;

		for (int ii = 0; ii < msg.getNumAddresses(); ii++) {
			ClientAddress addr = msg.getAddress(ii);

			/* Check if recipient exists in original message */

			boolean found = false;
			int jj = 0;
			ClientAddress oldAddr = null;
			// Linear search by full address; on a match jj is left at the original recipient's
			// index, which the cancel call below uses.
			for (jj = 0; jj < oldMsg.getNumAddresses(); jj++) {
				oldAddr = oldMsg.getAddress(jj);
				if (addr.getFullAddress().equals(oldAddr.getFullAddress())) {
					found = true;
					break;
				}
			}

			if (!found) {
				if (requestedProgressNotes)
					addProgressNote(papPushResp, "No processing for "
							+ addr.getFullAddress(),
					"Recipient not found in original message");

				warn("handlePushReplacement: Recipient "
						+ addr.getFullAddress()
						+ " not found in original message");

				// Under any other method a recipient absent from the original message simply
				// receives the new push.
				if (msg.getReplaceMethod() == DTDUtils.REPLACE_PENDING) {
					/*
					 * In case of ReplacePending, all recipients must have
					 * handled transmission of original Push.
					 */

					addr.setStatus(DTDUtils.CANCEL_NOT_POSSIBLE);
				}

				continue;
			}

			/*
			 * Cancel ongoing delivery. If cancelling delivery fails for a
			 * recipient in ReplacePending mode, the recipient is marked.
			 */

			boolean cancelOK = false;
			// Only a recipient still in its initial state can be cancelled. Any other state counts
			// as a failed cancel.
			if (oldAddr.getStatus() == DTDUtils.INITIAL) {
				// Only an INITIAL recipient is offered to the sender for cancelling; the sender's
				// result decides whether it counts.
				cancelOK = pushSender.cancelRecipientDelivery(oldMsg, jj);
			}

			if (!cancelOK) {
				if (requestedProgressNotes)
					addProgressNote(papPushResp,
							"Unable to cancel transmission to "
							+ oldAddr.getFullAddress(),
							"Recipient state: "
							+ DTDUtils.getErrorDescription(oldAddr
									.getStatus()));

				if (doDebug())
					debug("handlePushReplacement: Unable to cancel transmission to "
							+ oldAddr.getFullAddress()
							+ ": Recipient state: "
							+ oldAddr.getStatus());

				if (msg.getReplaceMethod() == DTDUtils.REPLACE_PENDING)
					addr.setStatus(DTDUtils.CANCEL_NOT_POSSIBLE);
				continue;
			}

			// Counts only recipients whose old delivery was actually cancelled.
			nbRecipients++;

			if (requestedProgressNotes)
				addProgressNote(papPushResp, "Recipient "
						+ oldAddr.getFullAddress(),
				"Outstanding transmission successfully cancelled");

			if (doDebug())
				debug("handlePushReplacement: Outstanding transmission to "
						+ oldAddr.getFullAddress()
						+ " successfully cancelled");
		}

		/*
		 * If ReplacePending was requested, check that at least one recipient is
		 * valid, else reject the new PushMessage.
		 */

		if (msg.getReplaceMethod() != DTDUtils.REPLACE_ALL && nbRecipients == 0) {
			// The condition tests for anything other than ReplaceAll, not just ReplacePending: for
			// example 3 recipients whose old deliveries were all already past INITIAL leave the
			// count at 0 and the push is refused with CANCEL_NOT_POSSIBLE, while ReplaceAll goes
			// on even at 0.
			if (requestedProgressNotes)
				addProgressNote(papPushResp, "Rejecting push request",
				"No recipients to send new message to in ReplacePending mode");

			warn("handlePushReplacement: Rejecting new Push Request: No recipient left to send new message to in ReplacePending mode");
			pushResponse(httpResponse, msg, papPushResp,
					DTDUtils.CANCEL_NOT_POSSIBLE, null);
			return false;
		}

		/* New message can be queued/delivered */

		if (requestedProgressNotes)
			addProgressNote(papPushResp, "Old message processed",
			"Handling new transmission request");

		if (doDebug())
			debug("handlePushReplacement: Done processing old message, handling new transmission request");

		return true;
	}

	/**
	 * Looks up the push by id, with archived messages as fallback, and builds one cancel result
	 * per selected recipient; requested addresses that the message lacks get ADDRESS_NOT_FOUND,
	 * and every result is written to the access log.
	 */
	void handleCancelMessage(HttpResponse httpResponse, PushRequest req,
			PAPBean papBean) throws Exception {
		getEventManager().fireCancelMessageParsed(
				httpResponse.getRequest(), req, papBean);
		String pushid = papBean.getString("push-id");

		if (doDebug())
			debug("handleCancelMessage: Push Cancel from Push Initiator, pushId = "
					+ pushid);

		Vector addresses = new Vector();
		// A missing address list, or an empty one, leaves the vector empty, which the loops below
		// read as every recipient.
		ArrayList table = papBean.getList("address");
		if (table != null) {
			/* Only a subset of recipients is to be cancelled */
			for (int ii = 0; ii < table.size(); ii++) {
				String cancelAddr = ((PAPBean) table.get(ii))
				.getString("address-value");
				addresses.add(cancelAddr);
				if (doDebug())
					debug("handleCancelMessage: Cancel requested for address "
							+ cancelAddr);
			}
		} else
			/* All recipients are to be cancelled */
			if (doDebug())
				debug("handleCancelMessage: Cancel requested for all addresses");

		/* Retrieve Push message in database */

		PushDescriptor oldMsg = null;
		try {
			// Falls back to archived messages. A lookup exception is logged and answered like an
			// unknown push-id, with PUSH_ID_NOT_FOUND.
			oldMsg = pushPersistence.getMessage(pushid);
			if (oldMsg == null)
				oldMsg = pushPersistence.getOldMessage(pushid);
		} catch (Exception e) {
			warn(
					"handleCancelMessage: Unable to retrieve Push Message from database, ID="
					+ pushid, e);
		}

		/* Generate the PAP CancelResponse */

		PAPCancelResp papCancelResp = new PAPCancelResp();
		papCancelResp.setVersion(papBean.getVersion());
		papCancelResp.set("push-id", pushid);

		// An unknown push-id gives a single result with PUSH_ID_NOT_FOUND and an access-log entry
		// with no recipient address.
		if (oldMsg == null) {
			/* No message found in database at specified PushId */

			PAPCancelResult papCancelResult = new PAPCancelResult();
			papCancelResult.setVersion(papBean.getVersion());
			papCancelResp.set("cancel-result", papCancelResult);
			papCancelResult.set("code", DTDUtils
					.getErrorString(DTDUtils.PUSH_ID_NOT_FOUND));
			papCancelResult.set("desc", DTDUtils
					.getErrorDescription(DTDUtils.PUSH_ID_NOT_FOUND));

			/* Notify access-logs */

			getAccessLogger().write(pushid, null,
					req.getInitiatorAddress(), req.getInitiatorName(),
					System.currentTimeMillis(), 200,
					DTDUtils.PUSH_ID_NOT_FOUND, -1, null);
		} else {

			/* Cancel transmission to requested recipients */

			for (int ii = 0; ii < oldMsg.getNumAddresses(); ii++) {
				ClientAddress addrBean = oldMsg.getAddress(ii);

				/* Check if recipient is concerned by this CancelMessage */

				if (addresses.size() != 0) {
					// With an address list, recipients not named in it get no cancel result at
					// all.
					boolean bFound = false;
					for (int jj = 0; jj < addresses.size(); jj++) {
						if (((String) addresses.elementAt(jj)).equals(addrBean.getFullAddress())) {
							bFound = true;
							break;
						}
					}
					if (!bFound)
						continue;
				}

				PAPCancelResult papCancelResult = new PAPCancelResult();
				papCancelResult.setVersion(papBean.getVersion());
				papCancelResp.set("cancel-result", papCancelResult);

				/*
				 * Cancel outstanding transmissions. Only a pending recipient
				 * of a PushMessage can be cancelled.
				 */

				int status;
				// Archived descriptors get CANCEL_NOT_POSSIBLE with a fixed description.
				String desc = null;
				switch (addrBean.getStatus()) {
				case DTDUtils.SUCCESS:
					status = DTDUtils.CANCEL_NOT_POSSIBLE; /* Already delivered */
					desc = "Message already delivered";
					break;

				case DTDUtils.ACCEPTED:
					status = DTDUtils.CANCEL_NOT_POSSIBLE;
					desc = "Transmission in progress";
					break;

				case DTDUtils.CANCEL_NOT_POSSIBLE:
				case DTDUtils.CANCELLED:
					status = DTDUtils.CANCEL_NOT_POSSIBLE;
					desc = "Delivery already cancelled for this recipient";
					break;

				case DTDUtils.CLIENT_ABORT:
					status = DTDUtils.CANCEL_NOT_POSSIBLE;
					desc = "Push already aborted by the client";
					break;

				case DTDUtils.INITIAL:
					// Only a live PushMessage can have a delivery cancelled; the sender's result
					// gives SUCCESS or CANCEL_NOT_POSSIBLE, and desc stays null so the standard
					// description for that code is used.
					if (oldMsg instanceof PushMessage) {
						status = pushSender.cancelRecipientDelivery(
								(PushMessage) oldMsg, ii) ? DTDUtils.SUCCESS
										: DTDUtils.CANCEL_NOT_POSSIBLE;
					} else {
						status = DTDUtils.CANCEL_NOT_POSSIBLE;
						desc = "Unexpected message state for this recipient";
					}
					break;

				default:
					status = DTDUtils.CANCEL_NOT_POSSIBLE;
					desc = "Unexpected message state for this recipient";
					break;
				}

				/* Append Cancel Response to CancelMessage Response */

				papCancelResult.set("code", DTDUtils.getErrorString(status));
				// Only the INITIAL branch leaves desc null, so only it falls back to the standard
				// description.
				if (desc == null)
					desc = DTDUtils.getErrorDescription(status);
				papCancelResult.set("desc", desc);

				if (doDebug())
					debug("handleCancelMessage: Generating CancelResult for recipient "
							+ addrBean.getFullAddress()
							+ ", status = "
							+ DTDUtils.getErrorString(status)
							+ " (" + desc + ")");

				/* Notify access-logs */

				getAccessLogger().write(pushid,
						addrBean.getClientAddress(),
						req.getInitiatorAddress(),
						req.getInitiatorName(),
						System.currentTimeMillis(),
						200 /* OK */, status, -1, null);

				PAPAddressBean papAddressBean = new PAPAddressBean();
				papAddressBean.setVersion(papBean.getVersion());
				papCancelResult.set("address", papAddressBean);
				papAddressBean.set("address-value", addrBean.getFullAddress());
			}
			
			/* Take the opportunity to process invalid addresses in the cancel */ 
			if (addresses.size() != 0) {
				// Second pass over the requested addresses: for example cancelling A and Z on a
				// message to A and B answers A in the loop above, answers Z here with
				// ADDRESS_NOT_FOUND, and says nothing about B.
				for (int ii=0; ii < addresses.size(); ii++){
					boolean bFound = false;
					String cancelAddr = (String) addresses.elementAt(ii);
					for (int jj = 0; jj < oldMsg.getNumAddresses(); jj++) {
						if (cancelAddr.equals(oldMsg
								.getAddress(jj).getFullAddress())) {								
							bFound = true;
							break;
						}
						
					}
					if (!bFound){
						PAPCancelResult papCancelResult = new PAPCancelResult();
						papCancelResult.setVersion(papBean.getVersion());
						papCancelResp.set("cancel-result", papCancelResult);
						papCancelResult.set("code", DTDUtils.getErrorString(DTDUtils.ADDRESS_NOT_FOUND));
						papCancelResult.set("desc", DTDUtils.getErrorDescription(DTDUtils.ADDRESS_NOT_FOUND));
						
						if (doDebug()){
							debug("handleCancelMessage: Generating CancelResult for recipient "
									+ cancelAddr
									+ ", status = "
									+ DTDUtils.getErrorString(DTDUtils.ADDRESS_NOT_FOUND)
									+ " (" + DTDUtils.getErrorDescription(DTDUtils.ADDRESS_NOT_FOUND) + ")");
						}
						getAccessLogger().write(
								pushid, 
								cancelAddr, 
								req.getInitiatorAddress(), 
								req.getInitiatorName(), 
								System.currentTimeMillis(), 
								200, 
								DTDUtils.ADDRESS_NOT_FOUND, 
								-1, 
								null);
						PAPAddressBean papAddressBean = new PAPAddressBean();
						papAddressBean.setVersion(papBean.getVersion());
						papCancelResult.set("address", papAddressBean);
						papAddressBean.set("address-value", cancelAddr);
					} 
				}
			}
		}


		/* Send the CancelResponse message to Push Initiator */

		StringBuffer xmlBuffer = new StringBuffer();
		papCancelResp.getXML(xmlBuffer);
		// Every PAP reply in this class goes out with HTTP status 200; the outcome is carried by
		// the PAP codes inside the XML.
		PPGProxylet.buildHttpResponse(httpResponse, 200, "application/xml", xmlBuffer
				.toString());

		if (doDebug())
			debug("handleCancelMessage: Sending Cancel Response to initiator: "
					+ xmlBuffer.toString());
	}

	/**
	 * Follows the same selection rules as handleCancelMessage, but reports each selected
	 * recipient's state, timestamp and quality of service instead of changing anything.
	 */
	void handleStatusMessage(HttpResponse httpResponse, PushRequest req,
			PAPBean papBean) throws Exception {
		getEventManager().fireStatusMessageParsed(
				httpResponse.getRequest(), req, papBean);
		String pushid = papBean.getString("push-id");

		if (doDebug())
			debug("handleStatusMessage: Push Status received from Push Initiator, pushId = "
					+ pushid);

		Vector addresses = new Vector();
		ArrayList table = papBean.getList("address");
		if (table != null) {
			/* Only a subset of recipients is to be reported on */
			for (int ii = 0; ii < table.size(); ii++) {
				String oneAddr = ((PAPBean) table.get(ii))
				.getString("address-value");
				addresses.add(oneAddr);
				if (doDebug())
					debug("handleStatusMessage: Status requested for address "
							+ oneAddr);
			}
		} else
			/* All recipients are to be reported on */
			if (doDebug())
				debug("handleStatusMessage: Status requested for all addresses");

		/* Retrieve Push message in database */

		PushDescriptor oldMsg = null;
		try {
			oldMsg = pushPersistence.getMessage(pushid);
			if (oldMsg == null)
				oldMsg = pushPersistence.getOldMessage(pushid);
		} catch (Exception e) {
			warn(
					"handleStatusMessage: Unable to retrieve Push Message from database, ID="
					+ pushid, e);
		}

		PAPStatusResp papStatusResp = new PAPStatusResp();
		papStatusResp.setVersion(papBean.getVersion());
		papStatusResp.set("push-id", pushid);

		// An unknown push-id gives one result that also reports the current time.
		if (oldMsg == null) {
			/* No message found in database at specified PushId */

			PAPStatusResult papStatusResult = new PAPStatusResult();
			papStatusResult.setVersion(papBean.getVersion());
			papStatusResp.set("statusquery-result", papStatusResult);
			// An unknown push-id reports the current time, state "unknown" and PUSH_ID_NOT_FOUND.
			papStatusResult.set("event-time", DTDUtils.getTimestamp());
			papStatusResult.set("message-state", "unknown");
			papStatusResult.set("code", DTDUtils
					.getErrorString(DTDUtils.PUSH_ID_NOT_FOUND));
			papStatusResult.set("desc", DTDUtils
					.getErrorDescription(DTDUtils.PUSH_ID_NOT_FOUND));

			/* Notify access-logs */

			getAccessLogger().write(pushid, null,
					req.getInitiatorAddress(), req.getInitiatorName(),
					System.currentTimeMillis(), 200,
					DTDUtils.PUSH_ID_NOT_FOUND, -1, null);
		} else {

			/* Report status for requested recipients */

			for (int ii = 0; ii < oldMsg.getNumAddresses(); ii++) {
				ClientAddress addrBean = oldMsg.getAddress(ii);

				/* Check if recipient is concerned by this StatusMessage */

				if (addresses.size() != 0) {
					boolean bFound = false;
					for (int jj = 0; jj < addresses.size(); jj++) {
						if (((String) addresses.elementAt(jj)).equals(addrBean
								.getFullAddress())) {
							bFound = true;
							break;
						}
					}
					if (!bFound)
						continue;
				}

				PAPStatusResult papStatusResult = new PAPStatusResult();
				papStatusResult.setVersion(papBean.getVersion());
				papStatusResp.set("statusquery-result", papStatusResult);
				// The event time is the recipient's own timestamp, not the time of the query.
				papStatusResult.set("event-time", DTDUtils
						.getTimestamp(addrBean.getTimestamp()));

				/* Translate state into readable text string */

				int addrStatus = addrBean.getStatus();
				String status = null;
				switch (addrStatus) {
				case DTDUtils.SUCCESS:
					status = "delivered";
					break;

				case DTDUtils.ACCEPTED:
				case DTDUtils.INITIAL:
					// Both are reported as "pending" with code ACCEPTED. Any status not listed
					// becomes "undeliverable" but keeps its own code.
					addrStatus = DTDUtils.ACCEPTED;
					status = "pending";
					break;

				case DTDUtils.CANCEL_NOT_POSSIBLE:
				case DTDUtils.CANCELLED:
					status = "cancelled";
					break;

				case DTDUtils.CLIENT_ABORT:
					status = "aborted";
					break;

				default:
					status = "undeliverable";
					break;
				}
				papStatusResult.set("message-state", status);
				papStatusResult
				.set("code", DTDUtils.getErrorString(addrStatus));
				papStatusResult.set("desc",
						DTDUtils.getErrorDescription(addrStatus));

				if (doDebug())
					debug("handleStatusMessage: Generating StatusResult for recipient "
							+ addrBean.getFullAddress()
							+ ", status = " + status);

				/* Notify access-logs */

				getAccessLogger().write(pushid, addrBean.getFullAddress(),
						req.getInitiatorAddress(),
						req.getInitiatorName(),
						System.currentTimeMillis(),
						200, /* OK */addrStatus, -1, null);

				PAPAddressBean papAddressBean = new PAPAddressBean();
				papAddressBean.setVersion(papBean.getVersion());
				papStatusResult.set("address", papAddressBean);
				papAddressBean.set("address-value", addrBean
						.getFullAddress());

				PAPQOSBean papQOSBean = new PAPQOSBean();
				papQOSBean.setVersion(papBean.getVersion());
				papStatusResult.set("quality-of-service", papQOSBean);
				// Priority comes from the message as a whole; method, network and bearer come from
				// the recipient, and both required flags are reported as true whatever the message
				// asked for.
				papQOSBean.set("priority", DTDUtils.getPriorityString(oldMsg
						.getPriority()));
				papQOSBean.set("delivery-method", DTDUtils
						.getDeliveryMethodString(addrBean
								.getDeliveryMethod()));
				papQOSBean.set("network", DTDUtils.getNetworkString(addrBean
						.getNetwork()));
				papQOSBean.set("network-required", "true");
				papQOSBean.set("bearer", DTDUtils.getBearerString(addrBean
						.getBearer()));
				papQOSBean.set("bearer-required", "true");
			}
			
			/* Take the opportunity to process invalid addresses in the status */ 
			if (addresses.size() != 0) {
				for (int ii=0; ii < addresses.size(); ii++){
					boolean bFound = false;
					String statusAddr = (String) addresses.elementAt(ii);
					for (int jj = 0; jj < oldMsg.getNumAddresses(); jj++) {
						if (statusAddr.equals(oldMsg
								.getAddress(jj).getFullAddress())) {								
							bFound = true;
							break;
						}
						
					}
					// Unknown requested addresses get state unknown and ADDRESS_NOT_FOUND but,
					// unlike found recipients, no event time and no quality of service.
					if (!bFound){
						PAPStatusResult papStatusResult = new PAPStatusResult();
						papStatusResult.setVersion(papBean.getVersion());
						papStatusResp.set("statusquery-result", papStatusResult);
						papStatusResult.set("message-state", "unknown");
						papStatusResult.set("code", DTDUtils.getErrorString(DTDUtils.ADDRESS_NOT_FOUND));
						papStatusResult.set("desc", DTDUtils.getErrorDescription(DTDUtils.ADDRESS_NOT_FOUND));
						
						if (doDebug()){
							debug("handleStatusMessage: Generating StatusQueryResult for recipient "
									+ statusAddr
									+ ", status = "
									+ DTDUtils.getErrorString(DTDUtils.ADDRESS_NOT_FOUND)
									+ " (" + DTDUtils.getErrorDescription(DTDUtils.ADDRESS_NOT_FOUND) + ")");
						}
						PAPAddressBean papAddressBean = new PAPAddressBean();
						papAddressBean.setVersion(papBean.getVersion());
						papStatusResult.set("address", papAddressBean);
						papAddressBean.set("address-value", statusAddr);
						getAccessLogger().write(
								pushid, 
								statusAddr, 
								req.getInitiatorAddress(), 
								req.getInitiatorName(), 
								System.currentTimeMillis(), 
								200, 
								DTDUtils.ADDRESS_NOT_FOUND, 
								-1, 
								null);
					} 
				}
			}
		}

		/* Send StatusResponse to Push Initiator */

		StringBuffer xmlBuffer = new StringBuffer();
		papStatusResp.getXML(xmlBuffer);
		PPGProxylet.buildHttpResponse(httpResponse, 200, "application/xml", xmlBuffer
				.toString());

		if (doDebug())
			debug("handleStatusMessage: Sending Status Response to initiator: "
					+ xmlBuffer.toString());
	}

	/**
	 * Answers a client capability query for the single address given: the profile is looked up by
	 * the address's SMS form and the reply is a multipart/related body whose first part is the PAP
	 * response and, when the profile was found, a second part with the profile.
	 */
	void handleCcqMessage(HttpResponse httpResponse, PushRequest req,
			PAPBean papBean) throws Exception {
		getEventManager()
		.fireCcqMessageParsed(httpResponse.getRequest(), req, papBean);

		String clid = null, queryId = null;
		// Stays SUCCESS unless a later step sets an error code; that value decides both the PAP
		// result and whether the profile part is added.
		int code = DTDUtils.SUCCESS;
		WapProfile client = null;
		try {
			queryId = papBean.getString("query-id");
			PAPAddressBean papAddressBean = (PAPAddressBean) papBean
			.getBean("address");
			ClientAddress addr = new ClientAddress(papAddressBean
					.getString("address-value"));
			clid = addr.getSmsAddress();

			if (doDebug())
				debug("Retrieving profile for clid = " + clid);

			client = (WapProfile) (Object) userManager.getUserProfile(clid);
			if (doDebug())
				debug("Profile for clid = " + clid + ":\n" + client);

			// A lookup that returns no profile is treated as an unknown address rather than as an
			// error.
			if (client == null) {
				// if client is null, then we have a bad address
				code = DTDUtils.ADDRESS_NOT_FOUND;
			}
		} catch (DtdException e) {
			warn("PPG: DTD exception while parsing ccq (" + e + ")");
			code = DTDUtils.BAD_REQUEST;
		} catch (UAProfException e) {
			warn("PPG: failed to retrieve uaprof for clid = " + clid + " ("
					+ e + ")");
			code = DTDUtils.INTERNAL_ERROR;
		}

		// Now create the CCQ response

		PAPCCQResp papCCQResp = new PAPCCQResp();
		papCCQResp.setVersion(papBean.getVersion());
		// query-id is left out of the response when it was not obtained.
		if(null != queryId){
			papCCQResp.set("query-id", queryId);			
		}

		papCCQResp.set("code", DTDUtils.getErrorString(code));
		papCCQResp.set("desc", DTDUtils.getErrorDescription(code));

		// The access log records the query id in the push-id position and the SMS address as
		// recipient, which is null when parsing failed before it.
		getAccessLogger().write(queryId, clid, req.getInitiatorAddress(),
				req.getInitiatorName(), System.currentTimeMillis(), 200,
				code, -1, null);

		// Build multipart message and response
		Multipart mpart = new Multipart("multipart/related",
				"Nx" + Long.toHexString(rnd.nextLong()));
		// add ccq-response part
		StringBuffer xmlBuffer = new StringBuffer();
		papCCQResp.getXML(xmlBuffer);
		// getBytes uses the platform default charset, and so does the profile part below.
		byte[] b = xmlBuffer.toString().getBytes();
		Multipart.Part part = new Multipart.Part();
		part.setData(b, 0, b.length, false);
		part.setContentType("application/xml");
		mpart.addPart(part);

		// If the profile was found, add capability data to the multipart message
		if (code == DTDUtils.SUCCESS) {
			// client is non-null here, because code stays SUCCESS only when a profile was returned.
			part = new Multipart.Part();
			b = client.toString().getBytes();
			part.setData(b, 0, b.length, false);
			part.setContentType("application/xml");
			mpart.addPart(part);
		}

		// Transmit the multipart message
		PPGProxylet.buildHttpResponse(httpResponse, 200, mpart
				.getContentType(), null);
		mpart.writeData(httpResponse.getBody().getOutputStream());
	}

	FastCache getFastCache() {
		return fc;
	}

	/**
	 * A PAPException while building a note is swallowed, so a failed note never stops the push
	 * from being processed.
	 */
	private void addProgressNote(PAPPushResp papPushResp, String stage,
			String note) {
		try {
			PAPProgressBean papProgressBean = new PAPProgressBean();
			papProgressBean.setVersion(papPushResp.getVersion());
			papProgressBean.set("stage", stage);
			papProgressBean.set("note", note);
			papProgressBean.set("time", DTDUtils.getTimestamp());

			papPushResp.set("progress-note", papProgressBean);
		} catch (PAPException e) {
		}
	}

	/**
	 * Codes up to ACCEPTED are logged at debug level, higher codes as warnings. The response
	 * result gets the code's string form and either desc or, when desc is null, the standard
	 * description, plus the reply time; the PAP response sent event then carries msg, which is
	 * null for failures before decoding, and the sub-code.
	 */
	void pushResponse(HttpResponse httpResponse, PushMessage msg,
			PAPPushResp papPushResp, int code, String desc, int subCode) {

		if (code <= DTDUtils.ACCEPTED) {
			if (doDebug()) {
				String pushid = (String) papPushResp.get("push-id");
				String clid = httpResponse.getRequest().getRemoteAddr();
				debug("PushResponse : PushId = " + pushid + ", PI = " + clid
						+ ", code = " + code + ", desc = " + desc
						+ ", subErrorCode = " + subCode);
			}
		} else {
			String pushid = (String) papPushResp.get("push-id");
			String clid = httpResponse.getRequest().getRemoteAddr();
			warn("PushResponse : PushId = " + pushid + ", PI = " + clid
					+ ", code = " + code + ", desc = " + desc
					+ ", subErrorCode = " + subCode);
		}
		// Completes the ResponseResult object

		papPushResp.set("reply-time", DTDUtils.getTimestamp());
		PAPBean papBean = papPushResp.getBean("response-result");
		papBean.set("code", DTDUtils.getErrorString(code));
		papBean.set("desc", desc != null ? desc : DTDUtils
				.getErrorDescription(code));

		// Send the response

		StringBuffer xmlBuffer = new StringBuffer();
		papPushResp.getXML(xmlBuffer);
		if (doDebug())
			debug("PPG: Sending Push Response to initiator" + xmlBuffer.toString());
		PPGProxylet.buildHttpResponse(httpResponse, 200, "application/xml", xmlBuffer
				.toString());
		// Notify the Push Response send event.
		getEventManager().firePapResponseSent(httpResponse, msg, papPushResp,
				code, desc, subCode);
	}

	void pushResponse(HttpResponse httpResponse, PushMessage msg,
			PAPPushResp papPushResp, int code, String desc) {
		// Uses the no-sub-error code for every caller except the timestamp error path.
		pushResponse(httpResponse, msg, papPushResp, code, desc, PushAccessLogger.SUB_ERROR_CODE_NONE);
	}

	void badMessageResponse(PushRequest req, HttpResponse httpResponse,
			byte[] msg, int version, int errCode, String errDesc) {
		// Create a BadMessage object

		PAPBean papBadMsg;
		// PAP 2.0 gets the PAPBadMsg20 form with code and description. Any other version gets
		// the PAP 1.0 PAPBadMsg form, carrying only the fragment.
		if (version == DTDUtils.PAP_2_0) {
			papBadMsg = new PAPBadMsg20();
			papBadMsg.setVersion(DTDUtils.PAP_2_0);
			papBadMsg.set("code", DTDUtils.getErrorString(errCode));
			papBadMsg.set("desc", errDesc);
			// The fragment is the whole raw request as passed in, after xmlCompat has changed it.
			papBadMsg.set("bad-message-fragment", xmlCompat(msg));
		} else {
			papBadMsg = new PAPBadMsg();
			papBadMsg.setVersion(DTDUtils.PAP_1_0);
			papBadMsg.set("bad-message-fragment", xmlCompat(msg));
		}

		// Send response
		StringBuffer xmlBuffer = new StringBuffer();
		papBadMsg.getXML(xmlBuffer);
		if (doDebug()) {
			debug("PPG: Sending Bad Message Response to initiator" + xmlBuffer.toString());
		}
		PPGProxylet.buildHttpResponse(httpResponse, 200, "application/xml", xmlBuffer
				.toString());
		// Notify the bad message event
		getEventManager().fireBadPushMessage(httpResponse, req, msg, version,
				errCode, errDesc, -1);
	}

	/* Replaces " by ' to be XML-compliant */

	private String xmlCompat(byte[] b) {
		for (int ii = 0; ii < b.length; ii++)
			if (b[ii] == '"')
				b[ii] = '\'';
		return new String(b);
	}

	int getArchivalTime() {
		return archivalTime;
	}

	/**
	 * Reads the context even without a config, unlike debug, which checks for a null config.
	 */
	public boolean doDebug() {
		return ctx.isDebugEnabled();
	}

	public void debug(String msg) {
		if (cnf == null)
			System.out.println(msg);
		else
			ctx.debug(msg);
	}

	public boolean doLog() {
		return ctx.isLogEnabled();
	}

	public void log(String msg) {
		if (cnf == null)
			System.out.println(msg);
		else
			ctx.log(msg);
	}

	public boolean doWarn() {
		return ctx.isWarnEnabled();
	}

	public void warn(String msg) {
		if (cnf == null)
			System.out.println(msg);
		else
			ctx.warn(msg);
	}

	public void warn(String msg, Throwable th) {
		if (cnf == null) {
			System.out.println(msg);
			th.printStackTrace();
		} else
			ctx.warn(msg, th);
	}

	/*
	 * Utility functions to access config and context Since we support execution
	 * from a main(), we must take care of null config and provide default
	 * values.
	 */

	int getIntParameter(String name, int def) {
		if (cnf == null) {
			if (name.equals("Push.MaxTransactionTime"))
				return 60; /* default: 60 seconds */
			return def;
		}
		return cnf.getIntParameter(name, def);
	}

	Object getContextAttribute(String name) {
		return ctx.getAttribute(name);
	}

	String getInstanceName() {
		return ctx.getMonitor().getInstanceName(ppg);
	}

	/**
	 * With no config only Web.GatewayPort has a built-in value; every other name throws.
	 */
	int getIntParameter(String name) throws Exception {
		if (cnf == null) {
			if (name.equals("Web.GatewayPort"))
				return 3128;
			throw new Exception("Unknown parameter requested (" + name + ")");
		}
		return cnf.getIntParameter(name);
	}

	String getStringParameter(String name) throws Exception {
		// With no config only the two gateway address names and the PPG address and name have
		// built-in values; any other name throws.
		if (cnf == null) {
			if (name.equals("Wap.GatewayAddress")
					|| name.equals("Web.GatewayAddress")) {
				return "127.0.0.1"; /* Default: local gateway */
			} else if (name.equals("Push.PPGAddress"))
				return "ppg@push-gateway.example";
			else if (name.equals("Push.PPGName"))
				return "Example Push Proxy Gateway";
			else
				throw new Exception("Unknown parameter requested (" + name
						+ ")");
		}
		return cnf.getStringParameter(name);
	}

	public ProxyletConfig getConfig() {
		return cnf;
	}

	/*
	 * Returns the PPGProxylet that create this instance.
	 */
	public PPGProxylet getPPG() {
		return ppg;
	}

	/* Used for debugging purposes only */

	public static void main(String[] argv) {
		// Builds a handler with every argument null, which puts it in the no-config debug mode.
		try {
			new PushHandler(null, null, null, null);
		} catch (Exception e) {
			System.out.println("Unable to create PushHandler instance");
			System.exit(1);
		}
	}

	/**
	 * Listens on port 4000 and reads one text message per connection: header lines up to the first
	 * empty line are skipped, parts are separated by lines of --0123456789, and END OF MESSAGE
	 * submits the parts as an authenticated PushRequest to processRequest, then replies OK.
	 */
	class FakeReceiver extends Thread {
		private ServerSocket serverSocket = null;

		FakeReceiver() {
			try {
				// Failing to bind the port ends the whole process.
				serverSocket = new ServerSocket(4000);
			} catch (Exception ee) {
				log("FakeReceiver: Unable to setup server socket");
				System.exit(1);
			}
		}

		public void run() {
			Socket s = null;
			BufferedReader in = null;
			DataOutputStream out = null;

			// Handles one connection at a time, with a fresh request, part list and body for each
			// message; the socket and streams are closed after every message, even after an
			// exception.
			while (true) {
				String body = "";
				String line;
				PushRequest req = new PushRequest();
				try {
					// Setup connection
					log("FakeReceiver: waiting for connection on port 4000");
					s = serverSocket.accept();
					in = new BufferedReader(new InputStreamReader(s
							.getInputStream()));
					out = new DataOutputStream(s.getOutputStream());
					log("FakeReceiver: new connection accepted");

					// Retrieve message
					req.setAuthenticated(true); // fake push that come from fake
					// receiver must all be
					// considered as certified.
					parts = new Multipart();
					req.setParts(parts);
					int nline = 0;
					int headers = 1;
					boolean bodyParts = false;
					while ((line = in.readLine()) != null) {
						nline++;
						// Trace: after the blank line, separator, XML lines, separator, content
						// lines, separator, END OF MESSAGE gives two parts; the first separator
						// only turns bodyParts on, each later one stores the text collected so
						// far, and END adds a part only when no separator was seen, making the
						// whole body a single part.
						if (line.equals("") && headers == 1) {
							headers = 0;
						} else if (headers == 1)
							continue;
						else if (line.equals("END OF MESSAGE")) {
							// Terminate message
							if (!bodyParts)
								addPart(body);
							processRequest(req, null);
							// Send OK (DBG)
							out.writeBytes("OK\n");
							break;
						} else if (line.equals("--0123456789")) {
							// New part (or end)
							if (bodyParts) {
								addPart(body);
								body = "";
							}
							bodyParts = true;

						} else
							body += line + "\n";
					}
				} catch (Exception e) {
					log("FakeReceiver: Exception while processing message");
					e.printStackTrace();
				}

				// Reset everything
				try {
					if (s != null)
						s.close();
				} catch (Exception ee) {
				}
				try {
					if (in != null)
						in.close();
				} catch (Exception ee) {
				}
				try {
					if (out != null)
						out.close();
				} catch (Exception ee) {
				}
				s = null;
				in = null;
				out = null;
			}
		}

		/**
		 * Replaced at the start of each message and filled by addPart, so parts from one message
		 * never carry over to the next.
		 */
		private Multipart parts = null;

		void addPart(String body) {
			byte[] b = body.getBytes();
			Multipart.Part part = new Multipart.Part();
			part.setData(b, 0, b.length, true);
			parts.addPart(part);
		}
	}

	/**
	 * A daemon thread, so it never keeps the process alive; every 10 seconds it logs the sender
	 * and persistence summaries as a warning, and an interrupt ends the loop.
	 */
	private class PPGStatistics extends Thread {
		PPGStatistics() {
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					sleep(10 * 1000);
					StringBuffer sb = new StringBuffer();
					sb.append("Senders[");
					sb.append(pushSender.toString());
					sb.append("]");
					sb.append(" Persistence[");
					sb.append(pushPersistence.toString());
					sb.append("]");
					warn(sb.toString());
				} catch (InterruptedException ee) {
					break;
				}
			}
		}
	}


	public void handleSysUserAdded(SysUser sysUser) {
		// New system users are only forwarded to the sender.
		pushSender.userAdded(sysUser);
	}

	public void handlePushMessageExpired(PushMessage message) {
		handleExpiredOrDelayedPushes(message);
	}

	/**
	 * The received event fires for every report; the processed event fires only when the report's
	 * destination address was found in the status, and any exception is logged rather than passed
	 * back to persistence.
	 */
	public void handleSmsStatusUpdated(SmsStatus smsStatus) {
		try {
			getEventManager().fireSmsDeliveryReportReceived();
			int index = handleSmsStatus(smsStatus);
			if (index != -1) {
				getEventManager().fireSmsDeliveryReportProcessed(smsStatus,
						index);
			}
		} catch (Exception e) {
			warn("PushHandler.handleSmsStatusUpdated : ", e);
		}
	}

	/**
	 * A DELAYED push has reached its delivery time: it becomes ACCEPTED, is stored the way an
	 * immediate push is, and is delivered. Any other status counts as an expired push: it is
	 * removed, archived only if the removal succeeded, and the initiator is notified.
	 */
	private void handleExpiredOrDelayedPushes(PushMessage message) {
		try {
			if (message.getStatus() == DTDUtils.DELAYED) { // delayed
				// push.
				message.setStatus(DTDUtils.ACCEPTED);
				getPersistence().insertMessage(message);
				getSender().deliver(message);
			} else { // expired push.
				if (doDebug())
					debug(
							message.dump(
							"PushHandler.handleExpiredOrDelayedPushes -  Push Message not delivered on time").toString());

				if (getPersistence().removeMessage(message)) {
					getPersistence().createOldPushMessage(message);
				}
				getReporter().notifyInitiator(message);
			}
		} catch (Exception e) {
			warn("PushHandler.handleExpiredOrDelayedPushes - ", e);
		}
	}

	/**
	 * Returns the index of the report's destination address in the status, or -1 when it is
	 * absent. An absent address and a PENDING report return before the try, so only reports that
	 * reach the message lookup are counted as handled, including ones whose push message is gone
	 * or whose processing throws.
	 */
	private int handleSmsStatus(SmsStatus smsStatus) {
		if (doDebug())
			debug("PushHandler.handleSmsStatus : handling delivery report, SmsStatus = "
					+ smsStatus.toString());

		boolean done = false;

		// Check status of SmsStatus object
		PushSender sender = getSender();
		// The index selects this report's entries in the status's parallel status, recipient-id
		// and address arrays.
		int index = smsStatus.getIndex(smsStatus.getCurrDeliverReport()
				.getDestinationAddress());
		// check if we can find the correct address in SmsStatus.
		if (index == -1) {
			warn("PushHandler.handleSmsStatus : can't find "
					+ smsStatus.getCurrDeliverReport()
					.getDestinationAddress()
					+ " in SmsStatus, discard it!!!");
			return index;
		}
		// PENDING is ignored. DELIVERED means delivered. Any other value is treated as rejected,
		// and deliveryDone is called with SERVICE_FAILURE.
		switch (smsStatus.getStatus()[index]) {
		case SmsStatus.PENDING:
			if (doDebug()){
				debug("PushHandler.handleSmsStatus : ignore pending sms");
			}
			return index;
		case SmsStatus.DELIVERED:
			done = true;
			break;
		default:
			break;
		}
		try {
			// retrieve push message.
			PushMessage msg = pushPersistence.getMessage(smsStatus
					.getPushId());
			// A report for a push no longer held by persistence is dropped, but still counted in
			// the finally block.
			if (msg == null) {
				if (doDebug())
					debug("PushHandler.handleSmsStatus : push message not found for push id "
							+ smsStatus.getPushId());
				return index;
			}
			if (done) {
				// removePendingSmsId returns -1 when the id is no longer pending, so a repeated
				// report changes nothing. A return of 0 means every SMS for that recipient has
				// been reported, and only then is deliveryDone called with SUCCESS. A larger value
				// only persists the reduced pending set.
				int remaining = msg.getAddress(smsStatus.getRecipientId()[index]).removePendingSmsId(
						smsStatus.getSmsId());
				if (remaining != -1) {
					if (doDebug())
						debug("PushHandler.handleSmsStatus : sms id "
								+ smsStatus.getSmsId()
								+ " delivered for push id "
								+ smsStatus.getPushId()
								+ ", sms address = "
								+ smsStatus.getAddresses()[index]
								+ ", remaining sms="
								+ remaining
								+ ", submit_Time ="
								+ smsStatus.getCurrDeliverReport()
								.getSubmitDate()
								+ ", done_Time ="
								+ smsStatus.getCurrDeliverReport()
								.getDoneDate());
					if (remaining == 0) { // all sms are delivered.
						msg.setAttribute("Submit_Time", smsStatus
								.getCurrDeliverReport().getSubmitDate());
						msg.setAttribute("Delivery_Time", smsStatus
								.getCurrDeliverReport().getDoneDate());
						msg.setAttribute("Msg_Err", smsStatus
								.getCurrDeliverReport().getErr());
						// Submit time, done time and error of the last report are attached to the
						// message before the recipient is marked delivered.
						sender.deliveryDone(msg, smsStatus
								.getRecipientId()[index],
								DTDUtils.SUCCESS, "SMS");
					} else
						// still sms waiting.
						getPersistence().updateMessage(msg);
				} else {
					if (doDebug())
						debug("PushHandler.handleSmsStatus : already handled sms id "
								+ smsStatus.getSmsId()
								+ " for push id "
								+ smsStatus.getPushId());
				}
			} else {
				if (doDebug())
					debug("PushHandler.handleSmsStatus : sms id "
							+ smsStatus.getSmsId() + " rejected for push id "
							+ smsStatus.getPushId());
				// A rejected SMS fails the recipient straight away, without waiting for the other
				// SMS still pending for it.
				msg.setAttribute("Msg_Err", smsStatus
						.getCurrDeliverReport().getErr());
				sender.deliveryDone(msg, smsStatus.getRecipientId()[index],
						DTDUtils.SERVICE_FAILURE, "SMS");
			}
		} catch (Exception e) {
			warn(
					"PushHandler.handleSmsStatus : failed to handle sms delivery event (pushid="
					+ smsStatus.getPushId() + ", sms id="
					+ smsStatus.getSmsId() + ")", e);
		} finally {
			deliverReportHandled(true);
		}
		return index;
	}

	@Override
	public String toString() {
		// Reading a counter also resets it, so each call reports the counts since the previous
		// call; each counter is read and reset under its own synchronized block.
		int handled = 0;
		synchronized (this) {
			handled = drHandled;
			drHandled = 0;
		}
		int ignored = 0;
		synchronized (this) {
			ignored = drIgnored;
			drIgnored = 0;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("dr handled:");
		sb.append(handled);
		sb.append(", dr ignored:");
		sb.append(ignored);
		return sb.toString();
	}

	/**
	 * true increments the handled count, false the ignored count, both under the same lock
	 * toString uses.
	 */
	private void deliverReportHandled(boolean result) {
		if (result) {
			synchronized (this) {
				drHandled++;
			}
		} else {
			synchronized (this) {
				drIgnored++;
			}
		}
	}

}
