/*
 * Lets the user pick a sphere and then a plane, and builds a point item where the sphere's centre
 * projects onto that plane. Stage 0 takes a sphere item, and stage 1 takes a line item that
 * canAddItem further restricts to surfaces. construct converts the centre, the plane's first
 * vertex and its normal into the first item's project and passes them to projectOnPlane.
 * compileResult names the point "Projection".
 */
package util.sequential;

import java.util.List;

import app.deitem.RvDEItem;
import app.project.RvProject;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvSphereItem;
import org.jogamp.vecmath.Point3d;
import util.RvTranslation;
import util.gen.RvUtil;
import util.components.popup.IRvMenuItem;

/**
 * Builds a point item at the point of a plane nearest to the centre of a sphere.
 */
public class RvSpherePlaneSelector extends RvSequentialSelector
{
	public RvSpherePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvSphereItem.class, new RvTranslation("Sequential.ttc.selectSphere"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointFromSpherePlane");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-sphere-plane.png";
	}

	/**
	 * A plane is a surface line item.
	 */
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		// Only stage 1 is restricted, and the cast there assumes the item is a line item: at stage
		// 0 a sphere is judged by super alone, while at stage 1 a line that is not a surface is
		// refused.
		return !RvUtil.listOf(1).contains(m_iStage) || ((RvLineItem) item).isSurface();
	}

	private RvDEItem item(int i) { return (RvDEItem) m_vSelectedItems.get(i); }
	private RvLineItem plane(int i) { return (RvLineItem) m_vSelectedItems.get(i); }
	private RvSphereItem sphere(int i) { return (RvSphereItem) m_vSelectedItems.get(i); }

	/**
	 * The constructed point, in the data system of the project of the first item.
	 */
	Point3d construct()
	{
		final RvProject proj = item(0).getRelatedProject();
		final Point3d c = pointIn(sphere(0).getCenter(), sphere(0), proj);
		return projectOnPlane(c, pointIn(plane(1).getCopyCalculatedVertex(0, false), plane(1), proj), vectorIn(plane(1).getNormal(), plane(1), proj));
	}

	@Override
	public Object compileResult()
	{
		return createPointItem(item(0), construct(), "Projection");
	}
}
