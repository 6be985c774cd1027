/*
 * Edits a colour property with a button painted in that colour. A click opens the standard colour
 * dialog starting from the swatch's current background. A chosen colour repaints the swatch and is
 * sent to the provider, while property events repaint it from the provider's value.
 */
package properties;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * A caption followed by a swatch of the colour; a click opens a colour chooser.
 */
public class RvColorPropertyEditor extends RvLabelAndPropertyEditor<Color>
{
	private JButton m_swatch;

	public RvColorPropertyEditor(AbstractFieldDescriptor desc)
	{ super(desc); }

	@Override
	protected JComponent createEditorComponent()
	{
		m_swatch = new JButton();
		m_swatch.setPreferredSize(new Dimension(40, 18));
		m_swatch.setFocusPainted(false);
		m_swatch.addActionListener(e -> {
			final Color c = JColorChooser.showDialog(m_swatch, getTitle().toString(), getValueFromGUI());
			// A null result means the dialog was cancelled, and nothing changes.
			if (c != null)
			{
				m_swatch.setBackground(c);
				informProvider(c);
			}
		});
		return m_swatch;
	}

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		accept(get());
	}

	@Override
	protected void informGUI(Color value)
	{
		// A null value, including any value that is not a Color, leaves the swatch's previous
		// colour in place.
		if (m_swatch != null && value != null)
			m_swatch.setBackground(value);
	}

	@Override
	protected Color getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		return val instanceof Color ? (Color) val : null;
	}

	@Override
	public Color getValueFromGUI()
	{ return m_swatch == null ? null : m_swatch.getBackground(); }
}
