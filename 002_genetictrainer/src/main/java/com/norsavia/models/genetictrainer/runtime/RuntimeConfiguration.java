/*
 * Records which hidden/output activation-function pairings are enabled, keyed as two activation
 * characters joined by a colon, plus when it was loaded. save writes the object with Java
 * serialization; load reads it back through a stream limited to the expected classes.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;

public class RuntimeConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	public final static String FILE_NAME = "runtime.cfg";
	
	long loadTime;
	HashMap<String,Boolean> activationComboEnabled = new HashMap<String,Boolean>();
	
	public void setActivationComboEnabled(int hidden, int output, boolean enable) {
		// hidden and output index NeuralNetModel.ACTIVATION_FUNCTION_CHARS, so an out-of-range
		// value throws ArrayIndexOutOfBoundsException.
		String combo = NeuralNetModel.ACTIVATION_FUNCTION_CHARS[hidden] + ":" + NeuralNetModel.ACTIVATION_FUNCTION_CHARS[output];
		activationComboEnabled.put(combo, enable);
	}
	
	public boolean isActivationComboEnabled(int hidden, int output) {
		String combo = NeuralNetModel.ACTIVATION_FUNCTION_CHARS[hidden] + ":" + NeuralNetModel.ACTIVATION_FUNCTION_CHARS[output];
		if (activationComboEnabled.containsKey(combo)) {
			return activationComboEnabled.get(combo).booleanValue();
		} else {
			// A pairing that was never set counts as enabled.
			return true;
		}
	}
	
	public synchronized void save(File saveFile) throws Exception {
		try(FileOutputStream outStream = new FileOutputStream(saveFile);
			ObjectOutputStream objOut = new ObjectOutputStream(outStream)){
			objOut.writeObject(this);
		}
	
		// Read, write and execute go to every user, not just the owner; the boolean results are
		// not checked.
		saveFile.setReadable(true, false);
	    saveFile.setWritable(true, false);
	    saveFile.setExecutable(true, false);
	}
	
	public static RuntimeConfiguration load(File file) {
		try {
			FileInputStream inStream = new FileInputStream(file);
			try (ObjectInputStream objIn = new ObjectInputStream(inStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only this class, HashMap and Boolean may be resolved; any other class in the
					// stream stops the read with InvalidClassException.
					if (!name.equals(RuntimeConfiguration.class.getName())
							&& !name.equals(HashMap.class.getName())
							&& !name.equals(Boolean.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in runtime configuration");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in runtime configuration");
				}
			}) {
				RuntimeConfiguration result = (RuntimeConfiguration) objIn.readObject();
				// loadTime is stamped only here, so a fallback instance keeps 0.
				result.loadTime = System.currentTimeMillis();
				return result;
			}
		} catch (Exception ex) {
			// Missing, unreadable or rejected files all yield an empty map, which treats every
			// pairing as enabled.
			return new RuntimeConfiguration();
		}
	}
}
