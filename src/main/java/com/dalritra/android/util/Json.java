/*
 * Wraps an org.json JSONObject so callers can read and write keys without handling exceptions:
 * every failure is printed and becomes a default (null, false or 0) or a skipped write. The
 * wrapped object can be absent. The no-argument constructor and getJsonObject create an empty one,
 * while a bad JSON string, a null JSONObject or a missing nested key leave it null. After that,
 * puts do nothing and reads give defaults. Java serialization stores the object as its JSON text,
 * since the field is transient.
 */
package com.dalritra.android.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Json implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient JSONObject object;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// A null object is written as null so readObject can restore the absent state.
		out.writeObject(object != null ? object.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String s = (String) in.readObject();
		try {
			// When the stored text is null or fails to parse, object stays null after
			// deserialization.
			if (s != null) {
				object = new JSONObject(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Json() {
		getJsonObject();
	}

	public Json(String jsonObject) {
		try {
			// Invalid or null text throws here and leaves object null rather than empty.
			object = new JSONObject(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Json(JSONObject o) {
		if (o != null) {
			object = o;
		}
	}

	public boolean isHas(String key){
		try {
			if(object!=null){
				return object.has(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false; 
	}
	
	public void putInt(String key, int value) {
		try {
			if (object != null) {
				object.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putString(String key, String value) {
		try {
			if (object != null) {
				object.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putBoolean(String key, boolean value) {
		try {
			if (object != null) {
				object.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putLong(String key, long value) {
		try {
			if (object != null) {
				object.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putDouble(String key, double value) {
		try {
			if (object != null) {
				object.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putObject(String key, Object value) {
		try {
			if (object != null) {
				object.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getString(String key) {
		try {
			// Checking isHas first makes a missing key return null without printing a stack trace.
			if (object != null && isHas(key))
				return object.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean getBoolean(String key) {
		try {
			if (object != null && isHas(key))
				return object.getBoolean(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public double getDouble(String key) {
		try {
			if (object != null && isHas(key))
				return object.getDouble(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getInt(String key) {
		try {
			if (object != null && isHas(key)) {
				return object.getInt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public Json getJson(String jsonKey) {
		JSONObject json = null;
		Json j = null;
		try {
			if (object != null && isHas(jsonKey)) {
				json = object.getJSONObject(jsonKey);
			}
			// When the key is absent, json is still null, so the result is a wrapper holding
			// nothing rather than null; a value that is not an object throws and gives null
			// instead.
			j = new Json(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return j;
	}

	public Json[] getJsonArray(String key) {
		try {
			if (object != null && isHas(key)) {
				JSONArray array = object.getJSONArray(key);
				// Every element must be an object: a single number or string throws in the loop
				// and the whole call returns null, not a partial array.
				Json[] json_Array = new Json[array.length()];
				for (int i = 0; i < array.length(); i++) {
					json_Array[i] = new Json(array.getJSONObject(i));
				}
				return json_Array;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String toString() {
		try {
			if (object != null)
				return object.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the held object, creating a new empty one only when none is held.
	 */
	public JSONObject getJsonObject() {
		if (object == null) {
			object = new JSONObject();
		}
		return object;
	}

}
