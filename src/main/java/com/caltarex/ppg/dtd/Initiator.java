/*
 * Holds one push initiator's settings: identity and credentials, rate and volume limits, a list of
 * content types each enabled or disabled, and per-index flags for networks, bearers and delivery
 * methods. The no-argument constructor fills in permissive defaults, and Initiator(String) builds
 * on them. toByteArray writes all fields in a fixed order with DataOutputStream, and
 * loadFromByteArray reads them back in that order, accepting byte arrays that end early after the
 * core fields. loadFromByteArray overwrites the fields of an existing instance but merges loaded
 * content types into those already registered. Content-type checks go through registerContentType
 * and isEnabledContentType, which share the registeredContentTypes vector and use an "other" entry
 * as the fallback.
 */
package com.caltarex.ppg.dtd;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/** This class represents a push initiator and its settings. 
 */

public class Initiator
{

    /**
     * String fields default to empty rather than null, which toByteArray needs because its
     * writeUTF calls reject null.
     */
    private String  name= "";
    private String  address= "";
    private  int    requestRateLimit= 0;
    private boolean authenticated= false;
    private boolean isEnabled= true;
    private String  account= "";
    private String  password= "";
    private int     performanceId= 0;

    /**
     * Pairs a content type string with its enabled flag. Equality looks only at the type string,
     * so Vector.indexOf in registerContentType finds an entry whatever its flag.
     */
    public static class ContentTypeEntry {
        String contentType;
        boolean isEnabled;

        public ContentTypeEntry(String type, boolean state) {
            contentType= type;
            isEnabled= state;
        }

        public boolean equals(Object otherObject) {
            ContentTypeEntry ctEntry= (ContentTypeEntry) otherObject;
            return contentType.equals(ctEntry.contentType);
        }

        public String getContentType() {
            return contentType;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public String toString() {
            StringBuffer s= new StringBuffer();
            s.append("ContentTypeEntry { ");
            s.append(" contentType = ").append(contentType);
            s.append(", isEnabled = ").append(isEnabled);
            s.append(" } ");
            return (s.toString());
        }
    }
    
    /**
     * Holds ContentTypeEntry objects in registration order. isEnabledContentType scans them in
     * this order, and toByteArray writes them in this order too.
     */
    public Vector registeredContentTypes= new Vector();

    private boolean isMultiReceiverAllowed= true;
    private int maxReceiver= 0;
    private int volumeLimit= 0;
    private int maxPriority= 0;
    /**
     * These sizes set the valid index ranges for the network, bearer and
     * delivery-method accessors below. toString walks the same fixed counts.
     */
    private boolean supportNetworks[] = new boolean[DTDUtils.NETWORK_SIZE];
    private boolean supportBearers[] = new boolean[DTDUtils.BEARER_SIZE];
    private boolean supportedDeliveryMethods[] = new boolean[DTDUtils.DEL_SIZE];
    
    private boolean isForwardedRequired= false;
    private String forwardedGateway= "";

    private boolean isGateway= false;

    private String createTime= "";
    
    /**
     * Registers each listed content type as enabled. It also registers the "other" entry, which
     * isEnabledContentType falls back on for unlisted types. Every network, bearer and
     * delivery-method index is marked as supported.
     */
    public Initiator() {
        registerContentType("text/vnd.wap.si",                          true);
        registerContentType("application/vnd.wap.sic",                  true);
        registerContentType("text/vnd.wap.sl",                          true);
        registerContentType("application/vnd.wap.slc",                  true);
        registerContentType("text/vnd.wap.co",                          true);
        registerContentType("application/vnd.wap.coc",                  true);
        registerContentType("application/vnd.wap.mms-message",          true);
        registerContentType("application/vnd.oma.drm.rights+xml",       true);
        registerContentType("application/vnd.oma.drm.rights+wbxml",     true);        
        registerContentType("application/vnd.oma.drm.roap-pdu+xml",     true);
        registerContentType("application/vnd.oma.drm.roap-trigger+xml", true);
        registerContentType("application/vnd.oma.drm.ro+xml",           true);
        
        // content type not recognized by others 
        registerContentType("other",            true);
        
        for (int i= 0; i < DTDUtils.NETWORK_SIZE; ++i) supportNetworks[i]= true;
        for (int i= 0; i < DTDUtils.BEARER_SIZE; ++i) supportBearers[i]= true;
        for (int i= 0; i < DTDUtils.DEL_SIZE; ++i) supportedDeliveryMethods[i]=true;
    }
 
    
    /**
     * Calls this() first so the default content types and support flags are set before the name.
     */
    public Initiator(String name) {
        this();
        this.name= name;        
    }

