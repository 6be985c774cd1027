/*
 * Shows a list property as a combo box. informGUI refills the combo from the provider's list. A
 * user's choice goes back to the provider as a select-index list action rather than as the list
 * itself. After each base update, the editor calls accept(get()) to show the current value again.
 */
package properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A caption followed by the entries of a list property; choosing one selects that index in the
 * provider.
 */
public class RvMultipleEditor<T> extends RvLabelAndPropertyEditor<PM_Helper.PropertyList<T>>
{
	private JComboBox<Object> m_combo;

	public RvMultipleEditor(PM_FieldDescriptor desc)
	{ super(desc); }

	@Override
	protected JComponent createEditorComponent()
	{
		m_combo = new JComboBox<>();
		m_combo.addActionListener(e -> {
			// Skipped while the editor is busy, which is when informGUI refills the combo.
			if (!isBusy())
				informProviderIndex(m_combo.getSelectedIndex());
		});
		return m_combo;
	}

	private void informProviderIndex(int index)
	{
		// A failure in the provider is logged instead of thrown, so the listener returns normally.
		try
		{ getProvider().setValue(getProperty(), new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.SELECT_INDEX, null, index), true); }
		catch (RuntimeException e)
		{ util.logging.Rvlog.logger.error(util.logging.Rvlog.toString(e)); }
	}

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		accept(get());
	}

	@Override
	protected void informGUI(PM_Helper.PropertyList<T> list)
	{
		if (m_combo == null)
			return;
		// Called while busy, so the combo events of the refill do not reach the provider.
		m_combo.removeAllItems();
		if (list == null)
			return;
		for (T t : list)
			m_combo.addItem(t);
		// Clamps the stored index to the last entry: for example, index 5 in a 3-entry list
		// selects index 2. An empty list gives -1, which leaves nothing selected.
		m_combo.setSelectedIndex(Math.min(list.getSelectedIndex(), list.size() - 1));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected PM_Helper.PropertyList<T> getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		return val instanceof PM_Helper.PropertyList ? (PM_Helper.PropertyList<T>) val : null;
	}

	@Override
	public PM_Helper.PropertyList<T> getValueFromGUI()
	{
		// Returns null when the provider holds no list; otherwise the combo's current index is set
		// on the list that was read.
		final PM_Helper.PropertyList<T> list = getTypedValueFromProvider();
		if (list != null && m_combo != null)
			list.setSelectedIndex(m_combo.getSelectedIndex());
		return list;
	}
}
