package preferences;

import app.model.RvModelStructureNode;
import java.awt.GridLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import rv3D.Nullable;
import util.units.UnitOfLength;

/**
 * The placing options of the selected model in the model manager: whether its vertical axis is
 * Z, the id of the item it is held by, and the unit of its coordinates. Each change is handed to
 * the manager.
 */
public class PanelModelOptions extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JCheckBox m_cbVerticalZ = new JCheckBox(Translation.getString("PanelModelOptions.ttc.verticalZ"), true);
	private final JSpinner m_spPivot = new JSpinner(new SpinnerNumberModel(0L, 0L, Long.MAX_VALUE, 1L));
	private final JComboBox<UnitOfLength> m_cbUnit = new JComboBox<>(UnitOfLength.values());
	private boolean m_bUpdating = false;

	public PanelModelOptions(ModelManagerDialog manager)
	{
		super(new GridLayout(0, 2, 4, 4));
		add(m_cbVerticalZ);
		add(new JLabel());
		add(new JLabel(Translation.getString("PanelModelOptions.ttc.pivot")));
		add(m_spPivot);
		add(new JLabel(Translation.getString("PanelModelOptions.ttc.unit")));
		add(m_cbUnit);
		Runnable changed = () -> { if (!m_bUpdating) manager.acknowledgeModelParametersChanged(); };
		m_cbVerticalZ.addActionListener(e -> changed.run());
		m_spPivot.addChangeListener(e -> changed.run());
		m_cbUnit.addActionListener(e -> changed.run());
	}

	public boolean isVerticalZ() { return m_cbVerticalZ.isSelected(); }

	public long getPivotID() { return ((Number) m_spPivot.getValue()).longValue(); }

	public UnitOfLength getUnitOfLength() { return (UnitOfLength) m_cbUnit.getSelectedItem(); }

	/** Shows the options of the node (the defaults when there is none). */
	public void updateMe(@Nullable RvModelStructureNode node)
	{
		m_bUpdating = true;
		try {
			m_cbVerticalZ.setSelected(node == null || node.isVerticalZ());
			m_spPivot.setValue(node == null ? 0L : node.getPivotID());
			m_cbUnit.setSelectedItem(node == null ? UnitOfLength.METRE : node.getUnitOfLength());
			setEnabled(node != null);
			m_cbVerticalZ.setEnabled(node != null);
			m_spPivot.setEnabled(node != null);
			m_cbUnit.setEnabled(node != null);
		} finally {
			m_bUpdating = false;
		}
	}
}
