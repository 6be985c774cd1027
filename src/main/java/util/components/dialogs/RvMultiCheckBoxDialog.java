/*
 * Builds a column with one check box per option under an optional message and shows it in an
 * OK/Cancel option pane. It reads the boxes back only when OK is pressed. An instance keeps only
 * the title, modal flag, message and parent, so it can be shown again with other options.
 */
package util.components.dialogs;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Asks the user to tick options: one check box per option.
 */
public class RvMultiCheckBoxDialog
{
	private final String m_sTitle;
	private final boolean m_bModal;
	private final String m_sMessage;
	private final Component m_parent;

	public RvMultiCheckBoxDialog(String title, boolean bModal, String message, Component parent)
	{ m_sTitle = title; m_bModal = bModal; m_sMessage = message; m_parent = parent; }

	/**
	 * @return one answer per option, in order; null when cancelled
	 */
	public Boolean[] show(String[] options, Boolean[] checks)
	{
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		if (m_sMessage != null && !m_sMessage.isBlank())
			panel.add(new JLabel(m_sMessage.trim()));
		final JCheckBox[] boxes = new JCheckBox[options.length];
		for (int i = 0; i < options.length; i++)
		{
			// A missing, null or short initial state leaves a box unticked; with three options and
			// checks {true}, only the first box is ticked.
			boxes[i] = new JCheckBox(options[i], checks != null && i < checks.length && Boolean.TRUE.equals(checks[i]));
			panel.add(boxes[i]);
		}
		// The parent is passed only when the modal flag is set; the option pane blocks the caller
		// in either case.
		final int res = JOptionPane.showConfirmDialog(m_bModal ? m_parent : null, panel, m_sTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the window counts as cancel, since it returns CLOSED_OPTION rather than
		// OK_OPTION.
		if (res != JOptionPane.OK_OPTION)
			return null;
		final Boolean[] answers = new Boolean[options.length];
		for (int i = 0; i < options.length; i++)
			answers[i] = boxes[i].isSelected();
		return answers;
	}
}
