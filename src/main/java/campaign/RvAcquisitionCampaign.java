package campaign;

import io.project.IRvProject;

import app.project.RvProject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import rv3D.Nullable;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;

/**
 * One acquisition campaign of a project: its key (empty for the main campaign) and the spatial
 * index of its point cloud, read from the campaign's index folder. Actions asked for before the
 * index is open run once it is.
 */
public class RvAcquisitionCampaign
{
	private final RvProject m_project;
	private final String m_acquisitionKey;
	private final Path m_spatialIndexRootFolder;
	private @Nullable RvSpatialIndexingHelper m_helper;
	private final List<Predicate<RvAcquisitionCampaign>> m_whenReady = new ArrayList<>();
	private @Nullable RvOctreeContext m_context;

	public RvAcquisitionCampaign(RvProject project, @Nullable String acquisitionKey, Path spatialIndexRootFolder)
	{
		m_project = project;
		m_acquisitionKey = acquisitionKey;
		m_spatialIndexRootFolder = spatialIndexRootFolder;
		setSpatialIndexingHelper(new RvOctreeSpatialIndexingHelper(spatialIndexRootFolder));
	}

	public RvProject getProject() { return m_project; }

	public String acquisitionKey() { return m_acquisitionKey; }

	public Path spatialIndexRootFolder() { return m_spatialIndexRootFolder; }

	public @Nullable RvSpatialIndexingHelper spatialIndexingHelper() { return m_helper; }

	/** The index is open: the waiting actions run, in the order they were asked for. */
	public synchronized void setSpatialIndexingHelper(@Nullable RvSpatialIndexingHelper helper)
	{
		m_helper = helper;
		if (helper == null) return;
		List<Predicate<RvAcquisitionCampaign>> todo = new ArrayList<>(m_whenReady);
		m_whenReady.clear();
		todo.forEach(a -> a.test(this));
	}

	public boolean isReady() { return m_helper != null; }

	/** Runs the action now if the campaign is ready, else once it is. */
	public synchronized void whenReady(Predicate<RvAcquisitionCampaign> action)
	{
		if (isReady()) action.test(this);
		else m_whenReady.add(action);
	}

	public @Nullable RvPointCloudOctree getOctree()
	{
		RvPointCloudOctree octree = (m_helper == null) ? null : m_helper.getOctree();
		if (octree != null && octree.getProject() == null) octree.setProject(m_project); // its context, nodes and display read it
		return octree;
	}

	public boolean hasOctree() { return getOctree() != null; }

	public @Nullable RvOctreeSerializer<RvPointCloudOctree> getSerializer()
	{
		return (m_helper instanceof RvOctreeSpatialIndexingHelper h) ? h.getSerializer() : null;
	}

	/** Visiting (walking through the cloud) needs an octree to walk on. */
	public boolean isVisitingModeAvailable() { return hasOctree(); }

	public synchronized void clear()
	{
		m_whenReady.clear();
		m_context = null;
	}
	/** The octree context that shows the campaign's cloud, made with the octree. */
	public synchronized @Nullable RvOctreeContext getOctreeContext()
	{
		if (m_context == null && getOctree() != null) m_context = new RvOctreeContext(getOctree(), "campaign " + (m_acquisitionKey == null ? "" : m_acquisitionKey));
		return m_context;
	}
}
