/*
 * Holds the fixed code tables of the push DTD library and converts between integer codes and their
 * text forms. Each enumeration is an int constant used directly as the index into a parallel
 * string array. For networks and bearers it also indexes a boolean support array, so constants and
 * arrays must keep the same order and length. The package-private parsers turn text back into
 * codes and throw DtdException with a specific code on unknown or unsupported values. A static
 * table built at class load maps numeric status codes such as 2001 back to those indices, and two
 * timestamp methods convert between the fixed UTC text form and epoch milliseconds.
 */
package com.caltarex.ppg.dtd;

import alcatel.tess.hometop.gateways.utils.IntHashtable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * 
 * This class regroups generic constants and methods for the DTD library.
 * 
 */

public class DTDUtils {
    // WAP push protocol version constants
    // 1st word contains major version
    // 2nd word contains minor version
    public static final int PAP_1_0 = 0x10000;
    /**
     * Example: 0x20000 shifted right by 16 gives major 2, and its low 16 bits give minor 0.
     */
    public static final int PAP_2_0 = 0x20000;

    // Push ports
    public static final int CLIENT_PUSH_PORT = 2948;
    public static final int WSL_PUSH_PORT = 9200;
    public static final int WSP_PUSH_PORT = 9201;
    public static final int WSL_WTLS_PUSH_PORT = 9202;
    public static final int WSP_WTLS_PUSH_PORT = 9203;

    // Push status constants
    // 1xxx series : success
    public static final int SUCCESS = 0;
    public static final int ACCEPTED = 1;
    // 2xxx series : client errors
    public static final int BAD_REQUEST = 2;
    public static final int FORBIDDEN = 3;
    public static final int ADDRESS_ERROR = 4;
    public static final int ADDRESS_NOT_FOUND = 5;
    public static final int PUSH_ID_NOT_FOUND = 6;
    public static final int CAPA_MISMATCH = 7;
    public static final int CAPA_UNSUP = 8;
    public static final int DUPLICATE_PUSH_ID = 9;
    public static final int CANCEL_NOT_POSSIBLE = 10;
    // 3xxx series : server errors
    public static final int INTERNAL_ERROR = 11;
    public static final int NOT_IMPLEMENTED = 12;
    public static final int VERSION_UNSUP = 13;
    public static final int NOT_POSSIBLE = 14;
    public static final int CAPA_MATCH_UNSUP = 15;
    public static final int MULT_ADDR_UNSUP = 16;
    public static final int TRANSFORM_FAILED = 17;
    public static final int DELIV_METHOD_NOT_POSS = 18;
    public static final int CAPA_NOT_AVAIL = 19;
    public static final int NETWORK_NOT_AVAIL = 20;
    public static final int BEARER_NOT_AVAIL = 21;
    public static final int REPLACEMENT_NOT_SUPP = 22;
    public static final int SERVICE_FAILURE = 23;
    public static final int SERVICE_NOT_AVAIL = 24;
    // 4xxx series : unrecoverable
    public static final int CLIENT_ABORT = 25;
    // 5xxx series : overridden
    public static final int CANCELLED = 26;
    // 6xxx series : informative
    public static final int INITIAL = 27;
    public static final int DELAYED = 28;
    public static final int FORWARDED = 29;

    /**
     * Maps each numeric status from errorCodes to its array index; it is filled once by the static
     * block below and only read afterwards.
     */
    private static IntHashtable statusIndex = new IntHashtable();

    /**
     * Entry order must follow the status constants 0 to 29; adding a status means adding one entry
     * here and one in errorDescriptions at the same index.
     */
    public static final String[] errorCodes = {
            "1000", // SUCCESS               
            "1001", // ACCEPTED               
            "2000", // BAD_REQUEST            
            "2001", // FORBIDDEN             
            "2002", // ADDRESS_ERROR
            "2003", // ADDRESS_NOT_FOUND
            "2004", // PUSH_ID_NOT_FOUND
            "2005", // CAPA_MISMATCH
            "2006", // CAPA_UNSUP
            "2007", // DUPLICATE_PUSH_ID
            "2008", // CANCEL_NOT_POSSIBLE
            "3000", // INTERNAL_ERROR
            "3001", // NOT_IMPLEMENTED       
            "3002", // VERSION_UNSUP         
            "3003", // NOT_POSSIBLE
            "3004", // CAPA_MATCH_UNSUP
            "3005", // MULT_ADDR_UNSUP
            "3006", // TRANSFORM_FAILED
            "3007", // DELIV_METHOD_NOT_POSS          
            "3008", // CAPA_NOT_AVAIL
            "3009", // NETWORK_NOT_AVAIL
            "3010", // BEARER_NOT_AVAIL
            "3011", // REPLACEMENT_NOT_SUPP
            "4000", // SERVICE_FAILURE
            "4001", // SERVICE_NOT_AVAIL
            "5000", // CLIENT_ABORT      
            "6000", // CANCELLED
            "6001", // INITIAL               
            "6002", // DELAYED               
            "6003" }; // FORWARDED

