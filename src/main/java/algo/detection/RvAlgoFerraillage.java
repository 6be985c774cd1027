package algo.detection;

import java.util.ArrayList;
import java.util.List;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Rebar (reinforcement bars) tools: bars followed as snakes (tubes along a polyline) from a picked
 * point, bends found on them, bars joined end to end, and the straightness of a bar measured.
 */
public class RvAlgoFerraillage {

	/** Smallest turn (degrees) counted as a bend. */
	static final double ELBOW_ANGLE_MIN_DEG = 10.0;
	/** Ends of two bars closer than this many radii are joined. */
	static final double FUSION_DISTANCE_RADII = 3.0;
	/** Directions of two joined ends differ by less than this (degrees). */
	static final double FUSION_ANGLE_MAX_DEG = 20.0;

	private RvAlgoFerraillage() {
	}

	/** Follows the bar under the picked point (in the background) and adds it as a snake. */
	public static void POC_DETECT_SNAKE(Point3d pivot, RvProject project, RvProgressBar progressBar) {
		RvProgressBar.prepareAndDisplay(progressBar, "Snake");
		if (progressBar != null)
			progressBar.setIndeterminate(true);
		Thread t = new Thread(() -> {
			try {
				RvConfigurationManager result = RvAlgoSnakeDetection.detectSnake(pivot, project);
				Rvlog.logger.info(result != null ? String.valueOf(result.getConfigurationItem("msg")) : "No snake detected");
			} catch (RuntimeException e) {
				Rvlog.logger.error("Snake detection failed: " + Rvlog.toString(e));
			} finally {
				RvProgressBar.undisplay(progressBar);
			}
		}, "Snake detection");
		t.setDaemon(true);
		t.start();
	}

	/** Follows a bar from each cylinder of the group (its centre as the picked point). */
	public static void POC_EIFFAGE(RvDEItemGroup group) {
		List<RvDEItem> seeds = new ArrayList<>();
		group.forAllItemsRecursive(item -> {
			if (item instanceof RvGenericCylinderItem)
				seeds.add(item);
		});
		for (RvDEItem seed : seeds) {
			Point3d c = seed.getBoundingBox().center();
			RvConfigurationManager result = RvAlgoSnakeDetection.detectSnake(c, seed.getRelatedProject());
			Rvlog.logger.info(seed.getName() + ": " + (result != null ? result.getConfigurationItem("msg") : "no snake"));
		}
	}

	/** Turn angle (degrees) at vertex i of the polyline. */
	static double turnAngleDeg(List<Point3f> v, int i) {
		Vector3d a = new Vector3d(v.get(i).x - v.get(i - 1).x, v.get(i).y - v.get(i - 1).y, v.get(i).z - v.get(i - 1).z);
		Vector3d b = new Vector3d(v.get(i + 1).x - v.get(i).x, v.get(i + 1).y - v.get(i).y, v.get(i + 1).z - v.get(i).z);
		if (a.length() == 0 || b.length() == 0)
			return 0;
		return Math.toDegrees(a.angle(b));
	}

	/** The ends of the polyline and its vertices where it turns by at least the angle. */
	static List<Point3f> bends(List<Point3f> v, double angleMinDeg) {
		List<Point3f> kept = new ArrayList<>();
		if (v.isEmpty())
			return kept;
		kept.add(v.get(0));
		for (int i = 1; i + 1 < v.size(); i++)
			if (turnAngleDeg(v, i) >= angleMinDeg)
				kept.add(v.get(i));
		if (v.size() > 1)
			kept.add(v.get(v.size() - 1));
		return kept;
	}

	/** Makes the bars of the group straight runs joined by elbows where they bend. */
	public static void POC_EIFFAGE_IDENTIFY_ELBOWS(RvDEItemGroup group, RvProgressBar progressBar) {
		List<RvGenericTubeItem> tubes = new ArrayList<>();
		group.forAllItemsRecursive(item -> {
			if (item instanceof RvGenericTubeItem && !((RvGenericTubeItem) item).getWithElbows())
				tubes.add((RvGenericTubeItem) item);
		});
		RvProgressBar.prepareAndDisplay(progressBar, "Elbows");
		for (int k = 0; k < tubes.size(); k++) {
			RvGenericTubeItem tube = tubes.get(k);
			List<Point3f> corners = bends(tube.getCopyCalculatedVertices(false), ELBOW_ANGLE_MIN_DEG);
			tube.setWithElbows_DUM(true);
			tube.setGeometry_DUM(corners, tube.getRadiusTube(false));
			tube.addMetadata("nbElbows", String.valueOf(Math.max(0, corners.size() - 2)), true);
			RvProgressBar.setProgress(progressBar, 100.0 * (k + 1) / tubes.size());
		}
		RvProgressBar.undisplay(progressBar);
	}

