package io.project;

import app.de.RvDE;
import app.de.RvTransiantDataManager;
import app.group.RvGroupStructure;
import app.site.RvSiteStructure;
import app.site.RvTransformations;
import campaign.RvAcquisitionCampaign;
import app.project.ForbiddenProjectError;
import io.files.RvCryptoException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import rv3D.NotNull;
import rv3D.Nullable;
import tasks.RvTask;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.components.treeTable.IRvTreeTableComponent;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.geom.IRvCoordinateSystem;
import util.indexation.RvSpatialIndexingHelper;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.geom.RvCoordinateSystem;

/**
 * A survey project as seen by the rest of the program: its identity, its folders, its site and
 * group structures and the matrices between its data system, its native system and the common
 * system shared by all the projects of a session. The static helpers convert coordinates for a
 * project that may be null (no project: no conversion).
 */
public interface IRvProject
{
	/** The kinds of project, used as the prefix of a project ID. */
	enum ProjectType
	{
		MY_SURVEY("MS"), VIRTUAL_SURVEY("VS");

		private final String m_prefix;

		ProjectType(String prefix) { m_prefix = prefix; }

		public String prefix() { return m_prefix; }

		/** The key a project ID starts with. */
		public String key() { return m_prefix; }
	}

	/** The structures that a project shows as a tree table. */
	enum TreeTableType { SITE_STRUCTURE, GROUP_STRUCTURE }

	// ---- identity
	String getName();
	String getProjectID();
	String getDisplayname();
	String getProjectOwner();
	String getSitename();
	String getSurveyDate();
	String getCustomer();
	@NotNull Path getPath();
	@NotNull String getDataFolderName();
	boolean isLoaded();
	boolean isCrypted();
	String createProjectID(ProjectType projectType);
	String solveVariablesFromLaunch(String strOrig);

	// ---- content
	RvDE getDE();
	RvSiteStructure getSiteStructure();
	RvGroupStructure getGroupStructure();
	RvAcquisitionCampaign getMainAcquisitionCampaign();
	@NotNull RvTransiantDataManager getTransiantDataManager();
	boolean assignSiteStructure(String opRootNameDefault, @Nullable RvTask task);


	// ---- description, as written in the launch file
	String getSiteowner();
	String getDescription();
	String getSurveyorName();
	int getStations();
	int getCountUHD();
	@NotNull RvMeasurement<UnitOfLength> getTripodHeight();
	String getCustomerMail();
	String getProducer();
	String getProducerMail();
	Date getProductionDate();
	String getSiteAreaName();
	String getSitePalier();
	String getParentProjectID();
	String getVersion();
	String getKey();
	boolean isSubProject();
	boolean isObfuscated();
	String getInitialKeyVersion();
	String invokeGetter(String fieldName);
	void invokeSetter(String fieldName, String param);

