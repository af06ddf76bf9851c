/*
 * Base SAX handler for XML replies. Each parse callback is logged and then passed to
 * DefaultHandler, and character data is collected into a buffer shared with subclasses. The buffer
 * is cleared at every element start, so when an element ends it holds the text seen since the
 * latest start tag, which for a leaf element is its full text. Subclasses read that buffer in
 * their own callbacks and expose their outcome through getResults, which BaseWebAction calls once
 * parsing ends. External entities resolve to empty input.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BasicDocumentHandler extends DefaultHandler {
    
    public static String TAG = BasicDocumentHandler.class.getName();
    /**
     * Holds the text collected since the most recent startElement. Subclasses read it when an
     * element closes.
     */
    protected StringBuffer content;

    protected BasicDocumentHandler() {
        content = new StringBuffer();
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        PMPELogger.getInstance().info(TAG, "characters");
        super.characters(ch, start, length);

        // The parser may split one text node across several calls. Appending joins the pieces back
        // together.
        content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
        PMPELogger.getInstance().info(TAG, "endDocument");
        super.endDocument();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        PMPELogger.getInstance().info(TAG, "endElement: " + qName);
        super.endElement(uri, localName, qName);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        PMPELogger.getInstance().info(TAG, "endPrefixMapping: " + prefix);
        super.endPrefixMapping(prefix);
    }

    public void error(SAXParseException exception) throws SAXException {
        PMPELogger.getInstance().info(TAG, "error: " + exception);
        // DefaultHandler ignores recoverable errors, so after logging, parsing continues.
        super.error(exception);
    }

    public void fatalError(SAXParseException exception)
            throws SAXException {
        PMPELogger.getInstance().info(TAG, "fatal: " + exception);
        // DefaultHandler rethrows the fatal SAXParseException, which ends the parse and reaches
        // handleXML as an APIException.
        super.fatalError(exception);
    }

    public void ignorableWhitespace(char ch[], int start, int length)
            throws SAXException {
        PMPELogger.getInstance().info(TAG, "ignorableWhitespace");
        super.ignorableWhitespace(ch, start, length);
    }

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        PMPELogger.getInstance().info(TAG, "notationalDecl");
        super.notationDecl(name, publicId, systemId);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        PMPELogger.getInstance().info(TAG, "processingInstruction");
        super.processingInstruction(target, data);
    }

    /**
     * Returning an empty source makes every external entity reference expand to nothing, so no
     * outside resource is opened during a parse.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws IOException,
            SAXException {
        PMPELogger.getInstance().info(TAG, "resolveEntity");
        // External entities are never fetched
        return new InputSource(new StringReader(""));
    }

    public void setDocumentLocator(Locator locator) {
        PMPELogger.getInstance().info(TAG, "setDocumentLocator");
        super.setDocumentLocator(locator);
    }

    public void skippedEntity(String name) throws SAXException {
        PMPELogger.getInstance().info(TAG, "skippedEntity: " + name);
        super.skippedEntity(name);
    }

    public void startDocument() throws SAXException {
        PMPELogger.getInstance().info(TAG, "startDocument");
        super.startDocument();
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        PMPELogger.getInstance().info(TAG, "startElement: " + qName);
        super.startElement(uri, localName, qName, attributes);
        // Cleared after the parent call. For <a>x<b>y</b>z</a> the buffer is "y" when b ends and
        // "yz" when a ends, because the "x" was dropped at b's start.
        content.setLength(0);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        PMPELogger.getInstance().info(TAG, "startPrefixMapping");
        super.startPrefixMapping(prefix, uri);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
            throws SAXException {
        PMPELogger.getInstance().info(TAG, "unparsedEntityDecl");
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }

    public void warning(SAXParseException exception) throws SAXException {
        PMPELogger.getInstance().info(TAG, "warning: " + exception.toString());
        super.warning(exception);
    }

    /**
     * Called once by BaseWebAction after parsing finishes. Its value becomes the result of
     * execute.
     */
    public abstract Object getResults();
}
