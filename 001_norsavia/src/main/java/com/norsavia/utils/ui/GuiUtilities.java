package com.norsavia.utils.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class GuiUtilities {

	private GuiUtilities() {
	}

	/**
	 * Centres a window (or any component) on the usable area of the screen, at its current size.
	 */
	public static void placeItAtTheCenterOfTheScreen(Component comp) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		comp.setLocation(screen.x + Math.max(0, (screen.width - comp.getWidth()) / 2),
				screen.y + Math.max(0, (screen.height - comp.getHeight()) / 2));
	}
}
