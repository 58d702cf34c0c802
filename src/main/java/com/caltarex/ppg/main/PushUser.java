/*
 * Builds a web user whose interface also carries a push port and a table of CPI tags. The
 * interface extends the parent's binary form: toByteArray writes the parent fields, then the port
 * as an int, then the table as a serialized Java object. decode reads the same fields back in the
 * same order. While reading the table, decode loads only primitive arrays and classes, or arrays
 * of classes, that sit directly in java.lang or java.util. getErrorDesc turns numeric terminal and
 * registration codes into text.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.proxylets.utils.WebUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;

/**
 * A web user that can receive push messages over HTTP. It also keeps the push
 * port and the CPI Tags of the user.
 */
public class PushUser extends WebUser
{

  // Optional HTTP headers for Push Messages
  public static final String X_WAP_PUSH_ACCEPT = "X-Wap-Push-Accept";
  public static final String X_WAP_PUSH_ACCEPT_CHARSET = "X-Wap-Push-Accept-Charset";
  public static final String X_WAP_PUSH_ACCEPT_ENCODING = "X-Wap-Push-Accept-Encoding";
  public static final String X_WAP_PUSH_ACCEPT_LANGUAGE = "X-Wap-Push-Accept-Language";
  public static final String X_WAP_PUSH_ACCEPT_APPLID = "X-Wap-Push-Accept-Applid";
  public static final String X_WAP_PUSH_ACCEPT_MSGSIZE = "X-Wap-Push-Accept-Msgsize";
  public static final String X_WAP_PUSH_ACCEPT_MAXPUSHREQ = "X-Wap-Push-Accept-Maxpushreq";
  public static final String X_WAP_TERMINAL_ID = "X-Wap-Terminal-Id";
  public static final String X_WAP_AUTHENTICATE = "X-Wap-Authenticate";
  public static final String X_WAP_AUTHORIZATION = "X-Wap-Authorization";
  public static final String X_WAP_PUSH_OTA_VERSION = "X-Wap-Push-Ota-Version";
  public static final String X_WAP_PUSH_STATUS = "X-Wap-Push-Status";
  public static final String X_WAP_CPITAG = "X-Wap-Cpitag";
  public static final String OTA_VERSION = "1.0";

  /*
   * Debugging entry point: serializes a sample user.
   */
  public static void main(String[] args) throws Exception
  {
    new PushUser("clid", "127.0.0.1", true, "appname", "instance", "host", 1, 9999, new Hashtable()).toByteArray();
  }

  public PushUser(String clid, String ipAddress, boolean isConfirmed, String appname, String instance, String host, long time, int port,
      Hashtable cpiTag)
  {
    // clid, ipAddress and isConfirmed go to the WebUser constructor. The push-specific fields live
    // only in the PushUserInterface built here.
    super(clid, ipAddress, isConfirmed, new PushUserInterface(appname, instance, host, time, port, cpiTag));
  }

  /**
   * static function that returns the text description of a code in the request
   * or response headers
   */
  public static String getErrorDesc(int errorCode)
  {
    // Codes 234 and 235 share one description. Any code without a case, such as 402, falls to the
    // default text, which includes the number itself.
    switch (errorCode)
    {
    case 400:
      return "Push request accepted, CPITag not present or matching";
    case 401:
      return "Push request accepted, CPITag matching";
    case 234:
    case 235:
      return "Terminal aborted without specific cause";
    case 236:
      return "Terminal aborted because the push message can not be delivered to the intended destination";
    case 237:
      return "Terminal aborted because the push message is discarded due to resource shortage";
    case 238:
      return "Terminal aborted because the content-type can not be processed";
    case 256:
    {
      return "Push request rejected, CPITag not present or mismatching";
    }
    case 257:
    {
      return "Push request rejected, matching provisioning context not found";
    }
    case 300:
    {
      return "Registration request rejected, retries allowed";
    }
    case 301:
    {
      return "Registration request rejected, no retries";
    }
    case 302:
    {
      return "Registration request rejected, matchiing provisioning context not found";
    }
    case 500:
    {
      return "Registration request accepted, CPITag matching";
    }
    case 501:
    {
      return "Registration request accepted, CPITag nor present or mismatching";
    }
    case 600:
    {
      return "Request rejected, the terminal does not support the OTA-HTTP version indicated by the PPG";
    }
    default:
    {
      return "Request rejected, the terminal did not provide a known error code (" + errorCode + ")";
    }
    }
  }

