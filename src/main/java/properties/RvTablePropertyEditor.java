/*
 * Abstract base for list editors shown in a scrolling table. Subclasses build the table; this
 * class wraps it in a scroll pane inside a border-layout panel and converts the values in both
 * directions. A provider value that is not already a list action is wrapped as a full-list action.
 * The GUI value is always a select-index action.
 */
package properties;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows a list property of the provider as a table; selecting a row selects that entry in the
 * provider.
 */
public abstract class RvTablePropertyEditor extends RvPropertyEditor<PM_Helper.ListAction>
{
	protected JTable m_table;
	protected JScrollPane m_scrollPaneTable;
	protected JPanel m_panelTable;

	protected RvTablePropertyEditor(PM_TableFieldDescriptor desc)
	{ super(desc); }

	@Override
	protected PM_TableFieldDescriptor getDescriptor()
	{ return (PM_TableFieldDescriptor) super.getDescriptor(); }

	/**
	 * The table, with its model and its listeners.
	 */
	protected abstract JTable createTable();

	@Override
	protected JComponent createComponent()
	{
		m_table = createTable();
		m_scrollPaneTable = new JScrollPane(m_table);
		m_panelTable = new JPanel(new BorderLayout());
		m_panelTable.add(m_scrollPaneTable, BorderLayout.CENTER);
		listenToMouseEventsFrom(m_table);
		return m_panelTable;
	}

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		accept(get());
	}

	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		if (val instanceof PM_Helper.ListAction)
			return (PM_Helper.ListAction) val;
		return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, val);
	}

	@Override
	public PM_Helper.ListAction getValueFromGUI()
	{ return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.SELECT_INDEX, null, m_table == null ? -1 : m_table.getSelectedRow()); }
}