    /**
     * Reads fields in the order toByteArray writes them. Plain fields are overwritten. Content
     * types pass through registerContentType, so they update matching defaults or are appended.
     * Reading past the end throws EOFException, which the two optional sections catch, leaving
     * earlier values in place.
     */
    public void loadFromByteArray(byte[] src) throws Exception {
        DataInputStream dataInputStream=new DataInputStream (new ByteArrayInputStream(src));
        name= dataInputStream.readUTF();
        address= dataInputStream.readUTF();
        requestRateLimit= dataInputStream.readInt();
        authenticated= dataInputStream.readBoolean();
        isEnabled= dataInputStream.readBoolean();
        // Stays -1 unless the performance id is present. If the array ends right after the enabled
        // flag, account and password keep their previous values.
        performanceId= -1;
        try {
            account= dataInputStream.readUTF();
            password= dataInputStream.readUTF();
            performanceId= dataInputStream.readInt();
        }
        catch (EOFException eofe) {
            if (null == account) account= "";
            if (null == password) password= "";
        }

        try {
            // Each entry is a UTF type followed by its flag. If the array ends inside this loop,
            // the entries already merged are kept.
            int registeredContentTypeCount= dataInputStream.readInt();
            for (int i= 0; i < registeredContentTypeCount; ++i) {
                registerContentType(dataInputStream.readUTF(),
                        dataInputStream.readBoolean());
            }
        }
        catch(EOFException eofe) {
            Traces.def.logWarn("Failed to load registeredContentType infomation",eofe);
        }

        // The trailing section is read only if bytes remain, so arrays that stop after the content
        // types load without a second warning.
        if (0 < dataInputStream.available()) {
            try {
                isMultiReceiverAllowed= dataInputStream.readBoolean();		
                maxReceiver= dataInputStream.readInt();
                volumeLimit= dataInputStream.readInt();
                maxPriority= dataInputStream.readInt();

                // Each flag array is preceded by its written length, and the loop fills indexes
                // from zero up to that length.
                int supportNetworksLength= dataInputStream.readInt();
                for (int i=0; i < supportNetworksLength; i++) supportNetworks[i]=dataInputStream.readBoolean();
                int supportBearersLength= dataInputStream.readInt();
                for(int i=0; i < supportBearersLength; i++) supportBearers[i]=dataInputStream.readBoolean();
                int supportedDeliveryMethodsLength= dataInputStream.readInt();
                for(int i=0; i < supportedDeliveryMethodsLength; i++) supportedDeliveryMethods[i]=dataInputStream.readBoolean();
                
                isForwardedRequired= dataInputStream.readBoolean();
                forwardedGateway= dataInputStream.readUTF();
                isGateway= dataInputStream.readBoolean();
                // createTime is read only when bytes remain after the gateway flag.
                if (dataInputStream.available() > 0) createTime= dataInputStream.readUTF();
            }
            catch (EOFException eofe) {
                Traces.def.logWarn("Failed to load infomation",eofe);
            } 
        
        }        
        
        dataInputStream.close();
    }

    /**
     * Writes every field, including account, password and performanceId, so loadFromByteArray
     * finds all optional sections. Each string must be non-null and at most 65535 bytes in
     * modified UTF-8, or writeUTF throws.
     */
    public byte[] toByteArray() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(baos);
        dos.writeUTF(name);
        dos.writeUTF(address);
        dos.writeInt(requestRateLimit);
        dos.writeBoolean(authenticated);        
        dos.writeBoolean(isEnabled);
        dos.writeUTF(account);
        dos.writeUTF(password);
        dos.writeInt(performanceId);

        // The count comes first, then each type and its flag, matching the loop that reads them
        // back.
        dos.writeInt(registeredContentTypes.size());
        for (Enumeration registeredContentTypeEnum= registeredContentTypes.elements();
        registeredContentTypeEnum.hasMoreElements(); ) {
            ContentTypeEntry contentTypeEntry= (ContentTypeEntry) registeredContentTypeEnum.nextElement();

            dos.writeUTF(contentTypeEntry.contentType);
            dos.writeBoolean(contentTypeEntry.isEnabled);
        }

