package components.panelStatus;

import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import util.geom.IRvCoordinateSystem;

/**
 * The coordinate part of the status bar: the coordinates of the point under the mouse, the
 * coordinate system the values are given in, and the axis constraints of the edition.
 */
public class PanelCoordinates extends JPanel {

	private static final long serialVersionUID = 1L;

	/** shows a coordinate system by its name */
	public static class CoordSysComboRender extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Object label = value instanceof IRvCoordinateSystem ? ((IRvCoordinateSystem) value).getSystemName() : value;
			return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
		}
	}

	private final JTextField m_mouseX = coordinateField(), m_mouseY = coordinateField(), m_mouseZ = coordinateField();
	private final JComboBox<IRvCoordinateSystem> m_cmbCS = new JComboBox<>();
	private final JToggleButton m_constraintX = new JToggleButton("X");
	private final JToggleButton m_constraintY = new JToggleButton("Y");
	private final JToggleButton m_constraintZ = new JToggleButton("Z");
	private boolean m_bSynchronizing = false;

	public PanelCoordinates() {
		super(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		add(m_mouseX);
		add(m_mouseY);
		add(m_mouseZ);
		add(new JLabel("CS"));
		m_cmbCS.setRenderer(new CoordSysComboRender());
		m_cmbCS.addActionListener(e -> {
			if (m_bSynchronizing || !(m_cmbCS.getSelectedItem() instanceof IRvCoordinateSystem))
				return;
			RvSelectionManager.getCurrent().setCurrentCoordinateSystem((IRvCoordinateSystem) m_cmbCS.getSelectedItem());
		});
		add(m_cmbCS);
		m_constraintX.addActionListener(e -> RvEditContextManager.getCurrent().setSuperConstraintOnAxisX(m_constraintX.isSelected()));
		m_constraintY.addActionListener(e -> RvEditContextManager.getCurrent().setSuperConstraintOnAxisY(m_constraintY.isSelected()));
		m_constraintZ.addActionListener(e -> RvEditContextManager.getCurrent().setSuperConstraintOnAxisZ(m_constraintZ.isSelected()));
		add(m_constraintX);
		add(m_constraintY);
		add(m_constraintZ);
		synchronizeCoordSystemList();
		updateButtonsState();
	}

	/**
	 * The application writes in the three fields the 3D point under the mouse (the 3D cursor, see
	 * RvAppState.setMouseCoordinate).
	 */
	public void showMouseCoordinatesOf(app.appstate.RvAppState appState) {
		appState.setMouseCoordinateTextFields(m_mouseX, m_mouseY, m_mouseZ);
	}

	private static JTextField coordinateField() {
		JTextField field = new JTextField(8);
		field.setEditable(false);
		return field;
	}

	/** The list gets the coordinate systems known now, the current one selected. */
	public void synchronizeCoordSystemList() {
		m_bSynchronizing = true;
		try {
			m_cmbCS.setModel(new DefaultComboBoxModel<>(RvSelectionManager.getAllCoordinateSystems(true)));
		} finally {
			m_bSynchronizing = false;
		}
		onCoordSystemChanged();
	}

	/** The list shows the current coordinate system. */
	public void onCoordSystemChanged() {
		String current = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem().getSystemName();
		m_bSynchronizing = true;
		try {
			for (int i = 0; i < m_cmbCS.getItemCount(); i++) {
				IRvCoordinateSystem cs = m_cmbCS.getItemAt(i);
				if (cs != null && cs.getSystemName() != null && cs.getSystemName().equals(current)) {
					m_cmbCS.setSelectedIndex(i);
					break;
				}
			}
		} finally {
			m_bSynchronizing = false;
		}
	}

	/** The constraint buttons show the constraints of the edition. */
	public void updateButtonsState() {
		RvEditContextManager ecm = RvEditContextManager.getCurrent();
		m_constraintX.setSelected(ecm.superConstraintOnAxisX());
		m_constraintY.setSelected(ecm.superConstraintOnAxisY());
		m_constraintZ.setSelected(ecm.superConstraintOnAxisZ());
	}
}
