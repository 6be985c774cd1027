package planning;

import java.util.ArrayList;

import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;

/**
 * The selection context of the scenario planning panel: on top of the task context, the hovered
 * scenario, the hovered scenario element, the selected element and the hovered move conflicts.
 */
public class RvMy4DynScenarioPlanningSelectionContext extends RvMy4DPlanningSelectionContext {
	public My4DynScenario m_hoveredScenarioNode = null;
	public My4DynElement m_hoveredScenarioElementNode = null;
	public My4DynElement m_selectedMy4DynElt = null;
	public ArrayList<RvMy4DMoveConflictElement> m_hoveredMoveConflict = null;

	@Override
	public void resetHovered() {
		super.resetHovered();
		m_hoveredScenarioNode = null;
		m_hoveredScenarioElementNode = null;
		m_hoveredMoveConflict = null;
	}
}
