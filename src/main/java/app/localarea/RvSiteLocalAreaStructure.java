package app.localarea;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import java.util.ArrayList;
import java.util.List;
import rv3D.Nullable;

/**
 * The local areas of a site: one per item of the group read from the project's local-area file
 * (each named after its item). Empty when there is no group.
 */
public class RvSiteLocalAreaStructure
{
	private final @Nullable RvProject m_project;
	private final List<RvSiteLocalArea> m_areas = new ArrayList<>();

	public RvSiteLocalAreaStructure(@Nullable RvProject project, @Nullable RvDEItemGroup group)
	{
		m_project = project;
		if (group != null) group.forAllItemsRecursive(this::add);
	}

	/** A new area bounded by the item. */
	public RvSiteLocalArea add(RvDEItem volume)
	{
		RvSiteLocalArea area = new RvSiteLocalArea(this, volume);
		area.setName(volume.getName());
		m_areas.add(area);
		return area;
	}

	public void add(RvSiteLocalArea area) { if (area != null && !m_areas.contains(area)) m_areas.add(area); }

	public @Nullable RvProject getProject() { return m_project; }

	public List<RvSiteLocalArea> areas() { return new ArrayList<>(m_areas); }

	public boolean isEmpty() { return m_areas.isEmpty(); }

	public @Nullable RvSiteLocalArea getByName(String name)
	{
		for (RvSiteLocalArea a : m_areas) if (a.getName().equals(name)) return a;
		return null;
	}
}