    static {
        // Parses each entry so lookups use the int value; "2001" at index 3 is stored as key 2001
        // with value 3. A non-numeric entry would make class initialization fail.
        for (int i = 0; i < errorCodes.length; i++)
            statusIndex.put(Integer.parseInt(errorCodes[i]), new Integer(i));
    }

    // Status index methods
    public static int getStatusIndex(int statusCode) {
        // Reverses errorCodes: getStatusIndex(3002) returns 13, which is VERSION_UNSUP; a numeric
        // code with no entry, such as 1002, yields null here and -1 is returned.
        Integer index = (Integer) statusIndex.get(statusCode);
        if (index == null)
            return -1;
        return index.intValue();
    }

    // Error code/string methods

    /**
     * Gets the error code in string format. ex: "1000" for SUCCESS code.
     * @param code Error code
     */
    public static String getErrorString(int code) {
        // code must be a status constant from 0 to 29; any other value throws
        // ArrayIndexOutOfBoundsException rather than returning null.
        return errorCodes[code];
    }

    /**
     * Same order and length as errorCodes, so one status constant indexes both arrays.
     */
    public static final String[] errorDescriptions = {
            "Request succeeded", // SUCCESS               
            "Request accepted for processing", // ACCEPTED
            "Not understood due to malformed syntax", // BAD_REQUEST
            "Request refused", // FORBIDDEN
            "Client not recognized", // ADDRESS_ERROR
            "Address not found", // ADDRESS_NOT_FOUND
            "Push ID not found", // PUSH_ID_NOT_FOUND
            "Required capabilities not acceptable for client", // CAPA_MISMATCH
            "Required capabilities not supported", // CAPA_UNSUP
            "Duplicate push ID", // DUPLICATE_PUSH_ID
            "Cancellation not possible", "Internal server error",
            "Requested operation not supported",
            "Protocol version not supported",
            "Message not available anymore",
            "Capability matching not supported",
            "Multiple addresses not supported", "Transformation failure",
            "Specified delivery method not possible",
            "Capabilities not available for this client",
            "Required network not available", "Required bearer not available",
            "Replacement not supported", "Service failure",
            "Service unavailable", "Aborted by the client",
            "Cancelled by Push Initiator", // CANCELLED
            "Received from Push Initiator", // INITIAL               
            "Queued for delayed delivery", // DELAYED               
            "Request forwarded" }; // FORWARDED

    /**
     * Return a string describing the error code.
     * @param code Error code
     */
    public static String getErrorDescription(int code) {
        // Same 0 to 29 range as getErrorString; getErrorDescription(INITIAL) returns "Received
        // from Push Initiator".
        return errorDescriptions[code];
    }

    // ReplaceMethod enumeration
    public static final int REPLACE_ALL = 0;
    public static final int REPLACE_PENDING = 1;

    /**
     * The index equals the replace constant: REPLACE_PENDING = 1 selects "pending-only".
     */
    private static final String[] replaceStrings = { "all", "pending-only" };

    /**
     * Gets the "replace" method as a String.
     * @param code Replace method code
     **/
    public static String getReplaceString(int code) {
        return replaceStrings[code];
    }

    /**
     * Linear search with case-sensitive equals, returning the array index as the code;
     * "Pending-only" fails with INV_REPLACE_METHOD carrying the rejected text, and a null argument
     * throws NullPointerException.
     */
    static int getReplaceMethod(String code) throws DtdException {
        for (int i = 0; i < replaceStrings.length; i++) {
            if (code.equals(replaceStrings[i])) {
                return i;
            }
        }
        // Not found
        throw new DtdException(DtdException.INV_REPLACE_METHOD, code);
    }

