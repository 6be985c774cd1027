/*
 * Fills in the hooks of the timed-object panel for pivots. timedList gives the base panel the
 * element's own pivot list, and describe turns an entry into its point and window. addTimed reads
 * the three coordinate fields and appends a new timed pivot to that same list, and
 * createExtraInputs places those fields under the main panel.
 */
package planning.IHM;

import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTextField;

import planning.RvMy4DModule;
import planning.helper.ObjectTimed;
import planning.helper.PivotObjectTimed;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

/**
 * The window that manages the pivots a scenario element uses in time windows: each pivot is a
 * point (relative to the object) and the window during which the object turns around it.
 */
@SuppressWarnings("serial")
public class My4DPivotManagementPanel extends My4DObjectVisualizationTimePanel {
	private final JTextField m_xTF = new JTextField("0", 6);
	private final JTextField m_yTF = new JTextField("0", 6);
	private final JTextField m_zTF = new JTextField("0", 6);

	/**
	 * createPanels runs only after super returns, because the three text fields are assigned after
	 * the superclass constructor finishes and would still be null inside it.
	 */
	public My4DPivotManagementPanel(String title, RvMy4DModule module, My4DynScenarioElement scenarioElt) {
		super(title, module, scenarioElt);
		createPanels();
	}

	@Override
	protected ArrayList<? extends ObjectTimed> timedList() {
		return m_scenarioElt != null ? m_scenarioElt.getPivotObjectTimedList() : new ArrayList<PivotObjectTimed>();
	}

	@Override
	protected String describe(ObjectTimed timed) {
		Points.Point3d p = ((PivotObjectTimed) timed).getPivot();
		return "(" + p.x + ", " + p.y + ", " + p.z + ") " + window(timed);
	}

	@Override
	protected boolean addTimed(long start, long end) {
		// A window whose start equals its end is accepted; only a start after the end is refused.
		if (m_scenarioElt == null || start > end) {
			return false;
		}
		try {
			// Each coordinate is trimmed and parsed, so " 2.5" gives 2.5; a single unparsable
			// field makes the method return false and adds nothing.
			Points.Point3d pivot = new Points.Point3d(Double.parseDouble(m_xTF.getText().trim()),
					Double.parseDouble(m_yTF.getText().trim()), Double.parseDouble(m_zTF.getText().trim()));
			m_scenarioElt.getPivotObjectTimedList().add(new PivotObjectTimed(start, end, pivot));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected void createExtraInputs() {
		m_bottomOfMainPanel.add(new JLabel("Pivot (x, y, z) :"), "cell 0 2");
		m_bottomOfMainPanel.add(m_xTF, "flowx,cell 1 2");
		m_bottomOfMainPanel.add(m_yTF, "cell 1 2");
		m_bottomOfMainPanel.add(m_zTF, "cell 1 2");
	}
}
