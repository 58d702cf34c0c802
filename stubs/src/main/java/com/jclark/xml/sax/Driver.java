// Stand-in for James Clark's XP SAX driver (not served): drives the XP-style callbacks that
// subclasses override from the JDK's SAX parser.
package com.jclark.xml.sax;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.StartElementEvent;

import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Driver {

  private EntityResolver entityResolver;

  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public void parse(InputSource source) throws SAXException, IOException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // Parsing here is done by the JDK's own SAX parser, not by XP's parser, so which inputs are
      // accepted, the error messages and where text is split all follow the JDK parser.
      factory.newSAXParser().parse(source, new Handler());
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  public void startElement(StartElementEvent event) throws SAXException {
  }

  public void endElement(EndElementEvent event) throws SAXException {
  }

  public void characterData(CharacterDataEvent event) throws SAXException {
  }

  private class Handler extends DefaultHandler {

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
      InputSource source = entityResolver == null ? null : entityResolver.resolveEntity(publicId, systemId);
      // An empty source, as XP allows, stands for an empty external entity.
      if (source == null || (source.getByteStream() == null && source.getCharacterStream() == null && source.getSystemId() == null))
        source = new InputSource(new StringReader(""));
      return source;
    }

    public void startDocument() throws SAXException {
      Driver.this.startDocument();
    }

    public void endDocument() throws SAXException {
      Driver.this.endDocument();
    }

    private final StringBuilder text = new StringBuilder();

    /** XP hands contiguous character data over in one event; SAX may split it. */
    private void flushText() throws SAXException {
      if (text.length() == 0)
        return;
      final char[] chars = text.toString().toCharArray();
      text.setLength(0);
      Driver.this.characterData(new CharacterDataEvent() {
        public int getLength() { return chars.length; }
        public int copyChars(char[] buf, int off) {
          System.arraycopy(chars, 0, buf, off, chars.length);
          return chars.length;
        }
      });
    }

    public void startElement(String uri, String localName, final String qName, final Attributes atts) throws SAXException {
      // Character data arrives through characters() in pieces, is collected in text, and is passed
      // on as one event only when an element starts or ends, so text after the last end tag is
      // never passed on.
      flushText();
      Driver.this.startElement(new StartElementEvent() {
        public String getName() { return qName; }
        public int getAttributeCount() { return atts.getLength(); }
        public String getAttributeName(int i) { return atts.getQName(i); }
        public String getAttributeValue(int i) { return atts.getValue(i); }
      });
    }

    public void endElement(String uri, String localName, final String qName) throws SAXException {
      flushText();
      Driver.this.endElement(new EndElementEvent() {
        public String getName() { return qName; }
      });
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }
  }
}
