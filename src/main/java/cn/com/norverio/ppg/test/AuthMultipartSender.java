/*
 * Command-line tool that reads a file and POSTs it to a URL with a given content type, optionally
 * with HTTP Basic credentials. main checks for arguments, and doTest maps the positional arguments
 * by auth method and reads the file into memory. send then decodes the body with the charset found
 * in the content type, and for https URLs registers a socket factory whose SSL context uses a
 * wrapper around the standard SunX509 trust manager. The response status and body go to stdout.
 * doTest fills the authMethod, realm, user and pass fields that send reads, so Basic auth needs
 * doTest to run first.
 */
package cn.com.norverio.ppg.test;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class AuthMultipartSender 
{

	/**
	 * Inner (non-static) class built inside send. Its SSL context is created on the first socket
	 * request and reused for later ones.
	 */
	class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory 
  {

  	private SSLContext sslcontext = null;
  	
    public EasySSLProtocolSocketFactory() 
    {
    	super();
    }

    private SSLContext createEasySSLContext() {
	    try {
		    SSLContext context = SSLContext.getInstance("SSL");
	        // Null key managers means no client certificate is offered; a null SecureRandom
	        // selects the default source.
	        context.init(
	    		null, 
				new TrustManager[] { new EasyX509TrustManager(null) }, 
	    		null
			);
	        return context;
	    } catch (Exception e) {
	    	System.err.println(e.getMessage() + e.toString());
	        // Checked setup errors come back unchecked, so they surface from whichever
	        // createSocket call triggered the lazy setup.
	        throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Lazy and unsynchronized: concurrent first calls may each build a context, and the last
     * assignment wins.
     */
    private SSLContext getSSLContext() {
    	if (this.sslcontext == null) {
    		this.sslcontext = createEasySSLContext();
    	}
    	return this.sslcontext;
    }
    
    /**
     * @see SecureProtocolSocketFactory#createSocket(java.lang.String,int,java.net.InetAddress,int)
     */
    public Socket createSocket(
        String host,
        int port,
        InetAddress localAddress,
        int localPort)
        throws IOException, UnknownHostException 
    {

        return getSSLContext().getSocketFactory().createSocket(
            host,
            port,
            localAddress,
            localPort
        );
    }

    /**
     * @see SecureProtocolSocketFactory#createSocket(java.lang.String,int)
     */
    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException 
    {
        return getSSLContext().getSocketFactory().createSocket(
            host,
            port
        );
    }
    
    /**
     * @see SecureProtocolSocketFactory#createSocket(java.net.Socket,java.lang.String,int,boolean)
     */
    public Socket createSocket(
        Socket socket,
        String host,
        int port,
        boolean autoClose)
        throws IOException, UnknownHostException 
    {
        // Layers SSL over an already connected socket; autoClose decides whether closing the SSL
        // socket also closes the one underneath.
        return getSSLContext().getSocketFactory().createSocket(
            socket,
            host,
            port,
            autoClose
        );
    }

  }


static class EasyX509TrustManager implements X509TrustManager
{
	private X509TrustManager standardTrustManager = null;
	
	public EasyX509TrustManager(KeyStore keystore)
    throws NoSuchAlgorithmException, KeyStoreException {
	    super();
    TrustManagerFactory factory =
    		TrustManagerFactory.getInstance("SunX509");
	    // A null keystore makes the factory fall back to the JVM's default trust store.
	    factory.init(keystore);
	    TrustManager[] trustmanagers = factory.getTrustManagers();
	    // An empty result leaves nothing to delegate to, so construction fails instead of creating
	    // an object that would fail on every check.
	    if (trustmanagers.length == 0) {
	        throw new NoSuchAlgorithmException("SunX509 trust manager not supported");
	    }
	    this.standardTrustManager = (X509TrustManager)trustmanagers[0];
	}	
	
		public boolean isClientTrusted(X509Certificate[] certificates) {
			return 
				this.standardTrustManager.isClientTrusted(
					certificates
				);
		}

		// A single-certificate (self-signed) chain must be within its validity period, and then be
		// trusted by the standard trust manager like any other chain
		public boolean isServerTrusted(X509Certificate[] certificates) {
			// Dumps the whole chain to stdout before any decision, whether it is then trusted or
			// not.
			if (certificates != null) {
		        System.out.println("Server certificate chain:");
		        for (int i = 0; i < certificates.length; i++) {
		            System.out.println(
		        		"X509Certificate[" +
		            	i + "]=" +
		                certificates[i]
		            );
		        }
	        }
	        if ((certificates != null) && (certificates.length == 1)) {
	            X509Certificate certificate = certificates[0];
	            try {
	            	certificate.checkValidity();
	            }
	            catch (CertificateException e) {
		        	System.err.println(e.toString());
	            	return false;
	            }
	            return this.standardTrustManager.isServerTrusted(certificates);
	        } else {
				// Null chains and chains of two or more certificates skip the validity pre-check.
				return this.standardTrustManager.isServerTrusted(certificates);
		    }
		}

		public X509Certificate[] getAcceptedIssuers() {
			return this.standardTrustManager.getAcceptedIssuers();
		}
		
		
	}

    
    /**
     * Only an empty argument list is caught here; shorter-than-needed lists fail later when doTest
     * indexes args.
     */
    public static void main(String[] args) throws Exception 
    {
        if (args.length == 0) 
        {
            System.out.println(
        		"Usage: java cn.com.norverio.ppg.test.AuthMultipartSender <None|IP|Basic> [realm] [user] [pass] <ppg url> <contentType> <push file>"
            );
            System.out.println();
            System.out.println(
            	"example:" + "\t" + 
            	"java cn.com.norverio.ppg.test.AuthMultipartSender " +
            	"IP " + 
            	"\"http://ppg-host.example:8090/servlet/ppg\" " +
            	"\"multipart/related; boundary=DELIOS\" " +
             	"./multipart.txt"
            );
            System.exit(1);
        }        
        new AuthMultipartSender().doTest(args);
    }
    
    /**
     * Prints the same text as main and ends the JVM with status 1.
     */
    public void usage() {
        System.out.println(
    		"Usage: java cn.com.norverio.ppg.test.AuthMultipartSender <None|IP|Basic> [realm] [user] [pass] <ppg url> <contentType> <push file>"
        );
        System.out.println();
        System.out.println(
        	"example:" + "\t" + 
        	"java cn.com.norverio.ppg.test.AuthMultipartSender " +
        	"IP " + 
        	"\"http://ppg-host.example:8090/servlet/ppg\" " +
        	"\"multipart/related; boundary=DELIOS\" " +
         	"./multipart.txt"
        );
        System.exit(1);
    }
    
    String authMethod = "";
    String realm = "";
    String user = "";
    String pass = "";
    
    public void doTest(String[] args) throws Exception 
    {
       FileInputStream in;
       ByteArrayOutputStream out;
       byte[] bytes;
       int b;
       String contentType;
       File pushFile;
       String url;
       
       // Basic expects realm, user, pass, url, contentType, file at positions 1 to 6; any other
       // method, such as None or IP, expects url, contentType, file at positions 1 to 3.
       authMethod = args[0].trim();
       
       if (authMethod.equalsIgnoreCase("Basic")) 
       {
	        contentType = args[5];
            pushFile = new File(args[6]);
	        url = args[4];
	       realm = args[1];
	       user = args[2];
	       pass = args[3];
       } else 
       {
	        contentType = args[2];
            pushFile = new File(args[3]);
	        url = args[1];
       }
       
       in = new FileInputStream(pushFile);
       out = new ByteArrayOutputStream();
       
	   // Copies one byte at a time, and the whole file is held in memory before sending.
	   while ((b = in.read()) != -1) 
	   {
	         out.write(b);
	   }
	   in.close();
	
	   bytes = out.toByteArray();
       // The echo uses the platform default charset, which may differ from the one send uses.
       System.out.println("sending ..." + new String(bytes));       
       send(url, contentType, bytes);
    }

    public void send(String url, String contentType, byte[] content)
        throws Exception 
    {
       int i;

       // Matching "harset=" covers both "charset=" and "Charset=". For "text/plain; charset=UTF-8;
       // q=1" the substring is "UTF-8; q=1", and the cut at ';' leaves "UTF-8". Without a match,
       // ISO-8859-1 is used.
       i = contentType.indexOf("harset=");
       String charset = (i == -1) ? "ISO-8859-1" : contentType.substring(i+7);
       
       if ( (i = charset.indexOf(";")) >= 0) 
       {
    	   charset = charset.substring(0,i);
       }
       System.out.println("Charset - " + charset);
       // Decoded because setRequestBody takes a String; an unknown charset name throws here,
       // before anything is sent.
       String str = new String(content, charset);
       URI uri = new URI(url);
       String scheme = uri.getScheme();
       System.out.println("URI scheme - " + scheme);
       
       if  (scheme.startsWith("https")) 
       {
    	   System.out.println("Setting self trusted security provider ...");
    	   int port = uri.getPort();
    	   // An https URL with no explicit port uses 443.
    	   int p = (port == -1 ? 443 : port);
    	   // The registration is global, so every HttpClient in the JVM uses this factory for
    	   // https from then on.
    	   Protocol.registerProtocol(
    		   "https", new Protocol("https", new EasySSLProtocolSocketFactory(), p)
    	   );
       }
       
   	   {          
  	       PostMethod method = new PostMethod(url);
  	       method.setRequestBody(str);
  	       // The length comes from the raw file bytes, not from the decoded string.
  	       method.setRequestContentLength(content.length);
  	       method.setRequestHeader("content-type", contentType);
  	       
  	       HttpClient h = new HttpClient();

  	       if (authMethod.equalsIgnoreCase("Basic")) 
  	       {
  	    	String host = (new URI(url)).getHost();
  	    	// HttpState.setCredentials(String realm, String host, UsernamePasswordCredentials credentials)
  	    	h.getState().setCredentials(realm,host,new UsernamePasswordCredentials(user,pass));
  	    	// Print all credentials for debugging purpose
  	        System.out.println("realm - " + realm);
  	        System.out.println("host - " + host);
  	        // HttpState.getCredentials(String realm, String host)
  	        System.out.println("Credentials - " + h.getState().getCredentials(realm, host).toString());
  	        System.out.println("HttpState - " + h.getState().toString());             	    	
  	        
  	        // Lets the client answer an authentication challenge with the stored credentials.
  	        method.setDoAuthentication(true);
  	       }
  	       
  	       int statusCode = h.executeMethod(method);
  	       System.out.println(statusCode + "\n" + method.getResponseBodyAsString());
  	       // Called only after the response body has been read, because releasing the connection
  	       // first would lose the body.
  	       method.releaseConnection(); 
   	   }

    }


}
