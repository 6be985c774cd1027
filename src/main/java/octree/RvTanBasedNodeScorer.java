/*
 * Scores octree nodes against an eye point by their apparent angular size. computeProjectedCellnfo
 * packs four values into a Point4d: the cell size seen from the nearest and farthest points of its
 * bounding sphere, and those two distances. The getters read them back. isNodeRelevant keeps a
 * node only when its largest apparent size reaches the pixel dimension, and score wraps the
 * subclass's applyAsDouble for such nodes.
 */
package octree;

import io.project.IRvProject;

import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point4d;

import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;

public abstract class RvTanBasedNodeScorer implements IRvNodeScorer {

    protected final Point3d m_eye;
    /**
     * Angular size of one pixel, in metres per metre of distance, so it compares directly with the
     * values from computeProjectedCellnfo.
     */
    protected final double m_pixelDimensionAt1meterDistance;

    protected boolean	m_degraded;
    /**
	 * @return la valeur de eye
	 */
	public Point3d getEye() {
		return m_eye;
	}
    /** Le projet dans lequel se trouve l'objet octree. **/
    protected IRvProject m_project;
    /** Le projet dans lequel se trouve l'objet octree. **/
    @Override
	public IRvProject getProject() {
		return m_project;
	}
	protected RvTanBasedNodeScorer(final Point3d eyeOctree, final IRvProject project, final double pixelDimensionAt1meterDistance) {
        m_pixelDimensionAt1meterDistance = pixelDimensionAt1meterDistance;
        m_eye = eyeOctree;
        m_project = project;
    }

    @Override
    public boolean equals(Object obj) {
        // Project by identity, eye by value, pixel dimension by exact double equality; any other
        // type falls back to Object equality.
        if(obj instanceof RvTanBasedNodeScorer) {
            RvTanBasedNodeScorer scorer = (RvTanBasedNodeScorer) obj;
            if((m_project == scorer.m_project) && 
	           (m_eye.equals(scorer.m_eye)) && 
	           (m_pixelDimensionAt1meterDistance == scorer.m_pixelDimensionAt1meterDistance))
                return true;
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Only fields compared in equals; the project by identity, the pixel dimension normalised for -0.0.
        return 31 * System.identityHashCode(m_project) + Double.hashCode(m_pixelDimensionAt1meterDistance + 0.0);
    }

    /**
     * 2·tan(θ/2) stands in for θ, which is close for small angles. Example: granularity 0.2 gives
     * half-extent 0.1; lengthMax 1 gives radius 0.866; a centre 10 m away gives distances 9.134
     * and 10.866, so x ≈ 0.0219 and y ≈ 0.0184.
     */
    public static Point4d computeProjectedCellnfo(final Point3d eye, final RvPointCloudOctreeNode node) {
        RvBoundingBox boundingBox = node.getBoundingBox(true);
        // la demi-taille de la cellule
        double cellHalfExtant = 0.5 * node.getNodeGranularity();
        
        double radius = RvUtilGeom.SQRT3 * 0.5 * boundingBox.lengthMax();	// le rayon de la boule englobante
        double distanceToCenter = RvUtilGeom.distance(eye, boundingBox.center());				// la distance du centre de la boule englobante
        double closestPossibleDistance = distanceToCenter - radius;
        double farthestPossibleDistance = distanceToCenter + radius;
        double tanHalfThetaRelatedToClosest = cellHalfExtant / closestPossibleDistance;
        double tanHalfThetaRelatedToFarthest = cellHalfExtant / farthestPossibleDistance;
        
        double thetaRelatedToClosest = 2 * tanHalfThetaRelatedToClosest;
        double thetaRelatedToFarthest = 2 * tanHalfThetaRelatedToFarthest;

        // When the eye is inside or near the bounding sphere, the closest distance is tiny, zero
        // or negative. The maximum is then set to positive infinity so the node counts as
        // relevant.
        if (closestPossibleDistance < RvAlgoSettings.EPSILON) {
        	return new Point4d(Double.POSITIVE_INFINITY, thetaRelatedToFarthest, closestPossibleDistance, farthestPossibleDistance);
        } else {
	        return new Point4d(thetaRelatedToClosest, 
	        				   thetaRelatedToFarthest, 
	        				   closestPossibleDistance,
	        				   farthestPossibleDistance);
        }
    }
        
	/**
	 * These four getters read x, y, z and w of the packed Point4d.
	 */
	public static double getCellDimensionMaxAt1meter(Point4d projectedCellnfo) {
		return projectedCellnfo.x;
	}

	public static double getCellDimensionMinAt1meter(Point4d projectedCellnfo) {
    	return projectedCellnfo.y;
    }
	public static double getClosestPossibleCellDistance(Point4d projectedCellnfo) {
		return projectedCellnfo.z;
	}
	
	public static double getFarthestPossibleCellDistance(Point4d projectedCellnfo) {
		return projectedCellnfo.w;
	}
	
    
    
    public abstract Point2d getFOV();
         
    /**
     * With the values above and a pixel dimension of 0.001, 0.0219 ≥ 0.001 makes the node
     * relevant. Only the closest-distance value is tested.
     */
    protected boolean isNodeRelevant(final RvOctreeNode node) {
    	Point4d projectedCellnfo = computeProjectedCellnfo(m_eye, (RvPointCloudOctreeNode) node);
		if (getCellDimensionMaxAt1meter(projectedCellnfo) >= m_pixelDimensionAt1meterDistance) {
        	return true;
    	}
		
		return false;
    }

 
    @Override
	@Nullable 
    public OctreeTask.ScoredNode score(RvOctreeNode node) {
    	// Null drops the node, so applyAsDouble runs only for relevant nodes.
    	if (!isNodeRelevant(node)) 
    			return null;
    	double score = applyAsDouble(node);
		return new OctreeTask.ScoredNode((RvPointCloudOctreeNode)node, score);
	}
    
    

	@Override
	public synchronized void setDegraded(boolean value) { m_degraded = value;	}


}
