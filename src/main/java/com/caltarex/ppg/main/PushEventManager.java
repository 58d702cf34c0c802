/*
 * Keeps a set of PushEventListener objects and fans each push gateway event out to all of them.
 * Listeners are added one at a time or from a whitespace-separated list of class names in the
 * Push.eventListenerClasses parameter. Listeners from that list are built with their no-argument
 * constructor and initialized before registration. Every fire method walks the set, calls the
 * matching listener method, and catches and warns about any exception so one failing listener does
 * not stop the others or the caller. The set is a HashSet, so listeners are called in no defined
 * order and an equal listener is held only once.
 */
package com.caltarex.ppg.main;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPNotificationMsg;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.ppg.pap.beans.PAPPushResp;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PushEventManager
{

  /**
   * Relies on the listeners' equals and hashCode: registering an equal listener again keeps one
   * entry, and removing an absent one changes nothing.
   */
  private Set listeners = new HashSet();
  /**
   * Used for registration logs and for the warnings when a listener throws; it must not be null,
   * since every registration calls isLogEnabled on it.
   */
  private ProxyletContext ctx = null;

  public PushEventManager(ProxyletContext c)
  {
    ctx = c;
  }

  public void registerEventListener(PushEventListener pel)
  {
    listeners.add(pel);
    if (ctx.isLogEnabled())
    {
      ctx.log("PushEventManager - register EventListener " + pel.getClass().getName());
    }
  }

  public void unregisterEventListener(PushEventListener pel)
  {
    listeners.remove(pel);
    if (ctx.isLogEnabled())
    {
      ctx.log("PushEventManager - unregister EventListener " + pel.getClass().getName());
    }
  }

  /**
   * Example: a value " a.B  c.D " is trimmed and split into "a.B" and "c.D". An empty or blank
   * value registers nothing. The first class that cannot be loaded, instantiated, cast or
   * initialized aborts with a ProxyletException, and listeners registered before it stay in place.
   */
  public void registerEventListener(ProxyletConfig cfg) throws ProxyletException
  {
    String listenerList = cfg.getStringParameter("Push.eventListenerClasses", "");
    if (null == listenerList || listenerList.trim().length() == 0) { return; }
    String[] listenerTab = listenerList.trim().split("\\s+");
    for (int i = 0; i < listenerTab.length; i++)
    {
      String listenerClassName = listenerTab[i];
      try
      {
        // Needs a public no-argument constructor; init runs before the listener joins the set, so
        // it gets no events until initialized.
        PushEventListener pel = (PushEventListener) Class.forName(listenerClassName).newInstance();
        pel.init(cfg);
        registerEventListener(pel);
      }
      catch (Exception e)
      {
        throw new ProxyletException("PushEventManager: Failed to create push event listener from class: "
            + listenerClassName, e);
      }
    }
  }

  // Gateway specific event handlers forwarders

  void fireHttpRequestReceived(HttpRequest request)
  {
    // The fire methods are package-private, so only classes in this package raise events. Here and
    // in each method below, an exception from a listener is warned about with an empty message and
    // the loop moves on to the next listener.
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleHttpRequestReceived(request);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  void firePushRequestHttpFailed(HttpRequest request, int httpErrorCode, int statisticCode)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handlePushRequestHttpFailed(request, httpErrorCode, statisticCode);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  void firePushRequestAuthorized(HttpRequest request, PushRequest pushRequest, PAPBean pap)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handlePushRequestAuthorized(request, pushRequest, pap);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  /**
   * The same pdu array is handed to each listener in turn, so a listener that changes it affects
   * those called after it.
   */
  void fireBadPushMessage(HttpResponse response, PushRequest pushRequest, byte[] pdu, int version, int errorCode,
      String reason, int statisticCode)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleBadPushMessage(response, pushRequest, pdu, version, errorCode, reason, statisticCode);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  // PAP specific event handlers forwarders

  void firePushMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap, PushMessage pushMessage)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handlePushMessageParsed(request, pushRequest, pap, pushMessage);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  void fireCancelMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleCancelMessageParsed(request, pushRequest, pap);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  void fireStatusMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleStatusMessageParsed(request, pushRequest, pap);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  void fireCcqMessageParsed(HttpRequest request, PushRequest pushRequest, PAPBean pap)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleCcqMessageParsed(request, pushRequest, pap);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  /**
   * gwCode, gwDesc and subErrorCode are passed to every listener unchanged.
   */
  void firePapResponseSent(HttpResponse response, PushMessage pushMessage, PAPPushResp pap, int gwCode, String gwDesc,
      int subErrorCode)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handlePapResponseSent(response, pushMessage, pap, gwCode, gwDesc, subErrorCode);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  // SMS specific event handlers forwarders

  void fireSmsSubmitSent(PushMessage pushMessage, int addressIndex, boolean success)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleSmsSubmitSent(pushMessage, addressIndex, success);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  /**
   * Carries no arguments, so listeners learn only that a delivery report arrived.
   */
  void fireSmsDeliveryReportReceived()
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleSmsDeliveryReportReceived();
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  void fireSmsDeliveryReportProcessed(SmsStatus smsStatus, int index)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleSmsDeliveryReportProcessed(smsStatus, index);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  // Finish specific event handler forwarders

  void firePushFinished(PushMessage pushMessage, int addressIndex, String protocol, int status, int subErrorCode)
  {
    // Called for one recipient, identified by addressIndex within the push message, with the
    // protocol, final status and sub-error code.
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handlePushFinished(pushMessage, addressIndex, protocol, status, subErrorCode);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  // For notifiers / subscriptions

  /**
   * Notifies that a PAP CI request is sent preparing to send a push message to a subscriber or notifiee
   * 
   * @param pushMessage The push message to send
   * @param recipient The subscriber or notifiee address
   * @param pap The PAP-CI request
   * @param request The HttpRequest object used to send the CI request
   */
  void fireNotificationRequestSent(PushMessage pushMessage, ClientAddress recipient, PAPNotificationMsg pap, HttpRequest request)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleNotificationRequestSent(pushMessage, recipient, pap, request);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }

  /**
   * 
   * Notifies that a PAP CI response is received after preparing to send a push message to a subscriber or notifiee
   * 
   * @param pushMessage The push message to send
   * @param recipient The subscriber or notifiee address
   * @param httpResponse The HttpResponse instance received
   * @param pap The PapNotificationResp instance decoded from the response
   */
  void fireNotificationResponseReceived(PushMessage pushMessage, ClientAddress recipient, HttpResponse httpResponse,
      PAPNotificationResp pap)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext())
    {
      PushEventListener pel = (PushEventListener) it.next();
      try
      {
        pel.handleNotificationResponseReceived(pushMessage, recipient, httpResponse, pap);
      }
      catch (Exception e)
      {
        ctx.warn("", e);
      }
    }
  }
}
