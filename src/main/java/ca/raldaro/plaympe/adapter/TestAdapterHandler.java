/*
 * Logs each SAX parse callback by name, and for some the element, prefix or entity name, then
 * passes the event on to the default SAX handler. Attaching it to a parser gives a trace of the
 * event order without building any result. No state is kept between callbacks beyond the logger
 * tag, so one instance can be reused across documents.
 */
package ca.raldaro.plaympe.adapter;

import ca.raldaro.plaympe.PMPELogger;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TestAdapterHandler extends DefaultHandler {

	/**
	 * Logger tag taken from the class name and shared by every log call below.
	 */
	private final static String TAG = TestAdapterHandler.class.getName();
	public TestAdapterHandler() {
		super();
	}
	
	/**
	 * Only the callback name is logged; the text itself lies in ch from start for length chars,
	 * and a parser may split one text run across several calls.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "characters");
		super.characters(ch, start, length);
	}
	
	public void endDocument() throws SAXException {
		PMPELogger.getInstance().info(TAG, "endDocument");
		super.endDocument();
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "endElement: " + qName);
		super.endElement(uri, localName, qName);
	}
	
	public void endPrefixMapping(String prefix) throws SAXException {
		PMPELogger.getInstance().info(TAG, "endPrefixMapping: " + prefix);
		super.endPrefixMapping(prefix);
	}
	
	/**
	 * The exception object goes to the logger; the default handler then ignores this recoverable
	 * error, so parsing continues.
	 */
	public void error(SAXParseException e) throws SAXException {
		PMPELogger.getInstance().info(TAG, e);
		super.error(e);
	}
	
	/**
	 * After logging, the default handler rethrows the exception, which ends the parse.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		PMPELogger.getInstance().info(TAG, e);
		super.fatalError(e);
	}
	
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "ignorableWhitespace");
		super.ignorableWhitespace(ch, start, length);
	}
	
	public void notationDecl(String name, String publicId, String systemId)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "notationalDecl");
		super.notationDecl(name, publicId, systemId);
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "processingInstruction");
		super.processingInstruction(target, data);
	}

	/**
	 * The default handler returns null, which tells the parser to open the system identifier
	 * itself.
	 */
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		PMPELogger.getInstance().info(TAG, "resolveEntity");
		return super.resolveEntity(publicId, systemId);
	}

	/**
	 * When a parser supplies a locator, it calls this before startDocument.
	 */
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

	/**
	 * qName may be empty when the parser does not report qualified names.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		PMPELogger.getInstance().info(TAG, "startElement: " + qName);
		super.startElement(uri, localName, qName, attributes);
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		PMPELogger.getInstance().info(TAG, "startPrefixMapping");
		super.startPrefixMapping(prefix, uri);
	}

	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName) throws SAXException {
		PMPELogger.getInstance().info(TAG, "unparsedEntityDecl");
		super.unparsedEntityDecl(name, publicId, systemId, notationName);
	}

	/**
	 * Logged like error; the default handler ignores warnings, so parsing continues.
	 */
	public void warning(SAXParseException e) throws SAXException {
		PMPELogger.getInstance().info(TAG, e);
		super.warning(e);
	}
	
	
}
