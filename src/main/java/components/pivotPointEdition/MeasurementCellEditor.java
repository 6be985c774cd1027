package components.pivotPointEdition;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import util.units.IRvUnit;
import util.units.RvMeasurement;

/**
 * Edits a measurement cell as its number: the unit of the edited measurement is kept. A comma is
 * read as the decimal point; a text that is not a number keeps the cell in edition.
 */
public class MeasurementCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	private RvMeasurement<IRvUnit> m_edited;

	public MeasurementCellEditor() {
		super(new JTextField());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		m_edited = value instanceof RvMeasurement ? (RvMeasurement<IRvUnit>) value : null;
		JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		field.setText(m_edited == null ? String.valueOf(value) : String.valueOf(m_edited.m_quantity));
		return field;
	}

	/** the number written, or null when it is not one */
	static Double parse(String text) {
		if (text == null)
			return null;
		try {
			return Double.valueOf(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean stopCellEditing() {
		if (parse(((JTextField) getComponent()).getText()) == null)
			return false;
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		Double d = parse(((JTextField) getComponent()).getText());
		// a pivot's coordinate is a number of metres
		if (d == null || m_edited == null)
			return m_edited == null ? d : m_edited;
		return new RvMeasurement<>(m_edited.getUnit(), d.doubleValue());
	}
}
