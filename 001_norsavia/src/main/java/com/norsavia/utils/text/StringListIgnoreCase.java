package com.norsavia.utils.text;

import java.util.ArrayList;

/**
 * A list of strings whose contains and indexOf ignore case.
 */
public class StringListIgnoreCase extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < size(); i++) {
			// A null element matches only a null argument. A non-null argument that is not a
			// String throws ClassCastException.
			if (get(i) == null ? o == null : get(i).equalsIgnoreCase((String) o))
				return i;
		}
		return -1;
	}
}
