package com.dalritra.android.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a JSON object onto a bean by field name: text, numbers, booleans (true or "true"), nested
 * beans and List fields (element type from the field's generic type). Beans need a no-arg
 * constructor; keys the bean has no field for are ignored.
 */
public class JsonUtil {

	/** The bean read from json, or null if json is null or does not fit the class. */
	public static <T> T getObject(String json, Class<T> clazz) {
		if (json == null) {
			return null;
		}
		try {
			return fill(new JSONObject(json), clazz);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static <T> T fill(JSONObject o, Class<T> clazz) throws Exception {
		Constructor<T> c = clazz.getDeclaredConstructor();
		c.setAccessible(true);
		T bean = c.newInstance();
		for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isFinal(m) || !o.has(f.getName()) || o.isNull(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				f.set(bean, value(o.get(f.getName()), f.getType(), f.getGenericType()));
			}
		}
		return bean;
	}

	private static Object value(Object v, Class<?> type, Type generic) throws Exception {
		String s = String.valueOf(v).trim();
		if (type == String.class) {
			return String.valueOf(v);
		} else if (type == int.class || type == Integer.class) {
			return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s);
		} else if (type == long.class || type == Long.class) {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
		} else if (type == double.class || type == Double.class) {
			return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s);
		} else if (type == float.class || type == Float.class) {
			return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(s);
		} else if (type == boolean.class || type == Boolean.class) {
			return v instanceof Boolean ? v : Boolean.valueOf("true".equalsIgnoreCase(s));
		} else if (List.class.isAssignableFrom(type) && v instanceof JSONArray) {
			Type elem = generic instanceof ParameterizedType
					? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
			Class<?> elemClass = elem instanceof Class ? (Class<?>) elem : Object.class;
			JSONArray a = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < a.length(); i++) {
				list.add(a.isNull(i) ? null : value(a.get(i), elemClass, elem));
			}
			return list;
		} else if (v instanceof JSONObject && type != Object.class) {
			return fill((JSONObject) v, type);
		}
		return v;
	}
}
