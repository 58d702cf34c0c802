/*
 * Runtime exception raised while parsing PAP, holding an error code and the packed PAP version
 * known at that moment. Its text is the fixed string for the code, with any detail added after ":
 * ", and toString returns it, since the text is kept in a private field instead of being passed to
 * the superclass.
 */
package com.caltarex.ppg.pap;

public class PAPException extends RuntimeException {
    public static final int NO_PUBLIC_ID = 0;
    public static final int INV_PUBLIC_ID = 1;
    public static final int UNSUP_PAP_VERSION = 2;
    public static final int UNKNOWN_TAG = 3;
    public static final int INV_TAG_ATTRIBUTE = 4;
    public static final int INV_TAG_TYPE = 5;
    public static final int TAG_SET_AGAIN = 6;
    public static final int PARSE_ERROR = 7;

    /**
     * Highest valid code; errorStrings must hold one entry per code up to it, indexed by code.
     */
    public static final int LAST_CODE = 7;

    private static final String errorStrings[] = {
	"No XML public identifier found",
	"Invalid XML public identifier",
	"Unsupported PAP version number (not 1.0 or 2.0)",
	"Unknown PAP tag",
	"Invalid tag attribute",
	"Invalid tag type",
	"Tag has already been set",
	"PAP parsing error"
    };

    private int code;
    private int version;
    private String message;

    /**
     * version is the parser's major<<16|minor value, 0 while no public identifier has been read.
     */
    public PAPException(int code, int version) {
	this.code = code;
	this.version = version;
	message = getMsg(code);
    }

    public PAPException(int code, int version, String message) {
	this(code, version);
	this.message += ": " + message;
    }

    public int getCode() {
	return code;
    }

    public int getVersion() {
	return version;
    }

    public String toString() {
	return message;
    }

    private String getMsg(int code) {
	// Codes outside 0..LAST_CODE give text such as "Unknown error code (9)" instead of failing.
	return ((code >= 0) && (code <= LAST_CODE)) ?
	    errorStrings[code] : "Unknown error code (" + code + ")";
    }

}
