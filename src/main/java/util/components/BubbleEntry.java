/*
 * Holds one popup line: its text, an optional action, and whether it sits in the collapsed
 * section. render asks the given popup menu to build the item and makes it transparent.
 */
package util.components;

import javax.swing.JComponent;

public class BubbleEntry {

	public String m_sText;

	/** passed-in action */
	public Runnable m_rAction;

	/** current collapse state */
	public boolean m_bCollapsed;

	public BubbleEntry(String sText, Runnable rAction, boolean bCollapsed) {
		m_sText = sText;
		m_rAction = rAction;
		m_bCollapsed = bCollapsed;
	}

	public boolean isCollapsed() {
		return m_bCollapsed;
	}

	public JComponent render(RvComponentPopupMenu parent) {
		JComponent comp = parent.createItem(m_sText, m_rAction);
		comp.setOpaque(false);
		return comp;
	}
}
