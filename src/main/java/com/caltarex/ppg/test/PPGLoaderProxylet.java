/*
 * Rewrites each request it accepts into a POST of a multipart push message, which makes it usable
 * as a load generator against a PPG. The template comes from the file in PPGLoader.template and is
 * read once by init, which must run before doRequest. Each request gets a push id from a counter,
 * and each session gets a client number; both are stored as session attributes so doResponse can
 * report them. Responses count as failures when the status is not 200, the content length is not
 * positive, or the desc attribute is not the accepted text. Failures are only printed to standard
 * error.
 */
package com.caltarex.ppg.test;

import alcatel.tess.hometop.gateways.utils.Charset;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;

/**
 * HTTP POST Push Messages to a PPG, and check for HTTP 200 Responses
 */
public class PPGLoaderProxylet implements BufferedHttpRequestProxylet, BufferedHttpResponseProxylet {
	/**
	 * Must complete before doRequest, since pushMsg stays null until the template is read; any
	 * read or open failure becomes a ProxyletException that names the file.
	 */
	public void init(ProxyletConfig cnf) throws ProxyletException {
		this.cnf = cnf;
		this.ctx = cnf.getProxyletContext();
		// read template message
		StringWriter sw = new StringWriter();
		try {
			FileReader reader = new FileReader(cnf.getStringParameter("PPGLoader.template"));
			// Copies the file one char at a time through FileReader, so it is decoded with the
			// platform default charset.
			int c;
			while ((c = reader.read()) != -1) {
				sw.write(c);
			}
			reader.close();
		} catch (IOException ex) {
			throw new ProxyletException("Could not load template file " + cnf.getStringParameter("PPGLoader.template"));
		}
		this.pushMsg = sw.toString();
	}

	public void destroy() {}

	public String getProxyletInfo() {
		return this.getClass().getName();
	}

	/**
	 * Takes every request without looking at the prolog or headers.
	 */
	public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
		return 3;
	}

	public int doRequest(HttpRequest request) throws ProxyletException {
		request.getProlog().setMethod("POST");
		String boundary = cnf.getStringParameter("PPGLoader.boundary");
		request.getHeaders().setHeader("content-type", "multipart/related;boundary=" + boundary);
		// create push id
		int pushid = 0;
		// With the system property set to "true" (any case), the counter is skipped and every
		// request carries push id 0.
		String testDuplicate = System.getProperty("ppgloader.testDuplicate", "false");
		if (!testDuplicate.equalsIgnoreCase("true")) {
			// The lock is the class object, so increments from different instances never
			// interleave even though the counter is an instance field.
			synchronized (PPGLoaderProxylet.class) {
				// Example: successive requests on one instance get ids 0, 10, 20 and so on.
				pushid = this.idGenerator; // internally increment idGenerator by step=10, to avoid duplicate push id.
				this.idGenerator += 10;
			}
		}
		// save push id in session
		request.getSession().setAttribute(PUSH_ID, new Integer(pushid));
		// create msisdn
		Long clid = (Long) request.getSession().getAttribute(CLID);
		// A client number is assigned once per session and reused for all its requests; steps of
		// 10 leave the offsets +1 to +9 used by NXPUSH-CLID1 to NXPUSH-CLID9 free of overlap with
		// the next session.
		if (clid == null) { // no clid yet in this session
			long generator = 0;
			synchronized (PPGLoaderProxylet.class) {
				generator = clidGenerator;
				clidGenerator += 10;
			}
			clid = new Long(generator);
			// save clid in session
			request.getSession().setAttribute(CLID, clid);
		}
		// substitute in template message (NXPUSH-ID, NXPUSH-CLID, then NXPUSH-CLID1 to NXPUSH-CLID9)
		String msg = new String(this.pushMsg);
		msg = alcatel.tess.hometop.gateways.utils.Utils.replace(msg, "NXPUSH-ID", String.valueOf(pushid));
		// Matching with the trailing slash keeps this call from touching "NXPUSH-CLID3/" and the
		// like. Example: clid 20 is padded to eight digits and becomes "+33600000020/".
		msg = alcatel.tess.hometop.gateways.utils.Utils.replace(msg, "NXPUSH-CLID/", "+336" + (new DecimalFormat("00000000")).format((long) clid).toString() + "/");
		for (int c = 1; c <= 9; c++) {
			if (msg.indexOf("NXPUSH-CLID" + c + "/") != -1) {
				// Example: with clid 20, "NXPUSH-CLID3/" becomes "+33600000023/".
				msg = alcatel.tess.hometop.gateways.utils.Utils.replace(msg, "NXPUSH-CLID" + c + "/", "+336" + (new DecimalFormat("00000000")).format((long) clid + c).toString() + "/");
			}
		}
		// save in request
		request.getBody().setContent(msg);
		return 10001;
	}

	public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
		return 3;
	}

	public int doResponse(HttpResponse response) throws ProxyletException {
		// A non-200 status is only printed; the body checks below still run.
		if (response.getProlog().getStatus() != 200) {
			System.err.println("push request failed to push id " + response.getSession().getAttribute(PUSH_ID)
					+ ": http status code=" + response.getProlog().getStatus());
		}
		// check body length
		if (response.getHeaders().getContentLength() <= 0) {
			System.err.println("push request failed to push id " + response.getSession().getAttribute(PUSH_ID)
					+ ": no content provided in http response");
		}
		// parse response
		String input = Charset.makeString(response.getBody().getInternalContent(), 0, response.getBody().getSize());
		String desc = null;
		// pos + 6 skips the six characters of desc=" itself. Example: for desc="abc", the
		// substring is taken between the opening quote and the next quote, giving abc.
		int pos = input.indexOf("desc=\"");
		if (pos != -1) {
			int end = input.indexOf("\"", pos + 6);
			if (end != -1) {
				desc = input.substring(pos + 6, end);
			}
		}
		// Both a missing desc attribute and any other text are reported; the comparison ignores
		// case.
		if (desc == null || !desc.equalsIgnoreCase("Request accepted for processing")) {
			StringBuffer sb = new StringBuffer();
			sb.append("push request failed for push id: " + response.getSession().getAttribute(PUSH_ID));
			if (desc != null) {
				sb.append(" :" + desc);
			}
			System.err.println(sb.toString());
		}
		return 10001;
	}

	/**
	 * Fresh Object instances serve as session attribute keys, so they can match no other key.
	 */
	private static final Object PUSH_ID = new Object();
	private static final Object CLID = new Object();
	private ProxyletConfig cnf;
	private ProxyletContext ctx;
	/**
	 * Both counters belong to this instance and change only under the class lock in doRequest.
	 */
	private int idGenerator = 0;
	private long clidGenerator = 0;
	private String pushMsg;
}
