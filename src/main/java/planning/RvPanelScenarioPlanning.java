/*
 * Gantt panel for scenarios. It reuses the task panel's painting, mouse handling and header, and
 * overrides only the total row height, the drawing passes and the tooltip. Its rows come from the
 * planning's scenarios, limited to m_scenarioToDisplay when one is given. Its selection context is
 * the scenario subclass, which scenarioContext casts back.
 */
package planning;

import java.awt.Graphics2D;
import java.util.Calendar;

import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;

/**
 * The scenario planning panel: the same Gantt view as the task planning, with the scenarios and
 * their elements as rows (all of them, or one scenario) and the move conflicts over the bars.
 */
public class RvPanelScenarioPlanning extends RvPanelTaskPlanning {
	/**
	 * Null shows every scenario; otherwise only this one is shown, matched by identity in
	 * getPlanningFullHeight.
	 */
	private final My4DynScenario m_scenarioToDisplay;

	public RvPanelScenarioPlanning(RvMy4DModule module, My4DynScenario scenarioToDisplay) {
		super(module, new RvMy4DynScenarioPlanningSelectionContext());
		m_scenarioToDisplay = scenarioToDisplay;
		// The view starts at the shown scenario's start date, else at the planning's first
		// scenario start; if neither is available, the calendar keeps the date the task panel set.
		Calendar start = scenarioToDisplay != null ? scenarioToDisplay.getStartDate()
				: (module != null && module.getMy4DPlanning() != null ? module.getMy4DPlanning().getFirstScenarioStartDate() : null);
		if (start != null) {
			m_calendar.setTimeInMillis(start.getTimeInMillis());
		}
	}

	/**
	 * The cast holds because the constructor passes a RvMy4DynScenarioPlanningSelectionContext to
	 * super.
	 */
	private RvMy4DynScenarioPlanningSelectionContext scenarioContext() {
		return (RvMy4DynScenarioPlanningSelectionContext) m_selectionContext;
	}

	@Override
	public int getPlanningFullHeight() {
		int height = HORIZONTAL_HEARDER_LINE_POS2;
		RvMy4DPlanning planning = m_module != null ? m_module.getMy4DPlanning() : null;
		if (planning == null) {
			return height;
		}
		for (My4DynScenario scenario : planning.getScenarios()) {
			if (m_scenarioToDisplay == null || m_scenarioToDisplay == scenario) {
				// Each shown scenario adds a header row and one row per child: with 3 children
				// that is 30 + 3 * 40 = 150 pixels below the 40-pixel header.
				height += BUSINESS_LINE_SIZE + ACTIVITY_LINE_SIZE * scenario.getChildren().size();
			}
		}
		return height;
	}

	@Override
	protected boolean drawPlanning(Graphics2D g2, boolean bDraw, int width) {
		RvMy4DPlanning planning = m_module.getMy4DPlanning();
		RvMy4DynScenarioPlanningSelectionContext context = scenarioContext();
		// Same order as the task panel: bars, then move conflicts, then names, each or-ing in
		// whether it found something under the mouse; the links are drawn last and do not count as
		// hovered.
		boolean hovered = planning.drawSelectScenarioGraphicSection(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, context, width, m_scenarioToDisplay);
		hovered |= planning.drawSelectmoveConflict(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, context, width, m_scenarioToDisplay);
		hovered |= planning.drawSelectScenarioNameSection(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, context, width, m_scenarioToDisplay);
		planning.drawSelectScenarioPredecessorsAndSuccessors(bDraw, m_mousePosition, g2, m_calendar, m_planningDisplayGranularity, context, width, m_scenarioToDisplay);
		return hovered;
	}

	@Override
	protected String hoveredDescription() {
		// A hovered element wins over its hovered scenario; with neither, or with no description,
		// the tooltip is cleared.
		My4DynElement element = scenarioContext().m_hoveredScenarioElementNode;
		if (element == null) {
			element = scenarioContext().m_hoveredScenarioNode;
		}
		String description = element != null ? element.getPopupDescription() : null;
		return description != null ? "<html>" + description + "</html>" : null;
	}
}
