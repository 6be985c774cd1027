/*
 * Shows a boolean property as a toggle button, built from the given button features or, when there
 * are none, as a JToggleButton captioned with the title. A click sends the button's selected state
 * to the provider.
 */
package properties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

import util.components.ButtonFeatures;

/**
 * A toggle button showing a boolean property of the provider; a click sets the property.
 */
public class RvTogglePropertyEditor extends RvPropertyEditor<Boolean>
{
	private final ButtonFeatures m_ft;

	public RvTogglePropertyEditor(PM_ButtonFieldDescriptor desc, ButtonFeatures ft)
	{ super(desc); m_ft = ft; }

	@Override
	protected JComponent createComponent()
	{
		final AbstractButton btn = m_ft != null ? m_ft.createButton() : new JToggleButton(getTitle().toString());
		btn.addActionListener(e -> informProvider(btn.isSelected()));
		listenToMouseEventsFrom(btn);
		return btn;
	}

	@Override
	public AbstractButton getComponent()
	{ return (AbstractButton) super.getComponent(); }

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		accept(get());
	}

	@Override
	protected void informGUI(Boolean value)
	{ getComponent().setSelected(Boolean.TRUE.equals(value)); }

	@Override
	protected Boolean getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		// Any value other than a Boolean, null included, reads as false, so the button shows as
		// unselected.
		return val instanceof Boolean ? (Boolean) val : Boolean.FALSE;
	}

	@Override
	public Boolean getValueFromGUI()
	{ return getComponent().isSelected(); }
}
