/*
 * A modal dialog that collects export options: two checkboxes choose which object families to
 * include, and two radio buttons choose between exporting into the existing template or into a new
 * file. Callers invoke showDialog, which blocks until OK or Cancel hides the dialog, then returns
 * the JOptionPane code those buttons stored in dialogresult. After that the caller reads
 * isFamilySelected and isExportIntoExistingTemplate. The dialog is hidden rather than disposed, so
 * the widgets keep their state between showings.
 */
package orys.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Options of the export DAC:
 * <ul>
 *   <li> Add Fixations <li>
 *   <li> Add Sleeve <li>
 *   <li> Export into opened template <li>
 * </ul>
 */
public class RvDACOptionsDialog extends JDialog {

	private final JPanel contentPanel = new JPanel();
	private JCheckBox m_cb_platinesRails;
	private JCheckBox m_cb_Sleeves;

	private JRadioButton m_rb_exportIntoExistingTemplate;
	private JRadioButton m_rb_ExportIntoNewFile;
	/**
	 * Starts as CANCEL_OPTION and is reset on each showing, so closing the window without
	 * pressing a button reports cancel.
	 */
	private int dialogresult=JOptionPane.CANCEL_OPTION;
	private final ButtonGroup buttonGroup = new ButtonGroup();

	/**
	 * Launch the application. (for test)
	 */
	public static void main(String[] args) {
		try {
			RvDACOptionsDialog dialog = new RvDACOptionsDialog(null);
			// Disposing on close lets the standalone test run end once the window is shut.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);			
			dialog.setVisible(true);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Only the two exact, case-sensitive strings "SLEEVE" and "PLATINE ANCRAGE" map to a checkbox;
	 * any other family returns false, and a null argument throws NullPointerException from the
	 * string switch.
	 */
	public boolean isFamilySelected(String family) {
		switch(family) {
			case "SLEEVE" : return m_cb_Sleeves.isSelected();
			case "PLATINE ANCRAGE" : return m_cb_platinesRails.isSelected();
		}
		return false;
	}

	public boolean isExportIntoExistingTemplate() {
		return m_rb_exportIntoExistingTemplate.isSelected();
		
	}


	/**
	 * Create the dialog.
	 */
	public RvDACOptionsDialog(Window parent) {
		// Application modality makes setVisible(true) in showDialog block until applyAndClose or
		// cancelAndClose hides the dialog.
		super(parent, ModalityType.APPLICATION_MODAL);
		setLocationRelativeTo(parent);

		setTitle(RvTranslation.getString("RvElementGCFrame.ttc.optionDialog"));

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// One column with a minimum and preferred width of 270px that may widen, and two rows: row
		// 0 holds the family panel and row 1 the export-mode panel.
		contentPanel.setLayout(new MigLayout("", "[270px:270px,grow]", "[][]"));
		{
			JPanel panel = new JPanel();
			panel.setBorder(new TitledBorder(null, new RvTranslation("RvElementGCFrame.ttc.objectExportSelection").toString(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			contentPanel.add(panel, "cell 0 0,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[][][]"));
			{
				m_cb_platinesRails = new JCheckBox(new RvTranslation("RvElementGCFrame.ttc.exportAnalysisResultPlatinesRails").toString());
				panel.add(m_cb_platinesRails, "cell 0 0");
			}

			m_cb_Sleeves = new JCheckBox(new RvTranslation("RvElementGCFrame.ttc.exportResultSleeves").toString());
			// Row 2 is used, so row 1 of this panel stays empty and leaves a gap between the two
			// checkboxes.
			panel.add(m_cb_Sleeves, "cell 0 2");

		}

		{
			JPanel panel = new JPanel();
			contentPanel.add(panel, "cell 0 1,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[][]"));

			{
				m_rb_exportIntoExistingTemplate = new JRadioButton(new RvTranslation("RvElementGCFrame.ttc.exportModeExistingFile").toString());
				buttonGroup.add(m_rb_exportIntoExistingTemplate);
				panel.add(m_rb_exportIntoExistingTemplate, "cell 0 0");
			}

			{
				m_rb_ExportIntoNewFile = new JRadioButton(new RvTranslation("RvElementGCFrame.ttc.exportModeNewFile").toString());
				buttonGroup.add(m_rb_ExportIntoNewFile);
				panel.add(m_rb_ExportIntoNewFile, "cell 0 1,growx");
			}
			// Existing-template mode is the default; the button group keeps exactly one mode
			// selected, so isExportIntoExistingTemplate returning false means new-file mode.
			m_rb_exportIntoExistingTemplate.setSelected(true);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						applyAndClose();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in the dialog triggers OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cancelAndClose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		// Sizing is computed only after every component has been added.
		pack();
	}

	public int showDialog(Component parent) {

		setLocationRelativeTo(parent);
		// Without this reset, a value left from an earlier OK would be returned again when the
		// window is closed by its title bar.
		dialogresult=JOptionPane.CANCEL_OPTION;
		setVisible(true);

		return dialogresult ;
	}

	public void applyAndClose() {
		dialogresult=JOptionPane.OK_OPTION;
		// Hiding instead of disposing lets the caller still read the selections after showDialog
		// returns.
		setVisible(false);
	}

	public void cancelAndClose() {
		dialogresult=JOptionPane.CANCEL_OPTION;
		setVisible(false);
	}

}
