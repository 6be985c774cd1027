/*
 * Runs a two-stage selection of a point item and then a line item that must be a surface. It
 * builds a new point item at the projection of the point onto that surface's plane. The plane is
 * defined by its first computed vertex and its normal, both converted into the point's project.
 * The new point is named after the source point and added to the same group and structure path.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvPointPlaneSelector extends RvSequentialSelector
{
	/**
	 * @param contextualMenuItems
	 * @param iIconSize
	 */
	public RvPointPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	/**
	 * @param toolbar
	 * @param iIconSize
	 */
	public RvPointPlaneSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}

	/**
	 * @param currentIconSize
	 * @param vEntries
	 */
	public RvPointPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries)
	{
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		// Slot 0 is the point and slot 1 is the plane; compileResult casts by these positions.
		return RvUtil.listOf(
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointFromPlane");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-plane.png";
	}

	@Override
	public boolean canAddItem(Object item)
	{
		boolean bSuper = super.canAddItem(item);
		if(!bSuper) return false;

		// Stage 0 adds no check beyond the base one. At stage 1 the item is cast to RvLineItem and
		// refused unless it is a surface.
		if(m_iStage == 0) // identifiage d'un point
		{}
		else if(!((RvLineItem)item).isSurface()) return false;
		return true;
	}

	@Override
	public Object compileResult()
	{
		RvPointItem itemPoint = (RvPointItem)m_vSelectedItems.get(0);
		RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);
		RvPointItem itemPointNew = projectionPointOntoPlane(itemPoint, itemPlane);
		if(itemPointNew == null)	return null;
		// The new point joins the source point's group and site structure path.
		itemPointNew.introduceToDE(itemPoint.getGroup(), itemPoint.siteStructureNodePath());
		return itemPointNew;
	}

	/**
	 * @param itemPoint
	 * @param itemPlane
	 * @return -- proj du point sur le plan --
	 */
	public static RvPointItem projectionPointOntoPlane(RvPointItem itemPoint, RvLineItem itemPlane)
	{
		RvProject projDest = itemPoint.getRelatedProject();
		Points.Point3f pt = itemPoint.getCenter();
		// The plane's first computed vertex and its normal are converted from the plane's project
		// into the point's project, so the projection is done in one frame.
		Points.Point3d ptPlane = new Points.Point3d(itemPlane.getCopyCalculatedVertex(0, false));
		ptPlane = RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest);
		Vectors.Vector3d n = itemPlane.getNormal();
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
		Points.Point3d ptProjected = RvUtilGeom.projectionSurPlan(pt, ptPlane, n, false);
		// The new item belongs to the point's project, not the plane's.
		RvPointItem itemPointNew = new RvPointItem(RvAppState.getCurrent(), projDest);
		itemPointNew.setCenter_raw(ptProjected, false);
		// The name is derived from the source point, so "P12" gives "P12 Intersection".
		itemPointNew.name(itemPoint.getName() + " Intersection", false);
		itemPointNew.doneCreating_DUM();
		return itemPointNew;
	}
}
