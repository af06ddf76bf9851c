package ca.raldaro.plaympe.adapter;

import ca.raldaro.plaympe.api.APIException;

/**
 * Parses a reply into a JSON object.
 */
public interface JSONAdapter {

    /**
     * Malformed text ends in an APIException, not a runtime exception.
     */
    public JSONAdapterObject parse(String json) throws APIException;
}
