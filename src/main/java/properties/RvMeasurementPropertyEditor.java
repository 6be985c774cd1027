package properties;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * A caption followed by a number spinner for a measured property (length, surface, volume,
 * angle, time, scalar). The number is shown in the current unit of the measurable; plain numbers
 * of the provider go back as the same number class.
 */
public class RvMeasurementPropertyEditor extends RvLabelAndPropertyEditor<RvMeasurement<?>>
{
	private RvMeasureSpinner m_spinner;
	private Class<?> m_providerClass = null;

	public RvMeasurementPropertyEditor(PM_MeasurementDescriptor desc)
	{ super(desc); }

	private IRvUnit displayUnit()
	{
		final Measurable m = getType().getMeasurable();
		return m == null ? null : m.getCurrent();
	}

	@Override
	protected JComponent createEditorComponent()
	{
		final IRvUnit unit = displayUnit();
		m_spinner = new RvMeasureSpinner(0.0, 1.0, unit == null ? 3 : unit.numDecimalsDefault());
		if (getFont() != null)
			m_spinner.setFont(getFont());
		m_spinner.setEnabled(getEditable() == IProperty.EditableState.ENABLED);
		m_spinner.addChangeListener(e -> informProvider());
		final RvMouseInfiniteDrag drag = new RvMouseInfiniteDrag(m_spinner, m_label);
		m_label.addMouseListener(drag);
		m_label.addMouseMotionListener(drag);
		return m_spinner;
	}

	/**
	 * Selects the number in the text field, so typing replaces it.
	 */
	public void selectDigitsOnly()
	{
		getComponent();
		SwingUtilities.invokeLater(() -> {
			m_spinner.getTextField().requestFocusInWindow();
			m_spinner.getTextField().selectAll();
		});
	}

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		accept(get());
	}

	@Override
	protected void informGUI(RvMeasurement<?> value)
	{
		if (m_spinner == null || value == null)
			return;
		// The provider value comes already in the display unit (see getTypedValueFromProvider).
		m_spinner.setDouble(value.doubleValue());
	}

	@Override
	protected RvMeasurement<?> getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		if (val != null)
			m_providerClass = val.getClass();
		return RvMeasurement.toMeasurement(val, displayUnit());
	}

	@Override
	public RvMeasurement<?> getValueFromGUI()
	{
		if (m_spinner == null)
			return null;
		final IRvUnit unit = displayUnit();
		return unit == null ? RvMeasurement.toMeasurement((Number) m_spinner.getDouble()) : new RvMeasurement<>(unit, m_spinner.getDouble());
	}

	@Override
	Object GUIToProvider(RvMeasurement<?> fromGUI)
	{
		if (fromGUI == null || m_providerClass == null || RvMeasurement.class.isAssignableFrom(m_providerClass))
			return fromGUI;
		final double d = fromGUI.doubleValue();
		if (m_providerClass == Long.class) return Math.round(d);
		if (m_providerClass == Integer.class) return (int) Math.round(d);
		if (m_providerClass == Short.class) return (short) Math.round(d);
		if (m_providerClass == Float.class) return (float) d;
		if (m_providerClass == Double.class) return d;
		return fromGUI;
	}
}
