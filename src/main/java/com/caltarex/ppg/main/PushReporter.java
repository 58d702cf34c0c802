/*
 * Builds a PAP result notification for recipients of a push message, POSTs it as XML to the URL
 * the initiator asked for, and reports each outcome through the handler's event manager. The
 * one-argument notifyInitiator walks every address, and for each one still INITIAL or ACCEPTED it
 * removes the delayed recipient and fires push-finished. When a notify-to URL is set it then
 * resets the recipient and calls the two-argument form, which maps status to a message state,
 * serializes the bean and sends it asynchronously. ResultListener handles the HTTP callback,
 * parses any reply, fires the response event and releases the request. In debug mode no HTTP
 * client exists and the XML is only logged.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.pap.beans.PAPAddressBean;
import com.caltarex.ppg.pap.beans.PAPBean;
import com.caltarex.ppg.pap.beans.PAPNotificationMsg;
import com.caltarex.ppg.pap.beans.PAPNotificationResp;
import com.caltarex.ppg.pap.beans.PAPQOSBean;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;

/**
 * This class checks if the result needs to be reported, and reports it.
 */
class PushReporter
{
    /**
     * Supplies logging and debug flags, persistence, the event manager, the response parser and
     * the PPG sender address and name.
     */
    private PushHandler handler;
    /**
     * Last request id handed out, read and changed only under lock; after the first send it stays
     * within 1 to 1000000.
     */
    private int noti_req_id = 0;
    private Integer lock;
    /**
     * Stays null in debug mode, so every use below is guarded by a !handler.isDebug() check.
     */
    private HttpClient hclient;

    public PushReporter(PushHandler ph)
    {
    	this.lock = new Integer(0);
        this.handler = ph;
        if (!this.handler.isDebug())
        {
            this.hclient = GWUtils.makeHttpClient(null, 1);
        }
    }

    /**
     * Logs the message as expired or cancelled, then handles each recipient address in index
     * order, using the index i for the push-finished event.
     */
    void notifyInitiator(PushMessage msg)
    {
        if (handler.doDebug())
            handler.debug ("notifyInitiator: Message expired or cancelled, ID=" + msg.getPushId());

        int len = msg.getNumAddresses();
        for (int i = 0; i < len; i++)
        {
            ClientAddress recipient = msg.getAddress(i);
            int status = recipient.getStatus();
            
            // Only INITIAL and ACCEPTED count as undelivered here; any other status is logged as
            // delivered and gets no notification.
            if (status == DTDUtils.INITIAL || status == DTDUtils.ACCEPTED)
            {
                // message pending or expired
                if (handler.doDebug())
                    handler.debug ("notifyInitiator: Message not delivered to CLID " + recipient.getSesAddress());

                // The recipient leaves the delayed store whether or not the initiator asked for a
                // notification.
                handler.getPersistence().removeDelayedRecipient(recipient);
                
                // send notification to initiator
                if (msg.getPpgNotifyRequestedTo().equals(""))
                {
                    // notification not requested
                    if (handler.doDebug())
                        handler.debug ("notifyInitiator: Notification not requested by Push Initiator");
                }
                else
                {
                          	// Generate Result Notification
		      	    if (handler.doDebug())
		      	        handler.debug ("notifyInitiator: Notifying initiator for CLID " + recipient.getSesAddress());
		      			
					// Forcing ACCEPTED makes the two-argument notifyInitiator report "expired" and
					// switch the status to SERVICE_FAILURE, even when the recipient was still
					// INITIAL.
					recipient.setStatus(DTDUtils.ACCEPTED);
					// set initial delivery method, network & bearer
					recipient.setDeliveryMethod(msg.getDeliveryMethod());
					// Network and bearer come from the message, so the notification's
					// quality-of-service shows the message's own settings rather than whatever the
					// recipient last held.
					recipient.setNetwork(msg.getNetwork());
					recipient.setBearer(msg.getBearer());
					
					// fire push finished event
					this.handler.getEventManager().firePushFinished(msg, i, null, DTDUtils.SERVICE_FAILURE, PushAccessLogger.SUB_ERROR_CODE_NONE);
					// send notify
					notifyInitiator(msg, recipient);
                }
            }
            else
            {
                // message delivered successfully
                if (handler.doDebug())
                    handler.debug ("notifyInitiator: Message delivered to CLID " + recipient.getSesAddress() + ", no notification needed");

            }
        }
    }

