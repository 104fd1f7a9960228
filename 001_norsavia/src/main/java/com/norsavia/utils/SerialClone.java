/*
 * Writes the object to a byte array, then reads a new object graph back through
 * GriffinObjectInputStream; I/O or class-lookup failures become an unchecked
 * IllegalArgumentException.
 */
package com.norsavia.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Deep copy by serializing and reading back.
 */
public class SerialClone {

	@SuppressWarnings("unchecked")
	public static <T> T clone(T obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing the stream before toByteArray flushes its buffered bytes into the array.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(obj);
			}
			try (GriffinObjectInputStream in = new GriffinObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException ex) {
			throw new IllegalArgumentException("object cannot be cloned: " + ex.getMessage(), ex);
		}
	}
}
