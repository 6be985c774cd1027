package algo.detection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

import app.appstate.RvAppState;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import demolition.ClippingContainer;
import demolition.RvClippingManager;
import lorranix.RegionContainer;
import object.obj3d.volumes.RvSphereItem;
import octree.RvPointCloudOctreeNode;
import settings.RvAlgoSettings;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

/**
 * Least-squares sphere (centre x, y, z and radius), and the detection of a sphere from a point
 * picked on it.
 */
public class RvAlgoSphere extends RvMeanSquareFitParameters {

	public static final int classId = 100003;
	public static final int searchDim = 4;
	public static final int index_x = 0, index_y = 1, index_z = 2, index_r = 3;
	/** Times the search area around the picked point is doubled at most. */
	static final int SEARCH_GROWTH_MAX = 6;

	public RvAlgoSphere() {
		super();
		initialize(searchDim);
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPointsMinRequired() {
		return 4;
	}

	public static double[] toStandardParameters(double cx, double cy, double cz, double radius) {
		double[] p = new double[searchDim];
		p[index_x] = cx;
		p[index_y] = cy;
		p[index_z] = cz;
		p[index_r] = radius;
		return p;
	}

	@Override
	public double distanceToCenter(double x, double y, double z, double[] p, double[] supportParams) {
		double dx = x - p[index_x], dy = y - p[index_y], dz = z - p[index_z];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Override
	public double distanceSigneeFast(double x, double y, double z, double[] p, double[] supportParams, double D) {
		return D - p[index_r];
	}

	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, double[] p, double[] supportParams, double D) {
		if (D == 0)
			return i == index_r ? -1 : 0;
		switch (i) {
		case index_x:
			return (p[index_x] - x) / D;
		case index_y:
			return (p[index_y] - y) / D;
		case index_z:
			return (p[index_z] - z) / D;
		case index_r:
			return -1;
		default:
			return 0;
		}
	}

	/**
	 * Where the half-line from the eye along dir first meets the sphere (the surface facing the
	 * eye, or the far side when the eye is inside), or null.
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir,
			Point3d center, double radius) {
		double dl = dir.length();
		if (dl == 0)
			return null;
		double ux = dir.x / dl, uy = dir.y / dl, uz = dir.z / dl;
		double ox = eye.x - center.x, oy = eye.y - center.y, oz = eye.z - center.z;
		double b = ox * ux + oy * uy + oz * uz;
		double c = ox * ox + oy * oy + oz * oz - radius * radius;
		double disc = b * b - c;
		if (disc < 0)
			return null;
		double sq = Math.sqrt(disc);
		double t = -b - sq >= 0 ? -b - sq : -b + sq;
		if (t < 0)
			return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Coord3D();
		rec.setCoord((float) (eye.x + t * ux), (float) (eye.y + t * uy), (float) (eye.z + t * uz));
		return rec;
	}

	/** Whether the sphere meets the box. */
	public static boolean intersects_raw(RvBoundingBox bb, double cx, double cy, double cz, double radius) {
		return RvBoundingBox.isValid(bb) && bb.distanceTo_raw(cx, cy, cz) <= radius;
	}

	/**
	 * Algebraic sphere through the points (x²+y²+z² + Dx + Ey + Fz + G = 0 in least squares), a
	 * starting point for the fit.
	 * @return centre and radius, or null for fewer than 4 points or points on a plane
	 */
	public static double[] fitAlgebraic(List<IRvSpatialIndexingRecord> pts) {
		if (pts == null || pts.size() < 4)
			return null;
		int n = pts.size();
		double[][] a = new double[n][4];
		double[] b = new double[n];
		for (int i = 0; i < n; i++) {
			IRvSpatialIndexingRecord r = pts.get(i);
			double x = r.getXD(), y = r.getYD(), z = r.getZD();
			a[i][0] = x;
			a[i][1] = y;
			a[i][2] = z;
			a[i][3] = 1;
			b[i] = -(x * x + y * y + z * z);
		}
		try {
			RealVector s = new QRDecomposition(new Array2DRowRealMatrix(a, false)).getSolver()
					.solve(new ArrayRealVector(b, false));
			double cx = -s.getEntry(0) / 2, cy = -s.getEntry(1) / 2, cz = -s.getEntry(2) / 2;
			double r2 = cx * cx + cy * cy + cz * cz - s.getEntry(3);
			return r2 > 0 ? toStandardParameters(cx, cy, cz, Math.sqrt(r2)) : null;
		} catch (SingularMatrixException e) {
			return null;
		}
	}

	/**
	 * Fits a sphere to the points (algebraic start, then Levenberg-Marquardt on the points near that
	 * first sphere).
	 * @return the fit, or null when no sphere fits
	 */
	public static RvAlgoSphere fit(List<IRvSpatialIndexingRecord> pts) {
		double[] start = fitAlgebraic(pts);
		if (start == null)
			return null;
		double band = Math.max(RvAlgoSettings.inflateOffset, 3 * RvAlgoSettings.acceptableFitDistance);
		short[] actifs = new short[pts.size()];
		for (int i = 0; i < pts.size(); i++) {
			IRvSpatialIndexingRecord r = pts.get(i);
			double dx = r.getXD() - start[index_x], dy = r.getYD() - start[index_y], dz = r.getZD() - start[index_z];
			actifs[i] = Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - start[index_r]) <= band ? (short) 1 : (short) 0;
		}
		RvAlgoSphere sphere = new RvAlgoSphere();
		sphere.setParameters(start);
		sphere.methodeLevenbergMarquardt(pts, actifs, null);
		double[] p = sphere.getParameters();
		return Double.isNaN(sphere.getScore()) || !(p[index_r] > 0) ? null : sphere;
	}

