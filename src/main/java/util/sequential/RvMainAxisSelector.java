/*
 * Derives a unit direction from one selected line or cylinder. The result is a vector, not a new
 * item. For a line it is the line's direction vector, and for a cylinder the vector from end
 * centre 0 to end centre 1. Coordinates stay in the item's own system, and nothing is converted
 * between projects.
 */
package util.sequential;

import java.util.List;

import app.deitem.RvDEItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import org.jogamp.vecmath.Point3f;
import tuples.Vectors;
import util.RvTranslation;
import util.gen.RvUtil;

/**
 * One item whose main axis is taken: the direction of a line, the axis of a cylinder.
 */
public class RvMainAxisSelector extends RvSequentialSelector
{
	@Override
	public List<RvSelectionStage> createStages()
	{ return RvUtil.listOf(new RvSelectionStage(RvDEItem.class, new RvTranslation("Sequential.ttc.selectItem"), "cursorSelect")); }

	/**
	 * The stage itself accepts any data item, so this narrows the choice to lines and cylinders.
	 * Other items are refused.
	 */
	@Override
	public boolean canAddItem(Object item)
	{ return super.canAddItem(item) && (item instanceof RvLineItem || item instanceof RvGenericCylinderItem); }

	@Override
	public RvTranslation getMenuCaption()
	{ return new RvTranslation("PM_RvDEItem.ttc.pickAxis"); }

	@Override
	public String getMenuIcon()
	{ return ""; }

	/**
	 * The unit axis, as a {@link Vectors.Vector3f}; null when the item has none.
	 */
	@Override
	public Object compileResult()
	{
		if (m_vSelectedItems.isEmpty())
			return null;
		final Object item = m_vSelectedItems.get(0);
		final Vectors.Vector3f axis = new Vectors.Vector3f();
		if (item instanceof RvLineItem)
			axis.set(((RvLineItem) item).getDirectionVector());
		else if (item instanceof RvGenericCylinderItem)
		{
			final Point3f bottom = ((RvGenericCylinderItem) item).getCenter(0, false), top = ((RvGenericCylinderItem) item).getCenter(1, false);
			// A missing end centre gives no axis, and the result is null.
			if (bottom == null || top == null)
				return null;
			axis.sub(top, bottom);
		}
		// A zero-length vector cannot be normalized. For example, end centres (1,1,0) and (1,1,4)
		// give (0,0,4), which normalizes to (0,0,1).
		if (axis.lengthSquared() == 0)
			return null;
		axis.normalize();
		return axis;
	}
}
