/*
 * Encodes to one unbroken line with NO_WRAP; decodes with DEFAULT, which also accepts line breaks.
 */
package org.cocos2dx.cpp.util;

/** Base64, handed on to android.util.Base64. */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}
}
