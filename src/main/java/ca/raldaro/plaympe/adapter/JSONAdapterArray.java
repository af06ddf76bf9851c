package ca.raldaro.plaympe.adapter;

import ca.raldaro.plaympe.api.APIException;

/**
 * A JSON array; an index out of range or a value of the wrong type ends in an APIException.
 */
public interface JSONAdapterArray {

    /**
     * Valid indexes run from 0 to length() - 1.
     */
    public int length();

    public Object get(int index) throws APIException;

    public JSONAdapterObject getJSONObject(int index) throws APIException;
}
