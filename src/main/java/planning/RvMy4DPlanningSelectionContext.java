package planning;

import java.util.ArrayList;

import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.tasks.My4DTask;

/**
 * What the mouse is doing over the task planning (Gantt) panel, handed to every element while it
 * draws itself: the last mouse event type and button, and the elements found hovered or selected
 * during the pass.
 */
public class RvMy4DPlanningSelectionContext {
	/** Type of the last mouse event (MouseEvent.MOUSE_CLICKED, MOUSE_MOVED...), 0 for none. */
	public int m_mouseActionType = 0;
	/** Button of the last mouse event (MouseEvent.BUTTON1...), 0 for none. */
	public int m_mouseButton = 0;

	public My4DTask m_hoveredTaskNode = null;
	public My4DTask m_selectedTaskNode = null;
	/** The co-activities under the mouse, created on first use by the co-activities. */
	public ArrayList<RvMy4DCoActivityElement> m_hoveredCoactivities = null;

	/** Forgets what was hovered, before a new drawing pass. */
	public void resetHovered() {
		m_hoveredTaskNode = null;
		m_hoveredCoactivities = null;
	}
}