        dos.writeBoolean(isMultiReceiverAllowed);
        dos.writeInt(maxReceiver);
        dos.writeInt(volumeLimit);
        dos.writeInt(maxPriority);

        // Lengths are taken from the arrays themselves, so the reader sees exactly as many flags
        // as were written.
        dos.writeInt(supportNetworks.length);
        for(int i= 0; i < supportNetworks.length; ++i) dos.writeBoolean(supportNetworks[i]);
        dos.writeInt(supportBearers.length);
        for(int i= 0; i < supportBearers.length; ++i) dos.writeBoolean(supportBearers[i]);
        dos.writeInt(supportedDeliveryMethods.length);
        for(int i= 0; i < supportedDeliveryMethods.length; ++i) dos.writeBoolean(supportedDeliveryMethods[i]);
        
        dos.writeBoolean(isForwardedRequired);
        dos.writeUTF(forwardedGateway);
        dos.writeBoolean(isGateway);
        dos.writeUTF(createTime);
        
        dos.close();
        return baos.toByteArray();
    }
        
        
    /**
     * Builds a single-line description and leaves the password out. The flag arrays are printed by
     * walking the fixed DTDUtils sizes, with each index labelled by its DTDUtils name string, as
     * label=>true.
     */
    public String toString() {
        StringBuffer sbuf= new StringBuffer();
        sbuf.append("Initiator { ");
        sbuf.append(" name = ").append(name);
        sbuf.append(", address = ").append(address);
        sbuf.append(", requestRateLimit = ").append(requestRateLimit);
        sbuf.append(", authenticated = ").append(authenticated);
        sbuf.append(", isEnabled = ").append(isEnabled);
        sbuf.append(", account = ").append(account);
        sbuf.append(", performanceId = ").append(performanceId);
        sbuf.append(", registeredContentTypes = ").append(registeredContentTypes);
        sbuf.append(", isMultiReceiverAllowed = ").append(isMultiReceiverAllowed);
        sbuf.append(", maxReceiver = ").append(maxReceiver);
        sbuf.append(", volumeLimit = ").append(volumeLimit);
        // maxPriority is shown through DTDUtils.getPriorityString rather than as its raw number.
        sbuf.append(", maxPriority = ").append(DTDUtils.getPriorityString(maxPriority));

        sbuf.append(", supportNetworks = [");
        for (int i= 0; i < DTDUtils.NETWORK_SIZE; ++i) {
            if (0 != i) sbuf.append(",");
            sbuf.append(DTDUtils.getNetworkString(i)).append("=>").append(supportNetworks[i]);
        }
        sbuf.append("]");
        sbuf.append(", supportBearers = [");
        for (int i= 0; i < DTDUtils.BEARER_SIZE; ++i) {
            if (0 != i) sbuf.append(",");
            sbuf.append(DTDUtils.getBearerString(i)).append("=>").append(supportBearers[i]);
        }
        sbuf.append("]");
        sbuf.append(", supportedDeliveryMethods = [");
        for (int i= 0; i < DTDUtils.DEL_SIZE; ++i) {
            if (0 != i) sbuf.append(",");
            sbuf.append(DTDUtils.getDeliveryMethodString(i)).append("=>").append(supportedDeliveryMethods[i]);
        }
        sbuf.append("]");
        sbuf.append(", isForwardedRequired = ").append(isForwardedRequired);
        sbuf.append(", forwardedGateway = ").append(forwardedGateway);  
        sbuf.append(", isGateway = ").append(isGateway);  
        sbuf.append(", createTime = ").append(createTime);  
        sbuf.append(" } ");
        return (sbuf.toString());
    }


    /**
     * The type is lowercased before lookup, so "Text/VND.WAP.SI" and "text/vnd.wap.si" share one
     * entry. A type not yet present is appended. For a type already present, only the enabled flag
     * changes and its position is kept. A null contentType throws NullPointerException from
     * toLowerCase.
     */
    public void registerContentType(String contentType, boolean isEnabled) {
        ContentTypeEntry newEntry= new ContentTypeEntry(contentType.toLowerCase(), isEnabled);
        int ctIndex= registeredContentTypes.indexOf(newEntry);
        if (-1 == ctIndex) registeredContentTypes.add(newEntry);
        else {
            ContentTypeEntry oldEntry= (ContentTypeEntry) registeredContentTypes.get(ctIndex);
            oldEntry.isEnabled= isEnabled;
        }
    }


