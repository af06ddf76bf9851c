/*
 * Wraps an org.json JSONObject behind the JSONAdapterObject interface. Each JSONException from a
 * lookup becomes an APIException carrying the exception text, and nested objects and arrays come
 * back wrapped in the adapter types, so callers never handle org.json types directly.
 */
package ca.raldaro.plaympe.api.adapter;

import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONAdapterObject implements JSONAdapterObject {

	/**
	 * The wrapped object is held by reference, not copied; a null base makes every call throw
	 * NullPointerException.
	 */
	private JSONObject base;
	
	public AndroidJSONAdapterObject(JSONObject base) {
		this.base = base;
	}
	
	public Object get(String name) throws APIException {
		try {
			// Throws APIException when the key is absent; a JSON null comes back as the
			// JSONObject.NULL sentinel, not as Java null.
			return base.get(name);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public boolean getBoolean(String name) throws APIException {
		try {
			return base.getBoolean(name);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public double getDouble(String name) throws APIException {
		try {
			return base.getDouble(name);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public int getInt(String name) throws APIException {
		try {
			return base.getInt(name);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public long getLong(String name) throws APIException {
		try {
			return base.getLong(name);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public String getString(String name) throws APIException {
		try {
			return base.getString(name);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public JSONAdapterArray getJSONArray(String name) throws APIException {
		try {
			JSONArray array = base.getJSONArray(name);
			return new AndroidJSONAdapterArray(array);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public JSONAdapterObject getJSONObject(String name) throws APIException {
		try {
			JSONObject object = base.getJSONObject(name);
			return new AndroidJSONAdapterObject(object);
		} catch (JSONException e) {
			throw new APIException(e.toString());
		}
	}

	public boolean has(String name) {
		return base.has(name);
	}

	public boolean isNull(String name) {
		// True both for a missing key and for a JSON null value, and never throws.
		return base.isNull(name);
	}

	public String[] keys() {
		List<String> list = new ArrayList<String>();
		// The keys are copied out of the iterator into a new array, in whatever order the
		// JSONObject yields them; an empty object gives an empty array.
		Iterator<String> i = base.keys();
		while (i.hasNext()) {
			String key = i.next();
			list.add(key);
		}
		return list.toArray(new String[list.size()]);
	}

}
