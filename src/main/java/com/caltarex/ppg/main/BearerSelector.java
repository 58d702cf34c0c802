/*
 * Picks the bearer for a push message. getBearer checks that at least one client address is given,
 * rejects a required SMS bearer combined with confirmed delivery, and otherwise returns the
 * requested bearer. The profile checks inspect a WAP profile's WAP version and MMS
 * characteristics. main drives getBearer from the command line and prints the bearer name.
 */
package com.caltarex.ppg.main;

import com.caltarex.ppg.dtd.DTDUtils;
import com.caltarex.uaprof.wap.MMSCharacteristics;
import com.caltarex.uaprof.wap.WapCharacteristics;
import com.caltarex.uaprof.wap.WapProfile;
import com.caltarex.uaprof.wap.WapProfileManager;

import java.util.Vector;

/**
 * This class is responsible for choosing the bearer used to deliver a push message.
 * 
 */
public class BearerSelector {

    /**
     * The bearer returned by defaultBehaviour, and the only bearer it accepts as required.
     */
    private static int DEFAULT_BEARER = DTDUtils.BEARER_NX_SMS_TEXT;
    static private WapProfileManager profileManager;

    static synchronized void init() {

    }

    /**
     * Returns the default bearer. It fails only when a different bearer is marked required: SMS
     * required throws, while SMS not required yields the default.
     */
    private int defaultBehaviour(int bearer, boolean bearerRequired) throws BearerException {
        // only the default bearer may be required
        if (bearerRequired && bearer != DEFAULT_BEARER) {
            throw new BearerException("non default bearer required", "non default bearer required");

        }
        // Reached when the bearer is not required or already equals the default; the requested
        // value itself is not returned.
        return DEFAULT_BEARER;
    }

    /**
     * The address elements are not read; only a null or empty vector is rejected. Example: bearer
     * BEARER_SMS, required true and DEL_CONFIRMED throws, while the same call with required false
     * returns BEARER_SMS.
     */
    public int getBearer(Vector address, int bearer, boolean bearer_required, int delivery_method) throws BearerException {

        if (address == null) {
            throw new BearerException("Push Proxy : no client address provided", "no client address provided");
        }
        if (address.size() == 0) {
            throw new BearerException("Push Proxy : no client address provided", "no client address provided");
        }

        init();

        // SMS bearer required with confirmed delivery
        if (bearer == DTDUtils.BEARER_SMS && bearer_required && delivery_method == DTDUtils.DEL_CONFIRMED) {

            throw new BearerException("Push Proxy: Push Message requests confirmed delivery over SMS", "Unable to use confirmed delivery over SMS");
        }
        // Both branches return the requested bearer, so the result equals the input whenever no
        // exception is thrown.
        if (DTDUtils.isStandardPush(bearer))
            return bearer;
        return bearer;

    }

    /**
     * Prefix match: 1.2.1 or any version string starting with it counts. A missing characteristics
     * block or version gives false.
     */
    boolean isWAP1_2_1(WapProfile profile) {
        WapCharacteristics wcs = profile.getWapCharacteristics();
        if (wcs == null)
            return false;
        String wapVersion = wcs.getWapVersion();
        if (wapVersion == null)
            return false;
        return wapVersion.startsWith("1.2.1");

    }

    boolean isMMS(WapProfile profile) {

        MMSCharacteristics mmsc = profile.getMMSCharacteristics();
        if (mmsc == null)
            return false;
        String mmsVersion = mmsc.getMmsVersion();
        if (mmsVersion ==  null)
        // No MMS information available : suppose MMS is not supported
            return false;
        // Any non-null MMS version counts as MMS support, whatever its value.
        return (mmsVersion != null);

    }

    public static void main(String[] arg) throws Exception {
        // Needs four arguments; with fewer it prints the usage and an example and exits with
        // status 0.
        if (arg.length < 4) {
            System.out
                    .println("usage java com.caltarex.ppg.main.BearerSelector <msisdn> <selectedBearer=0:Any|2:SMS|4:CSD|6:GPRS|13:NX|14:NX_SMS|15:NX_WAP_PUSH|16:NX_MMS> <bearerRequired=true|false> <deliveryMethod=0:confirmed|1:preferconfirmed|2:unconfirmed|3:notspecified>");
            System.out.println("example  java com.caltarex.ppg.main.BearerSelector 33670034444 4 true 3");
            System.exit(0);
        }
        String clientAddress = arg[0];
        Vector address = new Vector(1);
        address.addElement(clientAddress);
        // A non-numeric bearer or delivery method throws NumberFormatException, and any third
        // argument other than true (case ignored) reads as false.
        int selectedBearer = (new Integer(arg[1])).intValue();
        Boolean bearerRequired = new Boolean(arg[2]);
        int deliveryMethod = (new Integer(arg[3])).intValue();
        BearerSelector sel = new BearerSelector();
        int choosenBearer = sel.getBearer(address, selectedBearer, bearerRequired.booleanValue(), deliveryMethod);
        System.out.println("choosen bearer " + DTDUtils.getBearerString(choosenBearer));
    }

}
