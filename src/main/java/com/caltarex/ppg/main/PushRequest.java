/*
 * Holds one incoming push request's initiator details, authentication flag and multipart body
 * parts. Once an Initiator object is set, its address and name take precedence over the separately
 * set strings; reset clears only the parts.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.ppg.dtd.Initiator;

public class PushRequest
{
    private String initiatorAddress;
    private String initiatorName;
    private Initiator initiator;
    private boolean authenticated;
    private Multipart parts;
    
    public void reset()
    {
        this.parts = null;
    }
    
    public void setParts(Multipart parts)
    {
        this.parts = parts;
    }
    
    /**
     * Needs setParts with a non-null value since the last reset; otherwise parts is null and this
     * throws NullPointerException, as does getPartsCount.
     */
    public Multipart.Part getPart(int p)
    {
        return this.parts.getPart(p);
    }
    
    public int getPartsCount()
    {
        return this.parts.getPartsSize();
    }
    
    public void setInitiatorAddress(String initiatorAddress)
    {
        this.initiatorAddress = initiatorAddress;
    }
    
    public String getInitiatorAddress()
    {
        // The plain address is only a fallback while no Initiator is set; the same rule applies to
        // the name below.
        if (null == this.initiator)
        {
            return this.initiatorAddress;
        }
        return this.initiator.getAddress();
    }

    public void setInitiatorName(String initiatorName)
    {
        this.initiatorName = initiatorName;
    }

    public String getInitiatorName()
    {
        if (null == this.initiator)
        {
            return this.initiatorName;
        }
        return this.initiator.getName();
    }
    
    public void setInitiator(Initiator initiator)
    {
        this.initiator = initiator;
    }
    
    public Initiator getInitiator()
    {
        return this.initiator;
    }

    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }
    
    public boolean getAuthenticated()
    {
        return this.authenticated;
    }
}
