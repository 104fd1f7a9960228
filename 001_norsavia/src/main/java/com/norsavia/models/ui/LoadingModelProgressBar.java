package com.norsavia.models.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Small undecorated window with a message and an indeterminate progress bar, shown while a model
 * is loaded or saved. The caller disposes it when the work is done.
 */
public class LoadingModelProgressBar extends JDialog {

    public LoadingModelProgressBar(Frame parent, boolean modal, String message) {
        // When modal, setVisible(true) blocks the calling thread until dispose, so the work itself
        // must run on another thread.
        super(parent, modal);
        // With no title bar and close requests ignored, only the caller's dispose removes the
        // window.
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        JProgressBar progressBar = new JProgressBar();
        // Indeterminate because no progress amount is ever reported.
        progressBar.setIndeterminate(true);
        panel.add(progressBar, BorderLayout.CENTER);
        getContentPane().add(panel);
        pack();
    }
}
