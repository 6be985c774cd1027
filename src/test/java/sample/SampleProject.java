package sample;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.project.MySurveyProject;
import main.MySurvey_Core;
import octree.RvPointCloudOctree;
import main.launch.MySurvey_Application;
import system.MySurveyConfiguration;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import pov.LocImageType;
import pov.RvLocator;
import pov.StationType;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import tuples.Points;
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
import util.georef.RvMapGeoRef;
import util.images.ImageFileExt;
import util.images.RvUtilImage;

/**
 * A small project for tries and tests, written by the program's own writers: launch file, site
 * structure (a level with its site map), a station with its panorama and depth buffer, and a
 * point-cloud octree.
 * {@code main(folder)} writes it to a folder.
 */
public class SampleProject
{
	public static final String SITE = "Sample";
	public static final String LEVEL = "Level 0";
	public static final String STATION = "S1";
	/** points of the cloud */
	public static final int POINTS = 3 * 40 * 40;
	/** width of the station's full-resolution panorama and depth buffer (height: half) */
	public static final int PANO_WIDTH = 2048;
	/** the level's site map: its image file (in the level's folder) and its pixels per metre */
	public static final String MAP = "plan.png";
	public static final int MAP_PIXELS_PER_METRE = 50;

	public static Path write(Path folder) throws Exception
	{
		return write(folder, roomPoints());
	}

	/** The sample project with the given points (within 0..8 m on each axis) as its point cloud. */
	public static Path write(Path folder, List<IRvSpatialIndexingRecord> points) throws Exception
	{
		return write(folder, points, new Points.Point3d(2, 2, 1.5));
	}

	/**
	 * The sample project with the given points as its point cloud and a station at each position
	 * given (S1, S2 ...), its panorama and depth buffer showing those points.
	 */
	public static Path write(Path folder, List<IRvSpatialIndexingRecord> points, Points.Point3d... stations) throws Exception
	{
		folder = folder.toAbsolutePath();
		Files.createDirectories(folder);
		MySurveyProject project = new MySurveyProject("Sample", folder);
		if (!project.writeProject()) throw new IllegalStateException("launch file not written in " + folder);
		Path data = project.getFullPathToDataFolder();
		// the project's access settings: none (the defaults), but the file is looked for at start
		Files.createDirectories(data);
		Files.writeString(data.resolve(util.config.RvProjectAccessConfiguration.PROJECTACCESS_CONFIGFILENAME), "* project access settings: defaults\n");

		writePointCloud(project.getSpatialIndexRootFolder(), points);

		// the site structure: a site with one level holding the stations
		RvSiteStructure site = new RvSiteStructure(project);
		site.setRoot(new RvSiteStructureNode(site, SITE, null));
		RvSiteStructureNode level = site.getOrCreateLevelNode(LEVEL);
		for (int i = 0; i < stations.length; i++) {
			String name = "S" + (i + 1);
			// the station, published: DATA/<site>/<level>/Stations/<station>/<station>.loc
			Path stationDir = Files.createDirectories(data.resolve(SITE).resolve(LEVEL).resolve("Stations").resolve(name));
			Path locFile = stationDir.resolve(name + ".loc");
			RvLocator loc = RvLocator.createLocator(locFile, null, false);
			loc.setName(name);
			loc.setId(i + 1);
			loc.setStationType(StationType.SCAN);
			Matrices.Mat4d depthToData = new Matrices.Mat4d();
			depthToData.setIdentity();
			depthToData.setTranslation(new Vectors.Vector3d(stations[i]));
			loc.setTransformationMatrices(depthToData);
			RvPanoResourcePack pack = loc.getPackPano();
			pack.setNbSubdivLong(8); // the station view's texture blocks: 8 x 4
			pack.setLimitLattitude(-1.225);
			pack.setDimsOrig(new Dimension(PANO_WIDTH, PANO_WIDTH / 2));
			pack.setDims(new Dimension(PANO_WIDTH, PANO_WIDTH / 2));
			if (!loc.writeFile(locFile, false, false)) throw new IllegalStateException("station not written " + locFile);
			RvLocator read = RvLocator.createLocator(locFile, null, false);
			if (!read.load(null)) throw new IllegalStateException("station not read back " + locFile);
			writeStationImages(read, points);
			site.addLocatorNew(read, level, false, null);
		}
		writeSiteMap(level);
		if (!site.save(data.resolve(RvSiteStructure.SITE_STRUCTURE_XML))) throw new IllegalStateException("site structure not written");
		return folder;
	}

