/*
 * Static null checks shared across the code, where empty or blank values count as null.
 */
package com.zk.common.util;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * 空值校验: null、空白字符串、空集合、空Map与空JSON都视为空
 */
public class Validator {

	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			// Whitespace counts as empty: "  " is null, while " a " is not.
			return obj.toString().trim().length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof JSONObject) {
			return ((JSONObject) obj).length() == 0;
		}
		if (obj instanceof JSONArray) {
			return ((JSONArray) obj).length() == 0;
		}
		// Only object arrays are checked; an empty int[] or any number, including 0, is not null.
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return false;
	}

	public static boolean isNotNull(Object obj) {
		return !isNull(obj);
	}
}
