package com.renrelin.frame.utils;

/**
 * Parses numbers from text and returns zero instead of throwing.
 */
public class StringUtil {

	/**
	 * 转换为int, 不合法时为0
	 */
	public static int toInt(String str) {
		try {
			// " 12 " gives 12. Null, "1.5" and "3000000000" all fall into the catch and give 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 转换为float, 不合法时为0
	 */
	public static float toFloat(String str) {
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return 0f;
		}
	}
}
