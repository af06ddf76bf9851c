package ca.raldaro.plaympe.api.adapter;

import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONAdapterArray implements JSONAdapterArray {

	private JSONArray base;

	public AndroidJSONAdapterArray(JSONArray base) {
		this.base = base;
	}

	public int length() {
		return base.length();
	}

	public Object get(int index) throws APIException {
		try {
			return base.get(index);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public JSONAdapterObject getJSONObject(int index) throws APIException {
		try {
			JSONObject object = base.getJSONObject(index);
			return new AndroidJSONAdapterObject(object);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}
}
