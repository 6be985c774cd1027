/*
 * Groups activity tasks under one business row: compile places the business row at the given y and
 * stacks each child's row below it, and the draw and hit-test passes visit the business row first
 * and then every child, merging their hover results. containsVolume asks only the children that
 * are activities.
 */
package planning.my4DElement.tasks;

import app.deitem.RvDEItem;

import java.awt.Graphics2D;
import java.util.Calendar;

import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;

import tuples.Points;

/**
 * A task of the planning whose children are activities: one row of the Gantt chart followed by
 * the rows of its activities.
 */
public class RvMy4DBusinessNode extends My4DTask {
	private String m_id2 = "";

	public RvMy4DBusinessNode(My4DTask task) {
		super(task, TaskType.BUSINESS);
	}

	/** Position of the business in the planning's business list. */
	public String getId2() {
		return m_id2;
	}

	public void setId2(String id2) {
		m_id2 = id2;
	}

	/**
	 * True as soon as one activity child links a volume whose item is this very instance
	 * (RvMy4DActivityNode compares by reference); children of other types are skipped, and a
	 * business with no children gives false.
	 */
	public boolean containsVolume(RvDEItem item) {
		for (My4DTask child : m_children) {
			if (child instanceof RvMy4DActivityNode && ((RvMy4DActivityNode) child).containsVolume(item)) {
				return true;
			}
		}
		return false;
	}

	/** Places the business row at posY and its activities' rows below it. */
	@Override
	public boolean compile(int posY) {
		super.compile(posY);
		// Children start right after the business line, one activity line apart: with a business
		// line of 30, an activity line of 20 and posY 100, the children get 130, 150 and 170.
		int line = posY + getPlanningSetting().m_businessLineSize;
		for (My4DTask child : m_children) {
			// Set before each child's compile, so every child shares this business's planning.
			child.setMy4DPlanning(m_my4DPlanning);
			child.compile(line);
			line += getPlanningSetting().m_activityLineSize;
		}
		// Returns true whatever super.compile returned.
		return true;
	}

	@Override
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
		boolean hovered = super.drawSelectNameSection(bDraw, mousePosition, g2D, dateStart, planningDisplayGranularity, selectionContext, width);
		for (My4DTask child : m_children) {
			// Uses |= rather than ||, so every child is still drawn and tested after one of them
			// reports a hover.
			hovered |= child.drawSelectNameSection(bDraw, mousePosition, g2D, dateStart, planningDisplayGranularity, selectionContext, width);
		}
		return hovered;
	}

	@Override
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width) {
		boolean hovered = super.drawSelectGraphicSection(bDraw, mousePosition, g2D, dateStart, planningDisplayGranularity, selectionContext, width);
		for (My4DTask child : m_children) {
			// Same as the name section: |= keeps drawing the remaining children once one is
			// hovered.
			hovered |= child.drawSelectGraphicSection(bDraw, mousePosition, g2D, dateStart, planningDisplayGranularity, selectionContext, width);
		}
		return hovered;
	}
}