  public static class PushUserInterface extends WebUserInterface
  {

    public PushUserInterface()
    {
    }

    /**
     * The table is stored as given, not copied. toString(StringBuffer) calls its toString, so a
     * null table makes that method throw.
     */
    public PushUserInterface(String appname, String instance, String host, long lastTimeUsed, int port, Hashtable cpiTag)
    {
      super(appname, instance, host, lastTimeUsed);
      _port = port;
      _cpiTag = cpiTag;
    }

    public void decode(DataInputStream is) throws IOException
    {
      // Must mirror toByteArray field for field: parent data first, then the int port, then the
      // serialized table. Reading in another order would misread the stream.
      super.decode(is);
      _port = is.readInt();
      // The override checks each class name the stream announces before loading it. A name that
      // isTagDataClass rejects raises InvalidClassException, an IOException, so decode fails
      // instead of building the object.
      ObjectInputStream ois = new ObjectInputStream(is)
      {
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          if (!isTagDataClass(desc.getName()))
          {
            throw new InvalidClassException(desc.getName(), "class not allowed in CPI tag data");
          }
          return super.resolveClass(desc);
        }
      };
      try
      {
        _cpiTag = (Hashtable) ois.readObject();
      }
      catch (ClassNotFoundException ex)
      {
        // Wrapped so that callers of decode deal only with IOException.
        throw new IOException(ex.toString());
      }
    }

    /**
     * Strips any leading '[' array markers before checking the name. For example,
     * "[Ljava.lang.String;" gives dims 1, then element "Ljava.lang.String;", then name
     * "java.lang.String", package "java.lang", which is accepted. "[I" is accepted as a primitive
     * array, and a class with no package is rejected.
     */
    private static boolean isTagDataClass(String name)
    {
      int dims = 0;
      while (dims < name.length() && name.charAt(dims) == '[')
      {
        dims++;
      }
      if (dims > 0)
      {
        String elem = name.substring(dims);
        if (elem.length() == 1)
        {
          // A single character after the brackets is a primitive type code, so the name is a
          // primitive array.
          return "ZBCSIJFD".indexOf(elem.charAt(0)) >= 0;
        }
        if (!elem.startsWith("L") || !elem.endsWith(";"))
        {
          return false;
        }
        name = elem.substring(1, elem.length() - 1);
      }
      int dot = name.lastIndexOf('.');
      if (dot < 0)
      {
        return false;
      }
      String pkg = name.substring(0, dot);
      // The package must match exactly. Subpackages such as java.util.concurrent give a different
      // prefix and are rejected.
      return pkg.equals("java.lang") || pkg.equals("java.util");
    }

    public void toByteArray(DataOutputStream os) throws IOException
    {
      super.toByteArray(os);
      os.writeInt(_port);
      // Each call wraps the stream in a new ObjectOutputStream, which writes its own stream
      // header. The ObjectInputStream created in decode reads that header.
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(_cpiTag);
    }

    public int getPort()
    {
      return _port;
    }

    public Hashtable getCPI()
    {
      return _cpiTag;
    }

    public void toString(StringBuffer sb)
    {
      sb.append(",port=");
      sb.append(_port);
      sb.append(",cpi=");
      sb.append(_cpiTag.toString());
    }

    private int _port;
    private Hashtable _cpiTag;
  }

}
