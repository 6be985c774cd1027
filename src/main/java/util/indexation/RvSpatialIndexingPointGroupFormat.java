package util.indexation;

import util.images.IRvFileExt;

/**
 * The kinds of index folders: octrees and station (locator) packs, in their legacy and current
 * versions, with the name of their main header file and the extension of their flat node files.
 */
public enum RvSpatialIndexingPointGroupFormat
{
	UNDEFINED(null, "bin"),
	OCTREE_LEGACY("octree.idx", "bin"),
	OCTREE_V1("index." + RvOctreeSerializer.EXT_MSO.getExt(), "msp"),
	LOCATOR_LEGACY("locator.mss", "mss"),
	/** The file is named after the station pack. */
	LOCATOR_V1(null, "msl");

	private final String m_sMainHeader;
	private final IRvFileExt.RvFileExt m_extFlat;

	RvSpatialIndexingPointGroupFormat(String sMainHeader, String sExtFlat)
	{
		m_sMainHeader = sMainHeader;
		m_extFlat = new IRvFileExt.RvFileExt(sExtFlat);
	}

	public String getMainHeaderFileName() { return m_sMainHeader; }

	public IRvFileExt.RvFileExt getRawFlatExt() { return m_extFlat; }
}
