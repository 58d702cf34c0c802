/*
 * Static helpers for a push gateway: reading and rewriting ';'-separated header parameters,
 * computing an HMAC-SHA1 hex digest, and running an HTTP OPTIONS exchange that is checked through
 * X-Wap-Push-Status. The parameter methods share headerParamMatches, so names are compared
 * case-insensitively and the first segment, which holds the main value, is never matched.
 * doOptions calls makeOptions before each attempt, so every request carries the credential
 * headers.
 */
package com.caltarex.ppg.util;

import alcatel.tess.hometop.gateways.utils.Coder;
import alcatel.tess.hometop.gateways.utils.QuotedStringTokenizer;

import com.caltarex.proxylet.http.HttpClient;
import com.sun.crypto.provider.SunJCE;

import java.net.HttpURLConnection;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PPGUtils {
    /**
     * Returns the whole trimmed parameter, name and value, of the first match. It returns null
     * when the header is null, has no ';' or has no matching name. Example: "text/plain;
     * Charset=utf-8" with "charset" gives "Charset=utf-8".
     */
    public static String getHeaderParam(String headerValue, String paramName) {
        if (headerValue == null || headerValue.indexOf(';') == -1)
            return null;
        QuotedStringTokenizer st = new QuotedStringTokenizer(headerValue, ";");
        int i;
        String param;
        for (i = 0; st.hasMoreTokens(); i++) {
            if (i == 0)
                st.nextToken();
            else {
                param = st.nextToken().trim();
                if (headerParamMatches(paramName, param))
                    return param;
            }
        }
        return null;
    }

    /**
     * Keeps the text after the first '=', so a flag parameter without '=' yields null just like a
     * missing one. The example above gives "utf-8".
     */
    public static String getHeaderParamValue(String headerValue, String paramName) {
        String param = getHeaderParam(headerValue, paramName);
        if (param == null)
            return null;
        int i = param.indexOf('=');
        if (i == -1)
            return null;
        return param.substring(i + 1);
    }

    public static String setHeaderParamValue(String headerValue, String paramName, String paramValue) {
        // With no ';' the header is kept as given and ";name=value" is appended. A null header
        // throws NullPointerException at indexOf.
        if (headerValue.indexOf(';') == -1) {
            StringBuffer sb = new StringBuffer(headerValue);
            sb.append(';').append(paramName).append('=').append(paramValue);
            return sb.toString();
        }
        QuotedStringTokenizer st = new QuotedStringTokenizer(headerValue, ";");
        StringBuffer sb = new StringBuffer();
        int i;
        String param;
        boolean replaced = false;
        // Rebuilds the header from trimmed segments, so spaces after ';' are dropped. Every
        // segment whose name matches is replaced, duplicates included. Example: "a/b; x=1; y=2"
        // with x and 3 gives "a/b;x=3;y=2".
        for (i = 0; st.hasMoreTokens(); i++) {
            if (i == 0)
                sb.append(st.nextToken().trim());
            else {
                param = st.nextToken().trim();
                if (headerParamMatches(paramName, param)) {
                    replaced = true;
                    sb.append(';').append(paramName).append('=').append(paramValue);
                } else
                    sb.append(';').append(param);
            }
        }
        if (!replaced)
            sb.append(';').append(paramName).append('=').append(paramValue);
        return sb.toString();
    }

    /**
     * The name is everything before the first '=', untrimmed, or the whole segment for a flag
     * parameter.
     */
    private static boolean headerParamMatches(String paramName, String param) {
        int i = param.indexOf('=');
        if (i == -1)
            return param.equalsIgnoreCase(paramName);
        String name = param.substring(0, i);
        if (name.equalsIgnoreCase(paramName))
            return true;
        return false;
    }

    private static String[] hexToAscii = new String[] { "30", "31", "32", "33",
            "34", "35", "36", "37", "38", "39", "41", "42", "43", "44", "45",
            "46" };

    static {
        // Runs at class load, and a registration failure surfaces as ExceptionInInitializerError.
        try {
            Security.addProvider(new com.sun.crypto.provider.SunJCE());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Signs bytes with HMAC-SHA1 under key and writes each signature byte as two hexToAscii
     * entries, high nibble first. A null key throws NullPointerException at key.length.
     */
    public static String getSha1(byte[] key, byte[] bytes)
            throws Exception {
        String algo = "HMacSHA1";
        Mac mac;
        mac = Mac.getInstance(algo);
        mac.init(new SecretKeySpec(key, 0, key.length, algo));
        byte[] signature = mac.doFinal(bytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < signature.length; i++) {
            sb.append(hexToAscii[(signature[i] & 0xF0) >> 4]);
            sb.append(hexToAscii[signature[i] & 0x0F & 0xFF]);
        }
        return sb.toString();
    }
    
    public static void doOptions(HttpClient client, String username, String password, boolean doAuth) throws Exception {
        int nbTries = 0;
        // With doAuth it retries until a response carries X-Wap-Authorization and gives up after
        // two requests. Without doAuth one request is made. Any status other than 200 or 204 fails
        // at once.
        while (true) {
            if (nbTries == 2)
                throw new Exception("OPTIONS failed: terminal did not privide its credentials");
            makeOptions(client, username, password, doAuth);
            client.doOPTIONS();
            if (client.getStatus() != HttpURLConnection.HTTP_NO_CONTENT && client.getStatus() != HttpURLConnection.HTTP_OK)
                throw new Exception("OPTIONS failed: status=" + client.getStatus());
            if (doAuth) {
                String auth = (String) client.getHeaders().get("X-Wap-Authorization");
                if (auth != null)
                    break;
            } else {
                break;
            }
            nbTries++;
        }
        String status = (String) client.getHeaders().get("X-Wap-Push-Status");
        if (status == null)
            throw new Exception("OPTIONS failed: no status provived in the OPTIONS response");
        // Only the leading token is parsed: "501 Not Implemented" becomes 501.
        int i = status.indexOf(" ");
        if (i != -1)
            status = status.substring(0, i);
        int intStatus = 0;
        try {
            intStatus = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            throw new Exception("OPTIONS failed: invalid X-Wap-Push-Status header (" + status + ")");
        }
        // Only 500 and 501 let the method return normally; any other code, such as 200, throws.
        switch (intStatus) {
            case 500:
            case 501:
                break;
            default:
                throw new Exception("OPTIONS failed: X-Wap-Push-Status=" + intStatus);
        }
    }
    
    /**
     * Sets the OTA version and a Basic Authorization header built from "username:password" through
     * Coder.uuencode; a null username or password appears as the text "null".
     */
    private static void makeOptions(HttpClient client, String username,
            String password, boolean doAuth) throws Exception {
        client.setHeader("X-Wap-Push-Ota-Version", "1.0");
        StringBuffer sb = new StringBuffer();
        sb.append(username);
        sb.append(':');
        sb.append(password);
        client.setHeader("Authorization", "Basic "
                + Coder.uuencode(sb.toString()));
        if (doAuth)
            client.setHeader("X-Wap-Authenticate", "Basic: realm=" + username);
    }
}
