/*
 * Edits a boolean property with a check box. Each click sends the box's state to the provider, and
 * each property event reads the value back to tick or clear the box.
 */
package properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A caption followed by a check box.
 */
public class RvBooleanPropertyEditor extends RvLabelAndPropertyEditor<Boolean>
{
	private JCheckBox m_check;

	public RvBooleanPropertyEditor(PM_FieldDescriptor desc)
	{ super(desc); }

	@Override
	protected JComponent createEditorComponent()
	{
		m_check = new JCheckBox();
		m_check.setOpaque(false);
		m_check.addActionListener(e -> informProvider());
		return m_check;
	}

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		accept(get());
	}

	@Override
	protected void informGUI(Boolean value)
	{
		if (m_check != null)
			m_check.setSelected(Boolean.TRUE.equals(value));
	}

	@Override
	protected Boolean getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		// A value that is not a Boolean is parsed from its text, so only "true" in any letter case
		// gives true; null becomes "null" and reads as false.
		return val instanceof Boolean ? (Boolean) val : Boolean.valueOf(String.valueOf(val));
	}

	@Override
	public Boolean getValueFromGUI()
	{ return m_check != null && m_check.isSelected(); }
}
