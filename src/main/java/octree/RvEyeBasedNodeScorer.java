/*
 * Scores point-cloud octree nodes by how many pixels a cell would cover seen from a fixed eye
 * point, for a full-sphere view of 2π by π. A node whose score is above zero is relevant, and
 * score() returns it with that score, or null otherwise. relativeTo() carries the eye into another
 * project's coordinate system and builds a new scorer there. withParams() keeps the same eye,
 * project and pixel size.
 */
package octree;

import app.project.RvProjectManager;

import io.project.IRvProject;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point4d;

import util.gen.IntRange;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;

public class RvEyeBasedNodeScorer extends RvTanBasedNodeScorer{

    public RvEyeBasedNodeScorer(Point3d eye, IRvProject project, double pixelDimensionAt1meterDistance) {
        super(eye,project,pixelDimensionAt1meterDistance);
    }

    public boolean test(@NotNull RvOctreeNode node) {
        return isNodeRelevant(node);
    }

    @Override
    public IRvNodeScorer withParams(@NotNull IntRange intRange, ScoringMethod scoringMethod) {
        // The range and scoring method are ignored; the copy keeps this scorer's eye, project and
        // pixel size.
        return new RvEyeBasedNodeScorer(m_eye,m_project,m_pixelDimensionAt1meterDistance);
    }

    @Override
    protected boolean isNodeRelevant(RvOctreeNode node) {
        // Sub-pixel cells score 0 and so fail here, while cells of infinite extent score 1 and
        // pass.
        double scoreThresholdForEarlyOut = 0;
        if(applyAsDouble(node)>scoreThresholdForEarlyOut)
            return true;
        else
            return false;
    }

    @Override
    public double applyAsDouble(@NotNull RvOctreeNode node) {
        // The node must be an RvPointCloudOctreeNode, or the cast throws ClassCastException.
        Point4d res = computeProjectedCellnfo(m_eye, (RvPointCloudOctreeNode) node);

        double cellExtentAt1m = res.x; //angle subtended by that cell
        if(cellExtentAt1m==Double.POSITIVE_INFINITY)
            return 1;
        // Worked example: an extent of 0.004 with a pixel dimension of 0.001 gives 4 scaled
        // pixels; an extent of 0.0005 gives 0.5.
        double nbScaledPixelsPerCell = cellExtentAt1m/m_pixelDimensionAt1meterDistance;



        // Cells under one scaled pixel, such as the 0.5 case, score 0 and are dropped by
        // isNodeRelevant.
        if(nbScaledPixelsPerCell<1){
            return 0;
        }
        else {
            // One pixel and above goes through RvUtil.lerp2d with the bounds 1 and 5 and the
            // values 0.01 and 1.
            return RvUtil.lerp2d(nbScaledPixelsPerCell,1,5,0.01,1);
        }
    }

    @Override
    public OctreeTask.ScoredNode score(@NotNull RvOctreeNode node) {
        // The relevance test already computes the score, so the score is computed again for the
        // returned ScoredNode.
        if(isNodeRelevant(node))
            return new OctreeTask.ScoredNode((RvPointCloudOctreeNode) node,applyAsDouble(node));
        else
            return null;
    }
    /**
     * Shared, mutable instance returned by getFOV for every scorer.
     */
    public static final Point2d s_fov = new Point2d(2.*Math.PI, Math.PI);

    /**
     * The field of view along x and y of a virtual reprojection.
     * The field of view along y is taken as for an equirectangular projection.
     */
    @Override
    public Point2d getFOV() {
        return s_fov;
    }

    @Override
    public IRvNodeScorer relativeTo(IRvProject projectDest, Mat4d mtxDestProjToDestCS) {
        Mat4d matSrcProjToDestProj = RvProjectManager.getCurrent().getTransitionMatrixFast(getProject(),projectDest);
        // The source-to-destination-project transition is applied first, then the destination
        // project to target system transform.
        Mat4d matSrcProjToDestCS = RvMatrixTransformation.prod(mtxDestProjToDestCS,matSrcProjToDestProj);
        Point3d eye = new Point3d(m_eye);
        // The eye is a copy, so this scorer's own eye is untouched; with a null product it stays
        // in source coordinates.
        if(matSrcProjToDestCS!=null) {
            matSrcProjToDestCS.transform(eye);
        }
        return new RvEyeBasedNodeScorer(eye,projectDest,m_pixelDimensionAt1meterDistance);
    }

    @Override
    public ScoringMethod getScoringMethod() {
        return ScoringMethod.EYE_BASED;
    }
}