    // Priority enumeration
    public static final int PRI_HIGH = 0;
    public static final int PRI_MEDIUM = 1;
    public static final int PRI_LOW = 2;

    /**
     * Indexed by the PRI_ constants, so the order high, medium, low must not change.
     */
    public static final String[] priorityStrings = { "high", "medium", "low" };

    /**
     * Gets the "priority" value as a String.
     * @param code Priority code
     */
    public static String getPriorityString(int code) {
        return priorityStrings[code];
    }

    /**
     * Same case-sensitive lookup as getReplaceMethod; "medium" returns PRI_MEDIUM = 1, and any
     * other text throws INVALID_PRIORITY.
     */
    static int getPriority(String code) throws DtdException {
        for (int i = 0; i < priorityStrings.length; i++) {
            if (code.equals(priorityStrings[i])) {
                return i;
            }
        }
        // Not found
        throw new DtdException(DtdException.INVALID_PRIORITY, code);
    }

    // Delivery methods enumeration
    public static final int DEL_CONFIRMED = 0;
    public static final int DEL_PREFER_CONFIRMED = 1;
    public static final int DEL_UNCONFIRMED = 2;
    public static final int DEL_NOT_SPECIFIED = 3;
    /**
     * DEL_SIZE equals the number of delivery method strings and is not itself a valid code.
     */
    public static final int DEL_SIZE = 4;

    /**
     * Indexed by the DEL_ constants 0 to 3.
     */
    private static final String[] deliveryMethodStrings = { "confirmed",
            "preferconfirmed", "unconfirmed", "notspecified" };

    /** 
     * Get the delivery method as a String. 
     * @param code Delivery method code
     */
    public static String getDeliveryMethodString(int code) {
        return deliveryMethodStrings[code];
    }

    /**
     * Exact, case-sensitive match; "preferconfirmed" returns 1, while "prefer-confirmed" throws
     * INVALID_DELIVERY.
     */
    static int getDeliveryMethod(String code) throws DtdException {
        for (int i = 0; i < deliveryMethodStrings.length; i++) {
            if (code.equals(deliveryMethodStrings[i])) {
                return i;
            }
        }
        // Not found
        throw new DtdException(DtdException.INVALID_DELIVERY, code);
    }

    // Networks enumeration
    public static final int NETWORK_ANY = 0;
    public static final int NETWORK_GSM = 1;
    public static final int NETWORK_ANSI_136 = 2;
    public static final int NETWORK_IS_95_CDMA = 3;
    public static final int NETWORK_AMPS = 4;
    public static final int NETWORK_PDC = 5;
    public static final int NETWORK_IDEN = 6;
    public static final int NETWORK_PAGING_NETWORK = 7;
    public static final int NETWORK_PHS = 8;
    public static final int NETWORK_TETRA = 9;
    public static final int NETWORK_MOBITEX = 10;
    /**
     * NETWORK_SIZE is the length of networkNames and supportedNetworks, one past the last valid
     * code.
     */
    public static final int NETWORK_SIZE = 11;

    /**
     * Indexed by network code; getNetworkCode matches these names ignoring case.
     */
    private static final String[] networkNames = { "Any", "GSM", "ANSI-136",
            "IS-95 CDMA", "AMPS", "PDC", "IDEN", "Paging network", "PHS",
            "TETRA", "Mobitex" };

    /**
     * Parallel to networkNames; only Any and GSM are enabled, which both getNetworkCode and
     * isNetworkBearerValid rely on.
     */
    private static final boolean[] supportedNetworks = { true, true, false,
            false, false, false, false, false, false, false, false };

    /**
     * Gets the network identifier as a string.
     * @param code Network code
     */
    public static String getNetworkString(int code) {
        return networkNames[code];
    }

    /**
     * A name is first matched case-insensitively and then checked for support, so a known but
     * disabled network gets a different code from an unknown one: "gsm" returns 1, "PDC" throws
     * UNSUPPORTED_NETWORK, and "Foo" throws UNKNOWN_NETWORK.
     */
    static int getNetworkCode(String network) throws DtdException {
        for (int i = 0; i < networkNames.length; i++) {
            if (network.equalsIgnoreCase(networkNames[i])) {
                if (!supportedNetworks[i]) {
                    throw new DtdException(DtdException.UNSUPPORTED_NETWORK,
                            network);
                }
                return i;
            }
        }
        // Not found
        throw new DtdException(DtdException.UNKNOWN_NETWORK, network);
    }

