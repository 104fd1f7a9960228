package com.norsavia.utils.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A panel listing strings from which the user selects several (for use in an option pane).
 */
public class StringSelectionList extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JList<String> list;

	public StringSelectionList(String[] items) {
		super(new BorderLayout());
		list = new JList<>(items);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scrollPane = new JScrollPane(list);
		// The fixed preferred size keeps an option pane at 300 by 400 pixels whatever the number
		// of items.
		scrollPane.setPreferredSize(new Dimension(300, 400));
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * The selected strings, in list order.
	 */
	public String[] getSelectedList() {
		// Empty when nothing is selected. Order follows the list, not the order of clicks.
		return list.getSelectedValuesList().toArray(new String[0]);
	}
}