    /**
     * This method generates a Push Result Notification and sends it
     * to the Push Initiator.
     */
    void notifyInitiator(PushMessage msg, ClientAddress recipient)
    {
    	
        // An empty notify-to address means no notification was requested, so nothing is built,
        // logged or sent.
        if (msg.getPpgNotifyRequestedTo().equals(""))
        {
            // notification not requested
            return;
        }
        
		// Notification requested
		PAPNotificationMsg notiMsg = new PAPNotificationMsg();
		notiMsg.setVersion(msg.getPapVersion());
		notiMsg.set("push-id", msg.getPushId());
		notiMsg.set("sender-address", handler.ppgAddress);
		notiMsg.set("sender-name", handler.ppgName);
		notiMsg.set("received-time", DTDUtils.getTimestamp(msg.getReceivedTime()));
		notiMsg.set("event-time", DTDUtils.getTimestamp());

		// For example, an ACCEPTED recipient becomes "expired" with status SERVICE_FAILURE, so
		// code and desc below describe that failure; any status not listed is "undeliverable".
		int notiStatus = recipient.getStatus();
		switch(notiStatus)
		{
			case DTDUtils.SUCCESS:
				notiMsg.set("message-state", "delivered");
				break;
			case DTDUtils.ACCEPTED:
			case DTDUtils.INITIAL:
				notiMsg.set("message-state", "expired");
				recipient.setStatus(DTDUtils.SERVICE_FAILURE);
				break;
			case DTDUtils.CLIENT_ABORT:
				notiMsg.set("message-state", "aborted");
				break;
			case DTDUtils.CANCELLED:
				notiMsg.set("message-state", "cancelled");
				break;
			default:
				notiMsg.set("message-state", "undeliverable");
				break;
		}
		// the status may have been updated above
		notiMsg.set("code", DTDUtils.getErrorString(recipient.getStatus()));
		notiMsg.set("desc", DTDUtils.getErrorDescription(recipient.getStatus()));
		
		// quality of service
		PAPQOSBean qos=new PAPQOSBean();
		qos.setVersion(msg.getPapVersion());
		notiMsg.set("quality-of-service", qos);
		qos.set("priority", DTDUtils.getPriorityString(msg.getPriority()));
		qos.set("delivery-method", DTDUtils.getDeliveryMethodString(recipient.getDeliveryMethod()));
		qos.set("network", DTDUtils.getNetworkString(recipient.getNetwork()));
		// Network and bearer are always marked required, whatever the recipient's values.
		qos.set("network-required", "true");
		qos.set("bearer", DTDUtils.getBearerString(recipient.getBearer()));
		qos.set("bearer-required", "true");
				
		// address
		PAPAddressBean addressBean=new PAPAddressBean();
		addressBean.setVersion(msg.getPapVersion());
		notiMsg.set("address",addressBean);
		addressBean.set("address-value", recipient.getFullAddress()); 
						
		// On a serialization error the buffer may hold partial XML, which the warning includes.
		StringBuffer buf = new StringBuffer();
		try
		{
			notiMsg.getXML(buf);
		}
		catch (Exception ee)
		{
			// Error generating message, cancel operation
			handler.warn("Unable to generate Result Notification message (" + ee + "): " + buf);
			// Returning here skips the send and fires no notification events.
			return;
		}
		if (handler.doDebug())
			handler.debug("notifyInitiator: Sending push result notification message to " + msg.getPpgNotifyRequestedTo() + "\n" + buf.toString());
		// In debug mode the notification is only logged; no request is made and no events fire.
		if (!handler.isDebug())
		{
		    HttpRequest hrq = null;
		    try
		    {
		        int reqId;
		        // The lock keeps concurrent senders from getting the same id; at 1000000 the next
		        // increment gives 1000001, which wraps back to 1.
		        synchronized (lock)
		        {
		            noti_req_id++;
		            if (noti_req_id > 1000000)
		            {
		                noti_req_id = 1;
		            }            
		            reqId = noti_req_id;
		        }
	            hrq = hclient.makeHttpRequest(reqId);
	            // Content-length is taken from the ISO-8859-1 byte count, which is what the body
	            // actually carries.
	            byte bytes[] = buf.toString().getBytes("iso-8859-1"); 
	            hrq.getProlog().setMethod("POST");
	            hrq.getProlog().setURL(new HttpURL(msg.getPpgNotifyRequestedTo()));
	            hrq.getProlog().setProtocol("HTTP/1.0");
	            hrq.getHeaders().setHeader("content-type", "application/xml");
	            hrq.getHeaders().setHeader("content-length", String.valueOf(bytes.length));
	            hrq.getBody().setContent(bytes, false); // copy is false, we won't alter bytes
	            // The call returns before any reply arrives; the outcome comes later through the
	            // ResultListener callbacks.
	            hclient.send(hrq, new ResultListener(msg.getPpgNotifyRequestedTo(), msg, recipient), false);
	            // fire notification request sent
	            handler.getEventManager().fireNotificationRequestSent(msg, recipient, notiMsg, hrq);
		    }
		    catch (Exception e)
		    {
		        handler.warn("Failed to send push result notification message to " + msg.getPpgNotifyRequestedTo() + " (" + e + ")");
		        // hrq stays null if makeHttpRequest itself threw, so only a request that was
		        // created is released; the event with null response and bean tells listeners no
		        // reply will come.
		        if (hrq != null)
		            hclient.releaseHttpRequest(hrq);
		        // fire event response received, we won't get any response
            	handler.getEventManager().fireNotificationResponseReceived(msg, recipient, null, null);
		    }
		}
    }