    // Bearers enumeration
    public static final int BEARER_ANY = 0;
    public static final int BEARER_USSD = 1;
    public static final int BEARER_SMS = 2;
    public static final int BEARER_GUTS_R_DATA = 3;
    public static final int BEARER_CSD = 4;
    public static final int BEARER_PACKET_DATA = 5;
    public static final int BEARER_GPRS = 6;
    public static final int BEARER_CDPD = 7;
    public static final int BEARER_FLEX = 8;
    public static final int BEARER_SDS = 9;
    public static final int BEARER_REFLEX = 10;
    public static final int BEARER_MPAK = 11;
    public static final int BEARER_GHOST_R_DATA = 12;
    // NX bearers
    public static final int BEARER_NX = 13;
    public static final int BEARER_NX_SMS_TEXT = 14;
    public static final int BEARER_NX_WAP_PUSH = 15;
    public static final int BEARER_NX_MMS = 16;
    // End of NX bearers
    public static final int BEARER_SIZE = 17;

    /**
     * The text for BEARER_NX_SMS_TEXT is "NX_SMS", so getBearerCode accepts that string, not the
     * constant's name, for code 14.
     */
    private static final String[] bearerNames = { "Any", "USSD", "SMS",
            "GUTS/R-Data", "CSD", "Packet data", "GPRS", "CDPD", "FLEX", "SDS",
            "ReFLEX", "MPAK", "GHOST/R_DATA","NX", "NX_SMS", "NX_WAP_PUSH", "NX_MMS" };

    /**
     * Parallel to bearerNames; the enabled entries are Any, SMS, CSD, GPRS and the four NX
     * bearers, at indices 0, 2, 4, 6 and 13 to 16.
     */
    private static final boolean[] supportedBearers = { true, false, true,
            false, true, false, true, false, false, false, false, false, false, true, true, true, true };

    /**
     * Gets the bearer identifier as a string.
     * @param bearer Bearer code.
     */
    public static String getBearerString(int bearer) {
        return bearerNames[bearer];
    }

    /**
     * Same two-step check as getNetworkCode: "sms" returns 2, "USSD" throws UNSUPPORTED_BEARER,
     * and a name not in the table throws UNKNOWN_BEARER.
     */
    static int getBearerCode(String bearer) throws DtdException {
        for (int i = 0; i < bearerNames.length; i++) {
            if (bearer.equalsIgnoreCase(bearerNames[i])) {
                if (!supportedBearers[i]) {
                    throw new DtdException(DtdException.UNSUPPORTED_BEARER,
                            bearer);
                }
                return i;
            }
        }
        // Not found
        throw new DtdException(DtdException.UNKNOWN_BEARER, bearer);
    }

    // Network/bearer push types
    public static final int NB_ANY_ANY_IPV4 = 0;
    public static final int NB_ANY_ANY_IPV6 = 1;
    public static final int NB_GSM_USDD_ANY = 2;
    public static final int NB_GSM_SMS = 3;
    public static final int NB_ANSI_GUTS = 4;
    public static final int NB_CDMA_SMS = 5;
    public static final int NB_CDMA_CSD = 6;
    public static final int NB_CDMA_PD = 7;
    public static final int NB_ANSI_CSD = 8;
    public static final int NB_ANSI_PD = 9;
    public static final int NB_GSM_CSD = 10;
    public static final int NB_GSM_GPRS = 11;
    public static final int NB_GSM_USSD_IPV4 = 12;
    public static final int NB_AMPS_CDPD = 13;
    public static final int NB_PCD_CSD = 14;
    public static final int NB_PCD_PD = 15;
    public static final int NB_IDEN_SMS = 16;
    public static final int NB_IDEN_CSD = 17;
    public static final int NB_IDEN_PD = 18;
    public static final int NB_PN_FLEX = 19;
    public static final int NB_PHS_SMS = 20;
    public static final int NB_PHS_CSD = 21;
    public static final int NB_GSM_USSD_GSM = 22;
    public static final int NB_TETRA_SDS_ITSI = 23;
    public static final int NB_TETRA_SDS_MSISDN = 24;
    public static final int NB_TETRA_PD = 25;
    public static final int NB_PN_REFLEX = 26;
    public static final int NB_GSM_USDD = 27;
    public static final int NB_MOBITEX_MPAK = 28;
    public static final int NB_ANSI_GHOST = 29;

