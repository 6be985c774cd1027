package app.localarea;

import app.deitem.RvDEItem;
import rv3D.Nullable;

/**
 * A local area of a site (a room, a zone): the volume item that bounds it and its name. Stations
 * attached to an area show the items of that area.
 */
public class RvSiteLocalArea
{
	private final @Nullable RvSiteLocalAreaStructure m_structure;
	private final RvDEItem m_volume;
	private String m_name = "";

	public RvSiteLocalArea(@Nullable RvSiteLocalAreaStructure structure, RvDEItem volume)
	{
		m_structure = structure;
		m_volume = volume;
	}

	public @Nullable RvSiteLocalAreaStructure structure() { return m_structure; }

	public RvDEItem volume() { return m_volume; }

	public String getName() { return m_name; }

	public void setName(String name) { m_name = (name == null) ? "" : name; }

	@Override
	public String toString() { return m_name; }
}
