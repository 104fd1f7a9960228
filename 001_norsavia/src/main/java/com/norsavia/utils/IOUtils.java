package com.norsavia.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Array helpers and small Swing input helpers.
 */
public class IOUtils {

	/** The elements of values at the given indices, in index order. */
	public static double[] arraySubset(double[] values, int[] indices) {
		double[] ret = new double[indices.length];
		// Indices may repeat or come in any order, but each must be a valid index into values.
		for (int i = 0; i < indices.length; i++)
			ret[i] = values[indices[i]];
		return ret;
	}

	/** Keeps the first occurrence of each string, in order. */
	public static String[] removeDuplicates(String[] values) {
		// Comparison uses equals, so case matters.
		return new LinkedHashSet<>(Arrays.asList(values)).toArray(new String[0]);
	}

	public static String[] removeFromArray(String[] values, int index) {
		String[] ret = new String[values.length - 1];
		// index must be in 0..length-1. Example: {a, b, c} with index 1 copies a, then c to
		// position 1, giving {a, c}.
		System.arraycopy(values, 0, ret, 0, index);
		System.arraycopy(values, index + 1, ret, index, values.length - index - 1);
		return ret;
	}

	public static double[] removeFromArray(double[] values, int index) {
		double[] ret = new double[values.length - 1];
		System.arraycopy(values, 0, ret, 0, index);
		System.arraycopy(values, index + 1, ret, index, values.length - index - 1);
		return ret;
	}

	/** The strings of values that are not in toRemove, in order. */
	public static String[] removeFromArray(String[] values, String[] toRemove) {
		List<String> ret = new ArrayList<>(Arrays.asList(values));
		// removeAll drops every occurrence of each string in toRemove.
		ret.removeAll(Arrays.asList(toRemove));
		return ret.toArray(new String[0]);
	}

	public static int[] convertArrayToPrimitive(Integer[] values) {
		int[] ret = new int[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = values[i];
		return ret;
	}

	public static boolean arraysIdentical(int[] a, int[] b) {
		// Two null arrays count as identical.
		return Arrays.equals(a, b);
	}

	/** Calls the listener on every edit of the field's text. */
	public static void addChangeListener(JTextField field, ChangeListener listener) {
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// setText replaces the text with a remove and then an insert, so a single setText
				// can call the listener twice.
				listener.stateChanged(new ChangeEvent(field));
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				listener.stateChanged(new ChangeEvent(field));
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				listener.stateChanged(new ChangeEvent(field));
			}
		});
	}

	/** True when text is an integer; otherwise shows an error naming the field and returns false. */
	public static boolean checkInteger(Component parent, String text, String fieldName) {
		try {
			// Surrounding spaces and values outside the int range fail; a leading plus sign is
			// accepted.
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(parent, fieldName + " must be an integer: " + text, "Invalid Value",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
