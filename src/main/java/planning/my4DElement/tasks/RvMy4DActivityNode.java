package planning.my4DElement.tasks;

import app.deitem.RvDEItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.volumes.RvMy4DVolume;

import app.appstate.RvAppState;

import tuples.Points;
import tuples.Points.Point2d;

import util.graphics.RvUtilJava2D;

/**
 * A leaf task of the planning: the work done in the volumes linked to it. Two activities that
 * overlap in time and share (or touch) a volume are in co-activity.
 */
public class RvMy4DActivityNode extends My4DTask {
	private final ArrayList<RvMy4DVolume> m_volumes = new ArrayList<RvMy4DVolume>();
	private boolean m_bCoActivity = false;
	private String m_path = "";

	public RvMy4DActivityNode(My4DTask task) {
		super(task, TaskType.ACTIVITY);
	}

	public ArrayList<RvMy4DVolume> getVolumeList() {
		return m_volumes;
	}

	public boolean isCoActivity() {
		return m_bCoActivity;
	}

	public void setCoActivity(boolean value) {
		m_bCoActivity = value;
	}

	/** Position in the planning, "business_activity" (e.g. "0_1"). */
	public String getPath() {
		return m_path;
	}

	public void setPath(String path) {
		m_path = path;
	}

	public boolean containsVolume(RvDEItem item) {
		for (RvMy4DVolume volume : m_volumes) {
			if (volume.getItem() == item) {
				return true;
			}
		}
		return false;
	}

	/** Links the volume on both sides, without any event. */
	public void addVolume_DUM(RvMy4DVolume volume) {
		if (volume == null) {
			return;
		}
		if (!m_volumes.contains(volume)) {
			m_volumes.add(volume);
		}
		volume.addActivity(this);
	}

	/**
	 * Links the item's volume (created and registered in the planning when the item has none yet)
	 * to this activity. With bFireEvent the planning is told that the activity changed.
	 */
	public RvMy4DVolume addVolume(RvDEItem item, boolean bFireEvent) {
		RvMy4DVolume volume = m_my4DPlanning.getVolume(item);
		if (volume == null) {
			volume = new RvMy4DVolume(m_my4DPlanning, item);
			m_my4DPlanning.addVolume_DUM(volume);
		}
		addVolume_DUM(volume);
		if (bFireEvent) {
			m_my4DPlanning.acknowledgeActivityModified(this);
		}
		return volume;
	}

	/** Unlinks the item's volume from this activity; returns it, or null when it was not linked. */
	public RvMy4DVolume removeVolume(RvDEItem item, boolean bFireEvent) {
		for (RvMy4DVolume volume : m_volumes) {
			if (volume.getItem() == item) {
				m_volumes.remove(volume);
				volume.removeActivity(this);
				if (bFireEvent) {
					m_my4DPlanning.acknowledgeActivityModified(this);
				}
				return volume;
			}
		}
		return null;
	}

	/**
	 * Draws (when bDraw) and hit-tests, on this activity's row, the span [start, end] of one of its
	 * co-activities, in orange; thicker when the co-activity is hovered.
	 */
	public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, RvMy4DCoActivityElement coActivity,
			RvMy4DPlanningSelectionContext selectionContext, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity,
			int width, Calendar start, Calendar end) {
		if (start == null || end == null) {
			return false;
		}
		int verticalHeader = getPlanningSetting().m_verticalHeader;
		int lineHeight = getPlanningSetting().m_activityLineSize;
		int planningWidth = width - verticalHeader;
		double xStart = RvPanelTaskPlanning.getXCoordForDate(start, dateStart, planningDisplayGranularity.m_displayGranularity, planningWidth);
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(end, dateStart, planningDisplayGranularity.m_displayGranularity, planningWidth);
		if (Math.min(xEnd, planningWidth) - Math.max(xStart, 0) < 0) {
			return false;
		}
		boolean hovered = selectionContext.m_hoveredCoactivities != null && selectionContext.m_hoveredCoactivities.contains(coActivity);
		int height = hovered ? lineHeight / 2 : lineHeight / 4;
		Color fill = hovered ? new Color(250, 150, 0) : new Color(200, 100, 0);
		return RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2, new Point2d(verticalHeader + xStart, m_posY + (lineHeight - height) / 2.0),
				(int) Math.max(1, xEnd - xStart), height, RvAppState.DrawingStyle.FILLED_AND_HEDGE, fill, new Color(0, 0, 0), null,
				new BasicStroke(hovered ? 3.0F : 1.0F), null, null);
	}
}
