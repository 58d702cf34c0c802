package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.util.PushConverter;
import com.caltarex.ppg.util.PushConverterException;
import com.caltarex.proxylet.mgmt.CommandEvent;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class is responsible for delivering push messages to the recipients.
 */
public class PushSender
{

  /**
   * An SMS sender that fails to start is not fatal. It leaves _smsAvailable false, so route
   * rejects non-standard and SMS-bearer pushes, and deliver and deliveryDone never use SMS.
   * Failures of the web or WSP sender go to the caller.
   */
  PushSender(PushHandler handler) throws Exception
  {
    _handler = handler;
    try
    {
      _smsSender = new SmsSender(handler);
      _smsAvailable = true;
    }
    catch (Exception e)
    {
      _handler.warn("PushSender: SMS transmission not available", e);
      _smsAvailable = false;
    }
    _webSender = new WebSender(handler);
    _wspSender = new WspSender(handler);
  }

  public String toString()
  {
    return String.valueOf(_smsSender);
  }
  /*******************************************************************************************/
  /* Methods for delivering Push Messages */
  /*******************************************************************************************/
  /*
   * This methods determines if the PAP request is valid, and how it needs to
   * be routed. If the Push request is invalid, it returns 'false'. Otherwise,
   * it returns 'true', and it modifies the network, bearer, deliveryMethod,
   * and status of each Client that needs to be requested.
   */
  boolean route(PushMessage pushMessage)
  {
    // One routing decision covers every recipient. The loop below applies it to all of them.
    boolean useSms = false; // Normal routing
    if (_smsAvailable)
    {
      if (_handler.doDebug())
      {
        _handler.debug("PushSender.route: Routing Push Message ID=" + pushMessage.getPushId() + ", SMS available");
      }
      /* Test if this is a standard push */
      if (!DTDUtils.isStandardPush(pushMessage.getBearer()))
      {
        /* No WSP. Deliver by SMS only */
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.route: Non standard Push, using SMS delivery");
        }
        useSms = true;
      }
      /* Test if we prefer SMS */
      else if ((pushMessage.getBearer() == DTDUtils.BEARER_SMS || pushMessage.getBearer() == DTDUtils.BEARER_ANY || !pushMessage.getBearerRequired())
          && (pushMessage.getDeliveryMethod() == DTDUtils.DEL_UNCONFIRMED || pushMessage.getDeliveryMethod() == DTDUtils.DEL_NOT_SPECIFIED))
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.route: Standard Push, SMS delivery possible");
        }
        useSms = true;
      }
      /* Test for error condition */
      if (pushMessage.getBearer() == DTDUtils.BEARER_SMS && pushMessage.getBearerRequired()
          && pushMessage.getDeliveryMethod() == DTDUtils.DEL_CONFIRMED)
      {
        _handler.warn("PushSender.route: Rejecting request: No confirmed delivery on SMS bearer");
        // Rejection returns before the loop, so no recipient is changed.
        return false;
      }
    } // end of _smsAvailable
    else
    {
      if (_handler.doDebug())
      {
        _handler.debug("PushSender.route: Routing Push Message ID=" + pushMessage.getPushId() + ", SMS not available");
      }
      /* If not a standard push, report an error */
      if (!DTDUtils.isStandardPush(pushMessage.getBearer()))
      {
        _handler.warn("PushSender.route: Rejecting request: Non standard Push and no SMS service");
        return false;
      }
      /* If it requires SMS, report an error */
      if (pushMessage.getBearer() == DTDUtils.BEARER_SMS)
      {
        _handler.warn("PushSender.route: Rejecting request: SMS bearer required and no SMS service");
        return false;
      }
    }
    /*
     * At this point, no fatal error has been encountered in the routing. So,
     * for each recipient, set the deliveryMethod of the recipient, and mark
     * it as Initial (27). If the recipient has been cancelled (10) or
     * forbidden (3), do not modify the state or subStatus fields.
     */
    for (int i = 0; i < pushMessage.getNumAddresses(); i++)
    {
      // Get the recipient
      ClientAddress addr = pushMessage.getAddress(i);
      // ignore cancelled and forbidden
      if (addr.getStatus() == DTDUtils.CANCEL_NOT_POSSIBLE || addr.getStatus() == DTDUtils.FORBIDDEN)
      {
        // Cancelled (10) and forbidden (3) recipients keep their status so the cancelled and
        // forbidden handlers can still find and report them.
        continue;
      }
      // Initialize address status
      addr.setNetwork(DTDUtils.NETWORK_GSM);
      // Every other recipient is reset to Initial whatever its previous status. deliver only
      // processes recipients at 27.
      addr.setStatus(DTDUtils.INITIAL);

      if (useSms)
      {
        /* SMS delivery to this CLID */
        addr.setDeliveryMethod(DTDUtils.DEL_UNCONFIRMED);
        // Bearer 2 sends this recipient down the SMS branch in deliver.
        addr.setBearer(DTDUtils.BEARER_SMS);
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.route: SMS delivery requested for recipient " + addr.getSmsAddress());
        }
      } // end of useSms
      else
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.route: WSP/HTTP delivery requested for recipient " + addr.getClientAddress());
        }
        addr.setDeliveryMethod(pushMessage.getDeliveryMethod());
        // Bearer 4 keeps the recipient on the WSP/HTTP branch with the message-level method.
        addr.setBearer(DTDUtils.BEARER_CSD);
      }
    } // end of for loop
    return true;
  } // end of route method

  /*
   * This delivers the deliveryDone method for each recipient that has been
   * cancelled.
   */
  void handleCancelledRecipients(PushMessage pushMessage)
  {
    for (int i = 0; i < pushMessage.getNumAddresses(); i++)
    {
      if (pushMessage.getAddress(i).getStatus() == DTDUtils.CANCEL_NOT_POSSIBLE)
      {
        // Each deliveryDone call may remove the whole message once no recipient is left at 27 or
        // 1.
        deliveryDone(pushMessage, i, DTDUtils.CANCEL_NOT_POSSIBLE, null);
      }
    }
  }

  /*
   * This delivers the deliveryDone method for each recipient that has been
   * forbidden.
   */
  void handleForbiddenRecipients(PushMessage pushMessage)
  {
    for (int i = 0; i < pushMessage.getNumAddresses(); i++)
    {
      if (pushMessage.getAddress(i).getStatus() == DTDUtils.FORBIDDEN)
      {
        deliveryDone(pushMessage, i, DTDUtils.FORBIDDEN, null);
      }
    }
  }

  /*
   * This method delivers the specified Push Message. For each recipient in
   * the Initial state, it applies the push converter, then tries WSP/HTTP
   * delivery to a connected user, or PO/TCP or SMS delivery; otherwise it
   * sends a SIR and notes the delivery as delayed. Non standard pushes and
   * recipients on the SMS bearer are sent by SMS.
   */
  public void deliver(PushMessage pushMessage)
  {
    // A recipient that fails conversion or forwarding has already been finished by applyConverter
    // and is skipped.
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.deliver: Initiating message delivery, ID=" + pushMessage.getPushId());
    }
    ArrayList aSmsRecipients = new ArrayList();
    /* Examine each recipient for which delivery must be initiated */
    for (int i = 0; i < pushMessage.getNumAddresses(); i++)
    {
      // Get the recipient
      ClientAddress addr = pushMessage.getAddress(i);
      /* Test if State is Initial */
      if (addr.getStatus() != DTDUtils.INITIAL)
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliver: Skipping recipient " + addr.getFullAddress() + ": State ("
              + DTDUtils.getErrorDescription(addr.getStatus()) + ") is not Initial");
        }
        continue;
      }
      // Try conversion process first
      if (!applyConverter(pushMessage, i)) continue;
      /* Test if this is a standard push */
      if (DTDUtils.isStandardPush(pushMessage.getBearer()) && addr.getBearer() != DTDUtils.BEARER_SMS)
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliver: Client " + addr.getClientAddress() + " trying WSP/HTTP delivery");
        }
        /* Lookup USER */
        SysUser user = null;
        if (addr.getType() == ClientAddress.IPV4_ADDRESS)
        {
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.deliver: looking up client by its ip address: " + addr.getIpAddress());
          }
          user = _handler.getPersistence().getUserByIpAddr(addr.getIpAddress());
          if (user != null)
          {
            // The clid becomes the SMS address so the SIR, the SMS fallback in deliveryDone and
            // the clid match in userAdded have a number to use.
            addr.setSmsAddress(user.getClid()); // important!
          }
        }
        else
        { // this is GSM case (sms or imsi)
          if (addr.getSmsAddress() != null)
          {
            if (_handler.doDebug())
            {
              _handler.debug("PushSender.deliver: looking up client by its sms address: " + addr.getSmsAddress());
            }
            user = _handler.getPersistence().getUser(addr.getSmsAddress());
          }
          // The IMSI is tried only when the SMS address gave no user.
          if (user == null && addr.getSesAddress() != null)
          {
            if (_handler.doDebug())
            {
              _handler.debug("PushSender.deliver: looking up client by its IMSI: " + addr.getSesAddress());
            }
            user = _handler.getPersistence().getUser(addr.getSesAddress());
          }
        }
        if (user != null)
        {
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.deliver: user " + user.getClid() + " found. Triggering delivery.");
          }
          // If a found user cannot be reached by triggerDelivery, the else-if branches are
          // skipped. The recipient goes straight to the SIR and delayed path, not to PO/TCP or
          // SMS.
          if (triggerDelivery(pushMessage, i, user))
          {
            continue;
          }
        }
        else if (addr.getType() == ClientAddress.IPV4_ADDRESS
            && (addr.getDeliveryMethod() == DTDUtils.DEL_CONFIRMED || addr.getDeliveryMethod() == DTDUtils.DEL_PREFER_CONFIRMED))
        {
          /* Try PO/TCP */
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.deliver: initiating PO/TCP delivery for recipient " + addr.getClientAddress());
          }
          // ACCEPTED and DEL_CONFIRMED are stored before sending. deliveryDone counts ACCEPTED as still
          // in delivery.
          addr.setStatus(DTDUtils.ACCEPTED);
          addr.setDeliveryMethod(DTDUtils.DEL_CONFIRMED);
          _handler.getPersistence().updateMessage(pushMessage);
          // Attempt PO/TCP delivery
          _webSender.sendPOTcpPushMessage(pushMessage, i, addr.getIpAddress());
          continue;
        }
        else if (_smsAvailable
            && addr.getSmsAddress() != null
            && (pushMessage.getBearer() == DTDUtils.BEARER_SMS
                || pushMessage.getBearer() == DTDUtils.BEARER_ANY || !pushMessage
                .getBearerRequired())
            && pushMessage.getDeliveryMethod() == DTDUtils.DEL_PREFER_CONFIRMED)
        {
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.deliver: initiating SMS delivery for recipient " + addr.getClientAddress());
          }
          // This SMS path is only for messages asking for DEL_PREFER_CONFIRMED on a bearer that allows
          // SMS. The recipient stays INITIAL and joins the batch sent after the loop.
          addr.setTimestamp();
          addr.setStatus(DTDUtils.INITIAL);
          addr.setDeliveryMethod(DTDUtils.DEL_UNCONFIRMED);
          addr.setBearer(DTDUtils.BEARER_SMS);
          _handler.getPersistence().updateMessage(pushMessage);
          aSmsRecipients.add(new Integer(i));
          continue;
        }
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliver: Client " + addr.getClientAddress() + " not connected");
        }
        // Without SMS no SIR is sent, but the recipient is still recorded as delayed.
        if (_smsAvailable)
        {
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.deliver: Sending SIR to " + addr.getSmsAddress());
          }
          _smsSender.sendSir(pushMessage, i);
        }
        /* Note that delivery is outstanding, so possibly retry later */
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliver: Noting outstanding delivery for " + addr.getClientAddress());
        }
        // Now mark the recipient as having a delayed delivery. A stored push keeps only the content
        // its recipients have of their own, so the parked recipient takes the content with it.
        pushMessage.setContent(i, pushMessage.getContent(i));
        if (!_handler.getPersistence().addDelayedRecipient(pushMessage, i))
        {
          // If the delayed entry cannot be stored, the recipient is finished with INTERNAL_ERROR.
          _handler.warn("Unable to create delayed recipient entry");
          // This is an extreme case... Try next.
          deliveryDone(pushMessage, i, DTDUtils.INTERNAL_ERROR, null);
        }
        _handler.getPersistence().updateMessage(pushMessage);
      }
      else
      {
        /* SMS delivery */
        if (addr.getType() == ClientAddress.IPV4_ADDRESS)
        {
          /* Lookup user per IP address */
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.deliver: Looking up client using its ip address: " + addr.getIpAddress());
          }
          SysUser user = _handler.getPersistence().getUserByIpAddr(addr.getIpAddress());
          // SMS needs a number. An IP address with no user, or a user with no clid, finishes the
          // recipient with ADDRESS_NOT_FOUND and SUB_ERROR_CODE_USER_UNKNOWN.
          if (user == null || user.getClid() == null)
          {
            if (_handler.doDebug())
            {
              _handler.debug("PushSender.deliver: User address " + addr.getClientAddress() + " not found.");
            }
            deliveryDone(pushMessage, i, DTDUtils.ADDRESS_NOT_FOUND, null, PushAccessLogger.SUB_ERROR_CODE_USER_UNKNOWN);
            continue;
          }
          else
          {
            if (_handler.doDebug())
            {
              _handler.debug("PushSender.deliver: Clid found: " + user.getClid());
            }
            addr.setSmsAddress(user.getClid());
          }
        }
        /* Update the message status*/
        addr.setTimestamp();
        _handler.getPersistence().updateMessage(pushMessage);
        /* Send the SMS */
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliver: Requesting SMS delivery to " + addr.getSmsAddress());
        }
        // Non-standard pushes are sent one recipient at a time. Standard ones are batched into a
        // single sendPushMessage call after the loop.
        if (!DTDUtils.isStandardPush(pushMessage.getBearer()))
        {
          _smsSender.sendNxPushMessage(pushMessage, i);
        }
        else
        {
          aSmsRecipients.add(new Integer(i));
        }
      }
    }
    if (aSmsRecipients != null && aSmsRecipients.size() > 0)
    {
      // Unboxes the collected indexes, so recipients 0, 2 and 5 become {0, 2, 5}.
      int[] clients = new int[aSmsRecipients.size()];
      Integer[] intClients = (Integer[]) aSmsRecipients.toArray(new Integer[0]);
      for (int i = 0; i < aSmsRecipients.size(); ++i)
      {
        clients[i] = intClients[i].intValue();
      }
      _smsSender.sendPushMessage(pushMessage, clients);
    }
  }

  /*
   * This method triggers delivery to this user: HTTP or WSP confirmed push
   * first, then WSP unconfirmed push.
   */
  private synchronized boolean triggerDelivery(PushMessage pushMessage, int clientAddrIndex, SysUser user)
  {
    // Confirmed delivery is tried first for DEL_CONFIRMED and DEL_PREFER_CONFIRMED, HTTP before
    // WSP. WSP unconfirmed is tried for DEL_PREFER_CONFIRMED and DEL_UNCONFIRMED, so
    // DEL_PREFER_CONFIRMED can use any of the three. On false the status is
    // unchanged, but the timestamp has already been updated.
    ClientAddress addr = pushMessage.getAddress(clientAddrIndex);
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.triggerDelivery: initiating confirmed delivery for Client " + addr.getClientAddress());
    }

    addr.setTimestamp();

    /* Test for Confirmed Delivery Method HTTP */
    if (addr.getDeliveryMethod() == DTDUtils.DEL_CONFIRMED || addr.getDeliveryMethod() == DTDUtils.DEL_PREFER_CONFIRMED)
    {
      if (_webSender.isPushUser(user))
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.triggerDelivery: Initiating HTTP confirmed delivery for " + addr.getClientAddress());
        }
        addr.setStatus(DTDUtils.ACCEPTED);
        // The recipient's method is narrowed to the one used: DEL_CONFIRMED here, DEL_UNCONFIRMED
        // below. deliveryDone only falls back to SMS for DEL_CONFIRMED.
        addr.setDeliveryMethod(DTDUtils.DEL_CONFIRMED);
        _handler.getPersistence().updateMessage(pushMessage);
        // Attempt PUSH/HTTP delivery
        _webSender.sendPushMessage(pushMessage, clientAddrIndex, user);
        return true;
      }
      else if (_wspSender.isConfirmedPushUser(user))
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.triggerDelivery: Initiating WSP confirmed delivery for " + addr.getClientAddress());
        }
        addr.setStatus(DTDUtils.ACCEPTED);
        addr.setDeliveryMethod(DTDUtils.DEL_CONFIRMED);
        _handler.getPersistence().updateMessage(pushMessage);
        // Attempt WSP confirmed delivery
        _wspSender.sendPushMessage(pushMessage, clientAddrIndex, user);
        return true;
      }
    }
    if (addr.getDeliveryMethod() == DTDUtils.DEL_UNCONFIRMED || addr.getDeliveryMethod() == DTDUtils.DEL_PREFER_CONFIRMED)
    {
      if (_wspSender.isUnconfirmedPushUser(user))
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.triggerDelivery: Initiating WSP unconfirmed delivery for " + addr.getClientAddress());
        }
        addr.setStatus(DTDUtils.ACCEPTED);
        addr.setDeliveryMethod(DTDUtils.DEL_UNCONFIRMED);
        _handler.getPersistence().updateMessage(pushMessage);
        // Attempt WSP unconfirmed delivery
        _wspSender.sendPushMessage(pushMessage, clientAddrIndex, user);
        return true;
      }
    }
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.triggerDelivery: Delivery not possible at this time for " + addr.getClientAddress());
    }
    return false;
  }

  /*
   * This methods cancels delivery for the specified recipient. It returns
   * false for recipients with status 0, 1 or 25. For a recipient in the
   * Initial state (27), it cancels a pending SMS delivery, and reports the
   * recipient as cancelled (26) if that succeeded. Otherwise it returns true.
   */
  boolean cancelRecipientDelivery(PushMessage pushMessage, int clientAddrIndex)
  {
    // Starts true, so a status-27 recipient not on bearer 2 is reported cancelled without asking
    // the SMS sender.
    boolean cancelledSms = true;
    ClientAddress addr = pushMessage.getAddress(clientAddrIndex);
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.cancelRecipientDelivery: Cancelling delivery to " + addr.getFullAddress() + ", status=" + addr.getStatus()
          + ", bearer=" + addr.getBearer());
    }
    switch (addr.getStatus())
    {
    case DTDUtils.SUCCESS:
    case DTDUtils.ACCEPTED:
    case DTDUtils.CLIENT_ABORT:
      // Statuses 0, 1 and 25 are left untouched and reported as not cancellable.
      return false;
    case DTDUtils.INITIAL:
    {
      /* Cancel unconfirmed SMS push */
      if (addr.getStatus() != DTDUtils.ACCEPTED && addr.getBearer() == DTDUtils.BEARER_SMS)
      {
        cancelledSms = _smsSender.cancelDelivery(pushMessage, clientAddrIndex);
      }
      if (cancelledSms)
      {
        deliveryDone(pushMessage, clientAddrIndex, DTDUtils.CANCELLED, null);
      }
      return cancelledSms;
    }
    // Any other status returns true without calling deliveryDone.
    default:
      break;
    }
    return true;
  }

  /*******************************************************************************************/
  /* Message Delivery Routines */
  /*******************************************************************************************/
  /*
   * This is called when a Client has connected. It triggers any delayed
   * delivery outstanding for it.
   */
  void userAdded(SysUser user)
  {
    // look up any deliveries outstanding for this user.
    if (!_webSender.isPushUser(user) && !_wspSender.isConfirmedPushUser(user))
    {
      // Only users able to take HTTP or WSP confirmed pushes trigger delayed deliveries. Others
      // return before any lookup.
      return;
    }
    // Fetch all push messages delayed for this user
    Vector vec = _handler.getPersistence().getOutstandingPushes(user);
    if (vec.size() == 0)
    {
      return;
    }
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.userAdded: New user " + user.getClid() + " connected, has outstanding delivery");
    }
    // Now for each pushmessage
    for (int i = 0; i < vec.size(); i++)
    {
      PushMessage pushMessage = (PushMessage) vec.elementAt(i);
      /* Test each recipient */
      if (_handler.doDebug())
      {
        _handler.debug("PushSender.userAdded: handling user edded event (pi=" + pushMessage.getPushId() + ")");
      }
      for (int addIndex = 0; addIndex < pushMessage.getNumAddresses(); addIndex++)
      {
        ClientAddress addr = pushMessage.getAddress(addIndex);
        /* Check for Matching Client Address */
        if ((addr.getSesAddress() != null && addr.getSesAddress().equals(user.getClid()))
            || (addr.getSmsAddress() != null && addr.getSmsAddress().equals(user.getClid())))
        {
          /* Attempt delivery */
          if (_handler.doDebug())
          {
            _handler.debug("PushSender.userAdded: Triggering delivery of push ID=" + pushMessage.getPushId() + " to "
                + addr.getClientAddress());
          }
          // The delayed entry is removed only when delivery started. Otherwise it stays for the
          // next connection.
          if (triggerDelivery(pushMessage, addIndex, user))
          {
            // If successful, really remove it from the list
            _handler.getPersistence().removeDelayedRecipient(addr);
          }
        }
      }
    }
  }

  /******************************************************************************************/
  /* Push Delivery Status Handling Routines */
  /******************************************************************************************/
  /*
   * This method notifies us that delivery is complete for the specified
   * Client. If the Push Message is not available anymore, it silently ignores
   * the request.
   */
  void deliveryDone(String pushId, int clientAddrIndex, int status, String trid)
  {
    PushMessage pushMessage = null;
    /* Get the cached PushMessage */
    try
    {
      pushMessage = _handler.getPersistence().getMessage(pushId);
      // Exceptions thrown inside deliveryDone also land in the catch below, not only failed
      // lookups.
      deliveryDone(pushMessage, clientAddrIndex, status, trid);
    }
    catch (Exception e)
    {
      // If failed to retrieve the PushId, then just return quietly, because
      // this most likely means the PushId has already been handled.
      if (e instanceof FastCacheException && ((FastCacheException) e).getCode() == -7)
      {
        // Code -7 is only logged at debug level. Every other failure is a warning.
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliveryDone: PushId " + pushId + " not available anymore");
        }
        return;
      }
      else
      {
        _handler.warn("PushSender.deliveryDone: can't retrieve PushId " + pushId + " from dbase", e);
        return;
      }
    }
  }

  /*
   * This method notifies us that delivery is complete for the specified
   * Client.
   */
  void deliveryDone(PushMessage pushMessage, int clientAddrIndex, int status, String trid)
  {
    deliveryDone(pushMessage, clientAddrIndex, status, trid, PushAccessLogger.SUB_ERROR_CODE_NONE);
  }

  void deliveryDone(PushMessage pushMessage, int clientAddrIndex, int status, String trid, int subErrorCode)
  {
    String pushId = pushMessage.getPushId();
    ClientAddress addr = pushMessage.getAddress(clientAddrIndex);
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.deliveryDone: pushId=" + pushId + ", recipient=" + addr.getClientAddress() + ", status=" + status
          + ", subErrorCode = " + subErrorCode + ", protocol=" + trid);
    }
    // Fallback to SMS delivery.
    if (status != DTDUtils.SUCCESS && addr.getDeliveryMethod() == DTDUtils.DEL_CONFIRMED
        && pushMessage.getDeliveryMethod() == DTDUtils.DEL_PREFER_CONFIRMED
        && (pushMessage.getBearer() == DTDUtils.BEARER_SMS || pushMessage.getBearer() == DTDUtils.BEARER_ANY || !pushMessage.getBearerRequired())
        && addr.getSmsAddress() != null && _smsAvailable)
    {
      // SMS fallback needs all of these: a failure status, a recipient on DEL_CONFIRMED, a
      // message asking for DEL_PREFER_CONFIRMED, a bearer that allows SMS, an SMS address and a
      // working SMS sender. The recipient goes back to INITIAL and nothing is reported yet. Its
      // method becomes DEL_UNCONFIRMED, so a second failure cannot fall back again.
      _handler.warn("PushSender.deliveryDone: confirmed delivery failed ... Trying to send push over sms to clid " + addr.getSmsAddress());
      addr.setTimestamp();
      addr.setStatus(DTDUtils.INITIAL);
      addr.setDeliveryMethod(DTDUtils.DEL_UNCONFIRMED);
      addr.setBearer(DTDUtils.BEARER_SMS);
      _handler.getPersistence().updateMessage(pushMessage);
      int[] clients = new int[1];
      clients[0] = clientAddrIndex;
      _smsSender.sendPushMessage(pushMessage, clients);
      return;
    }
    /* Mark recipient with status */
    addr.setStatus(status);
    // The status is set before the event and the report, so both see the final value.
    _handler.getEventManager().firePushFinished(pushMessage, clientAddrIndex, trid, status, subErrorCode);
    addr.setTimestamp();
    // A forwarded push is not reported to the initiator
    if (status != DTDUtils.FORWARDED)
    {
      _handler.getReporter().notifyInitiator(pushMessage, addr);
    }
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.deliveryDone: PushId " + pushId + " delivered to " + addr.getFullAddress() + ", status = "
          + DTDUtils.getErrorString(status));
    }
    /* Any outstanding unprocessed Push Request is finished */
    _handler.getPersistence().removeDelayedRecipient(addr);
    // Walk through list of clients, check for recipients still in delivery (27 or 1)
    for (int i = 0; i < pushMessage.getNumAddresses(); i++)
    {
      // The message stays stored while any recipient is still at 27 or 1. It is persisted and
      // kept, and only the last finished recipient reaches the removal below.
      addr = pushMessage.getAddress(i);
      if (_handler.doDebug())
      {
        _handler.debug("PushSender.deliveryDone: Checking PushId: " + pushId + ", Client addr=" + addr.getClientAddress() + " Status="
            + addr.getStatus());
      }
      if (addr.getStatus() == DTDUtils.INITIAL || addr.getStatus() == DTDUtils.ACCEPTED)
      {
        if (_handler.doDebug())
        {
          _handler.debug("PushSender.deliveryDone: PushId " + pushId + " requires delivery to more recipients");
        }
        _handler.getPersistence().updateMessage(pushMessage);
        return;
      }
    }
    /* Finally, we can delete this request, because it is complete */
    if (_handler.doDebug())
    {
      _handler.debug("PushSender.deliveryDone: PushId " + pushId + " delivered to all recipients. Deleting request");
    }
    // The old-message copy is created only when removeMessage returns true.
    if (_handler.getPersistence().removeMessage(pushMessage))
    {
      _handler.getPersistence().createOldPushMessage(pushMessage);
    }
  }

  /******************************************************************************************/
  /* GATEWAY COMMAND MANAGEMENT FUNCTIONS */
  /******************************************************************************************/
  /*
   * This passes the gateway CommandEvent on to the WSP sender.
   */
  public boolean processEvent(CommandEvent event)
  {
    return _wspSender.processEvent(event);
  }

  /* Use the current PushConverter (if any) to try to convert the content. */
  private boolean applyConverter(PushMessage pushMessage, int clientAddrIndex)
  {
    PushConverter pushConverter = PPGProxylet.getPushConverter();
    ClientAddress addr = pushMessage.getAddress(clientAddrIndex);
    // With no converter configured, every recipient proceeds with unchanged content.
    if (pushConverter == null) return true;
    Multipart.Part converted = null;
    try
    {
      converted = pushConverter.convert(addr.getSmsAddress(), addr.getSesAddress(), pushMessage.getOriginalContent());
    }
    catch (PushConverterException e)
    {
      _handler.warn("PushSender: push convertion failed to recipient " + pushMessage.getAddress(clientAddrIndex).getClientAddress(), e);
      deliveryDone(pushMessage, clientAddrIndex, DTDUtils.getStatusIndex(e.getPapStatus()), null);
      return false;
    }
    // A null result keeps the original content.
    if (converted != null)
    {
      pushMessage.setContent(addr, converted);
    }
    int errorIndex = -1;
    try
    {
      // A result of -1 lets local delivery go on. Any other value is a PAP status that must map to
      // a known index.
      int error = pushConverter.forward(pushMessage, addr);
      if (error != -1)
      {
        errorIndex = DTDUtils.getStatusIndex(error);
        // An unknown status is thrown so the catch below finishes the recipient with 11.
        if (errorIndex == -1) throw new IllegalArgumentException("Invalid PAP status returned by forwarded PPG: " + error);
      }
    }
    catch (Exception e)
    {
      _handler.warn("PushSender: push forwarding failed", e);
      deliveryDone(pushMessage, clientAddrIndex, DTDUtils.INTERNAL_ERROR, null);
      return false;
    }
    if (errorIndex != -1)
    {
      int status;
      switch (errorIndex)
      {
        // Indexes 0 and 1 become 29, which deliveryDone does not report to the initiator. Other
        // indexes pass through as the status. Every non-(-1) result returns false, so the
        // recipient is not delivered locally.
        case DTDUtils.SUCCESS:
        case DTDUtils.ACCEPTED:
          status = DTDUtils.FORWARDED;
          break;
        default:
          status = errorIndex;
      }
      deliveryDone(pushMessage, clientAddrIndex, status, null);
      return false;
    }
    return true;
  }

  private PushHandler _handler;
  private boolean _smsAvailable;
  private SmsSender _smsSender;
  private WebSender _webSender;
  private WspSender _wspSender;
}
