/*
 * Records the size, content type and X-Wap-Application-Id header value of one multipart part,
 * taken either from the part or from a stream. encode writes the three fields as int, UTF and UTF
 * in the same order the DataInputStream constructor reads them, so the two must change together.
 */
package com.caltarex.ppg.dtd;

import alcatel.tess.hometop.gateways.utils.Multipart;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PushContentReplacer {

    private String contentType = "";
    private int contentDataSize = 0;
    private String contentHeader4CDR = "";
    
    /**
     *	Constructor of the <code>PushContentReplacer</code>
     */
    public PushContentReplacer() { }
    
    /**
     * A null part leaves all three defaults. A part without the header leaves the header field
     * empty rather than null, which encode's writeUTF requires.
     */
    public PushContentReplacer(Multipart.Part part) {
        if (null != part) {
            contentDataSize = part.getDataSize();
            contentType = part.getContentType();
            if (null != part.getHeader("X-Wap-Application-Id"))
                contentHeader4CDR= part.getHeader("X-Wap-Application-Id");
        }    	
    }
    
    /**
     * Reads size, then type, then header, and throws if the stream ends first.
     */
    public PushContentReplacer(DataInputStream dataInputStream) throws Exception { 
        contentDataSize= dataInputStream.readInt();
        contentType= dataInputStream.readUTF();
        contentHeader4CDR= dataInputStream.readUTF();
    }
    
    void encode(DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeInt(contentDataSize);
        dataOutputStream.writeUTF(contentType);
        dataOutputStream.writeUTF(contentHeader4CDR);
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the contentDataSize
     */
    public int getContentDataSize() {
        return contentDataSize;
    }

    /**
     * @param contentDataSize the contentDataSize to set
     */
    public void setContentDataSize(int contentDataSize) {
        this.contentDataSize = contentDataSize;
    }

    /**
     * @return the contentHeader4CDR
     */
    public String getContentHeader4CDR() {
        return contentHeader4CDR;
    }

    /**
     * @param contentHeader4CDR the contentHeader4CDR to set
     */
    public void setContentHeader4CDR(String contentHeader4CDR) {
        this.contentHeader4CDR = contentHeader4CDR;
    }
    
}
