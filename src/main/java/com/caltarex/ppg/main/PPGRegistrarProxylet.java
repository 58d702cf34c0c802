/*
 * Registers a push terminal on its first request in a session and removes that registration when
 * the session ends. doRequestHeaders calls retrieveCPI, which builds the terminal's callback URL
 * from the remote address and the port header, sends an OPTIONS call there with the PPG
 * credentials read in init, and wraps session, application and header data in a PushUser. The
 * first successful store in a session saves the returned SysUserKey as a session attribute, and
 * sessionDestroyed reads that attribute back to delete the record. init must run first, because it
 * sets the context and credentials that the other methods use.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserKey;
import com.caltarex.ppg.util.PPGUtils;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpClientFactory;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

/**
 * Builds the CPI corresponding to a push terminal, using the callback URL
 * obtained during the OPTIONS call.
 * If no push user is registered yet for the session, the CPI is stored in the
 * "System Admin. DB" (SysUser table). It is removed when the session is destroyed.
 */
public class PPGRegistrarProxylet implements StreamedHttpRequestProxylet, HttpSessionListener
{

  /*@
    doc = <h1>PPGRegistrarProxylet</h1>
          It will store the push terminal parameters to build its CPI in the System Db.
  */

  /*@
    @name = Push.PPGIdentity
    @descr = Login and Password for Identification Negotiation to the PPG. They are separated by a ":"
  */

  /*@
    @name = Push.authenticateTerminal
    @descr = Basic authenticate of Push Terminal.
  */


  private String info = this.getClass().getName();
  /**
   * Set in init and used for logging on the request path; sessionDestroyed gets its context from
   * the session instead.
   */
  private ProxyletContext ctx;
  private ProxyletConfig cnf;
  private String ppgIdentity;
  private String ppgPassword;
  private boolean authenticateTerminal;

  /**
   * Private key for the session attribute. Only this class holds the instance, so no other code
   * can read or replace the stored SysUserKey through it.
   */
  private static final Object WEBUSER = new Object ();


  public void init (ProxyletConfig cnf) throws ProxyletException
  {
    this.ctx = cnf.getProxyletContext ();
    this.cnf = cnf;
    String identity = cnf.getStringParameter ("Push.PPGIdentity");
    // Splits at the first colon only: "ppg:pa:ss" gives identity "ppg" and password "pa:ss", and
    // "ppg:" gives an empty password. A value with no colon stops initialization.
    int index = identity.indexOf (':');
    if (index == -1)
      {
        throw new ProxyletException ("Invalid Push.PPGIdentity"
                                     + " configuration value: " + identity);
      }
    else
      {
        this.ppgIdentity = identity.substring (0, index);
        this.ppgPassword = identity.substring (index + 1);
      }
    this.authenticateTerminal = cnf.getBooleanParameter ("Push.authenticateTerminal");
  }

  public void destroy ()
  {}

  public String getProxyletInfo ()
  {
    return this.info;
  }

  public int accept (HttpRequestProlog prolog, HttpHeaders headers)
  {
    // Returns the same value for every request, whatever its prolog or headers.
    return 7;
  }


