package com.norsavia.models.customcoded;

import com.norsavia.models.AbstractModel;
import com.norsavia.models.ui.AbstractModelEditor;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

/**
 * The "Custom Model" type: only the inputs and outputs are configured; it carries no computation
 * of its own.
 */
public class CustomCodedModel extends AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public CustomCodedModel() {
		super();
	}

	/**
	 * Consulting this model always throws UnsupportedOperationException.
	 */
	@Override
	public double[] consult(double[] inputVector, Logger logger) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * An empty editor: the model has no settings beyond the inputs and outputs, which the model
	 * editor frame edits itself.
	 */
	@Override
	public AbstractModelEditor getModelEditor() {
		// commitChanges always returns true: there is nothing here that could fail to parse or
		// apply, so committing this editor never fails.
		return new AbstractModelEditor() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean commitChanges() {
				return true;
			}
		};
	}
}
