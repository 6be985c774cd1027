package util.sequential;

import java.util.List;

import util.RvTranslation;
import util.gen.RvUtil;
import util.picking.RvPickPointInfo;

/**
 * One point picked in the views, for instance the north of a station; the result is the pick.
 */
public class RvAngleSelector extends RvSequentialSelector
{
	@Override
	public List<RvSelectionStage> createStages()
	{ return RvUtil.listOf(new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), null)); }

	@Override
	public RvTranslation getMenuCaption()
	{ return new RvTranslation("Sequential.ttc.selectAngle"); }

	@Override
	public String getMenuIcon()
	{ return ""; }

	@Override
	protected boolean listenToPicking()
	{ return true; }

	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo data)
	{ return addSelectedItem(data); }

	@Override
	public Object compileResult()
	{ return m_vSelectedItems.isEmpty() ? null : m_vSelectedItems.get(0); }
}
