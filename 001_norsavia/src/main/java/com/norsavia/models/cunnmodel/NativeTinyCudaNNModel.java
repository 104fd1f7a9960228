/*
 * Owns one native network through an opaque long handle and forwards creation, deserialization,
 * training, weight export, consult and destruction to static native methods. Each public call
 * checks the handle first. close destroys the native model and zeroes the handle, so a closed
 * object throws instead of passing a stale handle. Native memory is freed only through close.
 */
package com.norsavia.models.cunnmodel;

import com.norsavia.common.PlatformSettings;

import java.io.Closeable;
import java.io.File;

import org.json.JSONObject;

public class NativeTinyCudaNNModel implements Closeable {

	private long nativeModelHandle; // Zero when no native model exists or it has been closed
	
	// NOTE: This class is not serializable; the owning model keeps the network weights.

	static {
		// Tries the library search path first, then the platform lib directory with the
		// OS-specific file name; if that file is absent, the original link error is rethrown.
		try {
			System.loadLibrary("GriffinCudaNN");
		} catch (UnsatisfiedLinkError ex) {
			File libFile = new File(PlatformSettings.GetLibDirectory(), System.mapLibraryName("GriffinCudaNN"));
			if (!libFile.exists()) {
				throw ex;
			}
			System.load(libFile.getAbsolutePath());
		}
	}

	/**
	 * Used only by deserialize, which sets the handle itself.
	 */
	private NativeTinyCudaNNModel() {
		
	}

	/**
	 * A zero handle from createModel is treated as failure.
	 */
	public NativeTinyCudaNNModel(int numInputs, int numOutputs, String cfgJson) throws Exception {
		nativeModelHandle = createModel(numInputs, numOutputs, cfgJson);
		if (nativeModelHandle == 0) {
			throw new Exception("Failed to create native CuNN model.");
		}
	}

	public static NativeTinyCudaNNModel deserialize(String cfgJson, String weightsJson) throws Exception {				
		JSONObject weights = new JSONObject(weightsJson);
		JSONObject config = weights.optJSONObject("config");
		// An embedded config takes precedence; an absent or empty one is filled from cfgJson.
		if (config == null || config.length() == 0) {
			// If "config" is not in weights, we need cfgJson.
			weights.put("config", new JSONObject(cfgJson));
		}
		NativeTinyCudaNNModel retval = new NativeTinyCudaNNModel();
		retval.nativeModelHandle = deserializeModel(weights.toString());
		if (retval.nativeModelHandle == 0) {
			throw new Exception("Failed to deserialize native CuNN model.");
		}
		return retval;
	}

	/**
	 * CuNNModel.train passes the pattern count as batchSize.
	 */
	public void initalizeTraining(float[] inputs, float[] outputs, int batchSize) throws Exception {
		checkHandle();
		initalizeTraining(nativeModelHandle, inputs, outputs, batchSize);
	}

	public float trainingSteps(int numSteps) throws Exception {
		checkHandle();
		return trainingSteps(nativeModelHandle, numSteps);
	}

	public void completeTraining() throws Exception {
		checkHandle();
		completeTraining(nativeModelHandle);
	}

	public String modelWeights() throws Exception {
		checkHandle();
		return modelWeights(nativeModelHandle);
	}
	
	public float[] consultModel(float[] input) throws Exception {
		checkHandle();
		return consultModel(nativeModelHandle, input);
	}

	@Override
	public void close() {
		if (nativeModelHandle != 0) {
			destroyModel(nativeModelHandle);
			nativeModelHandle = 0;
		}
	}

	private void checkHandle() throws Exception {
		if (nativeModelHandle == 0) {
			throw new Exception("Native CuNN model handle is invalid or has been closed.");
		}
	}

	private static native long deserializeModel(String weightsJson) throws Exception;
	
	private static native long createModel(int numInputs, int numOutputs, String cfgJson) throws Exception;

	private static native void initalizeTraining(long handle, float[] inputs, float[] outputs, int batchSize) throws Exception;

	private static native float trainingSteps(long handle, int numSteps) throws Exception;

	private static native void completeTraining(long handle) throws Exception;

	private static native String modelWeights(long handle) throws Exception;

	private static native void destroyModel(long handle);

	private static native float[] consultModel(long handle, float[] input) throws Exception;
}
