package util.sequential;

import java.util.List;

import app.deitem.RvDEItem;
import app.project.RvProject;
import object.obj3d.lines.RvLineItem;
import org.jogamp.vecmath.Point3d;
import util.RvTranslation;
import util.gen.RvUtil;
import util.components.popup.IRvMenuItem;

/**
 * Builds a point item at the centre of a plane.
 */
public class RvPlaneSelector extends RvSequentialSelector
{
	public RvPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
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
		return "icons/toolbar/sequential/Fr-plan.png";
	}

	/**
	 * A plane is a surface line item.
	 */
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		return !RvUtil.listOf(0).contains(m_iStage) || ((RvLineItem) item).isSurface();
	}

	private RvDEItem item(int i) { return (RvDEItem) m_vSelectedItems.get(i); }
	private RvLineItem plane(int i) { return (RvLineItem) m_vSelectedItems.get(i); }

	/**
	 * The constructed point, in the data system of the project of the first item.
	 */
	Point3d construct()
	{
		final RvProject proj = item(0).getRelatedProject();
		return pointIn(plane(0).getCenter(), plane(0), proj);
	}

	@Override
	public Object compileResult()
	{
		return createPointItem(item(0), construct(), "Center");
	}
}
