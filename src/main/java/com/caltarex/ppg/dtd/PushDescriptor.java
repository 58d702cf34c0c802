package com.caltarex.ppg.dtd;

import java.util.Vector;

/**
 * A read-only view of a push: its client addresses and its priority. OldPushMessage implements it
 * with priority codes 0, 1 or 2.
 */
public interface PushDescriptor {
    
    
    /**
     * Returns the client addresses contained in this push message.
     *
     * @return The addresses as a <CODE>java.util.Vector</CODE> containing
     * several <CODE>ClientAddress</CODE> objects
     */
	public Vector getAddresses();
	
    
    /**
     * Returns the number of client addresses contained in this push message.
     *
     * @return the number of client addresses
     */
	public int getNumAddresses();
    
    /**
     * Returns the client address at the specified position in this push
     * message.
     *
     * @param index index of the client address
     * @return The client address as a <CODE>ClientAddress</CODE>
     */
	public ClientAddress getAddress(int index);
	
	
	/** Returns the push priority code.
	 */
	public int getPriority();

}
