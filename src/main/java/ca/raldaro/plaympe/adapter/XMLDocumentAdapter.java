package ca.raldaro.plaympe.adapter;

import ca.raldaro.plaympe.api.APIException;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs a SAX parse of the source into the handler.
 */
public interface XMLDocumentAdapter {

    /**
     * Parse errors end in an APIException. The results reach the caller only through the handler.
     */
    public void parse(InputSource source, DefaultHandler handler) throws APIException;
}
