/*
 * Stacks a label and a slider for each title in a one-column grid and shows them in an OK/Cancel
 * option pane. On OK it reads back each slider's value. The start, minimum and maximum arrays are
 * read by index up to the length of titles, and each entry is unboxed, so they must be at least
 * that long and hold no null values.
 */
package util.components.dialogs;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Asks the user for values with sliders: one per title, within its bounds.
 */
public class RvMultiSliderDialog
{
	private final String m_sTitle;
	private final boolean m_bModal;
	private final String m_sMessage;
	private final Component m_parent;

	public RvMultiSliderDialog(String title, boolean bModal, String message, Component parent)
	{ m_sTitle = title; m_bModal = bModal; m_sMessage = message; m_parent = parent; }

	/**
	 * @return the chosen values, in order; null when cancelled
	 */
	public Integer[] show(String[] titles, Integer[] startValues, Integer[] minValues, Integer[] maxValues)
	{
		final JPanel panel = new JPanel(new GridLayout(0, 1));
		if (m_sMessage != null && !m_sMessage.isBlank())
			panel.add(new JLabel(m_sMessage));
		final JSlider[] sliders = new JSlider[titles.length];
		for (int i = 0; i < titles.length; i++)
		{
			final int min = minValues[i], max = maxValues[i];
			// The start value is clamped into the bounds; with bounds 0 to 100, a start of 150
			// becomes 100.
			sliders[i] = new JSlider(min, max, Math.max(min, Math.min(max, startValues[i])));
			// Major ticks fall every quarter of the range, so 0 to 100 gives 25. A range under 4
			// divides to 0 and is raised to 1.
			sliders[i].setMajorTickSpacing(Math.max(1, (max - min) / 4));
			sliders[i].setPaintTicks(true);
			sliders[i].setPaintLabels(true);
			panel.add(new JLabel(titles[i]));
			panel.add(sliders[i]);
		}
		// The parent is used only when the modal flag is set; closing the window counts as cancel.
		final int res = JOptionPane.showConfirmDialog(m_bModal ? m_parent : null, panel, m_sTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (res != JOptionPane.OK_OPTION)
			return null;
		final Integer[] values = new Integer[titles.length];
		for (int i = 0; i < titles.length; i++)
			values[i] = sliders[i].getValue();
		return values;
	}
}
