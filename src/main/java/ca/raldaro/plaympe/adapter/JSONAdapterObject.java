package ca.raldaro.plaympe.adapter;

import ca.raldaro.plaympe.api.APIException;

/**
 * A JSON object; a missing key or a value of the wrong type ends in an APIException.
 */
public interface JSONAdapterObject {

    public Object get(String name) throws APIException;

    public boolean getBoolean(String name) throws APIException;

    public double getDouble(String name) throws APIException;

    public int getInt(String name) throws APIException;

    public long getLong(String name) throws APIException;

    public String getString(String name) throws APIException;

    public JSONAdapterArray getJSONArray(String name) throws APIException;

    public JSONAdapterObject getJSONObject(String name) throws APIException;

    /**
     * Getters throw on a missing key, so has is the check to make first for an optional field.
     */
    public boolean has(String name);

    public boolean isNull(String name);

    public String[] keys();
}
