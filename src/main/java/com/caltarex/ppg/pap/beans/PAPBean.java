/*
 * Base of the PAP bean tree: each subclass keeps a static table from field name to signed type
 * code and a per-instance value map, and this class implements setting, reading, validation, error
 * text and XML output over those two maps. A positive code marks a required field and a negative
 * one an optional field; the magnitude selects string, boolean, single child bean or list of child
 * beans. The parser calls getInstance for each tag, then set for attributes, text and children,
 * and finally isValid and getError on the root. getXML writes the tree back under a PAP 1.0 or 2.0
 * header chosen from the root's version.
 */
package com.caltarex.ppg.pap.beans;

import com.caltarex.ppg.pap.PAPException;
import com.caltarex.ppg.pap.PAPParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public abstract class PAPBean {

  /**
   * getXML picks this header for every version other than PAP_2_0, including -1.
   */
  private final static String PAP_HEADER_1_0 = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 1.0//EN\"\n"
      + "    \"http://www.wapforum.org/DTD/pap_1.0.dtd\">\n";

  private final static String PAP_HEADER_2_0 = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE pap PUBLIC \"-//WAPFORUM//DTD PAP 2.0//EN\"\n"
      + "    \"http://www.wapforum.org/DTD/pap_2.0.dtd\"\n"
      + "    [<?wap-pap-ver supported-versions=\"2.0,1.*\"?>]>\n";

  /**
   * Message kinds for getType; a bean whose class does not assign one keeps -1.
   */
  public final static int PUSH_MSG = 1;
  public final static int PUSH_RESP = 2;
  public final static int CANCEL_MSG = 11;
  public final static int CANCEL_RESP = 12;
  public final static int NOTIFICATION_MSG = 21;
  public final static int NOTIFICATION_RESP = 22;
  public final static int STATUS_MSG = 31;
  public final static int STATUS_RESP = 32;
  public final static int CCQ_MSG = 41;
  public final static int CCQ_RESP = 42;
  public final static int BAD_MSG = 50;
  public final static int BAD_MSG20 = 51;
  /**
   * Bean-valued codes are above 100, which getError uses to word its messages.
   */
  public final static int FIELD_STRING = 10;
  public final static int FIELD_BOOLEAN = 40;
  public final static int FIELD_BEAN_1 = 110;
  public final static int FIELD_BEAN_N = 120;

  /**
   * Element text is stored under this name, so a bean that accepts text must register it as a
   * string field.
   */
  public final static String BODY_FIELD_NAME = "value";


  /**
   * Tag name to bean class; each class needs a public no-argument constructor for newInstance.
   */
  protected static HashMap beanClasses = new HashMap();

  static {
    beanClasses.put("push-message", PAPPushMsg.class);
    beanClasses.put("push-response", PAPPushResp.class);
    beanClasses.put("cancel-message", PAPCancelMsg.class);
    beanClasses.put("cancel-response", PAPCancelResp.class);
    beanClasses.put("resultnotification-message", PAPNotificationMsg.class);
    beanClasses.put("resultnotification-response", PAPNotificationResp.class);
    beanClasses.put("statusquery-message", PAPStatusMsg.class);
    beanClasses.put("statusquery-response", PAPStatusResp.class);
    beanClasses.put("ccq-message", PAPCCQMsg.class);
    beanClasses.put("ccq-response", PAPCCQResp.class);

    beanClasses.put("badmessage-response", PAPBadMsg.class);
    
    beanClasses.put("address", PAPAddressBean.class);
    beanClasses.put("quality-of-service", PAPQOSBean.class);
    beanClasses.put("response-result", PAPRespResult.class);
    beanClasses.put("cancel-result", PAPCancelResult.class);
    beanClasses.put("statusquery-result", PAPStatusResult.class);
    beanClasses.put("progress-note", PAPProgressBean.class);
  }

  protected String name = null;

  public String getName() {
    return name;
  }

  public PAPBean(String name) {
    super();
    this.name = name;
  }

	protected int type = -1;

	public int getType() {
		return type;
	}

  /**
   * -1 until set; getInstance gives it the parser's packed version.
   */
  protected int version = -1;

  public void setVersion(int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  /**
   * "address" yields a PAPAddressBean carrying the version; an unmapped name yields a
   * PapUnknownBean without setVersion; null is returned when creation or the cast to PAPBean
   * fails.
   */
  public static PAPBean getInstance(String name, int version) {
    try {
      Class beanClass = (Class) beanClasses.get(name);
      if (beanClass == null) {
        return new PapUnknownBean(name);
      }
      PAPBean bean = (PAPBean) beanClass.newInstance();
      bean.setVersion(version);
      return bean;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Each subclass shown returns its own static table, so registering a field in one class leaves
   * the others unchanged.
   */
  abstract protected HashMap getFieldTypes();

  abstract protected HashMap getValues();

  /**
   * Sets an attribute or text value: the sign is ignored, strings are stored as given, booleans
   * accept only exact lowercase "true" or "false", and a name registered as a bean field throws
   * INV_TAG_TYPE. There is no "unknown" fallback here, unlike the bean setter.
   */
  public void set(String name, String value) throws PAPException {
    Object i = getFieldTypes().get(name);
    if (i == null) {
      throw new PAPException(PAPException.UNKNOWN_TAG, version, name);
    }
    switch (Math.abs(((Integer) i).intValue())) {
    case FIELD_STRING:
      getValues().put(name, value);
      break;
    case FIELD_BOOLEAN:
      if (!value.equals("true") && !value.equals("false")) {
        throw new PAPException(PAPException.INV_TAG_ATTRIBUTE, version, name
            + "='" + value + "'");
      }
      getValues().put(name, new Boolean(value));
      break;
    default:
      throw new PAPException(PAPException.INV_TAG_TYPE, version, name + "="
          + value);
    }
  }

  /**
   * Adds a child: an unregistered name falls back to the type registered under "unknown", and the
   * child is then stored under its own name and recorded in unknownFieldNames. If "unknown" is
   * FIELD_BEAN_N, two <foo> children end up in one list under "foo".
   */
  public void set(String name, PAPBean bean) throws PAPException {
    Object i = getFieldTypes().get(name);
    if (i == null) {
      i = getFieldTypes().get("unknown");
      if (null == i)
        throw new PAPException(PAPException.UNKNOWN_TAG, version, name);
      unknownFieldNames.add(name);
    }
    switch (Math.abs(((Integer) i).intValue())) {
    case FIELD_BEAN_1:
      // A second child for a single-bean field is rejected instead of replacing the first.
      if (getBean(name) != null) {
        throw new PAPException(PAPException.TAG_SET_AGAIN, version, name);
      } else {
        getValues().put(name, bean);
      }
      break;
    case FIELD_BEAN_N:
      ArrayList list = getList(name);
      if (list == null) {
        list = new ArrayList(5);
        getValues().put(name, list);
      }
      list.add(bean);
      break;
    default:
      // A child tag whose name is registered as a string or boolean field is rejected, with its
      // type code in the message.
      throw new PAPException(PAPException.INV_TAG_TYPE, version, name + "="
          + i);
    }
  }

  public Object get(String name) {
    return getValues().get(name);
  }

  public boolean isSet(String name) {
    return get(name) != null;
  }

  /**
   * Returns the signed code, so callers can tell required from optional; 0 means unregistered.
   */
  public int getFieldType(String name) {
    Object i = getFieldTypes().get(name);
    if (i == null) {
      return 0;
    } else {
      return ((Integer) (i)).intValue();
    }
  }

  public String getString(String name) {
    return (String) getValues().get(name);
  }

  /**
   * The field must be set, since the stored Boolean is unboxed directly.
   */
  public boolean getBoolean(String name) {
    return ((Boolean)getValues().get(name)).booleanValue();
  }

  public PAPBean getBean(String name) {
    return (PAPBean) getValues().get(name);
  }

  public ArrayList getList(String name) {
    return (ArrayList) getValues().get(name);
  }

  protected PAPBean parentBean = null;

  public void setParent(PAPBean bean) {
    parentBean = bean;
  }

  public PAPBean getParent() {
    return parentBean;
  }

  protected String productName = null;

  public void setProductName(String name) {
    productName = name;
  }
  
  public String getProductName() {
    return productName;
  }

  /**
   * Top-level call: adds the header and the <pap> wrapper, and indents the first element by four
   * spaces.
   */
  public void getXML(StringBuffer sb) {
    getXML(sb, true, new StringBuffer("    "));
  }

  /**
   * tab is one buffer shared down the recursion: it grows by four spaces before the fields and
   * shrinks after, so attributes and children sit one level deeper. Child output is collected in
   * its own buffer because it must follow the start tag's '>'. As root, an address bean with
   * address-value "x" writes "    <address\n        address-value=\"x\"/>\n". Fields come in
   * HashMap key order, and children stored only under unknown names are not written, since just
   * registered names are visited.
   */
  private void getXML(StringBuffer sb, boolean isVersion, StringBuffer tab) {
    if (isVersion) {
      if (version == PAPParser.PAP_2_0) {
        sb.append(PAP_HEADER_2_0);
      } else {
        sb.append(PAP_HEADER_1_0);
      }
      if (productName == null) 
	sb.append("<pap>\n");
      else
	sb.append("<pap ").append("product-name=\"").append(escape(productName)).append('"').append('>').append('\n');
	
    }
    sb.append(tab);
    sb.append('<');
    sb.append(name);
    StringBuffer content = null;
    boolean hasContent = false;
    tab.append("    ");
    for (Iterator it = getFieldTypes().keySet().iterator(); it.hasNext();) {
      // This local hides the field; the closing tag after the loop uses the bean's own name again.
      String name = (String) it.next();
      int type = ((Integer) getFieldTypes().get(name)).intValue();
      Object value = getValues().get(name);
      if (value == null) continue;
      switch (Math.abs(type)) {
      case FIELD_STRING:
        sb.append('\n');
        sb.append(tab);
        sb.append(name);
        sb.append('=');
        sb.append('"');
        sb.append(escape((String) value));
        sb.append('"');
	break;

      case FIELD_BOOLEAN:
        sb.append('\n');
        sb.append(tab);
        sb.append(name);
        sb.append('=');
        sb.append('"');
        sb.append(((Boolean) value).booleanValue());
        sb.append('"');
        break;

      case FIELD_BEAN_1:
        if (!hasContent) {
          hasContent = true;
          content = new StringBuffer();
        }
        ((PAPBean) value).getXML(content, false, tab);
        break;

      case FIELD_BEAN_N:
        if (!hasContent) {
          hasContent = true;
          content = new StringBuffer();
        }
        ArrayList lst = (ArrayList) value;
        for (int i = 0; i < lst.size(); i++) {
          ((PAPBean) lst.get(i)).getXML(content, false, tab);
        }
        break;
      }
    }
    // Restores the indent the caller passed in, so siblings keep the same level.
    tab.delete(tab.length() - 4, tab.length());
    if (hasContent) {
      sb.append('>');
      sb.append('\n');
      sb.append(content.toString());
      sb.append(tab);
      sb.append("</");
      sb.append(name);
      sb.append('>');
      sb.append('\n');
    } else {
      // Without child beans the element closes itself, even if it has attributes.
      sb.append("/>\n");
    }
    if (isVersion) {
      sb.append("</pap>");
    }
  }

  // Escapes the characters that are not allowed inside an XML attribute value
  private static String escape(String value) {
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
      case '&':
        escaped.append("&amp;");
        break;
      case '<':
        escaped.append("&lt;");
        break;
      case '>':
        escaped.append("&gt;");
        break;
      case '"':
        escaped.append("&quot;");
        break;
      default:
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * False when any required field is missing or a required child is invalid; the switch uses the
   * signed code, so optional children (negative codes) and unknown children are not checked.
   */
  public boolean isValid() {
    for (Iterator it = getFieldTypes().keySet().iterator(); it.hasNext();) {
      String name = (String) it.next();
      int type = ((Integer) getFieldTypes().get(name)).intValue();
      Object value = get(name);
      if ((type > 0) && (value == null)) 
	return false;
      switch (type) {
	
      case FIELD_BEAN_1:
	if (!((PAPBean) value).isValid()) { 
	  return false;
	} 
	break;
	
      case FIELD_BEAN_N:
	ArrayList lst = (ArrayList) value;
	for (int i = 0; i < lst.size(); i++) {
	  if (!((PAPBean) lst.get(i)).isValid()) { 
	    return false;
	  } 
	} 
	break;
      }
    }
    return true;
  }

  public String getError() {
    return getError("");
  }

  /**
   * Follows the same rules as isValid and returns an empty string exactly when it returns true. A
   * child address lacking address-value gives "Bean 'address' is not valid:\tRequired field
   * 'address-value' is blank\n", each nesting level adding one tab.
   */
  public String getError(String tab) {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = getFieldTypes().keySet().iterator(); it.hasNext();) {
      String name = (String) it.next();
      int type = ((Integer) getFieldTypes().get(name)).intValue();
      Object value = get(name);
      if ((type > 0) && (value == null)) {
		if (type > 100) {
	  		sb.append(tab);
	  		sb.append("Required Bean \'");
	  		sb.append(name);
             sb.append("\' is blank\n");
		} else {
	  		sb.append(tab);
	  		sb.append("Required field \'");
	  		sb.append(name);
             sb.append("\' is blank\n");
		}
		continue;
      }
      String subError;
      switch (type) {
      case FIELD_BEAN_1:
		subError = ((PAPBean) value).getError(tab + '\t');
		if (!subError.equals("")) {
	  		sb.append(tab);
	  		sb.append("Bean \'");
	  		sb.append(name);
	  		sb.append("\' is not valid:");
	  		sb.append(subError);
		}
		break;
      case FIELD_BEAN_N:
		ArrayList lst = (ArrayList) value;
		for (int i = 0; i < lst.size(); i++) {
	  		subError = ((PAPBean) lst.get(i)).getError(tab + '\t');
	  		if (!subError.equals("")) {
	    		sb.append(tab);
	    		sb.append("Bean \'");
	    		sb.append(name);
	    		sb.append("\' is not valid:");
	    		sb.append(subError);
	  		}
		}
		break;
      }
    }
    return sb.toString();
  }

  /**
   * The sign stores whether the field is required: register(map, "desc", FIELD_STRING, false)
   * stores -10.
   */
  protected static void register(HashMap fieldTypes, String name, int type,
      boolean required) {
    if (required) {
      type = Math.abs(type);
    } else {
      type = -Math.abs(type);
    }
    fieldTypes.put(name, new Integer(type));
  }

  /**
   * The init methods bypass the field table and its checks, writing straight into the value map.
   */
  protected void init(String name, String value) {
    getValues().put(name, value);
  }

  protected void init(String name, int value) {
    getValues().put(name, new Integer(value));
  }

  protected void init(String name, boolean value) {
    getValues().put(name, new Boolean(value));
  }

  // Unknown fields are allowed when an "unknown" field type is registered
  private ArrayList unknownFieldNames = new ArrayList();
  public Enumeration getUnknownFieldNames() {
    return Collections.enumeration(unknownFieldNames);
  }
  
}
