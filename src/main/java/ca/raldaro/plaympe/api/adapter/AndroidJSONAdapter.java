package ca.raldaro.plaympe.api.adapter;

import ca.raldaro.plaympe.adapter.JSONAdapter;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a reply with org.json; text that is not a JSON object ends in an APIException.
 */
public class AndroidJSONAdapter implements JSONAdapter {

	public AndroidJSONAdapter() {
	}

	public JSONAdapterObject parse(String json) throws APIException {
		try {
			return new AndroidJSONAdapterObject(new JSONObject(json));
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
}