    /**
     * The enumeration walks the stored entry objects themselves, so setting a flag on one, as
     * setEnabledContentTypes does, changes this initiator's state.
     */
    public Enumeration getRegisteredContentTypes() {
        return (Collections.enumeration(registeredContentTypes));
    }


    /**
     * Collects the type strings of enabled entries in registration order. Returns an empty array
     * when none is enabled.
     */
    public String[] getEnabledContentTypes() {
        ArrayList typeList = new ArrayList();
        for (Enumeration registeredContentTypeEnum= registeredContentTypes.elements();
        registeredContentTypeEnum.hasMoreElements(); ) {
            ContentTypeEntry contentTypeEntry= (ContentTypeEntry) registeredContentTypeEnum.nextElement();
            if (contentTypeEntry.isEnabled) typeList.add(contentTypeEntry.contentType);
        }

        String[] typeArray= new String[typeList.size()];
        return ((String []) typeList.toArray(typeArray));
    }


    /**
     * Returns the flag of the first entry whose type equals contentType exactly. Stored types are
     * lowercase, and the argument is not lowercased here. With no exact match, the result is the
     * flag of the "other" entry, or false if none is registered. Example: with "other" enabled and
     * "text/vnd.wap.sl" disabled, "text/vnd.wap.sl" gives false and "image/png" gives true.
     */
    public boolean isEnabledContentType(String contentType) {
        boolean result = false;
        for (Enumeration registeredContentTypeEnum= registeredContentTypes.elements();
        registeredContentTypeEnum.hasMoreElements(); ) {
            ContentTypeEntry contentTypeEntry= (ContentTypeEntry) registeredContentTypeEnum.nextElement();
            if (contentType.equals(contentTypeEntry.contentType)) return contentTypeEntry.isEnabled;
            else if ("other".equals(contentTypeEntry.contentType))
                result = contentTypeEntry.isEnabled;
        }

        return result;
    }


    /**
     * Disables every registered type, then enables each listed type through registerContentType,
     * which lowercases it and appends any type not yet registered. Types left out of the array
     * stay registered but disabled. If "other" is left out, unlisted types then give false in
     * isEnabledContentType.
     */
    public void setEnabledContentTypes(String[] enabledContentTypes) {
        for (Enumeration registeredContentTypeEnum= getRegisteredContentTypes();
        registeredContentTypeEnum.hasMoreElements(); ) {
            ContentTypeEntry contentTypeEntry= (ContentTypeEntry) registeredContentTypeEnum.nextElement();
            contentTypeEntry.isEnabled= false;
        }
        for (int i= 0; i < enabledContentTypes.length; ++i) {
            registerContentType(enabledContentTypes[i], true);
        }

        Traces.def.logWarn("registeredContentTypes = " +
                registeredContentTypes.toString());
    }
	

    /**
     * An account counts as present only when it is non-null and non-empty. hasAddress and
     * hasPassword apply the same test.
     */
    public boolean hasAccount() {
        return ((null != account) && (0 != account.length()));
    }
 
    
    public String getAccount() {
        return account;
    }
 
    
    public boolean hasAddress() {
        return ((null != address) && (0 != address.length()));
    }
 
    
    public String getAddress() {
        return address;
    }

    
    public boolean getAuthenticated() {
        return authenticated;
    }

    
    public String getForwardedGateway() {
        return forwardedGateway;
    }

    
    public int getMaxPriority() {
        return maxPriority;
    }

    
    /**
     * Zero, the default, and negative values both count as unset.
     */
    public boolean hasMaxReceiver() {
        return (maxReceiver > 0);
    }
   
    
    public int getMaxReceiver() {
        return maxReceiver;
    }
 
    
    public String getName() {
        return name;
    }
 
    
    public boolean hasPassword() {
        return ((null != password) && (0 != password.length()));
    }
 
    
    public String getPassword() {
        return password;
    }

    
    public int getPerformanceId() {
        return performanceId;
    }

    
    public int getPerfId() {
        return getPerformanceId();
    }

    
    public int getLimit() {
        return getRequestRateLimit();
    }

    
    public int getRequestRateLimit() {
        return requestRateLimit;
    }
 
    
    public int getVolumeLimit() {
        return volumeLimit;
    }

    
    public boolean isBearerAllowed(int bearerNum) {
        return supportBearers[bearerNum];
    }
    

