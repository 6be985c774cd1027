/*
 * Creates a point item midway along the shortest segment between a line and a cylinder's axis. The
 * line is picked first and the cylinder second. The line is taken through its first two calculated
 * vertices, and the axis through the cylinder's two end centres. All of these are brought into the
 * line's project before the midpoint is computed.
 */
package util.sequential;

import java.util.List;

import app.deitem.RvDEItem;
import app.project.RvProject;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import org.jogamp.vecmath.Point3d;
import util.RvTranslation;
import util.gen.RvUtil;
import util.components.popup.IRvMenuItem;

/**
 * Builds a point item at the middle of the shortest segment between a line and the axis of a cylinder.
 */
public class RvLineCylinderSelector extends RvSequentialSelector
{
	public RvLineCylinderSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"),
			new RvSelectionStage(RvGenericCylinderItem.class, new RvTranslation("Sequential.ttc.selectCylinder"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointFromLineCylinder");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-ligne-cylindre.png";
	}

	private RvDEItem item(int i) { return (RvDEItem) m_vSelectedItems.get(i); }
	private RvLineItem line(int i) { return (RvLineItem) m_vSelectedItems.get(i); }

	/**
	 * The constructed point, in the data system of the project of the first item.
	 */
	Point3d construct()
	{
		final RvProject proj = item(0).getRelatedProject();
		final RvGenericCylinderItem cyl = (RvGenericCylinderItem) item(1);
		// For example, a line from (0,0,0) to (1,0,0) and an axis from (0,1,1) to (0,1,2) give s =
		// 0 and t = -1. The nearest points are (0,0,0) and (0,1,0), so the result is (0,0.5,0).
		// Parallel lines give null.
		return closestMidpoint(pointIn(line(0).getCopyCalculatedVertex(0, false), line(0), proj), pointIn(line(0).getCopyCalculatedVertex(1, false), line(0), proj),
			pointIn(cyl.getCenter(0, false), cyl, proj), pointIn(cyl.getCenter(1, false), cyl, proj));
	}

	@Override
	public Object compileResult()
	{
		return createPointItem(item(0), construct(), "Intersection");
	}
}
