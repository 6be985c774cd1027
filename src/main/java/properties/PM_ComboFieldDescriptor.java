/*
 * Builds the editor for a property picked from a set of values. The descriptor keeps a supplier of
 * the values and a convertor to text, and each call to getEditor or render makes a new
 * ComboEditor. That editor asks the supplier for the values when its component is built and shows
 * each entry through the convertor. It writes the selection back to the provider on every action
 * event, and reselects the provider's value after each property event.
 */
package properties;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

import util.RvTranslation;
import util.components.ButtonFeatures;

/**
 * A property chosen among values, shown as a combo box (each value written by the convertor), with
 * an optional toggle property beside it.
 */
public class PM_ComboFieldDescriptor<T> extends PM_TogglePairDescriptor
{
	/**
	 * Asked once per built combo box; a null supplier, or a null array from it, gives an empty
	 * box.
	 */
	private final Supplier<T[]> m_values;
	/**
	 * When null, each entry is shown by the default renderer's own text for the value.
	 */
	private final Function<T, String> m_convertor;

	public PM_ComboFieldDescriptor(RvTranslation header, IProperty propMain, IProperty propToggle, IRvPropertyProvider provider, Supplier<T[]> values,
		ButtonFeatures ftToggle, Function<T, String> convertor, RvConstraints constraints)
	{
		super(header, propMain, propToggle, provider, constraints, ftToggle);
		m_values = values;
		m_convertor = convertor;
	}

	@Override
	public RvPropertyEditor<?> getEditor()
	{ return new ComboEditor<>(this); }

	@Override
	public JComponent render()
	{ return getEditor().getComponent(); }

	private static final class ComboEditor<T> extends RvLabelAndPropertyEditor<T>
	{
		private final PM_ComboFieldDescriptor<T> m_desc;
		private JComboBox<T> m_combo;

		ComboEditor(PM_ComboFieldDescriptor<T> desc)
		{ super(desc); m_desc = desc; }

		@Override
		protected JComponent createEditorComponent()
		{
			final T[] values = m_desc.m_values == null ? null : m_desc.m_values.get();
			m_combo = values == null ? new JComboBox<>() : new JComboBox<>(values);
			m_combo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@SuppressWarnings("unchecked")
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// Null entries skip the convertor, so it is never applied to null.
					final Object text = value == null || m_desc.m_convertor == null ? value : m_desc.m_convertor.apply((T) value);
					return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				}
			});
			// The editable state is read only here, at creation; a list with zero or one entry
			// stays disabled because there is nothing to choose.
			m_combo.setEnabled(getEditable() == IProperty.EditableState.ENABLED && m_combo.getItemCount() > 1);
			m_combo.addActionListener(e -> informProvider());
			return m_combo;
		}

		@Override
		protected void updateComponent(PropertyEvent arg)
		{
			super.updateComponent(arg);
			// After the base update, the current value is read and applied again, so the selection
			// follows changes made through the provider.
			accept(get());
		}

		@Override
		protected void informGUI(T value)
		{
			// Null until createEditorComponent has run.
			if (m_combo != null)
				m_combo.setSelectedItem(value);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected T getTypedValueFromProvider()
		{ return (T) getValueDirectFromProvider(); }

		@SuppressWarnings("unchecked")
		@Override
		public T getValueFromGUI()
		{ return m_combo == null ? null : (T) m_combo.getSelectedItem(); }
	}
}