	/** Points of the point clouds within this distance of the centre. */
	private static List<IRvSpatialIndexingRecord> pointsAround(List<RvSpatialIndexingHelper> sihs, Point3d center,
			double radius, RvProject project, int searchPointsNbAncestorsFromLeaf, boolean bFilteredWithMask, int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loaded) {
		RvSphereItem searchSphere = new RvSphereItem(null, project);
		searchSphere.setCenter_DUM(new Point3f(center));
		searchSphere.setRadius(radius, false);
		searchSphere.doneCreating_DUM();
		List<RegionContainer> inside = new ArrayList<>();
		inside.add(new ClippingContainer(searchSphere, project, RvClippingManager.ClippingState.ISOLATE, 0f));
		return RvUtilPointCloud.getPoints(inside, sihs, null, project, searchPointsNbAncestorsFromLeaf, bFilteredWithMask,
				mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, loaded);
	}

	/**
	 * Detects the sphere under the picked point: the points around it are fitted, the area growing
	 * until the sphere found lies inside it, and the sphere is added to the group as an item.
	 * @return a message when nothing was found, else null
	 */
	public static String detectSphere(List<RvSpatialIndexingHelper> sihs, Point3d pivot, Vector3d pivotTowards,
			RvProject pivotRefProject, int searchPointsNbAncestorsFromLeaf, boolean bFilteredWithMask, int mask,
			String algoResultDirectory, Object specificData, RvGroupStructureNode parentGsNode, int ctr) {
		RvAlgoCircleSearchParameters radiusLimits = new RvAlgoCircleSearchParameters(
				RvAlgoSettings.useSphereRadiusConstraint, RvAlgoSettings.sphereRadiusAllowedMin,
				RvAlgoSettings.sphereRadiusAllowedMax);
		double searchRadius = Math.max(2 * RvAlgoSettings.sphereRadiusAllowedMin, 0.05);
		double searchRadiusMax = 2.5 * Math.min(radiusLimits.getRadiusAllowedMax(), 10.0);
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loaded = new HashMap<>();
		RvAlgoSphere best = null;
		try {
			for (int i = 0; i <= SEARCH_GROWTH_MAX && searchRadius <= searchRadiusMax; i++, searchRadius *= 2) {
				List<IRvSpatialIndexingRecord> pts = pointsAround(sihs, pivot, searchRadius, pivotRefProject,
						searchPointsNbAncestorsFromLeaf, bFilteredWithMask, mask, loaded);
				RvAlgoSphere sphere = fit(pts);
				if (sphere == null)
					continue;
				double[] p = sphere.getParameters();
				if (!radiusLimits.isValidCircle(p[index_r]) || sphere.getScore() > RvAlgoSettings.acceptableFitScore)
					continue;
				best = sphere;
				double centerDist = pivot.distance(new Point3d(p[index_x], p[index_y], p[index_z]));
				if (centerDist + p[index_r] <= searchRadius)
					break;
			}
		} finally {
			for (RvPointCloudOctreeNode node : loaded.values())
				if (node != null)
					node.unloadNodeEigenPointCloud();
		}
		if (best == null) {
			RvDetectionProgressInfoSphere.sendMessageFail();
			return "Aucune sphère détectée";
		}
		double[] p = best.getParameters();
		RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : pivotRefProject;
		RvSphereItem item = new RvSphereItem(RvAppState.getCurrent(), destProject);
		item.setCenter_DUM(new Point3f((float) p[index_x], (float) p[index_y], (float) p[index_z]));
		item.setRadius(p[index_r], false);
		item.doneCreating_DUM();
		item.name("Sphere_" + ctr, false);
		item.setDateCreation(new Date());
		item.addMetadata("meanSquareFitParameters", best.toString(), false);
		if (destProject != null && parentGsNode != null) {
			destProject.getDE().processAddItem(item, parentGsNode, new RvElementStatusFlag(true, true, false), true, -1, null);
			destProject.getGroupStructure().fireEvent(app.deitem.RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, item);
		}
		Rvlog.logger.debug("Sphere detected: radius " + p[index_r] + ", score " + best.getScore());
		RvDetectionProgressInfoSphere.sendMessageSuccess(2 * p[index_r]);
		return null;
	}
}
