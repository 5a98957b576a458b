/*
 * Null-tolerant equality: two nulls are equal, and a null against a non-null is not.
 */
package com.bramedex.lampong;

public class ObjectUtils {
	public static boolean equals(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
