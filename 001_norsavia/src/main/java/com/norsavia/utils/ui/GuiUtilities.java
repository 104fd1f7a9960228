/*
 * Centres a component on the screen's usable area, and builds titled GroupLayout panels of label
 * and field rows.
 */
package com.norsavia.utils.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class GuiUtilities {

	/**
	 * Centres a window (or any component) on the usable area of the screen, at its current size.
	 */
	public static void placeItAtTheCenterOfTheScreen(Component comp) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Half the spare space goes on each side, clamped at zero so an oversized window keeps its
		// top-left corner inside the area; e.g. area 1920x1040 at (0,0) and window 800x600 give
		// (560, 220).
		comp.setLocation(screen.x + Math.max(0, (screen.width - comp.getWidth()) / 2),
				screen.y + Math.max(0, (screen.height - comp.getHeight()) / 2));
	}

	/** Two-column label/field panel with a titled border. */
	public static JPanel form(String title, JComponent... pairs)
	{
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(title));
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		GroupLayout.ParallelGroup labels = layout.createParallelGroup();
		GroupLayout.ParallelGroup fields = layout.createParallelGroup();
		GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
		// Pairs are read as label then field, so the array must hold an even number of components.
		for (int i = 0; i < pairs.length; i += 2)
		{
			labels.addComponent(pairs[i]);
			// Preferred size as both minimum and maximum keeps the fields at their natural width.
			fields.addComponent(pairs[i + 1], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
			rows.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(pairs[i])
					.addComponent(pairs[i + 1], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		layout.setHorizontalGroup(layout.createSequentialGroup().addContainerGap().addGroup(labels).addGroup(fields).addContainerGap());
		layout.setVerticalGroup(rows);
		return panel;
	}
}
