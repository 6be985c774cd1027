package octree;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import algo.primitives.RvFrustum;
import app.project.RvProjectManager;
import io.project.IRvProject;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.gen.IntRange;
import view.gen.RvCanvas3D;

/**
 * Gives each octree node a score (how much it is worth loading and drawing for a view) and tells
 * whether a node is worth walking into.
 */
public interface IRvNodeScorer extends ToDoubleFunction<RvOctreeNode>, Predicate<RvOctreeNode> {

	/** How a node is scored (see the scorers). */
	enum ScoringMethod {
		DEFAULT, LEGACY, PROJECT_BB, PROJECT_BB_BERNARD, INTERSECTS_FRUSTUM_ADAPTIVE, EINSTEIN,
		BOUNDING_SPHERE_INTERSECTS_FRUSTUM, HYBRID, CLOSE_TO_PIXEL, EYE_BASED
	}

	static ScoringMethod getDefaultScoring() {
		return ScoringMethod.PROJECT_BB_BERNARD;
	}

	/** Share of the image plate added around the view so that nodes just outside it are ready. */
	static double inflateRatio() {
		return 0.2;
	}

	/**
	 * The scorer of the view of a canvas: orthographic or perspective after its projection.
	 * @param project project of the octrees, the main project when null
	 * @param inflatePixelDimensionAt1m factor on the size of a pixel at 1 m (above 1: coarser nodes)
	 */
	static IRvNodeScorer fromCanvas(IRvProject project, RvCanvas3D canvas, IntRange depthRange,
			double inflatePixelDimensionAt1m, ScoringMethod scoringMethod) {
		if (project == null)
			project = RvProjectManager.getCurrent().getMainProject();
		if (canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC)
			return new RvOrthographicNodeScorer(project, canvas, scoringMethod);
		Vector3d dir = new Vector3d();
		Point3d eye = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(dir, eye, up, project);
		int w = Math.max(1, canvas.getWidth());
		int h = Math.max(1, canvas.getHeight());
		double fovX = canvas.fieldOfView();
		double fovY = 2 * Math.atan(Math.tan(0.5 * fovX) * h / w);
		RvFrustum frustum = new RvFrustum(eye, dir, up, 0.5 * fovX, 0.5 * fovY, canvas.frontClipDistance(),
				canvas.backClipDistance());
		double pixDim = RvFrustum.computePixelDimensionAt1meterDistance(fovX, w) * inflatePixelDimensionAt1m;
		return new RvFrustumBasedNodeScorer(frustum, project, pixDim, depthRange, scoringMethod, null);
	}

	IRvProject getProject();

	ScoringMethod getScoringMethod();

	/** The same view, with another depth range and scoring method. */
	IRvNodeScorer withParams(IntRange intRange, ScoringMethod scoringMethod);

	/** The same view, seen from another project (matrix: destination project to its system). */
	IRvNodeScorer relativeTo(IRvProject projectDest, Mat4d mtxDestProjToDestCS);

	/** The scored node, or null when it is not worth drawing. */
	OctreeTask.ScoredNode score(RvOctreeNode node);

	/** Degraded view (while moving): fewer nodes. */
	void setDegraded(boolean value);

	/** A node is walked into when it scores above 0. */
	@Override
	default boolean test(RvOctreeNode node) {
		return applyAsDouble(node) > 0;
	}
}
