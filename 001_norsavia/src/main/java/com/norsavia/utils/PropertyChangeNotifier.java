/*
 * Keeps listeners for one source object; both fire methods wrap their values in an event with that
 * source and hand it to fire, which calls each listener in registration order.
 */
package com.norsavia.utils;

import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers every fired change to the listeners, also when the old and new values are equal.
 */
public class PropertyChangeNotifier {

	private final Object source;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while being called: fire iterates a
	 * snapshot taken as its loop starts.
	 */
	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

	public PropertyChangeNotifier(Object source) {
		this.source = source;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Null is dropped, so fire never meets one; a listener added twice is called twice and
		// remove takes out one occurrence.
		if (listener != null)
			listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		fire(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
	}

	public void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
		fire(new IndexedPropertyChangeEvent(source, propertyName, oldValue, newValue, index));
	}

	private void fire(PropertyChangeEvent event) {
		for (PropertyChangeListener listener : listeners)
			listener.propertyChange(event);
	}
}
