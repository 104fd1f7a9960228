package com.norsavia.common;

import java.io.File;

/**
 * Folders and file names of the platform. The root is the system property platform.home
 * (default: a folder "platform" in the user's home); every folder returned is created when missing.
 */
public class PlatformSettings {

	private static final String MODEL_EXTENSION = ".gmdl";
	private static final String GENETIC_TRAINER_EXTENSION = ".gtr";

	/**
	 * Every folder getter runs through folder(), so the directory exists (if mkdirs succeeded)
	 * before the caller uses it.
	 */
	public static File GetModelDirectory() {
		return folder(new File(home(), "models"));
	}

	public static File GetModelFileFromName(String name) {
		return new File(GetModelDirectory(), name + MODEL_EXTENSION);
	}

	public static String GetModelNameFromFile(File file) {
		return stripExtension(file, MODEL_EXTENSION);
	}

	/** Only regular files ending in .gmdl, so _tmp, _old and .og copies are left out. */
	public static File[] GetModelFiles() {
		return GetModelDirectory().listFiles(f -> f.isFile() && f.getName().endsWith(MODEL_EXTENSION));
	}

	public static String[] GetModelNames() {
		File[] files = GetModelFiles();
		// listFiles returns null when the folder cannot be read; that case gives an empty array
		// instead of an exception.
		String[] names = new String[files == null ? 0 : files.length];
		for (int i = 0; i < names.length; i++)
			names[i] = GetModelNameFromFile(files[i]);
		// The listing order depends on the file system, so the names are sorted here, ignoring
		// case, to keep the list stable.
		java.util.Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** One folder per compound model; the cluster generator empties it, so it is never shared. */
	public static File GetModelClusterDirectory(String modelName) {
		return folder(new File(new File(home(), "clusters"), modelName));
	}

	public static File GetCfgDirectory() {
		return folder(new File(home(), "cfg"));
	}

	public static File GetDataDirectory() {
		return folder(new File(home(), "data"));
	}

	public static File GetDocsDirectory() {
		return folder(new File(home(), "docs"));
	}

	public static File GetLibDirectory() {
		return folder(new File(home(), "lib"));
	}

	public static File GetLogDirectory() {
		return folder(new File(home(), "logs"));
	}

	/** Holds the trainer files (name + GENETIC_TRAINER_EXTENSION) and their results folders. */
	private static File GetGeneticTrainerDirectory() {
		return folder(new File(home(), "genetictrainers"));
	}

	/** The results folder of a trainer is the name without extension beside this file. */
	public static File GetGeneticTrainerFileFromName(String name) {
		return new File(GetGeneticTrainerDirectory(), name + GENETIC_TRAINER_EXTENSION);
	}

	public static String getGeneticTrainerNameFromFile(File file) {
		return stripExtension(file, GENETIC_TRAINER_EXTENSION);
	}

	private static File home() {
		// The property is read again on every call, so changing platform.home at run time moves
		// every folder returned after that.
		return folder(new File(System.getProperty("platform.home", new File(System.getProperty("user.home"), "platform").getPath())));
	}

	private static String stripExtension(File file, String extension) {
		String name = file.getName();
		// Example: "pump.gmdl" gives "pump". A name without the extension is returned whole.
		return name.endsWith(extension) ? name.substring(0, name.length() - extension.length()) : name;
	}

	private static File folder(File dir) {
		// The result of mkdirs is not checked, and the File is returned either way.
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir;
	}
}
