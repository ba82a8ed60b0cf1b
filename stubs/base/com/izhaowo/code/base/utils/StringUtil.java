/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {

	public static boolean stringIsEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * null gives null, anything else its String.valueOf.
	 */
	public static String valueOfNull(Object obj) {
		return obj == null ? null : String.valueOf(obj);
	}

	public static byte[] stringToBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String byteToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
