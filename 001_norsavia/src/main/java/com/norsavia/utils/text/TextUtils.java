package com.norsavia.utils.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TextUtils {

	/** Splits at every separator; empty tokens are kept and nothing is trimmed. */
	public static String[] tokenize(String text, char separator) {
		return tokenize(text, separator, false);
	}

	/** Splits at every separator; with dropEmpty, empty tokens (e.g. after a trailing separator) are left out. */
	public static String[] tokenize(String text, char separator, boolean dropEmpty) {
		List<String> tokens = new ArrayList<>();
		int start = 0;
		while (true) {
			// Empty text yields one empty token unless dropEmpty is set; "a,,b," gives a, "", b,
			// "".
			int end = text.indexOf(separator, start);
			// With no separator left, the rest of the text is the last token.
			String token = end < 0 ? text.substring(start) : text.substring(start, end);
			if (!(dropEmpty && token.isEmpty()))
				tokens.add(token);
			if (end < 0)
				break;
			start = end + 1;
		}
		return tokens.toArray(new String[0]);
	}

	/** Splits into at most max tokens; the last one keeps the rest of the text, separators included. */
	public static String[] tokenize(String text, char separator, int max) {
		List<String> tokens = new ArrayList<>();
		int start = 0;
		int end;
		// With max of 1 or less the loop never runs and the whole text is one token; "a,b,c" with
		// max 2 gives a and "b,c".
		while (tokens.size() < max - 1 && (end = text.indexOf(separator, start)) >= 0) {
			tokens.add(text.substring(start, end));
			start = end + 1;
		}
		tokens.add(text.substring(start));
		return tokens.toArray(new String[0]);
	}

	/** Null-safe equality. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean deepEquals(Object[] a, Object[] b) {
		return Arrays.deepEquals(a, b);
	}

	/** Plain decimal text without exponent, e.g. 3.0, 12.5 or 0.001. */
	public static String FormatDouble(double value) {
		// Locale.US fixes '.' as the decimal point whatever the default locale. At least one and
		// at most ten decimals are shown, so 3 gives 3.0 and 1e-11 gives 0.0.
		DecimalFormat format = new DecimalFormat("0.0#########", DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(value);
	}

	/** Index of the first element equal to text ignoring case, or -1. */
	public static int StringIndexInArrayNoCase(String text, String[] array) {
		for (int i = 0; i < array.length; i++) {
			// Null elements never match, and a null text matches nothing.
			if (array[i] != null && array[i].equalsIgnoreCase(text))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the array with text added, unless it already holds it ignoring case.
	 * @param atStart add at the start instead of the end
	 */
	public static String[] AddStringToArrayCheckIgnoreCase(String[] array, String text, boolean atStart) {
		// When the text is already present the same array instance comes back. Otherwise a new
		// array is built and the input is left as it was.
		if (StringIndexInArrayNoCase(text, array) >= 0)
			return array;
		String[] ret = new String[array.length + 1];
		// With atStart the old entries shift one place, so {"b"} plus "a" gives {"a", "b"}.
		System.arraycopy(array, 0, ret, atStart ? 1 : 0, array.length);
		ret[atStart ? 0 : array.length] = text;
		return ret;
	}

	/** Removes one pair of enclosing double quotes. */
	public static String StripDoubleQuotes(String text) {
		// The length check keeps a lone quote character unchanged. Only the outer pair goes: ""x""
		// becomes "x".
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		return text;
	}

	/** Strips every character that is not a letter, digit or underscore. */
	public static String ToAlphaNumericAndUnderscore(String text) {
		// ASCII only, so accented letters are removed too; "a-b_c 1" gives "ab_c1".
		return text.replaceAll("[^A-Za-z0-9_]", "");
	}
}
