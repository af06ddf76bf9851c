package ca.raldaro.plaympe.api.adapter;

import ca.raldaro.plaympe.adapter.XMLDocumentAdapter;
import ca.raldaro.plaympe.api.APIException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parsing with the platform's parser.
 */
public class AndroidXMLDocumentAdapter implements XMLDocumentAdapter {

	public AndroidXMLDocumentAdapter() {
	}

	public void parse(InputSource source, DefaultHandler handler) throws APIException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
		} catch (ParserConfigurationException e) {
			throw new APIException(e.toString());
		} catch (SAXException e) {
			throw new APIException(e.toString());
		} catch (IOException e) {
			throw new APIException(e.toString());
		}
	}
}
