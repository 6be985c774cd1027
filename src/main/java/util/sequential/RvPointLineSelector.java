/*
 * Creates a point item by projecting an existing point item orthogonally onto a line. The point is
 * picked first and the line second. The point's centre and the line's first two calculated
 * vertices are brought into the point's project. The new point is named after the picked point and
 * placed in its group.
 */
package util.sequential;

import java.util.List;

import app.deitem.RvDEItem;
import app.project.RvProject;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import org.jogamp.vecmath.Point3d;
import util.RvTranslation;
import util.gen.RvUtil;
import util.components.popup.IRvMenuItem;

/**
 * Builds a point item at the projection of a point on a line.
 */
public class RvPointLineSelector extends RvSequentialSelector
{
	public RvPointLineSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointFromPointLine");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-ligne.png";
	}

	private RvDEItem item(int i) { return (RvDEItem) m_vSelectedItems.get(i); }
	private RvLineItem line(int i) { return (RvLineItem) m_vSelectedItems.get(i); }

	/**
	 * The constructed point, in the data system of the project of the first item.
	 */
	Point3d construct()
	{
		final RvProject proj = item(0).getRelatedProject();
		// item(0) is the picked point, so its centre is the point being projected. For example, a
		// centre of (1,3,0) and vertices (0,0,0) and (2,0,0) give (1,0,0). Coincident vertices
		// give the first vertex.
		return projectOnLine(pointIn(item(0).getCenter(), item(0), proj), pointIn(line(1).getCopyCalculatedVertex(0, false), line(1), proj),
			pointIn(line(1).getCopyCalculatedVertex(1, false), line(1), proj));
	}

	@Override
	public Object compileResult()
	{
		return createPointItem(item(0), construct(), "Projection");
	}
}
