/*
 * Rewrites addresses in XML push content with a configured regular expression before the request
 * goes on. init stores the context and compiles the "cmg.addrRegexp" parameter, and configEvent
 * compiles it again when the configuration changes. doRequest reads the buffered body as plain
 * application/xml or as the first part of a multipart/related body. It passes the text through
 * replaceAddress and writes back only a changed result. Every path through doRequest returns
 * 10001, and failures are logged as warnings.
 */
package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.BufferedHttpRequestProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMGProxylet
	implements BufferedHttpRequestProxylet, ProxyletConfigListener
{
	private ProxyletContext ctx;
	Pattern pattern;

	/**
	 * Called once to load parameters
	 */
	public void init(ProxyletConfig config)
		throws ProxyletException
	{
		// ctx must be set before loadParameters runs, because loadParameters logs through it.
		ctx = config.getProxyletContext();
		loadParameters(config);
		config.registerProxyletConfigListener(this);
	}

	public String getProxyletInfo()
	{
		return "CMGProxylet 1.0";
	}

	public void destroy()
	{
	}

	public int accept(HttpRequestProlog prolog, HttpHeaders headers)
	{
		// accept data requests
		return 3;
	}

	/**
	 * This method is called once all the data has been received.
	 * It rewrites the addresses matched by the configured regexp
	 * in the xml content and continues operation.
	 */
	public int doRequest(HttpRequest req)
	{
		try {
			String ct = req.getHeaders().getContentType();
			if (ct == null || !ct.startsWith("multipart/related")) {
				if (ct != null && ct.startsWith("application/xml")) {
					String xml = req.getBody().getContentAsString();
					xml = replaceAddress(xml);
					if (xml != null) {
						req.getBody().setContent(xml);
					}
				} else {
					ctx.warn("CMGProxylet: Push request skipped: Improper content type " + ct);
				}
				return 10001;
			}
			Multipart multipart = new Multipart(req.getHeaders().getHeader("content-type"), req.getBody().getContent());
			if (multipart.getPartsSize() == 0) {
				if (ctx.isDebugEnabled()) {
					ctx.debug("CMGProxylet: no parts found in message. Skipping");
				}
				return 10001;
			}
			// Only the first part is examined. When it is rewritten, the whole multipart, other
			// parts included, is serialized again into the cleared body.
			Multipart.Part p = multipart.getPart(0);
			if (p.getContentType() != null && p.getContentType().startsWith("application/xml")) {
				String xml = new String(p.getData());
				xml = replaceAddress(xml);
				if (xml != null) {
					byte[] b = xml.getBytes();
					p.setData(b, 0, b.length, false);
					req.getBody().clearContent();
					multipart.writeData(req.getBody().getOutputStream());
				}
			} else {
				ctx.warn("CMGProxylet: skipping invalid multipart content type: " + p.getContentType());
			}
		} catch (Exception e) {
			ctx.warn("CMGProxylet: failed to handle push request", e);
		}
		return 10001;
	}

	/**
	 * This method gets call when configuration parameters have changed.
	 */
	public void configEvent(ProxyletConfigEvent evt)
		throws ProxyletException
	{
		loadParameters(evt.getProxyletConfig());
	}

	private void loadParameters(ProxyletConfig config)
		throws ProxyletException
	{
		String s = config.getStringParameter("cmg.addrRegexp");
		if (ctx.isDebugEnabled()) {
			ctx.debug("CMGProxylet: regexp=" + s);
		}
		pattern = Pattern.compile(s);
	}

	/**
	 * Replaces each match with its first and third capture groups around the literal PLMN, so the
	 * regexp needs at least three groups; otherwise appendReplacement throws and doRequest logs a
	 * warning. For example, the pattern (<a>)(\d+)(</a>) turns "<a>123</a>" into "<a>PLMN</a>".
	 * Returns null when nothing matches, and callers then leave the body as it is.
	 */
	private String replaceAddress(String xml)
		throws Exception
	{
		Matcher m = pattern.matcher(xml);
		StringBuffer sbuf = null;
		while (m.find()) {
			if (sbuf == null) {
				sbuf = new StringBuffer();
			}
			m.appendReplacement(sbuf, "$1PLMN$3");
		}
		if (sbuf != null) {
			m.appendTail(sbuf);
			return sbuf.toString();
		}
		return null;
	}
}
