package planning.helper;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The editors of a point (x, y, z, in real coordinates) in the driving settings: the initial
 * position or the pivot of an object. The pivot also shows its offset to the object's centre. A
 * pivot linked to the initial position follows it when the position is edited.
 */
public class PivotMatrixEdition {
	public JLabel label;
	public JTextField xTF;
	public JTextField yTF;
	public JTextField zTF;
	public JLabel xRefereToCenterLabel;
	public JLabel yRefereToCenterLabel;
	public JLabel zRefereToCenterLabel;

	private PivotMatrixEdition m_pivotLinked = null;
	private final double[] m_lastValues = new double[3];

	/** The pivot that moves with this point. */
	public void setPivotLinked(PivotMatrixEdition pivot) {
		m_pivotLinked = pivot;
	}

	public void hasToBeVisible(boolean visible) {
		for (java.awt.Component c : new java.awt.Component[] { label, xTF, yTF, zTF, xRefereToCenterLabel, yRefereToCenterLabel, zRefereToCenterLabel }) {
			if (c != null) c.setVisible(visible);
		}
	}

	public void hasToBeEnable(boolean enabled) {
		for (JTextField tf : new JTextField[] { xTF, yTF, zTF }) {
			tf.setEnabled(enabled);
		}
	}

	private static double value(JTextField tf) {
		try {
			return Double.parseDouble(tf.getText().trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Listens to the three fields: when one changes by some amount, the linked pivot's field of the
	 * same axis changes by the same amount.
	 */
	public void addListener() {
		JTextField[] fields = { xTF, yTF, zTF };
		for (int i = 0; i < 3; i++) {
			final int axis = i;
			m_lastValues[axis] = value(fields[axis]);
			fields[axis].getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) {changed(fields[axis], axis);}
				@Override public void removeUpdate(DocumentEvent e) {changed(fields[axis], axis);}
				@Override public void changedUpdate(DocumentEvent e) {changed(fields[axis], axis);}
			});
		}
	}

	private void changed(JTextField field, int axis) {
		double now = value(field);
		if (Double.isNaN(now)) {
			return;
		}
		double before = m_lastValues[axis];
		m_lastValues[axis] = now;
		if (m_pivotLinked == null || Double.isNaN(before)) {
			return;
		}
		JTextField linked = axis == 0 ? m_pivotLinked.xTF : axis == 1 ? m_pivotLinked.yTF : m_pivotLinked.zTF;
		double linkedValue = value(linked);
		if (!Double.isNaN(linkedValue)) {
			javax.swing.SwingUtilities.invokeLater(() -> linked.setText("" + RvMy4DHelper.castInMillimiters(linkedValue + now - before)));
		}
	}
}