	/**
	 * Straightness of a bar: the largest distance of its vertices to the line through its ends.
	 * It is stored on the bar, with whether it is within the tolerance.
	 * @return the largest distance
	 */
	public static double POC_EIFFAGE_ANALYZE_CURVE(RvGenericTubeItem tube, double tolerance) {
		List<Point3f> v = tube.getCopyCalculatedVertices(false);
		if (v == null || v.size() < 2)
			return 0;
		Point3f a = v.get(0), b = v.get(v.size() - 1);
		Vector3d ab = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		double len = ab.length();
		double max = 0;
		for (Point3f p : v) {
			Vector3d ap = new Vector3d(p.x - a.x, p.y - a.y, p.z - a.z);
			double d;
			if (len == 0) {
				d = ap.length();
			} else {
				Vector3d c = new Vector3d();
				c.cross(ap, ab);
				d = c.length() / len;
			}
			max = Math.max(max, d);
		}
		tube.addMetadata("curveDeviationMax", String.valueOf(max), false);
		tube.addMetadata("curveWithinTolerance", max <= tolerance ? "1" : "0", true);
		Rvlog.logger.info(tube.getName() + ": largest deviation from straight " + max + (max <= tolerance ? " (within " : " (beyond ") + tolerance + ")");
		return max;
	}

	/**
	 * Joins the bars end to end where an end of one is near an end of another and they go the same
	 * way; each joined bar takes the geometry of the chain and the others are deleted.
	 */
	public static void POC_EIFFAGE_FUSION_SNAKES(List<RvGenericTubeItem> snakes) {
		List<RvGenericTubeItem> alive = new ArrayList<>(snakes);
		List<RvDEItem> removed = new ArrayList<>();
		boolean bMerged = true;
		while (bMerged) {
			bMerged = false;
			outer: for (int i = 0; i < alive.size(); i++)
				for (int j = i + 1; j < alive.size(); j++) {
					List<Point3f> joined = join(alive.get(i), alive.get(j));
					if (joined != null) {
						RvGenericTubeItem keep = alive.get(i);
						double r = 0.5 * (keep.getRadiusTube(false) + alive.get(j).getRadiusTube(false));
						keep.setGeometry_DUM(joined, r);
						removed.add(alive.remove(j));
						bMerged = true;
						break outer;
					}
				}
		}
		if (!removed.isEmpty() && RvAppState.getCurrent() != null) {
			RvConfigurationManager param = new RvConfigurationManager();
			param.setConfigurationItem("ITEMS", removed);
			param.setConfigurationItem("FORCE DELETION", true);
			RvAppState.getCurrent().deleteItems(param);
		}
	}

	/** The polyline of the two bars joined at their nearest ends, or null when they do not meet. */
	static List<Point3f> join(RvGenericTubeItem t1, RvGenericTubeItem t2) {
		List<Point3f> a = t1.getCopyCalculatedVertices(false), b = t2.getCopyCalculatedVertices(false);
		if (a == null || b == null || a.size() < 2 || b.size() < 2)
			return null;
		double dMax = FUSION_DISTANCE_RADII * Math.max(t1.getRadiusTube(false), t2.getRadiusTube(false));
		for (int ea = 0; ea < 2; ea++)
			for (int eb = 0; eb < 2; eb++) {
				List<Point3f> pa = new ArrayList<>(a), pb = new ArrayList<>(b);
				if (ea == 0)
					java.util.Collections.reverse(pa); // pa ends at its joined end
				if (eb == 1)
					java.util.Collections.reverse(pb); // pb starts at its joined end
				Point3f endA = pa.get(pa.size() - 1), startB = pb.get(0);
				if (endA.distance(startB) > dMax)
					continue;
				Vector3d dirA = new Vector3d(endA.x - pa.get(pa.size() - 2).x, endA.y - pa.get(pa.size() - 2).y, endA.z - pa.get(pa.size() - 2).z);
				Vector3d dirB = new Vector3d(pb.get(1).x - startB.x, pb.get(1).y - startB.y, pb.get(1).z - startB.z);
				if (dirA.length() == 0 || dirB.length() == 0 || Math.toDegrees(dirA.angle(dirB)) > FUSION_ANGLE_MAX_DEG)
					continue;
				List<Point3f> joined = new ArrayList<>(pa);
				joined.addAll(pb.subList(endA.distance(startB) == 0 ? 1 : 0, pb.size()));
				return joined;
			}
		return null;
	}
}