  public int doRequestHeaders (HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException
  {
    try
      {
        // The OPTIONS exchange runs on every request, even when the session already has a
        // registered user; only the store is skipped.
        PushUser user = retrieveCPI (prolog, headers);
        HttpSessionFacade session = (HttpSessionFacade) prolog.getSession ();
        SysUserKey webUser = (SysUserKey) session.getAttribute (WEBUSER, false);
        if (webUser == null)
          {
            if (ctx.isDebugEnabled ()) ctx.debug ("PPGRegistrarProxylet: registering new push user in database");
            // not registered yet
            webUser = user.store (null, 0);
            // Saving the key makes later requests in this session skip the store, and lets
            // sessionDestroyed find the record.
            session.setAttribute (WEBUSER, webUser);
          }
        // Reached only when lookup and registration succeed; any failure jumps to the catch and
        // leaves this header unset.
        headers.setHeader ("X-Hts_user","true");
      }
    catch (Exception e)
      {
        ctx.warn ("PPGRegistrarProxylet: could not register push terminal", e);
      }
    // The 200 status is set whether or not registration succeeded, so a failure shows up only in
    // the warning log.
    prolog.getResponse ().getProlog ().setStatus (200);
    return 10005;
  }

  public void doRequestBody (HttpBody body, boolean end) throws ProxyletException
  {
  }


  public void sessionCreated (HttpSessionEvent se)
  {
  }

  public void sessionDestroyed (HttpSessionEvent se)
  {
    HttpSessionFacade session = (HttpSessionFacade) se.getSession ();
    ProxyletContext ctx = session.getProxyletContext ();
    SysUserKey webUser = (SysUserKey) session.getAttribute (WEBUSER, false);
    if (ctx.isDebugEnabled ()) ctx.debug ("PPGRegistrarProxylet: sessionDestroyed (id=" + session.getId () + ")");
    try
      {
        // A removal failure is only logged, so session teardown goes on.
        SysUser.removeIfExists (webUser);
      }
    catch (Exception e)
      {
        ctx.warn ("PPGRegistrarProxylet: could not remove web user from database", e);
      }
  }

  private boolean isSecure (HttpHeaders headers)
  {
    String protocol = headers.getHeader (GWUtils.getProtocolHeaderName ());
    // The match ignores case, so "HTTPS" also counts; a missing header counts as not secure.
    return (protocol != null && protocol.equalsIgnoreCase ("https"));
  }


  private PushUser retrieveCPI (HttpRequestProlog prolog, HttpHeaders h) throws Exception
  {
    HttpClient client = HttpClientFactory.newHttpClient (getClientUrl (prolog, h));
    // OPTIONS call to reach the push terminal
    PPGUtils.doOptions (client, this.ppgIdentity, this.ppgPassword, this.authenticateTerminal);
    String portheader = null;
    // Starts at -1 and stays there when the port header is missing or not a number. Here a parse
    // failure only gives a warning, unlike in getClientUrl.
    int port = -1;
    try
      {
        portheader = h.getHeader (GWUtils.getClipPortHeaderName ());
        if (portheader != null) port = Integer.parseInt (portheader);
      }
    catch (NumberFormatException e)
      {
        ctx.warn ("PPGRegistrarProxylet: could not parse header " + GWUtils.getClipPortHeaderName ()
                  + "(" + portheader + ")");
      }
    // Combines the session's remote id, address and id, the application name, instance and host
    // parameters, the port, and the headers the client holds after the OPTIONS call.
    PushUser user = new PushUser (prolog.getSession ().getRemoteId (), prolog.getSession ().getRemoteAddr (), isSecure (h),
                                  cnf.getStringParameter ("application.name"), cnf.getStringParameter ("application.instance"),
                                  cnf.getStringParameter ("application.host"), prolog.getSession ().getId (), port, client.getHeaders ());
    return user;
  }



  private String getClientUrl (HttpRequestProlog prolog, HttpHeaders h) throws Exception
  {
    String portheader = null;
    int port = -1;
    portheader = h.getHeader (GWUtils.getClipPortHeaderName ());
    // A missing or non-numeric port header throws here, which makes doRequestHeaders skip
    // registration for this client.
    if (portheader == null)
      {
        throw new Exception ("PPGRegistrarProxylet: Could not find port in the " + GWUtils.getClipPortHeaderName()
                             + " header. The client " + prolog.getSession().getRemoteAddr()
                             + " won't be registered in the PPG.");
      }
    try
      {
        port = Integer.parseInt (portheader);
      }
    catch (NumberFormatException e)
      {
        throw new Exception ("PPGRegistrarProxylet: Invalid port (" + portheader
                             + ") in the " + GWUtils.getClipPortHeaderName()
                             + " header. The client "
                             + prolog.getSession().getRemoteAddr()
                             + " won't be registered in the PPG.");
      }
    StringBuffer buffer = new StringBuffer ();
    buffer.append ("http://");
    buffer.append (prolog.getSession().getRemoteAddr());
    buffer.append (':');
    buffer.append (port);
    buffer.append ("/wappush");
    return buffer.toString ();
  }

}
