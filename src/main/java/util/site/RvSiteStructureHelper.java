package util.site;

import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import io.project.IRvProject;
import tuples.Points;
import util.gen.RvBoundingBox;

/** Finding where a point lies in the site structures of the open projects. */
public final class RvSiteStructureHelper
{
	private RvSiteStructureHelper() {}

	/** Margin (metres) around the stations of a level within which a point still belongs to it. */
	public static final double LEVEL_MARGIN = 1.0;

	/**
	 * The site level holding pos (a point of the common frame): among the levels whose stations'
	 * box (grown by {@link #LEVEL_MARGIN}) contains it, the smallest; failing that, the map level
	 * with the highest altitude not above it. Null when pos is null or no level fits.
	 */
	public static RvSiteStructureNode autoDetectLevel(Points.Point3d pos)
	{
		if (pos == null || RvProjectManager.getCurrent() == null)
			return null;
		RvSiteStructureNode[] bestBox = { null }, bestAlt = { null };
		double[] bestVolume = { Double.POSITIVE_INFINITY }, bestAltitude = { Double.NEGATIVE_INFINITY };
		for (IRvProject project : RvProjectManager.getCurrent().getProjects())
		{
			RvSiteStructure structure = project.getSiteStructure();
			if (structure == null || structure.getRoot() == null)
				continue;
			Points.Point3d p = new Points.Point3d(project.common2Data(pos.x, pos.y, pos.z));
			structure.getRoot().forAllNodesRecursiveIncludingMe(node -> {
				if (node.isProject())
					return true;
				RvBoundingBox bb = node.getBoundingBox();
				if (RvBoundingBox.isValid(bb))
				{
					RvBoundingBox grown = bb.getEnhanced(LEVEL_MARGIN);
					double v = grown.lengthX() * grown.lengthY() * grown.lengthZ();
					if (grown.contains_raw(p.x, p.y, p.z, false) && v < bestVolume[0])
					{
						bestVolume[0] = v;
						bestBox[0] = node;
					}
				}
				if (node.isSiteLevel2D())
				{
					double alt = node.getCurrentAltitudeInDataSystem();
					if (alt <= p.y && alt > bestAltitude[0])
					{
						bestAltitude[0] = alt;
						bestAlt[0] = node;
					}
				}
				return true;
			});
		}
		return bestBox[0] != null ? bestBox[0] : bestAlt[0];
	}
}
