/*
 * A modal dialog that edits a RegressionInfo. It loads the fields from the info, enables only the
 * fields that apply to the chosen function and the normalization checkboxes, and writes everything
 * back on OK. OK closes the dialog only if every number parses. A parse error shows a message and
 * keeps the dialog open. Cancel or the close box dispose it without writing anything.
 */
package com.norsavia.models.regression;

import com.norsavia.models.regression.RegressionInfo.FunctionType;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that edits one output's RegressionInfo in place: the function (kernel) type, its
 * gamma or polynomial degree, and the input/output normalization. Cancel leaves it unchanged.
 */
@SuppressWarnings("serial")
public class RegressionInfoEditorDialog extends JDialog
{
	RegressionInfo info;

	JComboBox<FunctionType> functionTypeCB = new JComboBox<>(FunctionType.values());
	JTextField gammaTF = new JTextField(8);
	JTextField degreeTF = new JTextField(8);
	JCheckBox normInputsCB = new JCheckBox("Normalize inputs");
	JTextField inputMinTF = new JTextField(8);
	JTextField inputMaxTF = new JTextField(8);
	JCheckBox normOutputCB = new JCheckBox("Normalize output");
	JTextField outputMinTF = new JTextField(8);
	JTextField outputMaxTF = new JTextField(8);

	public RegressionInfoEditorDialog(Frame parent, RegressionInfo info)
	{
		super(parent, "Regression Function", true);
		this.info = info;
		initComponents();
		// The fields are filled after initComponents, because the components and listeners must
		// exist first. updateFields runs last so the enabled state matches the loaded values.
		functionTypeCB.setSelectedItem(info.getFunctionType());
		gammaTF.setText("" + info.getGamma());
		degreeTF.setText("" + info.getPolynomialDegree());
		normInputsCB.setSelected(info.isNormalizeInputs());
		inputMinTF.setText("" + info.getNormalizedInputMin());
		inputMaxTF.setText("" + info.getNormalizedInputMax());
		normOutputCB.setSelected(info.isNormalizeOutput());
		outputMinTF.setText("" + info.getNormalizedOutputMin());
		outputMaxTF.setText("" + info.getNormalizedOutputMax());
		updateFields();
		pack();
	}

	private void initComponents()
	{
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		functionTypeCB.addActionListener(e -> updateFields());
		normInputsCB.addActionListener(e -> updateFields());
		normOutputCB.addActionListener(e -> updateFields());

		// Label and field pairs for GuiUtilities.form. An empty JLabel fills the second slot next
		// to each checkbox.
		JComponent[] pairs = {
				new JLabel("Function type :"), functionTypeCB,
				new JLabel("Gamma :"), gammaTF,
				new JLabel("Polynomial degree :"), degreeTF,
				normInputsCB, new JLabel(),
				new JLabel("Normalized input min :"), inputMinTF,
				new JLabel("Normalized input max :"), inputMaxTF,
				normOutputCB, new JLabel(),
				new JLabel("Normalized output min :"), outputMinTF,
				new JLabel("Normalized output max :"), outputMaxTF };
		JPanel form = GuiUtilities.form(null, pairs);
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JButton okButton = new JButton("OK");
		// Disposes only after a successful apply. A parse failure leaves the dialog open for
		// correction.
		okButton.addActionListener(e -> {
			if (applyChanges())
				dispose();
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(okButton);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** Gamma applies to the Gaussian and (inverse) multiquadric kernels, the degree to the polynomial one. */
	private void updateFields()
	{
		FunctionType type = (FunctionType) functionTypeCB.getSelectedItem();
		gammaTF.setEnabled(type == FunctionType.GAUSSIAN || type == FunctionType.MULTIQUADRIC || type == FunctionType.INVERSE_MULTIQUADRIC);
		degreeTF.setEnabled(type == FunctionType.POLYNOMIAL);
		// The min and max fields for inputs and outputs are enabled only while their normalize
		// checkbox is selected.
		inputMinTF.setEnabled(normInputsCB.isSelected());
		inputMaxTF.setEnabled(normInputsCB.isSelected());
		outputMinTF.setEnabled(normOutputCB.isSelected());
		outputMaxTF.setEnabled(normOutputCB.isSelected());
	}

	/**
	 * Writes the fields into the RegressionInfo; all numbers are parsed first, so an invalid field
	 * leaves it unchanged.
	 */
	boolean applyChanges()
	{
		try
		{
			// Disabled fields are parsed too, so each must hold a number. The degree must parse as
			// an integer, so text such as "2.0" is rejected.
			double gamma = Double.parseDouble(gammaTF.getText().trim());
			int degree = Integer.parseInt(degreeTF.getText().trim());
			double inMin = Double.parseDouble(inputMinTF.getText().trim());
			double inMax = Double.parseDouble(inputMaxTF.getText().trim());
			double outMin = Double.parseDouble(outputMinTF.getText().trim());
			double outMax = Double.parseDouble(outputMaxTF.getText().trim());
			// The function type and both checkboxes are written even when their related fields are
			// disabled, along with every number parsed above.
			info.setFunctionType((FunctionType) functionTypeCB.getSelectedItem());
			info.setGamma(gamma);
			info.setPolynomialDegree(degree);
			info.setNormalizeInputs(normInputsCB.isSelected());
			info.setNormalizedInputMin(inMin);
			info.setNormalizedInputMax(inMax);
			info.setNormalizeOutput(normOutputCB.isSelected());
			info.setNormalizedOutputMin(outMin);
			info.setNormalizedOutputMax(outMax);
			return true;
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(this, "Invalid number: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
