package com.caltarex.ppg.dtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * A push message held as a priority code and a list of client addresses. It is read from two
 * stored layouts but written in only one.
 */
public class OldPushMessage implements PushDescriptor {
    
    
    /**
     * Reads the PushMessage from the specified byte array.  
     */
	public void loadFromByteArray(byte[] src) throws Exception{
        // Any failure in the first pass restarts from the first byte, because src is wrapped
        // afresh for the second reader.
        DataInputStream dataInputStream=new DataInputStream (new ByteArrayInputStream(src));
		try {
			loadFrom(dataInputStream); 
		} catch (Exception e) {
			//the first field should be the priority which is 0, 1 or 2
			//so if failed, try another way
			ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(src));
			try {
				loadFrom(ois);
			} finally {
				ois.close();
			}
		} finally {
		    dataInputStream.close();
		}
	}
	
	public void loadFrom(DataInputStream in) throws Exception {
		// Clearing first makes a reload replace the current addresses rather than append to them.
		addresses.clear();
		priority= in.readInt();
		if ((priority != DTDUtils.PRI_HIGH) && (priority != DTDUtils.PRI_MEDIUM) && (priority != DTDUtils.PRI_LOW)) {
			throw new IOException("Bad priority code: "+priority);
		}
		int sub= in.readInt();
		int tot;
		int type = -1;
		// a negative first count is an address type, followed by the real count
		if (sub < 0) {
			type = sub;
			tot = in.readInt();
		}
		else tot = sub;
		for (int i= 0; i < tot; i++) {
			addresses.add (new ClientAddress (in, type));
		}
	}
	
	/**
	 * The serialized layout is priority then count, with no priority check and no address-type
	 * marker.
	 */
	public void loadFrom(ObjectInputStream in) throws Exception {
		addresses.clear();
		priority= in.readInt();
		int tot= in.readInt();
		for (int i= 0; i < tot; i++) {
			addresses.add (new ClientAddress (in));
		}
	}
	
	
    /**
     * Returns this push message as a byte array.
     *
     * @return the push message as a byte array
     */
	public byte[] toByteArray() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos=new DataOutputStream(baos);

		// Only the data layout is written, and never with the negative type marker, so loadFrom
		// reads it back through the plain-count branch.
		dos.writeInt(priority);
		dos.writeInt(addresses.size());
		for(int i=0;i<addresses.size();i++)
		{
			((ClientAddress)addresses.elementAt(i)).encode(dos);
		}
		dos.close();
		return baos.toByteArray();
	}
	

	
    /**
     * Returns the client addresses contained in this push message.
     *
     * @return The addresses as a <CODE>java.util.Vector</CODE> containing
     * several <CODE>ClientAddress</CODE> objects
     */
	public Vector getAddresses() { return addresses; }

    /**
     * Inserts the specified client address into this push message.
     *
     * @param addr address to insert
     */
	public void addAddress(ClientAddress addr) { addresses.add(addr); }
    
    /**
     * Returns the number of client addresses contained in this push message.
     *
     * @return the number of client addresses
     */
	public int getNumAddresses() { return addresses.size(); }
    
    /**
     * Returns the client address at the specified position in this <CODE>
     * OldPushMessage</CODE>.
     *
     * @param index index of the client address
     * @return The client address as a <CODE>ClientAddress</CODE>
     */
	public ClientAddress getAddress(int index) { return (ClientAddress)addresses.elementAt(index); }
    
    /** Displays the content of this push message.
     *
     * @param prefix the debug prefix
     * @return the content of this push message as a <CODE>StringBuffer</CODE>
     */
	public StringBuffer dump(String prefix)
	{
		// The priority is not included in the dump.
		StringBuffer sb = new StringBuffer();
		sb.append(prefix + "\n");
		//Push addresses part
		for(int i=0;i<addresses.size();i++)
		{
			ClientAddress cadd = (ClientAddress)addresses.elementAt(i);
			sb.append("    Client address:            " +  cadd.getFullAddress() + "\n");
			sb.append("                               Address type:       " +  cadd.getTypeString() + "\n");
			sb.append("                               SMS address:        " +  cadd.getSmsAddress() + "\n");
			sb.append("                               WSP/HTTP address:   " +  cadd.getSesAddress() + "\n");
			sb.append("                               PPG address:        " +  cadd.getPpgAddress() + "\n");
		}
        return sb;
	}
	
	/** Returns the push priority code (0, 1 or 2).
     * 
     * @return the push priority
     */
	public int getPriority() { return priority; }
	
	
	/** Sets the push priority code.
     * 
     *  @param pri the push priority code
     */
	public void setPriority(int pri) {priority = pri;}
	

    private Vector addresses=new Vector();

	private int priority=DTDUtils.PRI_MEDIUM;
	
}
