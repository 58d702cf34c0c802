/*
 * Turns a PAP XML document in a byte buffer into a PAPBean tree, acting both as event handler and
 * entity resolver for the XML driver. The DOCTYPE public identifier is resolved first and sets the
 * packed version; each start element then builds a bean through PAPBean.getInstance, hangs it on
 * the current bean as a child field and applies its attributes, end elements step back to the
 * parent, and non-blank text becomes the body field. The outer <pap> element creates no bean, so
 * the first bean built is the root that parse returns. All failures surface as PAPException.
 */
package com.caltarex.ppg.pap;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.sax.Driver;
import com.caltarex.ppg.pap.beans.PAPBean;

import java.io.ByteArrayInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class does the real parsing of PAP messages into a tree of PAPBean
 * objects. Calls to the parse() method are serialized.
 */
public class PAPParser
  extends Driver implements EntityResolver {

  /**
   * Versions are packed as major<<16 | minor, so 1.0 is 0x10000 and 2.0 is 0x20000.
   */
  public static final int PAP_1_0 = 1 << 16;
  public static final int PAP_2_0 = 2 << 16;

  private PAPBean rootBean;
  private PAPBean currentBean;
  private PAPBean parentBean;
  private InputSource xml;
  private String product_name;

  public PAPParser() {
    setEntityResolver(this);
  }

  /**
   * product_name is not cleared here; it is set again when the <pap> tag is read.
   */
  private void reset() {
    rootBean = currentBean = parentBean = null;
    papTagSet = false;
    version = 0;
  }

  public synchronized PAPBean parse(byte[] buffer, int offset, int length)
    throws PAPException {

    // We remove the initial bytes of the push-request in order to only
    // keep the real pap content.

    reset();

    try {
      // Skips any bytes before the first '<'; with no '<' in the buffer, indexing runs off its end
      // and this is reported as NO_PUBLIC_ID.
      while (buffer[offset] != '<') {
	offset++;
	length--;
      }
    } catch (Exception e) {
      throw new PAPException(PAPException.NO_PUBLIC_ID, version);
    }

    xml = new InputSource(new ByteArrayInputStream(buffer, offset, length));

    try {
      parse(xml);
    } catch (PAPException e) {
      throw e;
    } catch (SAXException e) {
      throw new PAPException(PAPException.PARSE_ERROR, version,
			     e.getMessage());
    } catch (Exception e) {
      throw new PAPException(PAPException.PARSE_ERROR, version,
			     e.getMessage());
    }

    // A <pap> root without a message element leaves no bean to return.
    if (rootBean == null)
      error("No PAP message in the 'pap' root tag");

    if (product_name != null)
      rootBean.setProductName(product_name);
    
    // isValid checks required fields through the tree, and getError gives the matching
    // description.
    if (rootBean.isValid() == false) {
      throw new PAPException(PAPException.PARSE_ERROR, version, 
			     rootBean.getError());
    }
    
    return rootBean;

  }

  private boolean papTagSet;
  private int version;
  private static final String PUBLIC_ID_HEAD = "-//WAPFORUM//DTD PAP ";
  private static final String PUBLIC_ID_TAIL = "//EN";

  /**
   * For "-//WAPFORUM//DTD PAP 2.0//EN" the text between head and tail is "2.0", giving (2<<16)|0 =
   * PAP_2_0; a value such as "1.2" passes parsing but fails with UNSUP_PAP_VERSION. An empty
   * InputSource is returned instead of one for the system id.
   */
  public InputSource resolveEntity(String publicId, String systemId)
    throws PAPException {
    
    if (!publicId.startsWith(PUBLIC_ID_HEAD))
      throw new PAPException(PAPException.INV_PUBLIC_ID, version);
    if (!publicId.endsWith(PUBLIC_ID_TAIL))
      throw new PAPException(PAPException.INV_PUBLIC_ID, version);
    String publicIdVersion = publicId.substring(PUBLIC_ID_HEAD.length());
    // This local hides the field, so the exceptions below pass this.version, the value before this
    // identifier was read.
    String version = publicIdVersion.substring(0, publicIdVersion.indexOf(PUBLIC_ID_TAIL)); 
    
    int i = version.indexOf(".");
    if (i == -1) {
      throw new PAPException(PAPException.INV_PUBLIC_ID, this.version);
    }
    int majorVersion = 0x00000000;
    try {
      majorVersion = Integer.parseInt(version.substring(0, i)) << 16;
    } catch (Exception e) {
      throw new PAPException(PAPException.INV_PUBLIC_ID, this.version);
    }
    int minorVersion = 0x00000000;
    version = version.substring(i+1);
    try {
      minorVersion = Integer.parseInt(version);
    } catch (Exception e) {
      throw new PAPException(PAPException.INV_PUBLIC_ID, this.version);
    }
    if (((majorVersion | minorVersion) != PAP_1_0)
        && ((majorVersion | minorVersion) != PAP_2_0)) {
      throw new PAPException(PAPException.UNSUP_PAP_VERSION, this.version);
    }
    this.version = majorVersion | minorVersion;
    return new InputSource();
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  public void startElement(StartElementEvent event) throws PAPException {

    // A document without a DOCTYPE public identifier never sets version, so its first element
    // fails here.
    if (version == 0) // unknown PAP version
      throw new PAPException(PAPException.NO_PUBLIC_ID, version);

    String tag = event.getName();
    int nbAtts = event.getAttributeCount();

    if (!papTagSet) {
      // The first startElement should be tagged <pap>

      papTagSet = true;

      // The root must be <pap> with either no attribute or only product-name; anything else is a
      // PARSE_ERROR.
      if (tag.equals("pap")) {
		if (nbAtts == 0) {
	  		product_name = null;
	  		return;
		} else if (nbAtts == 1) {
	  		// Only the 'product-name' attribute is allowed
	  		if ("product-name".equals(event.getAttributeName(0))) {
	    		product_name = event.getAttributeValue(0);
	    		return;
	 		}
		}
		error("Invalid attribute list for the 'pap' root tag");
      } else
		error("Invalid root tag : " + tag + " (expecting 'pap')");
    }

    parentBean = currentBean;
    // Unknown tag names yield a PapUnknownBean; null comes only when the mapped class cannot be
    // created.
    currentBean = PAPBean.getInstance(tag, version);

    if (currentBean == null)
      error("Unknown PAP tag : " + tag);
    else if (rootBean == null)
      rootBean = currentBean;

    currentBean.setParent(parentBean);

    // The parent's field type for this tag decides whether the child is stored alone, appended to
    // a list, or rejected.
    if (parentBean != null)
      parentBean.set(tag, currentBean);

    // Setting tag attributes
    for (int i = 0; i < nbAtts; i++) {
      // Attributes go through the string setter, so a name the bean has not registered throws
      // UNKNOWN_TAG.
      currentBean.set(event.getAttributeName(i), event.getAttributeValue(i));
    }
  }

  public void endElement(EndElementEvent event) throws SAXException {
    // After the root bean ends currentBean is null, which the guard covers when </pap> ends.
    if (currentBean != null)
      currentBean = currentBean.getParent();
  }

  public void characterData(CharacterDataEvent event) {
    char c[] = new char[event.getLength()];
    event.copyChars(c, 0);
    // Text that is only whitespace, such as indentation between tags, is dropped.
    String value = new String(c).trim();
    if (0 != value.length())
      currentBean.set(PAPBean.BODY_FIELD_NAME, value);
  }

  
  /**
   * Always throws, so callers may treat it as the end of the branch.
   */
  private void error(String message) throws PAPException {
    throw new PAPException(PAPException.PARSE_ERROR, version, message);
  }
  
}
