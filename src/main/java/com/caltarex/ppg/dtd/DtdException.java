/*
 * Exception for DTD parsing and validation failures that carries an int reason code and the
 * offending text instead of a message. getString maps the code to a fixed description by indexing
 * exceptionStrings. The is...Exception methods classify a code by checking that it lies in a
 * contiguous range of constants, so both depend on the constants keeping their numeric order.
 */
package com.caltarex.ppg.dtd;

public class DtdException extends Exception {

    // order of those exceptions is important !
    public static final int NO_EXCEPTION = 0;
    public static final int INV_REPLACE_10 = 1;
    public static final int INV_REPLACE_METHOD = 2;
    public static final int TIMESTAMP_LENGTH = 3;
    public static final int TIMESTAMP_YEAR = 4;
    public static final int TIMESTAMP_SEP1 = 5;
    public static final int TIMESTAMP_MONTH = 6;
    public static final int TIMESTAMP_SEP2 = 7;
    public static final int TIMESTAMP_DAY = 8;
    public static final int TIMESTAMP_SEP3 = 9;
    public static final int TIMESTAMP_HOUR = 10;
    public static final int TIMESTAMP_SEP4 = 11;
    public static final int TIMESTAMP_MINUTE = 12;
    public static final int TIMESTAMP_SEP5 = 13;
    public static final int TIMESTAMP_SECOND = 14;
    public static final int TIMESTAMP_UTC = 15;
    public static final int ADDRESS_MARKER = 16;
    public static final int ADDRESS_TYPE_MARKER = 17;
    public static final int ADDRESS_TYPE = 18;
    public static final int ADDRESS_PPG_MARKER = 19;
    public static final int USER_ADDRESS = 20;
    public static final int PHONE_NUMBER = 21;
    public static final int IP_ADDRESS = 22;
    public static final int IPV6_ADDRESS = 23;
    public static final int AFTER_BEFORE = 24;
    public static final int ALREADY_EXPIRED = 25;
    public static final int NO_REQUIRED_NETWORK = 26;
    public static final int UNKNOWN_NETWORK = 27;
    public static final int UNSUPPORTED_NETWORK = 28;
    public static final int NO_REQUIRED_BEARER = 29;
    public static final int UNKNOWN_BEARER = 30;
    public static final int UNSUPPORTED_BEARER = 31;
    public static final int INVALID_NET_BEARER = 32;
    public static final int UNSUP_NET_BEARER = 33;
    public static final int MULTI_ADDRESSES = 34;
    public static final int INVALID_PRIORITY = 35;
    public static final int INVALID_DELIVERY = 36;

    /**
     * Must equal the highest code and exceptionStrings.length - 1, here 36, or getString would
     * skip or overrun entries.
     */
    public static final int LAST_CODE = 36;

    private int code = NO_EXCEPTION;
    private String value = null;

    /**
     * Calls super() without a message, so getMessage() returns null; callers read getCode,
     * getValue or getString instead.
     */
    public DtdException(int code, String value) {
	super();
	this.code = code;
	this.value = value;
    }

    public int getCode() {
	return code;
    }

    public String getValue() {
	return value;
    }

    /**
     * Entry i describes code i; the 37 entries cover codes 0 to 36.
     */
    private static final String[] exceptionStrings = {
	"No exception",
	"Invalid ReplacePushId tag in 1.0 PAP message",
	"Invalid ReplaceMethod value",
	"Invalid timestamp length",
	"Invalid year in timestamp",
	"Invalid year/month separator in timestamp",
	"Invalid month in timestamp",
	"Invalid month/day separator in timestamp",
	"Invalid day in timestamp",
	"Invalid day/hour separator in timestamp",
	"Invalid hour in timestamp",
	"Invalid hour/minute separator in timestamp",
	"Invalid minute in timestamp",
	"Invalid minute/second separator in timestamp",
	"Invalid second in timestamp",
	"Invalid UTC marker in timestamp",
	"Address marker (wappush=) not found in client address",
	"Address type marker (/type=) not found in client address",
	"Invalid address type found in client address",
	"PPG Address marker (@) not found in client address",
	"User defined client address format not supported",
	"PLMN address is not a phone number",
	"IPV4 address is not a valid IP address",
	"IPV6 address format not supported",
	"Deliver After timestamp greater than Deliver Before",
	"Deliver Before timestamp already exceeded",
	"No network specified, but network is required",
	"Unknown network type",
	"Unsupported network type",
	"No bearer specified, but bearer is required",
	"Unknown bearer type",
	"Unsupported bearer type",
	"Invalid network and bearer combination",
	"Unsupported network and bearer combination",
	"Multiple push recipients not supported",
	"Invalid message priority in QOS",
	"Invalid delivery method in QOS" };

    public String getString() {
	// Codes outside 0 to 36, such as -1, get a generic text instead of an
	// ArrayIndexOutOfBoundsException.
	if (code >= NO_EXCEPTION && code <= LAST_CODE)
	    return exceptionStrings[code];
	return "Unknown exception";
    }

    /**
     * Covers only codes 16 to 19, the marker and type checks; USER_ADDRESS through IPV6_ADDRESS,
     * codes 20 to 23, return false.
     */
    public boolean isAddressException() {
	if (code >= ADDRESS_MARKER && code <= ADDRESS_PPG_MARKER)
	    return true;
	return false;
    }

    public boolean isNetworkException() {
	// Covers codes 26 to 28; the combined network/bearer codes are counted in isBearerException
	// instead.
	if (code >= NO_REQUIRED_NETWORK && code <= UNSUPPORTED_NETWORK)
	    return true;
	return false;
    }

    /**
     * Codes 29 to 33 include INVALID_NET_BEARER and UNSUP_NET_BEARER, so the error thrown by
     * DTDUtils.isNetworkBearerValid counts here.
     */
    public boolean isBearerException() {
	if (code >= NO_REQUIRED_BEARER && code <= UNSUP_NET_BEARER)
	    return true;
	return false;
    }

    /**
     * Covers codes 3 to 15, every failure decodeTimestamp can throw, including the separator and
     * UTC marker errors.
     */
    public boolean isTimestampException() {
	if (code >= TIMESTAMP_LENGTH && code <= TIMESTAMP_UTC)
	    return true;
	return false;
    }
}