	/**
	 * The points of a corner, 40 x 40 points each, coloured as in the station's panorama: its floor
	 * (y = 0, the data system's up axis; 8 m along x, 3 m along z), an 8 x 8 m wall at z = 0 and a
	 * wall at x = 0 (8 m high, 3 m along z).
	 */
	static List<IRvSpatialIndexingRecord> roomPoints()
	{
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 40; i++)
			for (int j = 0; j < 40; j++) {
				double u = 0.1 + i * 0.195, v = 0.1 + j * 0.195, h = 0.05 + j * 0.073;
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Points.Point3d(u, v, 0.0), 0xFF466EDC));
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Points.Point3d(u, 0.0, h), 0xFFB0B0B0));
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Points.Point3d(0.0, u, h), 0xFFDCA050));
			}
		return pts;
	}

	/**
	 * The level's site map: a plan of the room's points seen from above (the data system's x to the
	 * right, its z down, y being the vertical), 50 px a metre with a margin of half a metre, each
	 * point a 0.2 m square in its colour, on a grid of metres; written beside the level's stations and
	 * geo-referenced by two calibration points, the pixels of (0, 0, 0) and (8, 0, 8).
	 */
	static void writeSiteMap(RvSiteStructureNode level) throws IOException
	{
		int m = MAP_PIXELS_PER_METRE, size = 9 * m;
		BufferedImage plan = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = plan.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setColor(Color.LIGHT_GRAY);
		for (int i = m / 2; i < size; i += m) {
			g.drawLine(i, 0, i, size);
			g.drawLine(0, i, size, i);
		}
		for (IRvSpatialIndexingRecord r : roomPoints()) {
			g.setColor(new Color(r.getColor()));
			g.fillRect((int) ((r.getX() + 0.4) * m), (int) ((r.getZ() + 0.4) * m), m / 5, m / 5);
		}
		g.dispose();
		Path file = Files.createDirectories(level.path()).resolve(MAP);
		if (!RvUtilImage.saveImage(plan, file, ImageFileExt.PNG)) throw new IllegalStateException("site map not written " + file);
		level.setMainGeoRef(new RvMapGeoRef(MAP, MAP, new Points.Point2f(m / 2, m / 2), new Points.Point3f(0, 0, 0),
				new Points.Point2f(size - m / 2, size - m / 2), new Points.Point3f(8, 0, 8)));
	}

	/**
	 * The station's images, written by its resource pack where the station view reads them (IMG
	 * beside the .loc): the points seen from the station, each drawn as large as the points'
	 * spacing seen from there, farthest first, into a panorama (colour and grey, full and Z
	 * resolution) and into depth buffers (the program's depth-pixel encoding; full, Z and Z2 resolution).
	 */
	static void writeStationImages(RvLocator loc, List<IRvSpatialIndexingRecord> points)
	{
		int w = PANO_WIDTH, h = w / 2;
		BufferedImage color = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = color.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, w, h);
		RvDepthBufferPano.Writable depth = new RvDepthBufferPano.Writable(new BufferedImage(w, h, RvDepthBuffer.DB_TYPE), RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
		RvDepthBufferPano.Writable depthZ2 = new RvDepthBufferPano.Writable(new BufferedImage(w / 2, h / 2, RvDepthBuffer.DB_TYPE), RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
		List<Points.Point3d> local = new ArrayList<>();
		for (IRvSpatialIndexingRecord r : points) {
			Points.Point3d p = new Points.Point3d(r.getX(), r.getY(), r.getZ());
			loc.matDataToDepth().transform(p);
			local.add(p);
		}
		local.sort(Comparator.comparingDouble((Points.Point3d p) -> -p.distance(new Points.Point3d())));
		for (Points.Point3d p : local) {
			Points.Point3d data = new Points.Point3d(p);
			loc.matDepthToData().transform(data);
			// floor: grey tiles; walls: blue and ochre, darker every 0.5 m of height
			int band = (int) (data.y / 0.5) % 2 * 40;
			g.setColor(data.y < 1e-6 ? ((int) (data.x / 1) + (int) (data.z / 1)) % 2 == 0 ? Color.LIGHT_GRAY : Color.GRAY
					: data.z < 1e-6 ? new Color(70, 110, 220 - band) : new Color(220 - band, 160, 80));
			double dist = p.distance(new Points.Point3d());
			for (RvDepthBufferPano.Writable db : new RvDepthBufferPano.Writable[] { depth, depthZ2 }) {
				Points.Point2d c = RvUtilPano.getPixelCoordinatesDouble(p.x, p.y, p.z, db.getWidth(), db.getHeight());
				int half = (int) (0.1 / dist * db.getWidth() / (2 * Math.PI)) + 1, halfX = (int) Math.min(db.getWidth() / 2, half * dist / Math.hypot(p.x, p.z));
				for (int dx = -halfX; dx <= halfX; dx++)
					for (int dy = -half; dy <= half; dy++)
						if (c.y + dy >= 0 && c.y + dy < db.getHeight())
							db.writeMotorLocalCoordinatesFast(dist, c.x + dx, c.y + dy, RvDepthBuffer.DepthBufferPointQuality.STANDARD);
				if (db == depth) g.fillRect((int) c.x - halfX, (int) c.y - half, 2 * halfX + 1, 2 * half + 1);
			}
		}
		g.dispose();
		RvPanoResourcePack pack = loc.getPackPano();
		for (LocImageType t : new LocImageType[] { LocImageType.HIGH_RES_COLOR, LocImageType.Z_RES_COLOR, LocImageType.HIGH_RES_BW, LocImageType.Z_RES_BW })
			if (pack.saveImage(t, color, ImageFileExt.JPG) == null) throw new IllegalStateException("station image not written " + t);
		for (LocImageType t : new LocImageType[] { LocImageType.HIGH_RES_DEPTH, LocImageType.Z_RES_DEPTH, LocImageType.Z2_RES_DEPTH })
			if (pack.setResource(t, (t == LocImageType.Z2_RES_DEPTH ? depthZ2 : depth).getData(), RvDepthBuffer.DB_FORMAT) == null)
				throw new IllegalStateException("depth buffer not written " + t);
	}

	/**
	 * The point cloud: an octree of one node in the project's spatial-index folder, as the
	 * campaign reads it (one main file: header blocks, node index, then the node's records),
	 * written by the octree serializer and its record format (the room's 4800 points in the sample).
	 */
	static void writePointCloud(Path folder, List<IRvSpatialIndexingRecord> pts) throws Exception
	{
		Files.createDirectories(folder);
		RvPointRecordMeta meta = new RvPointRecordMeta(-1);
		for (AttributePoint a : new AttributePoint[] { AttributePoint.X, AttributePoint.Y, AttributePoint.Z })
			meta.addAttribute(new RvRangedPointRecordAttribute(a, 4, AttributeStyle.FLOATING, null, a.name()));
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
