/*
 * Computes the Pearson correlation of each input column with each output column of a CSV file and
 * shows it as a table, with inputs as rows and outputs as columns. The constructor shows a message
 * card and starts a background thread at once. run streams rows into a PearsonCorrelation
 * accumulator, keeps either the result or the error text, and hands off to calcComplete on the
 * event thread, which reports the error or installs the table model and switches to the table
 * card.
 */
package com.norsavia.models.ui;

import com.norsavia.utils.PearsonCorrelation;
import com.norsavia.utils.file.CsvFileReader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Frame showing the Pearson correlation of each input with each output.
 */
public class CorrelationTableFrame extends JFrame implements Runnable {
	private String dataFileName;
	private String[] inputNames;
	private String[] outputNames;
	
	private double[][] correlations;
	
	/**
	 * The thread starts only after initComponents, so the labels and table exist before
	 * calcComplete touches them.
	 */
	public CorrelationTableFrame(String[] inputs, String[] outputs, String dataFile) {
		dataFileName = dataFile;
		inputNames = inputs;
		outputNames = outputs;
		
		initComponents();
		
		((CardLayout)getContentPane().getLayout()).show(getContentPane(),"Message");
		
		calcThread = new Thread(this);
		calcThread.start();
	}
	
	private void initComponents() {//GEN-BEGIN:initComponents
		jPanel1 = new JPanel();
		messageLabel = new JLabel();
		jScrollPane1 = new JScrollPane();
		jTable = new JTable();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationByPlatform(true);
		getContentPane().setLayout(new CardLayout());

		jPanel1.setLayout(new BorderLayout());

		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		ResourceBundle bundle = ResourceBundle.getBundle("com/norsavia/models/ui/messages");
		messageLabel.setText(bundle.getString("calculatingcorrelation"));
		jPanel1.add(messageLabel, BorderLayout.CENTER);

		getContentPane().add(jPanel1, "Message");

		jTable.setModel(new javax.swing.table.DefaultTableModel(
			new Object[][] {

			},
			new String [] {

			}
		));
		jScrollPane1.setViewportView(jTable);

		getContentPane().add(jScrollPane1, "Table");

		pack();
	}//GEN-END:initComponents
	/**
	 * Written by the worker and read on the event thread only after invokeLater hands off.
	 */
	String errorMessage = null;
	
	Thread calcThread;
	@Override
	public void run() {
		PearsonCorrelation corr = new PearsonCorrelation(inputNames.length,outputNames.length);
		
		try {
			errorMessage = null;
			
			// Inputs come before outputs, so each row read splits at inputNames.length: with 2
			// inputs and 1 output, [a,b,c] gives x [a,b] and y [c].
			String[] columns = new String[inputNames.length+outputNames.length];
			System.arraycopy(inputNames, 0, columns, 0, inputNames.length);
			System.arraycopy(outputNames, 0, columns, inputNames.length, outputNames.length);
			
			// try-with-resources closes the reader even when reading throws.
			try(CsvFileReader reader = new CsvFileReader(dataFileName,columns)) {
				double[] xVals = new double[inputNames.length];
				double[] yVals = new double[outputNames.length];
				
				double[] values;
				// readData returns null at end of file, which ends the loop.
				while( (values=reader.readData()) != null ) {
					// distribute into x and y values
					System.arraycopy(values, 0, xVals, 0, xVals.length);
					System.arraycopy(values, xVals.length, yVals, 0, yVals.length);
					
					corr.addData(xVals, yVals);
				}
			}
			
			// Indexed [input][output], as getValueAt reads it.
			correlations = corr.calculate();
		} catch(Exception ex) {
			errorMessage = ex.getMessage();
			ex.printStackTrace(System.err);
		}
		
		// Scheduled after success or failure; errorMessage tells calcComplete which case it is.
		SwingUtilities.invokeLater(() -> calcComplete());
	}
	
	private void calcComplete() {
		// On error the message card stays with the error text, and the table is never shown.
		if( errorMessage!=null ) {
			messageLabel.setText(LocaleData.getMessage("errorcalculatingcorrelation"));
			JTextArea errTA = new JTextArea(errorMessage,20,50);
			errTA.setEditable(false);
			JOptionPane.showMessageDialog(this,new JScrollPane(errTA),
				LocaleData.getMessage("error"),JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		CorrelationTableModel model =
			new CorrelationTableModel();
		jTable.setModel(model);
		
		((CardLayout)getContentPane().getLayout()).show(getContentPane(),"Table");
	}
	
	/**
	 * Column 0 holds the input name and column j holds the correlation with output j-1; the Double
	 * column class lets JTable render the values as numbers.
	 */
	class CorrelationTableModel extends AbstractTableModel {
		public CorrelationTableModel() {
		}
		
		@Override
		public int getRowCount() {
			return inputNames.length;
		}

		@Override
		public int getColumnCount() {
			return 1+outputNames.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if( columnIndex==0 ) {
				return inputNames[rowIndex];
			} else {
				return correlations[rowIndex][columnIndex-1];
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if( columnIndex==0 ) {
				return String.class;
			} else {
				return Double.class;
			}
		}
		
		@Override
		public String getColumnName(int column) {
			if( column==0 ) {
				// The input-name column has an empty header.
				return "";
			} else {
				return outputNames[column-1];
			}
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTable jTable;
	private JLabel messageLabel;
	// End of variables declaration//GEN-END:variables
	
}
