package com.norsavia.models.ui;

import javax.swing.JPanel;

/**
 * Base of the model-specific panels shown in the model editor frame.
 */
public abstract class AbstractModelEditor extends JPanel {
	/**
	 * JPanel is Serializable, so a fixed serialVersionUID is declared rather than a computed one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Moves the panel's edits into the model.
	 * @return false when an entry is invalid and nothing should be saved
	 */
	public abstract boolean commitChanges();

	/**
	 * Called after the model's inputs or outputs were changed; does nothing unless overridden.
	 */
	public void modelIOUpdated() {
	}
}
