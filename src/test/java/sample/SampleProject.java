package sample;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.project.MySurveyProject;
import main.MySurvey_Core;
import octree.RvPointCloudOctree;
import main.launch.MySurvey_Application;
import system.MySurveyConfiguration;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import pov.RvLocator;
import pov.StationType;
import tuples.Matrices;
import tuples.Vectors;
import util.indexation.AttributePoint;
import util.indexation.AttributeStyle;
import util.indexation.BlockType;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvAttribute;
import util.indexation.RvFormatSerializer;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvRangedPointRecordAttribute;

/**
 * A small project for tries and tests, written by the program's own writers: launch file, site
 * structure, a station and a point-cloud octree. {@code main(folder)} writes it to a folder.
 */
public class SampleProject
{
	public static final String SITE = "Sample";
	public static final String LEVEL = "Level 0";
	public static final String STATION = "S1";
	/** points of the cloud */
	public static final int POINTS = 3 * 40 * 40;

	public static Path write(Path folder) throws Exception
	{
		folder = folder.toAbsolutePath();
		Files.createDirectories(folder);
		MySurveyProject project = new MySurveyProject("Sample", folder);
		if (!project.writeProject()) throw new IllegalStateException("launch file not written in " + folder);
		Path data = project.getFullPathToDataFolder();

		// the station, published: DATA/<site>/<level>/Stations/<station>/<station>.loc
		Path stationDir = Files.createDirectories(data.resolve(SITE).resolve(LEVEL).resolve("Stations").resolve(STATION));
		Path locFile = stationDir.resolve(STATION + ".loc");
		RvLocator loc = RvLocator.createLocator(locFile, null, false);
		loc.setName(STATION);
		loc.setId(1);
		loc.setStationType(StationType.SCANUHD);
		Matrices.Mat4d depthToData = new Matrices.Mat4d();
		depthToData.setIdentity();
		depthToData.setTranslation(new Vectors.Vector3d(2, 2, 1.5));
		loc.setTransformationMatrices(depthToData);
		if (!loc.writeFile(locFile, false, false)) throw new IllegalStateException("station not written " + locFile);

		writePointCloud(project.getSpatialIndexRootFolder());

		// the site structure: a site with one level holding the station
		RvSiteStructure site = new RvSiteStructure(project);
		site.setRoot(new RvSiteStructureNode(site, SITE, null));
		RvSiteStructureNode level = site.getOrCreateLevelNode(LEVEL);
		RvLocator read = RvLocator.createLocator(locFile, null, false);
		if (!read.load(null)) throw new IllegalStateException("station not read back " + locFile);
		site.addLocatorNew(read, level, false, null);
		if (!site.save(data.resolve(RvSiteStructure.SITE_STRUCTURE_XML))) throw new IllegalStateException("site structure not written");
		return folder;
	}

	/**
	 * The point cloud: an octree of one node in the project's spatial-index folder, as the
	 * campaign reads it (one main file: header blocks, node index, then the node's records),
	 * written by the octree serializer and its record format: a room of 8 x 8 x 3 m (floor and
	 * two walls), 4800 points.
	 */
	static void writePointCloud(Path folder) throws Exception
	{
		Files.createDirectories(folder);
		RvPointRecordMeta meta = new RvPointRecordMeta(-1);
		for (AttributePoint a : new AttributePoint[] { AttributePoint.X, AttributePoint.Y, AttributePoint.Z })
			meta.addAttribute(new RvRangedPointRecordAttribute(a, 4, AttributeStyle.FLOATING, null, a.name()));
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 40; i++)
			for (int j = 0; j < 40; j++) {
				double u = 0.1 + i * 0.195, v = 0.1 + j * 0.195, h = 0.05 + j * 0.073;
				pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(u, v, 0.0)); // floor
				pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(u, 0.0, h)); // wall y=0
				pts.add(new IRvSpatialIndexingRecord.SimpleCoord3D(0.0, u, h)); // wall x=0
			}
		long[] dataPos = { 0 };
		RvOctreeSerializer<RvPointCloudOctree> out = new RvOctreeSerializer<>(RvPointCloudOctree.class, folder)
		{
			@Override
			public long writeNodeHeavyData(DataOutputStream o) throws IOException
			{
				// the node index: the root node's records lie after the header
				long n = RvFormatSerializer.writeType(o, BlockType.ALLNODE_INDEX);
				int size = 4 + (1 + 2) + 16;
				n += BlockType.ALLNODE_INDEX.writeBlockSize(o, size);
				o.writeInt(1);
				RvAttribute.writeStringUTF16(o, "0");
				o.writeLong(dataPos[0]);
				o.writeLong((long) pts.size() * getFormat(0).recordByteSize());
				return n + size;
			}
		};
		out.m_BB.add(0, 0, 0);
		out.m_BB.add(8, 8, 8);
		out.m_params.gridSize = 64;
		out.setRangedMeta(meta, 0, out.getFormatClass());
		java.io.ByteArrayOutputStream header = new java.io.ByteArrayOutputStream();
		out.writeFile(new DataOutputStream(header), null);
		dataPos[0] = header.size();
		IRvSpatialIndexingFormat format = out.getFormat(0);
		ByteBuffer b = ByteBuffer.allocate(pts.size() * format.recordByteSize());
		for (IRvSpatialIndexingRecord p : pts) format.write(p, b);
		try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(out.getMainFile().toPath()))) {
			out.writeFile(o, null);
			o.write(b.array());
		}
	}

	/**
	 * Loads the project of the folder without the main window, as the start does: the program's
	 * configuration (PROGRAMDATA from the classes), the application state, the project manager
	 * holding the project, its site structure and its data environment with its Derby database.
	 * The project is the active one (RvSelectionManager.getActiveProject()).
	 */
	public static MySurveyProject load(Path folder) throws Exception
	{
		MySurveyConfiguration config = new MySurveyConfiguration();
		config.initialize_ApplicationPaths(MySurvey_Application.class);
		config.set_APPLICATION_PATH(Paths.get(SampleProject.class.getResource("/PROGRAMDATA").toURI()).getParent().toString());
		config.loadAppdataConfig();
		config.set_USER_NAME(System.getProperty("user.name"));
		MySurveyProject project = MySurveyProject.readProjectAt(folder.toAbsolutePath(), true);
		new MySurvey_Core(config).loadSitePathAndInitAppState(project, null);
		return project;
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println(write(Paths.get(args.length > 0 ? args[0] : "target/sample")));
		System.exit(0);
	}
}
