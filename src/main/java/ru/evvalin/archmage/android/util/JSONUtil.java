/*
 * Converts between JSON text and Java objects in two ways: a shared Jackson mapper for
 * whole-object serialize and deserialize, and a reflective walker that pushes the values of an
 * org.json object into the setters of an existing object. The string entry point parses the text
 * and hands the JSONObject to the walker, which recurses for nested objects and for arrays that
 * fill list getters. Failures are logged or dropped rather than thrown, so callers get back a
 * partly filled object, or null from the Jackson methods.
 */
package ru.evvalin.archmage.android.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class JSONUtil {
	
	/**
	 * One mapper is shared by every static call in this class.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	
	public static Object deserializeJSON(Object obj, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			deserializeJSON(obj, jsonObj);
		} catch (JSONException e) {
			Log.e(JSONUtil.class.getSimpleName(), e.getMessage(), e);
		}
		// Returns the same instance it was given; if the text does not parse, the object comes
		// back unchanged.
		return obj;
	}
	
	public static Object deserialize(Class<?> clazz, String json) {
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			Log.e(ArchmageClientApplication.APPLICATION_TAG, e.getMessage(), e);
		}
		// Null on any read or mapping failure, so callers must check the result.
		return null;
	}
	
	public static String serialize(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
		}
		// Serialization errors are dropped without logging and give null.
		return null;
	}
	
	// Calls every single-argument setter whose name matches a JSON key (underscores ignored)
	// or whose JSONSynonym name matches it.
	public static void deserializeJSON(Object obj, JSONObject jsonObj) {
		Method[] methods = obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().startsWith("set") && method.getParameterTypes().length==1) {
				// The field name is the setter name minus "set", so setPlayerName gives
				// PlayerName, which matches the key "player_name" once underscores are removed and
				// case is ignored.
				String fieldName = method.getName().substring(3);
				// The keys are scanned again for every setter, so the cost grows with setters
				// times keys.
				Iterator<String> it = jsonObj.keys();
				JSONSynonym jsonSynonym = method.getAnnotation(JSONSynonym.class);
				while (it.hasNext()) {
					try {
						String key = it.next();
						String strippedKey = key.replaceAll("\\_", "");
						// A synonym may match either the raw key or the key without underscores.
						if (strippedKey.equalsIgnoreCase(fieldName) || (jsonSynonym!=null && (jsonSynonym.name().equalsIgnoreCase(strippedKey) || jsonSynonym.name().equalsIgnoreCase(key) ))) {
							Object value = jsonObj.get(key);
							if (value instanceof JSONArray) {
								// Arrays go through the getter, not the setter: the list must
								// already exist on the object, and when the getter returns null
								// nothing is filled.
								Method getMethod = obj.getClass().getMethod("get" + fieldName);
								String type = getMethod.getGenericReturnType().toString();
								// The element class is cut from the generic type text, so
								// "java.util.List<a.b.Card>" gives "a.b.Card"; that class needs a
								// no-argument constructor, and every array element must be a JSON
								// object.
								String clazzName = type.substring(type.indexOf("<")+1, type.length()-1);
								List list = (List) getMethod.invoke(obj);
								if (list!=null) {
									list.clear();
									JSONArray jsArr = (JSONArray) value;
									for (int j = 0; j < jsArr.length(); j++) {
										JSONObject jsobj = jsArr.getJSONObject(j);
										Object newObject = Class.forName(clazzName).newInstance();
										deserializeJSON(newObject, jsobj);
										list.add(newObject);
									}
								}
								// Each break leaves the key loop, so a setter is called for the
								// first matching key only.
								break;
							} else {
								Class<?> param = method.getParameterTypes()[0];
								// Primitive values are parsed from the value's string form, so
								// JSON 5 for a long setter becomes Long.parseLong("5"); other
								// primitive types such as char are not set, but the loop still
								// stops.
								if (param.isPrimitive()) {
									if (param.getName().equalsIgnoreCase("long")) {
										method.invoke(obj, Long.parseLong(value.toString()));
									}
									if (param.getName().equalsIgnoreCase("int")) {
										method.invoke(obj, Integer.parseInt(value.toString()));
									}
									if (param.getName().equalsIgnoreCase("boolean")) {
										method.invoke(obj, Boolean.parseBoolean(value.toString()));
									}
									if (param.getName().equalsIgnoreCase("float")) {
										method.invoke(obj, Float.parseFloat(value.toString()));
									}
									if (param.getName().equalsIgnoreCase("double")) {
										method.invoke(obj, Double.parseDouble(value.toString()));
									}
									break;
								} else {
									// Boxed types are tested in order, and the first one that fits
									// sets the value and stops.
									if (Integer.class.isAssignableFrom(param)) {
										method.invoke(obj, Integer.valueOf(value.toString()));
										break;
									}
									if (Float.class.isAssignableFrom(param)) {
										method.invoke(obj, Float.valueOf(value.toString()));
										break;
									}
									if (Double.class.isAssignableFrom(param)) {
										method.invoke(obj, Double.valueOf(value.toString()));
										break;
									}
									if (Long.class.isAssignableFrom(param)) {
										method.invoke(obj, Long.valueOf(value.toString()));
										break;
									}
									if (Date.class.isAssignableFrom(param)) {
										// A Date is built from a number of milliseconds.
										method.invoke(obj, new Date(Long.parseLong(value.toString())));
										break;
									}
									if (Boolean.class.isAssignableFrom(param)) {
										method.invoke(obj, new Boolean(value.toString()));
										break;
									}
									if (String.class.isAssignableFrom(param)) {
										// Only String setters turn JSON null into Java null;
										// numeric setters fail to parse "null", and the error is
										// logged.
										method.invoke(obj, JSONObject.NULL.equals(value) ? null : value.toString());
										break;
									}
									// A nested object is built through the parameter type's
									// no-argument constructor and filled recursively before it is
									// set.
									if (JSONObject.class.getName().equals(value.getClass().getName())) {
										Object newObject = param.newInstance();
										deserializeJSON(newObject, (JSONObject)value);
										method.invoke(obj, newObject);
										break;
									}
									// Any other value is passed as is; if the types do not match,
									// invoke throws and the error is logged.
									method.invoke(obj, value);
									break;
								}
							}
						}
					} catch (Exception e) {
						// A failure affects one key only: the loop moves on, so a later key or
						// synonym can still set the field.
						Log.e(JSONUtil.class.getName(), e.getMessage(), e);
					}
				}
			}
		}
	}
}
