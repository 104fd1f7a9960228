package com.norsavia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Object stream used to read saved models, trainer configurations and results.
 */
public class GriffinObjectInputStream extends ObjectInputStream {

	public GriffinObjectInputStream(InputStream in) throws IOException {
		// The superclass constructor reads the stream header, so empty input throws here.
		super(in);
	}
}
