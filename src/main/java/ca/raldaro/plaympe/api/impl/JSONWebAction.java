package ca.raldaro.plaympe.api.impl;

import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;

/**
 * Marks an action whose reply is a JSON object.
 */
public interface JSONWebAction {

    public Object handleJSONObject(JSONAdapterObject jsonObject) throws APIException;
}
