/*
 * Turns one content part of a push message into the WSP-encoded content type, headers and body
 * that Data carries. compile puts an HTTP/1.0 200 status line in front of the part and parses it
 * into an HttpResponse. PushCompilerHandler then adjusts that response: a default Push-Flag, the
 * content handlers and plain MMS encoding. Next, a Content-Type mac parameter is recomputed, a WSP
 * encoding version is picked from the headers, and a pooled codec's HTTPParser feeds a WSPBuilder.
 * The codec and the temporary HTTP client are returned in a finally block, and the static
 * push-flag switch is shared by every instance.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.utils.Bytes;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.mmscodec.MMSBuilder;
import com.caltarex.mmscodec.MMSPlainParser;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.util.PPGUtils;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;
import com.caltarex.wspagent.main.ResponseHandler;
import com.caltarex.wspcodec.HTTPParser;
import com.caltarex.wspcodec.WSPBuilder;
import com.caltarex.wspcodec.WSPCodec;
import com.caltarex.wspcodec.WSPCodecPool;
import com.caltarex.wspcodec.WSPMessage;
import com.caltarex.wspcodec.WSPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

public class PushCompiler
{
  /**
   * Result holder for compile; the private constructor means only PushCompiler fills the three
   * fields, and callers read them through the getters.
   */
  public static class Data
  {
    private Bytes ct;
    private Bytes hdr;
    private Bytes bdy;

    public Bytes getContentType()
    {
      return ct;
    }

    public Bytes getHeaders()
    {
      return hdr;
    }

    public Bytes getBody()
    {
      return bdy;
    }

    /**
     * Trims each buffer that is set; a null field is skipped, so a partly filled result does not
     * fail here.
     */
    private void trim()
    {
      if (ct != null)
        ct.trim();
      if (hdr != null)
        hdr.trim();
      if (bdy != null)
        bdy.trim();
    }

    private Data()
    {
    }
  }
  
  public PushCompiler(PushHandler pushHandler)
  {
    handler = pushHandler;
    pushCompilerHandler = new PushCompilerHandler();
    // A failure to build the codec pool is rethrown unchecked, so no PushCompiler exists without a
    // pool.
    try {
      codecPool = new WSPCodecPool();
    }
    catch (Exception e) {
      throw new RuntimeException("could not initialize Wsp Coder/Decoder in Agent class - " + Utils.parse(e));
    }
  }

  /**
   * Compiles a content part of a push message into its WSP content type, headers and body.
   * Returns null if the part may not be transformed or could not be compiled.
   */
  public Data compile(PushMessage pushMessage, int part)
  {
    WSPCodec codec = null;
    HttpRequest repository = null;
    HttpClient httpClient = null;
    
    Data data = new Data();
    
    // In handler debug mode the part is ignored and fixed sample bytes are returned, so no
    // parsing, codec or HTTP client is used.
    if (handler.isDebug())
    {
      data.ct = new Bytes("sic".getBytes());
      data.hdr = new Bytes("headers".getBytes());
      data.bdy = new Bytes("This is my message body\nfor testing purpose\n".getBytes());
      return data;
    }
    
    // Are we allowed to transform this part?
    
    if (! mayTransform (pushMessage, part))
    {
    	if (handler.doDebug())
	    	handler.debug ("PushCompiler: not compiling content part because \"Cache-Control: no-cache\" header is present");
    	return null;
    }
    	
    try
    {
      if (handler.doDebug())
        handler.debug("Compiling push message for recipient: "
             + pushMessage.getAddress(part).getClientAddress() + ":\n" + pushMessage.getContent(part).toString());

      /////////////////////////////////////////////////////////////////////////
      // Create a valid http response with the provided one...
      /////////////////////////////////////////////////////////////////////////

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Prefixing a status line lets HttpInputStream parse the part's own headers and body as a
      // complete HTTP response.
      baos.write("HTTP/1.0 200 OK\r\n".getBytes("ASCII"));
      pushMessage.getContent(part).write(baos);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      HttpInputStream his = new HttpInputStream(bais);
      // A one-off client and request supply the HttpResponse object to parse into; finally
      // releases the request and closes the client on success and failure alike.
      httpClient = GWUtils.makeHttpClient(null, 1);
      repository = httpClient.makeHttpRequest(0);
      repository.getProlog().setURL(new HttpURL("http://localhost/dummy"));
      HttpResponse httpResponse = repository.getResponse();
      // A non-zero return code means the part could not be parsed; null is returned and finally
      // still cleans up.
      int retCode = his.readResponse((HttpResponseFacade) httpResponse);
      if (retCode != 0)
      {
        handler.warn("PushSender: failed to parse push part: " + pushMessage.getContent(part).toString());
        return null;
      }

      String contentType = null;
      // The Content-Type is read before handlePush runs, so handleSecureOta takes the mac and sec
      // parameters from the header as the part supplied it.
      contentType = httpResponse.getHeaders().getHeader("Content-Type");
      pushCompilerHandler.handlePush(httpResponse, pushMessage.getAuthenticated());
      handleSecureOta(httpResponse, contentType);

      /////////////////////////////////////////////////////////////////////////
      // Encode the response into a WSP message.
      /////////////////////////////////////////////////////////////////////////

      int wspEnc = getWspEncoding(httpResponse);
      // The codec has to go back to the pool; finally does this even when encoding throws.
      codec = acquireCodec();
      HTTPParser httpParser = codec.getHTTPParser();
      WSPBuilder wspBuilder = codec.getWSPBuilder();
      // The builder is reset to the version index from getWspEncoding, and parse then feeds it the
      // response as modified by the handlers.
      wspBuilder.reset(null, wspEnc);
      httpParser.parse(wspBuilder, httpResponse);
      WSPMessage resultMessage = wspBuilder.getResult();
      resultMessage.dup();
      data.ct = resultMessage.getContentType();
      data.hdr = resultMessage.getHeaders();
      data.bdy = resultMessage.getBody();
      if (handler.doDebug())
        handler.debug("PushCompiler: compiled msg:\n" + resultMessage.toString());
      data.trim();
      return data;
    }
    catch (Exception e)
    {
      // Any failure in parsing, handler processing, mac computation or encoding is only warned
      // about, and the caller gets null, the same as for a part that may not be transformed.
      handler.warn("failed to compile push message (" + e + ")");
      return null;
    }
    finally
    {
      // This runs even when acquireCodec was never reached, so codec may still be null here.
      releaseCodec(codec);
      if (httpClient != null)
      {
        if (repository != null)
          httpClient.releaseHttpRequest(repository);
        GWUtils.closeHttpClient(httpClient, true);
      }
    }
  }

  // False if the part's Cache-Control header contains a no-transform directive.
  public static boolean mayTransform (PushMessage pushMessage, int index)
  {
    // Example: "max-age=60, No-Transform" splits on ';' and ',' into "max-age=60" and
    // "No-Transform", and the case-insensitive prefix match on the second returns false. A missing
    // header means the part may be transformed.
    String hdr = pushMessage.getContent(index).getHeader("Cache-Control");
    if (hdr != null)
    {
      StringTokenizer st = new StringTokenizer (hdr, ";,");
      while (st.hasMoreTokens())
      {
        String token = st.nextToken().trim();
        String noTransform = "no-transform";
        if (token.regionMatches (true, 0, noTransform, 0, noTransform.length()))
          return false;
      }
    }
    
    return true;
  }

  /**
   * Sets the static switch read by PushCompilerHandler, so a change affects every PushCompiler at
   * once.
   */
  public static void addPushFlagByDefault (boolean addPushFlagByDefault)
  {
    PushCompiler.addPushFlagByDefault = addPushFlagByDefault;
  }
  
  private WSPCodec acquireCodec()
  {
    return codecPool.acquire();
  }

  private void releaseCodec(WSPCodec decoder)
  {
    codecPool.release(decoder);
  }

  /**
   * Does nothing unless the original Content-Type has a mac parameter. A mac value containing
   * spaces is read as space-separated hexadecimal bytes, e.g. "0A 1F" gives {0x0A, 0x1F}; any
   * other value is taken as its ASCII bytes. The current Content-Type, as left by handlePush, then
   * gets the original sec parameter copied back when present. Its mac parameter is set to what
   * PPGUtils.getSha1 returns for those key bytes and the body content.
   */
  private void handleSecureOta(HttpResponse response, String contentType) throws Exception
  {
    /////////////////////////////////////////////////////////////////////////
    // Recompute the "mac" parameter of the Content-Type header, if present
    /////////////////////////////////////////////////////////////////////////

    if (contentType == null)
      return;
    String value = PPGUtils.getHeaderParamValue(contentType, "mac");
    if (value == null)
      return;
    byte[] mac = null;
    if (value.indexOf(" ") != -1)
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StringTokenizer stk = new StringTokenizer(value, " ");
      while (stk.hasMoreTokens())
        baos.write(Integer.parseInt(stk.nextToken(), 16));
      mac = baos.toByteArray();
    }
    else
      mac = value.getBytes("ASCII");

    // Update Content-Type Header
    String newContentType = response.getHeaders().getHeader("Content-Type");
    String sec = PPGUtils.getHeaderParamValue(contentType, "sec");
    if (sec != null)
      newContentType = PPGUtils.setHeaderParamValue(newContentType, "sec", sec);
    newContentType = PPGUtils.setHeaderParamValue(newContentType, "mac", PPGUtils.getSha1(mac, response.getBody()
        .getContent()));
    // Set MAC DIGEST in Content-type Header
    response.getHeaders().setHeader("Content-Type", newContentType);
  }

  /**
   * Returns the first match from three sources: Encoding-Version, then Nx-Wsp-Encoding, then a
   * version derived from Content-Type. A value that is neither a digit 1 to 5 nor 1.1 to 1.5, such
   * as "2.0", falls through to the next source. Example: Encoding-Version "1.3" yields 2.
   */
  private int getWspEncoding(HttpResponse response)
  {
    /////////////////////////////////////////////////////////////////////////
    // Compute the WSP encoding for this response from its headers
    // (0 = 1.1, 1 = 1.2, 2 = 1.3, 3 = 1.4, 4 = 1.5).
    /////////////////////////////////////////////////////////////////////////

    String wspEnc = null;
    // 1) try the standard
    wspEnc = response.getHeaders().getHeader("Encoding-Version");
    if (wspEnc != null)
    {
      if (wspEnc.equals("1") || wspEnc.equals("1.1"))
        return 0;
      if (wspEnc.equals("2") || wspEnc.equals("1.2"))
        return 1;
      if (wspEnc.equals("3") || wspEnc.equals("1.3"))
        return 2;
      if (wspEnc.equals("4") || wspEnc.equals("1.4"))
        return 3;
      if (wspEnc.equals("5") || wspEnc.equals("1.5"))
        return 4;
    }
    // 2) try the Nx extension
    wspEnc = response.getHeaders().removeHeader("Nx-Wsp-Encoding");
    // removeHeader both reads and deletes the extension header, so it is not in the response
    // handed to the WSP encoder; it stays in place when Encoding-Version already decided the
    // version.
    if (wspEnc != null)
    {
      if (wspEnc.equals("1") || wspEnc.equals("1.1"))
        return 0;
      if (wspEnc.equals("2") || wspEnc.equals("1.2"))
        return 1;
      if (wspEnc.equals("3") || wspEnc.equals("1.3"))
        return 2;
      if (wspEnc.equals("4") || wspEnc.equals("1.4"))
        return 3;
      if (wspEnc.equals("5") || wspEnc.equals("1.5"))
        return 4;
    }
    // 3) try the Content-Type value
    String ct = response.getHeaders().getHeader("Content-Type");
    if (ct != null)
    {
      int v = WSPUtils.getWspVersionByCt(ct);
      // Only a result of 1 or more from WSPUtils is used; anything lower falls through to the 1.2
      // default.
      if (v >= 1)
        return v;
    }
    /////////////////////////////////////////////////////////////////////////
    // if everything fails, use 1.2
    /////////////////////////////////////////////////////////////////////////
    return 1;
  }
  
  /**
   * Inner handler bound to this PushCompiler, so it logs through the outer handler and reads the
   * static push-flag switch; its MMS parser and builder are created once and reused on every call.
   */
  public class PushCompilerHandler extends ResponseHandler
  {
    public PushCompilerHandler()
    {
    	mmsPlainParser = new MMSPlainParser();
    	mmsBuilder = new MMSBuilder();
    }

    /**
     * Adds a default Push-Flag when the switch is on and the header is missing: 3 for an
     * authenticated push, 2 otherwise. It then runs the content handlers in order and stops at the
     * first that returns false; handleMMS returns true only when the content is not an MMS
     * message.
     */
    public void handlePush(HttpResponse response, boolean secure) throws Exception
    {
      if (addPushFlagByDefault)
      {
        String pushFlag = response.getHeaders().getHeader("Push-Flag");
        if (pushFlag == null)
        {
          int pushAction = secure ? 3 : 2;
          pushFlag = String.valueOf(pushAction);
          response.getHeaders().setHeader("Push-Flag", pushFlag);
        }
      }
     if (! handleWmlScript(response)) return;
     if (! handleBmp(response))return;
     if (! handleWml(response))return;
     if (! handleMMS(response))return;
    }

    /**
     * Re-encodes a plain MMS notification in the body. A null or empty result leaves the body
     * unchanged, and in both cases Content-Length is reset to the current body size. Conversion
     * errors are logged and swallowed, so the push goes on with the original body.
     */
    private boolean handleMMS(HttpResponse httpResponse) throws Exception
    {
      String contentType = httpResponse.getHeaders().getContentType();
      if (contentType.indexOf("application/vnd.wap.mms-message") == -1)
        return true;
      if (handler.doDebug())
        handler.debug("PushCompilerHandler: encoding plain mms notif");
      try
      {
    	// Clears whatever the reused builder still holds from the previous message before parsing
    	// this one.
    	mmsBuilder.reset();
        mmsPlainParser.parseMMS(mmsBuilder, httpResponse);
        Bytes result = mmsBuilder.getMMSResult();
        if (result.getBytes() != null && result.getLength() > 0)
        {
          httpResponse.getBody().setContent(result.getBytes(), 0, result.getLength(), false);
          if (handler.doDebug())
            handler.debug("PushCompilerHandler: mms notif encoded");
        }
        else 
        {
          if (handler.doDebug())
          {
            String debugMsg = "PushCompilerHandler: could not convert plain mms into encoded mms. Leaving the mms notif unchanged";
            if (httpResponse.getBody().getSize() > 0)
              debugMsg += ":\n" + Utils.dumpByteArray("mms-notif:", httpResponse.getBody().getContent());
            handler.debug(debugMsg);
          }
        }
        httpResponse.getHeaders().setHeader("Content-Length", String.valueOf(httpResponse.getBody().getSize()));
      }
      catch (Exception e)
      {
        if (handler.doLog())
        {
          String logMsg = "PushCompilerHandler: could not convert plain mms into encoded mms";
          if (httpResponse.getBody().getSize() > 0)
            logMsg += ":\n" + Utils.dumpByteArray("mms-notif:", httpResponse.getBody().getContent());
          handler.log(logMsg + " (" + e + ")");
        }
      }
      return false;
    }

    private MMSPlainParser mmsPlainParser = null;
    private MMSBuilder mmsBuilder = null;
  }

  /**
   * Defaults to true; being static, a change through addPushFlagByDefault applies to every
   * instance.
   */
  private static boolean addPushFlagByDefault = true;
  private PushHandler handler;
  private PushCompilerHandler pushCompilerHandler;
  /**
   * Created once in the constructor; compile takes one codec per call and returns it.
   */
  private WSPCodecPool codecPool;
}
