package util.components.listeners;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A selection listener that keeps what it listens to: an owner, a name and the source component.
 */
public class RvListSelectionListener implements ListSelectionListener
{
	protected final Object m_owner;
	protected final String m_sName;
	protected final Object m_source;

	public RvListSelectionListener(Object owner, String sName, Object source)
	{ m_owner = owner; m_sName = sName; m_source = source; }

	@Override
	public void valueChanged(ListSelectionEvent e) {}
}
