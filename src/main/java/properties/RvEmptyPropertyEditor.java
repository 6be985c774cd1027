/*
 * Fills a slot of a property panel with a transparent, empty panel that shows no value and gives
 * null back for both the provider and the GUI reads.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds an empty place in a property panel.
 */
public class RvEmptyPropertyEditor extends RvPropertyEditor<Object>
{
	public RvEmptyPropertyEditor(PM_FieldDescriptor desc)
	{ super(desc); }

	@Override
	protected JComponent createComponent()
	{
		final JPanel panel = new JPanel();
		// Not opaque, so the background around it shows through the gap.
		panel.setOpaque(false);
		return panel;
	}

	@Override protected void informGUI(Object valueToShow) {}
	@Override protected Object getTypedValueFromProvider() { return null; }
	@Override public Object getValueFromGUI() { return null; }
}
