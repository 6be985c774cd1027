/*
 * Puts a caption before a text field. All value handling is handed to an inner string editor built
 * from the same descriptor, so this class only adds the layout.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A caption followed by a text field (see {@link RvStringPropertyEditor}).
 */
public class RvLabelAndStringPropertyEditor extends RvLabelAndPropertyEditor<String>
{
	private final RvStringPropertyEditor m_text;

	public RvLabelAndStringPropertyEditor(PM_TextFieldDescriptor desc)
	{
		super(desc);
		m_text = new RvStringPropertyEditor(desc);
	}

	/**
	 * A plain descriptor gets a single-line text field.
	 */
	public RvLabelAndStringPropertyEditor(PM_FieldDescriptor desc)
	{
		super(desc);
		// A descriptor that is not a text descriptor is wrapped in a new one with the same header,
		// property, provider and editability, and with text features naming the JTextField class.
		final PM_TextFieldDescriptor descText = desc instanceof PM_TextFieldDescriptor ? (PM_TextFieldDescriptor) desc
			: new PM_TextFieldDescriptor(desc.m_headerString, desc.getProperty(), desc.getProvider(),
				new util.components.TextFeatures(null, null, desc.getEditable(), JTextField.class), null);
		m_text = new RvStringPropertyEditor(descText);
	}

	@Override
	protected JComponent createEditorComponent()
	{ return m_text.getComponent(); }

	@Override
	protected void informGUI(String valueToShow)
	{ m_text.informGUI(valueToShow); }

	@Override
	protected String getTypedValueFromProvider()
	{ return m_text.getTypedValueFromProvider(); }

	@Override
	public String getValueFromGUI()
	{ return m_text.getValueFromGUI(); }
}
