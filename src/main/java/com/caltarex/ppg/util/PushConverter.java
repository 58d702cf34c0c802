package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.ppg.dtd.PushMessage;

/**
 * This class/interface can be used to alter non-standard WAP push requests. A class that implements this interface
 * must have a constructor taking an instance of ProxyletConfig in parameter.
 */
public interface PushConverter {

    
    /**
     * Allow the protocol adapters to get the push request through a proxylet. If the application decides to change the content of a push
     * request, it must return the corresponding Part.
     *
     * @param clientId The client id
     * @param sesAddress The SES address of the client
     * @param pushRequest The Part of the original push request.
     *
     * @return A Part containing the updated content of the push request, null if no modifications happen.
     * @throws PushConverterException If an exception happened to the convert method. 
     */
    public Multipart.Part convert(String clientId, String sesAddress, Multipart.Part pushRequest) throws PushConverterException;

    
    
    /** 
     * Allow the pushserver to forward a push message to its targets through this pushconverter.
     *
     * @param message the push message.
     * @param clientAddress The address of the target.
     *
     * @return An int code telling whether the message was forwarded or failed.
     * @throws Exception If an exception happened in the forward method. 
     */ 
    public int forward(final PushMessage message, ClientAddress clientAddress) throws Exception;


}
