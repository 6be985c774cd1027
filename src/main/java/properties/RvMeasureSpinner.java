package properties;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A number spinner for measured values; dragging over it (see {@link RvMouseInfiniteDrag})
 * increments it.
 */
public class RvMeasureSpinner extends JSpinner
{
	private static final long serialVersionUID = 1L;

	public RvMeasureSpinner(double value, double step, int nbDecimals)
	{
		super(new SpinnerNumberModel(value, -Double.MAX_VALUE, Double.MAX_VALUE, step));
		final StringBuilder pattern = new StringBuilder("0");
		if (nbDecimals > 0)
			pattern.append('.').append("0".repeat(nbDecimals));
		setEditor(new JSpinner.NumberEditor(this, pattern.toString()));
	}

	public double getDouble()
	{ return ((Number) getValue()).doubleValue(); }

	public void setDouble(double value)
	{ setValue(value); }

	/**
	 * Adds this amount to the value.
	 */
	public void increment(double delta)
	{ setValue(getDouble() + delta); }

	/**
	 * Moves the value by this number of steps.
	 */
	public void increment(int steps)
	{ increment(steps * ((SpinnerNumberModel) getModel()).getStepSize().doubleValue()); }

	public JFormattedTextField getTextField()
	{ return ((JSpinner.DefaultEditor) getEditor()).getTextField(); }
}
