package com.caltarex.ppg.test;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * send a multipart push message to the PPG
 *
 */
public class MultipartSender {
	
	
	/**
	 * Arguments are the PPG URL, the content type and a file whose bytes become the body
	 * unchanged. With fewer than three arguments it prints usage and exits with 1.
	 */
	public static void main(String[] args) throws Exception {
	    if (args.length < 3) {
	      System.out.println("Usage: java com.caltarex.ppg.test.MultipartSender <ppg url> <contentType> <push file>");
	      System.out.println();
	      System.out.println("example:\tjava com.caltarex.ppg.test.MultipartSender \"http://ppg-host.example:8090/servlet/ppg\" \"multipart/related; boundary=DELIOS\" ./multipart.txt");
	      System.exit(1);
	    }
	    
	    String contentType=args[1];
	    FileInputStream in=new FileInputStream(args[2]);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    int n ;
	    // Copies the file one byte at a time without any charset conversion, so the bytes sent are
	    // exactly the bytes of the file.
	    while ((n=in.read())!=-1){
	    	out.write(n);
	    }
	    in.close();
	    
	    String urlname=args[0];
	    byte [] body = out.toByteArray();
	    // Only this echo decodes the body with the platform default charset; the bytes sent do not
	    // depend on it.
	    System.out.println("sending ..."+new String(body));
	    System.out.println(send(urlname,contentType,body));
	    Thread.sleep(1000) ;
		return ;
	}

		
	public static String send(String urlname, String contentType, String msg) throws Exception {
		// ISO-8859-1 maps each char from 0 to 255 to a single byte. A char above 255 cannot be
		// encoded and will not round-trip.
		return send(urlname,contentType,msg.getBytes("8859_1"));
	}
	
	/**
	 * Sends msg with the given content type and returns the response body as text. Each line ends
	 * with '\n', whatever line ends the server used.
	 */
	public static String send(String urlname, String contentType, byte[] msg) throws Exception {
	    // Check whether SSL connection is used
	    if (urlname.startsWith("https://")) {
	    	// For https only. The JSSE provider is added only when no "SunJSSE" provider is
	    	// registered, so repeated calls do not add it twice. A missing provider class becomes
	    	// a plain Exception that points to the classpath.
	    	System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
	      try {
	        Class providerClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
	        if (null != providerClass) {

		        if (null == java.security.Security.getProvider("SunJSSE")) {
		          // Add provider of JSSE to the Security package
		          java.security.Security.addProvider((java.security.Provider)providerClass.newInstance());
		        }
	        }
	      } catch (java.lang.ClassNotFoundException cnfe) {
	        throw new Exception ("Unable to load the JSSE SSL stream handler." +
	                                    "Check classpath."+ cnfe.toString());
	      }
	    }
	  
	    // Open a connection to the URL
	    java.net.URL url = new java.net.URL(urlname);
	    java.net.URLConnection conn = url.openConnection();
	    conn.setDoInput(true);
	    // setDoOutput lets the connection carry a request body; for HttpURLConnection, writing
	    // that body makes the request a POST.
	    conn.setDoOutput(true);
	    // Set up the request header
	    conn.setRequestProperty("content-type", contentType);
	   
	    // Open a stream for the HTTP request
	    OutputStream os = conn.getOutputStream();
	    BufferedOutputStream bos = new BufferedOutputStream(os);
	     
	    // Send the push request
	    bos.write(msg);
	    // The buffered bytes must be flushed before getInputStream, which completes the request
	    // and waits for the response.
	    bos.flush();
	    	    
	   	//Read the response back
	    BufferedReader r = new BufferedReader
	                          (new InputStreamReader(conn.getInputStream()));
	    StringWriter w = new StringWriter();
	    String l = null;
	    while((l = r.readLine()) != null) {
	      w.write(l);
	      w.write('\n');

	    }
	    bos.close();
	    r.close();
	    return(w.toString());
	  }

	  /**
	   * The AuthProvider class. This is a provider to strip off the
	   * server certificate verification.
	   */
	  public static class AuthProvider extends java.security.Provider {
	    public AuthProvider() {
	      super("Caltarex", 1.0,
	            "Test provider to disable server certificate verification");
	      java.security.AccessController.doPrivileged(
	                                                  new java.security.
	                                                  PrivilegedAction() {
	          public Object run() {
	            put("TrustManagerFactory." + "CALTAREX",
	                "com.caltarex.ppg.test.MultipartSender$TrustManagerFactoryImpl");
	            return null;
	          }
	      });

	    }
	  }

	  public static class TrustManagerFactoryImpl extends com.sun.net.ssl.TrustManagerFactorySpi {
	    private NoCheckCertTrustManager trustManager;

	    public TrustManagerFactoryImpl() {
	      trustManager = new NoCheckCertTrustManager();
	    }

	    protected void engineInit(java.security.KeyStore ks) {
	      // No op
	    }

	    protected com.sun.net.ssl.TrustManager[] engineGetTrustManagers() {
	      return new com.sun.net.ssl.TrustManager[] {
	          trustManager};
	    }
	  }
	  
	  
	  

	  /**
	   * This is the Authentication Handler class for the SSL client.
	   * This class returns true for all server side authentications.
	   */
	  public static class NoCheckCertTrustManager implements com.sun.net.ssl.X509TrustManager {

	    public NoCheckCertTrustManager() {
	    }

	    public boolean isClientTrusted(java.security.cert.X509Certificate[] cert) {
	      return true;
	    }

	    public boolean isServerTrusted(java.security.cert.X509Certificate[] cert) {
	      // blindly return true;
	      return true;
	    }

	    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	      return null;
	    }
	  }

}