    public boolean isDeliveryMethodAllowed(int dmNum) {
        return supportedDeliveryMethods[dmNum];
    }
    

    public boolean isEmptyRegisteredContentTypes() {
        return registeredContentTypes.isEmpty();
    }

    
    public boolean isEnabled() {
        return isEnabled;
    }

    
    public boolean getEnabled() {
        return isEnabled();
    }

    
    public boolean isForwardedRequired() {
        return isForwardedRequired;
    }

    
    public boolean isMultiReceiverAllowed() {
        return isMultiReceiverAllowed;
    }

    
    public boolean isNetworkAllowed(int networkNum) {
        return supportNetworks[networkNum];
    }

    
    public void setAccount(String account) {
        this.account= account;
    }

    
    public void setAddress(String address) {
        this.address= address;
    }

    
    public void setAuthenticated(boolean authenticated) {
        this.authenticated= authenticated;
    }
    

    public void setBearerAllowed(int bearerNum, boolean allowed) {
        supportBearers[bearerNum]= allowed;
    }

    
    /**
     * Replaces the whole set: clears every bearer flag, then sets true at each listed index. An
     * empty array leaves all bearers disallowed, and duplicates have no extra effect. An index
     * outside the array throws ArrayIndexOutOfBoundsException after the clearing, leaving the
     * flags partly set.
     */
    public void setSupportBearers(int[] supportedBearers) {
        for (int i= 0; i < supportBearers.length; i++) {
            supportBearers[i]= false;
        }
        for (int i= 0; i < supportedBearers.length; i++) {
            supportBearers[supportedBearers[i]]= true;
        }
    }
    

    public void setDeliveryMethodAllowed(int dmNum, boolean allowed) {
        supportedDeliveryMethods[dmNum]= allowed;
    }

    
    /**
     * Uses the same clear-then-set pattern as setSupportBearers, applied to delivery methods.
     */
    public void setSupportedDeliveryMethods(int[] supportedDM) {
        for (int i= 0; i < supportedDeliveryMethods.length; i++) {
            supportedDeliveryMethods[i]= false;
        }
        for (int i= 0; i < supportedDM.length; i++) {
            supportedDeliveryMethods[supportedDM[i]]= true;
        }
    }

    
    public void setForwardedGateway(String gateway) {
        forwardedGateway= gateway;
    }

    
    public void setForwardedRequired(boolean state) {
        isForwardedRequired= state;
    }

    
    public void setIsEnabled(boolean b) {
        isEnabled= b;
    }
    
    
    public void setEnabled(boolean enabled) {
        setIsEnabled(enabled);
    }    

    
    public void setIsForwardedRequired(boolean b) {
        isForwardedRequired= b;
    }    

    
    public void setMaxPriority(int maxPriority) {
        this.maxPriority= maxPriority;
    }

    
    public void setMaxReceiver(int limit) {
        maxReceiver= limit;
    }

    
    public void setMultiReceiverAllowed(boolean allowed) {
        isMultiReceiverAllowed= allowed;
    }

    
    public void setNetworkAllowed(int networkNum, boolean allowed) {
        supportNetworks[networkNum]= allowed;
    }
    
    
    /**
     * Uses the same clear-then-set pattern as setSupportBearers, applied to networks.
     */
    public void setSupportNetworks(int[] supportedNWs) {
        for (int i= 0; i < supportNetworks.length; i++) {
            supportNetworks[i]= false;
        }
        for (int i= 0; i < supportedNWs.length; i++) {
            supportNetworks[supportedNWs[i]]= true;
        }
    }


    public void setPassword(String password) {
        this.password= password;
    }


    public void setPerformanceId(int performanceId) {
        this.performanceId = performanceId;
    }


    public void setPerfId(int perfId) {
        setPerformanceId(perfId);
    }


    public void setRequestRateLimit(int limit) {
        this.requestRateLimit= limit;
    }


    public void setLimit(int limit) {
        setRequestRateLimit(limit);
    }


    public void setVolumeLimit(int limit) {
        volumeLimit= limit;
    }
    
    public void setName(String name) {
        this.name= name;
    }

    
    public boolean isGateway() {
        return isGateway;
    }

    
    public void setGateway(boolean isGateway) {
        this.isGateway= isGateway;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Stored as given; toByteArray writes it with writeUTF, so it must be non-null at that point.
     */
    public void setCreateTime(String createTime) {
        this.createTime= createTime;
    }
}
