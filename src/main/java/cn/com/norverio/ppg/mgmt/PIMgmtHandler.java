/*
 * Reads an XML data file from a stream, finds which columns hold the service-provider name and the
 * IP address by matching the item headers, and turns each record into an enabled Initiator stored
 * in the FastCache push initiator table. The name column is URL-decoded and reinterpreted as UTF-8
 * before use. The one static FastCache handle is opened when the class loads and is shared by
 * every call to handle.
 */
package cn.com.norverio.ppg.mgmt;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

import cn.com.norverio.wap.datasync.pi.PIHandler;
import cn.com.norverio.wap.datasync.whitelist.xmlparser.DataFile;
import cn.com.norverio.wap.datasync.whitelist.xmlparser.Item;
import cn.com.norverio.wap.datasync.whitelist.xmlparser.Record;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;

import java.io.InputStream;
import java.io.InputStreamReader;

public class PIMgmtHandler implements PIHandler {
    
    /**
     * Opened once at class load; if the FastCache constructor throws, the error is logged and the
     * field stays null.
     */
    private static FastCache fcdb = null;
	static {
		try {
			fcdb = new FastCache();
		} catch (FastCacheException e) {
			TracerManager.getTracer().logErr("PIMgmtHandler init exception: " , e);
		}	
	}
		
	public final static String SP_NAME = "SP\ufffd\ufffd\u02b6";
    public final static String IP_ADDRESS = "IP\ufffd\ufffd\u05b7";
	
	/**
	 * data is cast to InputStream without a check, so any other object type fails with
	 * ClassCastException before parsing starts.
	 */
	public void handle(int type, Object data) throws Exception {
        
	    DataFile dataFile = DataFile.unmarshal(new InputStreamReader((InputStream)data));		
		
		// These defaults apply when no header matches: name in column 0 and address in column 1.
		// If a header appears twice, the later column wins because the loop keeps overwriting the
		// index.
		int SPIndex = 0;
		int IPIndex = 1;		
		
		Item[] itemArr = dataFile.getItemList().getItem();		
		for(int itemIndex = 0; itemIndex < itemArr.length; itemIndex++) {
			String itemName = itemArr[itemIndex].getItemName();
			if(itemName.equalsIgnoreCase(SP_NAME)) {
				SPIndex = itemIndex;
			} else if(itemName.equalsIgnoreCase(IP_ADDRESS)) {
				IPIndex = itemIndex;
			}
		}
		
		Record[] recordArr = dataFile.getRecordList().getRecord();
		for(int recordIndex = 0; recordIndex < recordArr.length; recordIndex++) {
            String rawSPName = recordArr[recordIndex].getItemValue(SPIndex);
		    // The decoded form becomes the initiator name and, as for every initiator, the table key.
		    String SPName = decodeUrlUtf8(rawSPName);
            String SPIP   = recordArr[recordIndex].getItemValue(IPIndex);
            
            Initiator initiator = new Initiator(SPName);
            initiator.setAddress(SPIP);
            initiator.setEnabled(true);
            
            TracerManager.getTracer().logDebug("PIMgmtHandler PI name=" + initiator.getName());
            TracerManager.getTracer().logDebug("PIMgmtHandler PI name length=" + initiator.getName().length());
            
            // The key is the initiator name
            fcdb.update(Constants.DB_PUSH_INITIATOR_ID, SPName.getBytes(), initiator.toByteArray(), null, true);
		}
        
        TracerManager.getTracer().logDebug("PIMgmtHandler saves PI into FCDB succeed.");
	}
    
    // Decodes URL-encoded text and reinterprets the resulting bytes as UTF-8
    private String decodeUrlUtf8 (String str) {
        // For example, "a+b%41" becomes "a bA". Each char built from a %XX escape lies in 0..255,
        // so encoding the text as ISO-8859-1 gives back the original bytes, and "%E4%B8%AD" yields
        // three bytes that UTF-8 reads as one character.
        StringBuffer sb = new StringBuffer(); 
        for( int i=0;i<str.length();i++){
            char c = str.charAt(i);
            switch(c){
                case '+':
                    sb.append(' '); 
                    break;
                case '%':
                    try {
                        // A non-hex pair such as "%G1" makes parseInt throw, which is reported as
                        // IllegalArgumentException; i moves past the two hex digits only after a
                        // successful parse.
                        sb.append((char)Integer.parseInt( str.substring(i+1,i+3),16)); 
                        i += 2;
                    } catch ( NumberFormatException e ) {
                        throw new IllegalArgumentException();
                    } 
                    break; 
                default: 
                    sb.append(c); 
                    break; 
            } 
        }
        
        String result = sb.toString();
        String resultString = null;
        try{
            byte[] itemBytes = result.getBytes("8859_1");
            resultString = new String(itemBytes,"UTF-8");
        } catch(Exception exception) {
            
        } 
        
        return resultString;
    }

}