    /**
     * Holds the target URL, message and recipient of one sent notification, so the asynchronous
     * callbacks can fire events for the right recipient.
     */
    private class ResultListener implements HttpClientHandler
    {
    	private String initiator;
    	private PushMessage msg;
    	private ClientAddress recipient;
    	
    	ResultListener(String initiator, PushMessage msg, ClientAddress recipient)
    	{
    		this.initiator = initiator;
    		this.msg = msg;
    		this.recipient = recipient;
    	}
    	
    	public void handleHttpError(HttpRequest hrq, Throwable t)
    	{
    	    try
    	    {
    	        int err;
                // An interrupt returns before any warning or event, but the finally block still
                // releases the request.
                if (t instanceof InterruptedException)
                {
                    // API sent an interrupt to the call..
                    // we do nothing and exit
                    return;
                }
                else if (t instanceof InterruptedIOException)
    	        {
    	            // timeout
    	            err = 504;
    	        }
    	        else if (t instanceof UnknownHostException)
    	        {
    	            // These codes only appear in the warning; they are not sent anywhere or passed
    	            // to the event.
    	            err = 503;
    	        }
    	        else
    	        {
    	            err = 500;
    	        }
    	        handler.warn("failed to send push result notification message to " + this.initiator + ", http error = " + err + " (" + t + ")");
    	        // fire event response received, we won't get any response
            	handler.getEventManager().fireNotificationResponseReceived(msg, recipient, null, null);
    	    }
            finally
            {
            	// Releases the request on every path out of this method, including the early
            	// return above.
            	if (!handler.isDebug())
                    hclient.releaseHttpRequest(hrq);
            }
    	}
        
        public void handleHttpResponse (HttpResponse rsp)
        {
        	if (handler.doDebug())
        		handler.debug("push result notification sent: " + rsp);
    		
        	// Any status other than 200, including other 2xx codes, fires the event with a null
        	// bean and leaves the body unparsed.
        	if (200 != rsp.getProlog().getStatus())
			{
        		// invalid status code
        		handler.getEventManager().fireNotificationResponseReceived(msg, recipient, rsp, null);
			}
    		else
    		{
    			// response code is 200, parse response body that should contain
    			// a NotificationResp. DONT forget to release this response.
    			try
    			{
		        	HttpBody body = rsp.getBody();
    				// parse response
        	    	PAPBean notificationResp = handler.getParser().parse(body.getContent(), 0, body.getSize());
        	    	// Only a NOTIFICATION_RESP bean is cast to PAPNotificationResp. Any other type is
        	    	// passed on as null.
        	    	if (PAPBean.NOTIFICATION_RESP != notificationResp.getType())
        	    	{
        	    		// PPG doesn't like the response...
	    		        handler.warn("Unexpected response : " + rsp);
    	        		// A parsed bean of any other type is not passed on, so listeners only ever
    	        		// receive a PAPNotificationResp or null.
    	        		handler.getEventManager().fireNotificationResponseReceived(msg, recipient, rsp, null);
        	    	}
        	    	else
        	    	{
        	    	    PAPNotificationResp pnrp = (PAPNotificationResp)notificationResp;
        	    		handler.getEventManager().fireNotificationResponseReceived(msg, recipient, rsp, pnrp);
        	    	}
    			}
        	    catch (Exception e)
        	    {
	    		    // invalid response body
	    		    handler.warn("Failed to parse PAPNotificationResp : " + rsp);
    	    	    // fire event response received
	        		handler.getEventManager().fireNotificationResponseReceived(msg, recipient, rsp, null);
        	    }
    		}
        	// The request is released only after the event has fired, whichever branch ran.
        	if (!handler.isDebug())
                hclient.releaseHttpRequest(rsp.getRequest());
        }
    }
}
