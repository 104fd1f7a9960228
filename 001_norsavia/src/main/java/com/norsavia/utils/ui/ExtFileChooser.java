package com.norsavia.utils.ui;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser that shows files of one extension. By default it opens in the folder last chosen
 * (kept in the user preferences); a file saved without the extension gets it added.
 */
public class ExtFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;
	/**
	 * Stored in the preference node of this package, so every chooser in it shares the last
	 * folder.
	 */
	private static final String LAST_DIR_KEY = "lastDirectory";

	private final String ext;
	private boolean usePreferencesDir = true;

	public ExtFileChooser(String ext, String description) {
		this.ext = ext;
		setFileFilter(new FileNameExtensionFilter(description + " (*." + ext + ")", ext));
		// Read at construction, before setUsePreferencesDir can be called, so a caller wanting
		// another folder sets it afterwards. A remembered folder that no longer exists is ignored.
		String lastDir = prefs().get(LAST_DIR_KEY, null);
		if (lastDir != null && new File(lastDir).isDirectory()) {
			setCurrentDirectory(new File(lastDir));
		}
	}

	/**
	 * With false, the folder set by the caller is kept and the chosen folder is not remembered.
	 */
	public void setUsePreferencesDir(boolean usePreferencesDir) {
		this.usePreferencesDir = usePreferencesDir;
	}

	@Override
	public void approveSelection() {
		File file = getSelectedFile();
		// Only save dialogs get the extension, and the check ignores case: for ext "csv",
		// "data.CSV" stays and "data" becomes "data.csv".
		if (file != null && getDialogType() == SAVE_DIALOG
				&& !file.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
			setSelectedFile(new File(file.getPath() + "." + ext));
		}
		// Remembers the folder of the final name, after any extension was added.
		if (usePreferencesDir && getSelectedFile() != null && getSelectedFile().getParentFile() != null) {
			prefs().put(LAST_DIR_KEY, getSelectedFile().getParentFile().getAbsolutePath());
		}
		super.approveSelection();
	}

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(ExtFileChooser.class);
	}
}
