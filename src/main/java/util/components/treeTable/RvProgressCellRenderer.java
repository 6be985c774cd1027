/*
 * Renders a table cell as a bar from 0 to 100 with its percentage painted; toPercent turns the
 * cell value into that percentage.
 */
package util.components.treeTable;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a progress value as a bar: a number up to 1 is a fraction, a larger one a percentage.
 */
public class RvProgressCellRenderer extends JProgressBar implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final RvTreeTable m_table;

	public RvProgressCellRenderer(RvTreeTable table)
	{
		super(0, 100);
		m_table = table;
		setStringPainted(true);
	}

	public static int toPercent(Object value)
	{
		if (value == null)
			return 0;
		double d;
		try
		{ d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().replace("%", "").trim()); }
		catch (NumberFormatException e)
		{ return 0; }
		// Fractions up to 1 are scaled unless the value is an Integer, a Long or a text with "%":
		// 0.42 gives 42, Integer 1 stays 1, "0.5%" gives 1 after rounding.
		if (d <= 1.0 && !(value instanceof Integer || value instanceof Long) && !(value instanceof String && value.toString().contains("%")))
			d *= 100.0;
		// Clamped to the bar range: 150 gives 100, -3 gives 0.
		return (int) Math.round(Math.max(0.0, Math.min(100.0, d)));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		setValue(toPercent(value));
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// The tooltip repeats the painted percentage only when the renderer was built with a
		// table.
		setToolTipText(m_table == null ? null : getString());
		return this;
	}
}