	// ---- life cycle
	boolean isReady();
	boolean load(RvTask task, int dedicatedTaskProgression);
	boolean unload(@NotNull RvTask task);
	boolean publish(@NotNull RvTask task);
	void connectToCurrentAppState();
	void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression);
	void dehydrate(boolean bUnloadSiteStructure, boolean bUnloadSIOC, boolean bUnloadDE, @NotNull RvTask task);
	boolean checkSecurity(RvConfiguration config) throws ForbiddenProjectError;
	RvProjectAccessConfiguration getAccessConfig();
	String getMainAcquisitionKey();
	RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionCampaign);
	@NotNull Path getProjectDataDir(boolean bWorkspace);

	// ---- coordinate systems
	List<IRvCoordinateSystem> getCommonToLocalCoordinateSystems();
	IRvCoordinateSystem getNativeToCommonCS();
	IRvCoordinateSystem getCoordinateSystemDataToNative();
	void setCommonCS(IRvCoordinateSystem system);
	void setDataToNativeCS(IRvCoordinateSystem system);
	Mat4d getMatCommonToSystem(String name, boolean bOutputInRealSystem);
	Mat4d getMatSystemToCommon(String name, boolean bInputInRealSystem);

	// ---- matrices
	Mat4d getMatDataToNative(boolean bOutputInRealSystem);
	Mat4d getMatNativeToData(boolean bInputInRealSystem);
	Mat4d getMatDataToCommon(boolean bOutputInRealSystem);
	Mat4d getMatCommonToData(boolean bInputInRealSystem);
	boolean matrixDataToCommonExists();
	Point3d common2Data(double x, double y, double z);
	Point3d data2Common(double x, double y, double z);
	Vector3d common2Data_Vector(double x, double y, double z);
	Vector3d data2Common_Vector(double x, double y, double z);

	/** What the browser shows of the project for this structure: the root of its site or of its groups. */
	default @Nullable IRvTreeTableComponent getTreeTableComponent(TreeTableType type)
	{
		if (type == TreeTableType.SITE_STRUCTURE) return (getSiteStructure() == null) ? null : getSiteStructure().getRoot();
		return (getGroupStructure() == null) ? null : getGroupStructure().root();
	}

	/** Streams of a crypted project are deciphered; others are returned as they are. */
	default InputStream translateStream(InputStream stream) throws RvCryptoException { return stream; }

	/** A project is valid when its folder exists. */
	default boolean isValid() { return getPath() != null && getPath().toFile().isDirectory(); }

	/** Restricted projects (crypted ones) show their content but give no access to it. */
	default boolean isRestrictedAccess() { return false; }

	/** A site project has no launch file of its own but a site structure file. */
	default boolean isSiteMode() { return false; }

	default String getPathAsString() { return (getPath() == null) ? "" : getPath().toString(); }

	default @NotNull Path getFullPathToDataFolder() { return getPath().resolve(getDataFolderName()); }

	default @NotNull Path getPathData() { return getFullPathToDataFolder(); }

	/** The folder of the project's data environment, null when none is set. */
	default @Nullable String getDEDirectory() { return (getDE() == null) ? null : getDE().DEDirectory(); }

	/** The project ID; when asked to create one, a default ID (createProjectID) if it has none. */
	default String getProjectID(boolean bCreate)
	{
		String id = getProjectID();
		return (bCreate && (id == null || id.isEmpty())) ? createProjectID(ProjectType.MY_SURVEY) : id;
	}

	/** The site structure needs saving when one of its nodes was modified. */
	default boolean needsSaveSS() { return getSiteStructure() != null && getSiteStructure().isModified(); }

	default @Nullable RvPointCloudOctree getMainCampaignOctree()
	{
		RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
		return (campaign == null) ? null : campaign.getOctree();
	}

	default @Nullable RvOctreeContext getMainOctreeContext()
	{
		RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
		return (campaign == null) ? null : campaign.getOctreeContext();
	}

	default boolean hasPointCloudOctrees(boolean bMainCampaignOnly)
	{
		return getMainCampaignOctree() != null;
	}

	// ---- data <-> native (the survey's own system), in copies
	default Point3d getCopyDataToNatif(Point3d p, boolean bReal) { return transformed(getMatDataToNative(bReal), new Point3d(p)); }
	default Point3d getCopyDataToNatif(Point3f p, boolean bReal) { return getCopyDataToNatif(new Point3d(p), bReal); }
	default Vector3d getCopyDataToNatif(Vector3f v, boolean bReal)
	{
		Vector3d res = new Vector3d(v);
		Mat4d m = getMatDataToNative(bReal);
		if (m != null) m.transform(res);
		return res;
	}
	/** A direction of the data system in the native one (turned only). */
	default Vector3d getCopyDataToNatif(org.jogamp.vecmath.Vector3d v, boolean bReal)
	{
		Vector3d res = new Vector3d(v);
		Mat4d m = getMatDataToNative(bReal);
		if (m != null) m.transform(res);
		return res;
	}
	default Point3d getDataToNatif(double x, double y, double z, boolean bReal) { return getCopyDataToNatif(new Point3d(x, y, z), bReal); }
	default Point3d getCopyNatifToData(Point3d p, boolean bReal) { return transformed(getMatNativeToData(bReal), new Point3d(p)); }
	default Vector3d getCopyNatifToData(Vector3d v, boolean bReal)
	{
		Vector3d res = new Vector3d(v);
		Mat4d m = getMatNativeToData(bReal);
		if (m != null) m.transform(res);
		return res;
	}
	default Point3d getNatifToData(double x, double y, double z, boolean bReal) { return getCopyNatifToData(new Point3d(x, y, z), bReal); }

	// ---- data <-> common
	/** The point (in place) from the data system to the common one, in real axes if asked. */
	default Point3d dataToCommon(Point3d p, boolean bReal)
	{
		transformed(getMatDataToCommon(bReal), p);
		return p;
	}
	default Point3d getCopyDataToCommon(Point3d p, boolean bReal) { return dataToCommon(new Point3d(p), bReal); }
	default Point3d getDataToCommon(double x, double y, double z, boolean bReal) { return dataToCommon(new Point3d(x, y, z), bReal); }

	/** The point of the data system in the real axes of the given coordinate system (of the common system). */
	default Point3d getDataToDestReal(double x, double y, double z, @Nullable IRvCoordinateSystem cs)
	{
		return commonToDestReal(getDataToCommon(x, y, z, false), cs);
	}

	/** A point of the common system in the real axes of the coordinate system (its inner system when given). */
	private static Point3d commonToDestReal(Point3d p, @Nullable IRvCoordinateSystem cs)
	{
		Mat4d innerToWorld = (cs == null) ? null : cs.getInnerToAncsetor(IRvCoordinateSystem.Basis.WORLD);
		if (innerToWorld != null) {
			Mat4d worldToInner = new Mat4d(innerToWorld);
			worldToInner.invert();
			worldToInner.transform(p);
		}
		return RvTransformations.motorToReal(p);
	}

	/** A point of the project's data system in the real axes of the coordinate system (see getDataToDestReal). */
	static Point3d fromProjectDataToDestReal(tuples.Tuple3 p, @Nullable IRvProject project, @Nullable IRvCoordinateSystem cs)
	{
		if (project != null) return project.getDataToDestReal(p.xd(), p.yd(), p.zd(), cs);
		return commonToDestReal(new Point3d(p.xd(), p.yd(), p.zd()), cs);
	}

	private static Point3d transformed(@Nullable Mat4d m, Point3d p)
	{
		if (m != null) m.transform(p);
		return p;
	}

	// ---- static helpers for a project that may be null
	static Mat4d getMatDataToNatif(@Nullable IRvProject project, boolean bReal)
	{
		Mat4d m = (project == null) ? null : project.getMatDataToNative(bReal);
		if (m != null) return m;
		return bReal ? new Mat4d(RvTransformations.MATRIX_MOTOR2REAL) : Mat4d.identity();
	}

	static @Nullable String getProjectPathDE(@Nullable IRvProject project)
	{
		return (project == null) ? null : project.getDEDirectory();
	}

	static Point3d data2Common(double x, double y, double z, @Nullable IRvProject project)
	{
		return (project == null) ? new Point3d(x, y, z) : project.data2Common(x, y, z);
	}

	static Point3d data2Common(Point3d p, @Nullable IRvProject project) { return data2Common(p.x, p.y, p.z, project); }

	static Point3d data2Common(Point3f p, @Nullable IRvProject project) { return data2Common(p.x, p.y, p.z, project); }

	static Point3d data2Common(tuples.Tuple3 p, @Nullable IRvProject project) { return data2Common(p.xd(), p.yd(), p.zd(), project); }

	static Vector3d data2Common(Vector3d v, @Nullable IRvProject project)
	{
		return (project == null) ? new Vector3d(v) : project.data2Common_Vector(v.x, v.y, v.z);
	}

	static Point3d common2Data(Point3d p, @Nullable IRvProject project)
	{
		return (project == null) ? new Point3d(p) : project.common2Data(p.x, p.y, p.z);
	}

	static Vector3d common2Data(Vector3d v, @Nullable IRvProject project)
	{
		return (project == null) ? new Vector3d(v) : project.common2Data_Vector(v.x, v.y, v.z);
	}

	static List<Point3d> data2Common_Points(List<Point3d> points, @Nullable IRvProject project)
	{
		List<Point3d> res = new ArrayList<>(points.size());
		for (Point3d p : points) res.add(data2Common(p, project));
		return res;
	}

	static List<Point3d> common2Data_Points(List<Point3d> points, @Nullable IRvProject project)
	{
		List<Point3d> res = new ArrayList<>(points.size());
		for (Point3d p : points) res.add(common2Data(p, project));
		return res;
	}

	/**
	 * The matrix from a coordinate system (its inner system, in the common system) to the data
	 * system of the project.
	 */
	static Mat4d getMatSystemToData(@Nullable IRvCoordinateSystem cs, @Nullable IRvProject project, boolean bInputInRealSystem)
	{
		Mat4d res = Mat4d.identity();
		if (project != null && project.matrixDataToCommonExists()) res.set(project.getMatCommonToData(false));
		Mat4d innerToWorld = (cs == null) ? null : cs.getInnerToAncsetor(IRvCoordinateSystem.Basis.WORLD);
		if (innerToWorld != null) res.mul(innerToWorld);
		if (bInputInRealSystem) res.mul(RvTransformations.MATRIX_REAL2MOTOR);
		return res;
	}

	/** A point of the common (motor) system given in the real axes of a coordinate system. */
	static Point3d fromCommonToSystemReal(double x, double y, double z, @Nullable RvCoordinateSystem cs)
	{
		Point3d p = new Point3d(x, y, z);
		Mat4d innerToWorld = (cs == null) ? null : cs.getInnerToAncsetor(IRvCoordinateSystem.Basis.WORLD);
		if (innerToWorld != null) {
			Mat4d worldToInner = new Mat4d(innerToWorld);
			worldToInner.invert();
			worldToInner.transform(p);
		}
		return RvTransformations.motorToReal(p);
	}
}
