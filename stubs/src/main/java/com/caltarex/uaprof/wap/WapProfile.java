// Stand-in for the UAProf library (not available): a device profile read from a UAProf
// (RDF/XML) document. toString() gives the document.
package com.caltarex.uaprof.wap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WapProfile {

  private final String document;
  private WapCharacteristics wapCharacteristics;
  private MMSCharacteristics mmsCharacteristics;

  public WapProfile(byte[] uaprof) throws Exception {
    document = new String(uaprof, StandardCharsets.UTF_8);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(uaprof));
    String wapVersion = value(doc, "WapVersion");
    if (wapVersion != null)
      wapCharacteristics = new WapCharacteristics(wapVersion);
    String mmsVersion = value(doc, "MmsVersion");
    if (mmsVersion != null)
      mmsCharacteristics = new MMSCharacteristics(mmsVersion);
  }

  /** Text of the first element with that local name; for an rdf:Bag, its first item. */
  private static String value(Document doc, String name) {
    NodeList nodes = doc.getElementsByTagNameNS("*", name);
    if (nodes.getLength() == 0)
      return null;
    NodeList items = ((org.w3c.dom.Element) nodes.item(0)).getElementsByTagNameNS("*", "li");
    String text = (items.getLength() > 0 ? items.item(0) : nodes.item(0)).getTextContent().trim();
    return text.length() == 0 ? null : text;
  }

  public WapCharacteristics getWapCharacteristics() {
    return wapCharacteristics;
  }

  public MMSCharacteristics getMMSCharacteristics() {
    return mmsCharacteristics;
  }

  public String toString() {
    return document;
  }
}
