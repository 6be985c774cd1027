/*
 * Runs a one-stage selection of a single position. It accepts either a point-cloud pick that
 * carries a record or a site structure POV. convertItem turns a POV into a mouse-click pick at the
 * POV's center, converted to common coordinates. compileResult returns the first selected pick, or
 * null.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.site.RvSiteStructurePov;

import java.util.List;

import rv3D.Nullable;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

/**
 * Sélectionneur de position
 *
 */
public class RvPositionSelector extends RvSequentialSelector
{
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), null));
	}
	
	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("Select a point");
	}

	@Override
	public String getMenuIcon()
	{
		return "";
	}

	@Override
	public boolean canAddItem(Object obj)
	{
		// A POV is accepted without further checks, because convertItem turns it into a pick info.
		if(obj instanceof RvSiteStructurePov)
		{
			return true;
		}
		else if(obj instanceof RvPickPointInfo)
		{
			RvPickPointInfo pickInfo = (RvPickPointInfo) obj;
			// A pick is accepted only when it has a record; every other object is refused.
			if (pickInfo.getRecord() != null)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected boolean listenToPicking()
	{
		return true;
	}
	
	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo data)
	{
		try
		{
			addSelectedItem(data);
		}
		catch (Exception e1)
		{
			// Errors from adding the pick are logged and swallowed, and the click still counts as
			// handled.
			Rvlog.logger.error(Rvlog.toString(e1));
		}
		return true;
	}

	/**
	 * @return Le point motor sélectionné
	 */
	public @Nullable RvPickPointInfo getPointMotorCommon()
	{
		if(!m_vSelectedItems.isEmpty())
		{
			ISelectable sel = m_vSelectedItems.get(0);
			// Gives null when nothing is selected or slot 0 is not a pick info.
			if(sel instanceof RvPickPointInfo) return (RvPickPointInfo) sel;
		}

		return null;
	}

	@Override
	public Object compileResult()
	{
		RvPickPointInfo pMotor = getPointMotorCommon();
		if(pMotor != null)	Rvlog.logger.debug("Point selected: " + pMotor);
		return pMotor;
	}
	
	@Override
	public ISelectable convertItem(Object item)
	{
		if(item instanceof RvSiteStructurePov)
		{
			RvSiteStructurePov pov = (RvSiteStructurePov) item;
			Points.Point3d ptMotorData = pov.getCenter().toPoint3d();
			// The POV center is in the project's data coordinates and is converted to common
			// coordinates, the frame in which picked points are stored.
			Points.Point3d ptMotorCommon = pov.getRelatedProject().getCopyDataToCommon(ptMotorData, false);
			
			return new RvPickPointInfo(ptMotorCommon, RvPickPointInfo.PickTypes.MOUSE_CLICK);
		}
		else
		{
			return super.convertItem(item);
		}
	}
}
