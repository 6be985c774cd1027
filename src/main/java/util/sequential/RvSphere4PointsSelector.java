/*
 * Offers a four-stage pick of point items and turns the four picks into a new point item. The
 * stages, caption and icon describe the tool to the sequential-selector base class. Once four
 * points are held, compileResult calls construct. construct converts each picked point's centre
 * into one project's data system and hands the four to sphereCenter. The result is then wrapped by
 * createPointItem under the name "Center".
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
 * Builds a point item at the centre of the sphere through four points.
 */
public class RvSphere4PointsSelector extends RvSequentialSelector
{
	public RvSphere4PointsSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	/**
	 * @param bWithMenu whether the menu entry is added
	 */
	public RvSphere4PointsSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize, boolean bWithMenu)
	{
		// When bWithMenu is false, the superclass receives null instead of the menu list; the
		// two-argument constructor always passes the list.
		super(bWithMenu ? contextualMenuItems : null, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		// Four identical stages, one per point; construct reads items 0 to 3, so the stage count
		// must match the number of points it uses.
		return RvUtil.listOf(
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointFromSphere4Points");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-sphere-4points.png";
	}

	private RvDEItem item(int i) { return (RvDEItem) m_vSelectedItems.get(i); }

	/**
	 * The constructed point, in the data system of the project of the first item.
	 */
	Point3d construct()
	{
		final RvProject proj = item(0).getRelatedProject();
		return sphereCenter(pointIn(item(0).getCenter(), item(0), proj), pointIn(item(1).getCenter(), item(1), proj),
			pointIn(item(2).getCenter(), item(2), proj), pointIn(item(3).getCenter(), item(3), proj));
	}

	@Override
	public Object compileResult()
	{
		return createPointItem(item(0), construct(), "Center");
	}
}