    /**
     * Indicates whether the given type is a standard push type.
     */
    public static boolean isStandardPush(int type) {
        // Types below NB_AMPS_CDPD are standard push types.
        return (type < NB_AMPS_CDPD);
    }

    /**
     * Checks the network and the bearer each against its own support flag, not the pair. GSM with
     * SMS passes, and an unsupported side throws UNSUP_NET_BEARER with text such as "GSM/USSD".
     * Codes outside the arrays throw ArrayIndexOutOfBoundsException.
     */
    static void isNetworkBearerValid(int networkCode, int bearer)
            throws DtdException {
        if (!(supportedNetworks[networkCode] && supportedBearers[bearer])) {
            String mixed = DTDUtils.getNetworkString(networkCode) + "/"
                    + DTDUtils.getBearerString(bearer);
            throw new DtdException(DtdException.UNSUP_NET_BEARER, mixed);
        }
    }

    /**
     * Zero offset with no daylight rules, so both timestamp methods read and write UTC regardless
     * of the host's default zone.
     */
    private static final SimpleTimeZone TZ_UTC = new SimpleTimeZone(0, "UTC");

    /**
     * Parses "YYYY-MM-DDTHH:MM:SSZ" by fixed character positions into epoch milliseconds. Fields
     * are read left to right. Each parse failure or out-of-range value throws the DtdException
     * code for that field, and each separator is checked after the field before it, so the first
     * bad part decides the code.
     */
    static long decodeTimestamp(String timeStamp) throws DtdException {
        Calendar calendar = Calendar.getInstance(TZ_UTC);
        // Cleared so no field of the current time (day of month, milliseconds) stays in the result.
        calendar.clear();

        // YYYY-MM-DDTHH24:MI:SSZ
        if (timeStamp.length() != 20) {
            // The length check comes first so that every fixed substring below stays in bounds.
            throw new DtdException(DtdException.TIMESTAMP_LENGTH, timeStamp);
        }
        int val;
        try {
            // Any parse failure, including a non-digit, is mapped to the field's own code instead
            // of escaping as NumberFormatException.
            val = Integer.parseInt(timeStamp.substring(0, 4));
        } catch (Exception e) {
            throw new DtdException(DtdException.TIMESTAMP_YEAR, timeStamp);
        }
        // Year bounds come from the calendar itself, so a year below its minimum is rejected here.
        if ((val < calendar.getMinimum(Calendar.YEAR))
                || (val > calendar.getMaximum(Calendar.YEAR)))
            throw new DtdException(DtdException.TIMESTAMP_YEAR, timeStamp);
        // The year must be set before the day is checked, since the day's upper limit depends on
        // both year and month.
        calendar.set(Calendar.YEAR, val);
        if (!timeStamp.substring(4, 5).equals("-"))
            throw new DtdException(DtdException.TIMESTAMP_SEP1, timeStamp);
        try {
            // Converts the 1-based text month to the calendar's 0-based field: "03" gives 3 + 0 -
            // 1 = 2, which is MARCH, while "13" gives 12 and fails the range check.
            val = Integer.parseInt(timeStamp.substring(5, 7)) + Calendar.JANUARY - 1;
        } catch (Exception e) {
            throw new DtdException(DtdException.TIMESTAMP_MONTH, timeStamp);
        }
        if ((val < calendar.getMinimum(Calendar.MONTH))
                || (val > calendar.getMaximum(Calendar.MONTH)))
            throw new DtdException(DtdException.TIMESTAMP_MONTH, timeStamp);
        calendar.set(Calendar.MONTH, val);
        if (!timeStamp.substring(7, 8).equals("-"))
            throw new DtdException(DtdException.TIMESTAMP_SEP2, timeStamp);
        try {
            // The minimum day is 1, so this arithmetic leaves the parsed value unchanged.
            val = Integer.parseInt(timeStamp.substring(8, 10))
                    + calendar.getMinimum(Calendar.DAY_OF_MONTH) - 1;
        } catch (Exception e) {
            throw new DtdException(DtdException.TIMESTAMP_DAY, timeStamp);
        }
        // getActualMaximum uses the year and month already set, so day 31 is rejected when the
        // month is 04, and day 29 in month 02 is accepted only in leap years.
        if ((val < calendar.getMinimum(Calendar.DAY_OF_MONTH))
                || (val > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
            throw new DtdException(DtdException.TIMESTAMP_DAY, timeStamp);
        calendar.set(Calendar.DAY_OF_MONTH, val);
        if (!timeStamp.substring(10, 11).equals("T"))
            throw new DtdException(DtdException.TIMESTAMP_SEP3, timeStamp);
        try {
            // Adding the field minimum of 0 leaves hours unchanged; the range check then allows 00
            // to 23.
            val = Integer.parseInt(timeStamp.substring(11, 13))
                    + calendar.getMinimum(Calendar.HOUR_OF_DAY);
        } catch (Exception e) {
            throw new DtdException(DtdException.TIMESTAMP_HOUR, timeStamp);
        }
        if ((val < calendar.getMinimum(Calendar.HOUR_OF_DAY))
                || (val > calendar.getMaximum(Calendar.HOUR_OF_DAY)))
            throw new DtdException(DtdException.TIMESTAMP_HOUR, timeStamp);
        calendar.set(Calendar.HOUR_OF_DAY, val);
        if (!timeStamp.substring(13, 14).equals(":"))
            throw new DtdException(DtdException.TIMESTAMP_SEP4, timeStamp);
        try {
            val = Integer.parseInt(timeStamp.substring(14, 16))
                    + calendar.getMinimum(Calendar.MINUTE);
        } catch (Exception e) {
            throw new DtdException(DtdException.TIMESTAMP_MINUTE, timeStamp);
        }
        // Minutes outside 00 to 59 are rejected by the calendar's own bounds.
        if ((val < calendar.getMinimum(Calendar.MINUTE))
                || (val > calendar.getMaximum(Calendar.MINUTE)))
            throw new DtdException(DtdException.TIMESTAMP_MINUTE, timeStamp);
        calendar.set(Calendar.MINUTE, val);
        if (!timeStamp.substring(16, 17).equals(":"))
            throw new DtdException(DtdException.TIMESTAMP_SEP5, timeStamp);
        try {
            val = Integer.parseInt(timeStamp.substring(17, 19))
                    + calendar.getMinimum(Calendar.SECOND);
        } catch (Exception e) {
            throw new DtdException(DtdException.TIMESTAMP_SECOND, timeStamp);
        }
        // The range check uses the calendar's maximum of 59 for seconds, so a leap second written
        // as "60" is rejected.
        if ((val < calendar.getMinimum(Calendar.SECOND))
                || (val > calendar.getMaximum(Calendar.SECOND)))
            throw new DtdException(DtdException.TIMESTAMP_SECOND, timeStamp);
        calendar.set(Calendar.SECOND, val);
        // Only a literal Z is accepted; a numeric offset could not fit the fixed 20-character
        // length anyway.
        if (!timeStamp.substring(19, 20).equals("Z"))
            throw new DtdException(DtdException.TIMESTAMP_UTC, timeStamp);

        // All fields were set explicitly on a cleared UTC calendar, so the result has no local
        // offset and zero milliseconds.
        return calendar.getTime().getTime();
    }

    /**
     * Shared formatter; SimpleDateFormat keeps internal state and is not thread-safe, which is why
     * getTimestamp(long) is synchronized.
     */
    private static SimpleDateFormat df = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Gets the timestamp in the form "yyyy-MM-dd'T'HH:mm:ss'Z'".
     * @param time The time.
     * @return the timestamp in the form "yyyy-MM-dd'T'HH:mm:ss'Z'".
     */
    public static synchronized String getTimestamp(long time) {
        // YYYY-MM-DDTHH24:MI:SSZ
        df.setTimeZone(TZ_UTC);
        // The zone is set to UTC on every call before formatting, because the pattern's 'Z' is
        // only literal text and does not itself make the output UTC.
        return df.format(new Date(time));
    }

    /**
     * Gets the current timestamp in the form "yyyy-MM-dd'T'HH:mm:ss'Z'".
     * @return the current timestamp in the form "yyyy-MM-dd'T'HH:mm:ss'Z'".
     */
    public static String getTimestamp() {
        // Delegates to the synchronized overload, so for four-digit years the output has the exact
        // form decodeTimestamp accepts, truncated to whole seconds.
        return getTimestamp(System.currentTimeMillis());
    }
}
