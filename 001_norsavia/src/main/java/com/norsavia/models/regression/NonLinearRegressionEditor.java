/*
 * Swing panel for a NonLinearRegression that lets the user pick the training CSV, review and edit
 * each output's function type, and start a solve. The table model reads the regression's
 * RegressionInfo array and shows new values once it is told its data changed. Solve commits the
 * file path and loads the CSV on the event thread. It then hands this panel to the model as
 * completion listener. When the background run ends, actionPerformed reports success or the stored
 * exception and restores the buttons. The model's currentlyTraining flag keeps a second run from
 * starting while one is active.
 */
package com.norsavia.models.regression;

import com.norsavia.models.ui.AbstractModelEditor;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class NonLinearRegressionEditor extends AbstractModelEditor implements ActionListener
{
	/**
	 * The model being edited; its package-level training fields are read directly.
	 */
	NonLinearRegression regression;
	/**
	 * Backs the table; it holds the array returned by getOutputRegressionInfo when the panel is
	 * built.
	 */
	RegressionInfoTableModel tableModel;
	
	/**
	 * Creates new form NonLinearRegressionEditor
	 */
	public NonLinearRegressionEditor(NonLinearRegression regression) 
	{
		this.regression = regression;
		
		initComponents();
		
		// The indeterminate bar is shown only while a solve is running.
		progressBar.setVisible(false);
		
		// A stored path is shown; with none the field keeps its empty text.
		if(regression.getDataFile() != null)
			trainingFileTF.setText(regression.getDataFile());
		
		// Replaces the empty placeholder model set up in initComponents.
		tableModel = new RegressionInfoTableModel(regression.getOutputRegressionInfo());
		table.setModel(tableModel);
		
		// On double-click, edit the item
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only double-clicks open the editor; getSelectedRow returns -1 when nothing is
				// selected, which is ignored.
				if(e.getClickCount() == 2) {
					JTable target = (JTable)e.getSource();
					int row = target.getSelectedRow();
					if(row < 0)
						return;
					editRegression(row);
				}
			}
		});
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Builds the form: a file field with Browse, a Solve button with the progress bar beside
		// it, and a bordered table of outputs with an Edit button below it.
		jPanel1 = new javax.swing.JPanel();
		browseButton = new javax.swing.JButton();
		trainingFileTF = new javax.swing.JTextField();
		jLabel7 = new javax.swing.JLabel();
		startButton = new javax.swing.JButton();
		progressBar = new javax.swing.JProgressBar();
		jPanel2 = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		table = new javax.swing.JTable();
		jPanel3 = new javax.swing.JPanel();
		editFunctionTypeB = new javax.swing.JButton();

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 100, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGap(0, 100, Short.MAX_VALUE)
		);

		browseButton.setText("Browse");
		browseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				browseButtonActionPerformed(evt);
			}
		});

		jLabel7.setText("Data File :");

		startButton.setText("Solve");
		startButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				startButtonActionPerformed(evt);
			}
		});

		// Indeterminate, so it animates without any progress value from the training thread.
		progressBar.setIndeterminate(true);

		jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Output Regression Function Type"));
		jPanel2.setLayout(new java.awt.BorderLayout());

		// Empty placeholder; the constructor swaps in RegressionInfoTableModel right after this
		// method returns.
		table.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {

			},
			new String [] {

			}
		));
		jScrollPane1.setViewportView(table);

		jPanel2.add(jScrollPane1, java.awt.BorderLayout.CENTER);

		jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		editFunctionTypeB.setText("Edit");
		editFunctionTypeB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				editFunctionTypeBActionPerformed(evt);
			}
		});
		jPanel3.add(editFunctionTypeB);

		jPanel2.add(jPanel3, java.awt.BorderLayout.SOUTH);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the label and Solve button share a column left of the file row and
		// progress bar, and the table panel spans the full width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
						.addComponent(startButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jLabel7))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
						.addGroup(layout.createSequentialGroup()
							.addComponent(trainingFileTF, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(browseButton))
						.addComponent(progressBar, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE))
					.addContainerGap())
				.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		// Vertically, the table panel takes the extra height, with the file row and then the Solve
		// row below it.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(trainingFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel7)
						.addComponent(browseButton))
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(startButton)
						.addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
	}// </editor-fold>//GEN-END:initComponents

	private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
		// Opens a CSV chooser; cancelling leaves the field as it was.
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");
		if(chooser.showOpenDialog(this) == ExtFileChooser.CANCEL_OPTION)
			return;
		trainingFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}//GEN-LAST:event_browseButtonActionPerformed

	private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startButtonActionPerformed
		// Clicks while a run is active are ignored.
		if(regression.currentlyTraining)
			return;
		if(!commitChanges())
			return;
		
		try
		{
			// A CSV load error throws here before any thread starts, so the busy UI state below is
			// set only when solve returns normally.
			regression.solve(new File(trainingFileTF.getText()), this);
			progressBar.setVisible(true);
			startButton.setEnabled(false);
			// The model is marked valid as soon as the run starts; actionPerformed marks it
			// invalid again if training fails.
			regression.setModelValid(true);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(this, "Error solving: " + ex.getMessage(), "Error in regression", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace(System.err);
		}
	}//GEN-LAST:event_startButtonActionPerformed

	private void editFunctionTypeBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editFunctionTypeBActionPerformed
		// Same action as a double-click on a row; nothing happens without a selection.
		int row = table.getSelectedRow();
		if(row < 0)
			return;
		editRegression(row);
	}//GEN-LAST:event_editFunctionTypeBActionPerformed

	private void editRegression(int row) {
		RegressionInfo info = regression.getOutputRegressionInfo(row);
		// The dialog's owner is this panel's window, cast to Frame.
		Frame parent = (Frame) SwingUtilities.getWindowAncestor(this);
		RegressionInfoEditorDialog dialog = new RegressionInfoEditorDialog(parent, info);
		GuiUtilities.placeItAtTheCenterOfTheScreen(dialog);
		dialog.setVisible(true);
		// Refreshes after setVisible returns so the Function Type column shows any change made to
		// info.
		tableModel.fireTableDataChanged();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton browseButton;
	private javax.swing.JButton editFunctionTypeB;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JProgressBar progressBar;
	private javax.swing.JButton startButton;
	private javax.swing.JTable table;
	private javax.swing.JTextField trainingFileTF;
	// End of variables declaration//GEN-END:variables

	@Override
	public void actionPerformed(ActionEvent e) {
		// Called on the event thread when the model's run ends; the stored exception decides
		// between an error message and a success message.
		if( regression.trainingException != null )
		{
			JOptionPane.showMessageDialog(this, "Error in regression: " +
					regression.trainingException.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
					regression.trainingException.printStackTrace(System.err);
			regression.setModelValid(false);
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Regression completed", "Success", JOptionPane.INFORMATION_MESSAGE);
		}
		// Queued after the message dialog returns, so Solve is re-enabled and the bar hidden only
		// once the user has dismissed the message.
		SwingUtilities.invokeLater(() -> {
			startButton.setText("Solve");
			progressBar.setVisible(false);
			startButton.setEnabled(true);
		});
	}

	@Override
	public boolean commitChanges() {
		// Stores the trimmed path in the model and always returns true, so the Solve handler never
		// stops at this step.
		regression.setDataFile(trainingFileTF.getText().trim());
		return true;
	}

	/**
	 * One row per output with two columns: the output name taken from the regression, and the text
	 * of its RegressionInfo.
	 */
	class RegressionInfoTableModel extends AbstractTableModel {
		RegressionInfo[] infos;
		
		public RegressionInfoTableModel(RegressionInfo[] infos) {
			this.infos = infos;
		}

		@Override
		public int getRowCount() {
			return infos.length;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch(columnIndex) {
			case 0:
				return regression.getOutputNames(rowIndex);
			default:
				// Any column other than 0 shows the settings label, for example "Polynomial
				// (Degree = 2)" for a default polynomial.
				return infos[rowIndex].toString();
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		
		@Override
		public String getColumnName(int column) {
			// Column 0 is titled Output; every other index is titled Function Type.
			if(column == 0)
				return "Output";
			else
				return "Function Type";
		}
	}
}
