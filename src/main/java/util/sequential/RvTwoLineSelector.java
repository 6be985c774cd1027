/*
 * Collects two line picks and builds a point item from them through closestMidpoint. There is no
 * canAddItem override, so each stage takes any line item the base class accepts. construct passes
 * the two end vertices of each line, converted into the first pick's project, and compileResult
 * names the point "Intersection".
 */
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
 * Builds a point item at the middle of the shortest segment between two lines.
 */
public class RvTwoLineSelector extends RvSequentialSelector
{
	public RvTwoLineSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointFrom2Lines");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-2lignes.png";
	}

	private RvDEItem item(int i) { return (RvDEItem) m_vSelectedItems.get(i); }
	private RvLineItem line(int i) { return (RvLineItem) m_vSelectedItems.get(i); }

	/**
	 * The constructed point, in the data system of the project of the first item.
	 */
	Point3d construct()
	{
		final RvProject proj = item(0).getRelatedProject();
		// Each line is taken as passing through its vertices 0 and 1; the first two arguments
		// belong to line(0) and the last two to line(1).
		return closestMidpoint(pointIn(line(0).getCopyCalculatedVertex(0, false), line(0), proj), pointIn(line(0).getCopyCalculatedVertex(1, false), line(0), proj),
			pointIn(line(1).getCopyCalculatedVertex(0, false), line(1), proj), pointIn(line(1).getCopyCalculatedVertex(1, false), line(1), proj));
	}

	@Override
	public Object compileResult()
	{
		return createPointItem(item(0), construct(), "Intersection");
	}
}
