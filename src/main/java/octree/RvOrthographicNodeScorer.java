package octree;

import app.project.RvProjectManager;

import io.project.IRvProject;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

import view.gen.RvCanvas3D;

/**
 * Scores octree nodes for an orthographic camera. A node scores 0 when its box is invalid, lies
 * outside the view box, or has cells smaller than one screen pixel.
 */
public class RvOrthographicNodeScorer implements IRvNodeScorer {

    /** L'orientation et la position de la camera. **/
    private Mat4d m_matrix;
    /** La taille d'un pixel en metre. **/
    private double m_pixelSizeInM;
    /** Le plan focal de la camera. **/
    private RvBoundingBox2D m_imagePlate;

    /** La surface de la projection. **/
    private double m_imPlateArea;
    /** Etat degrade du rendu. **/
    private boolean	m_degraded;
    /** Le projet dans lequel se trouve l'objet octree. **/
    private IRvProject m_project;
    /** Le système cartésien local lié à la caméra. **/
    private RvCartesianSystem m_cartesian;
    /** La largeur du frustrum. **/
    private	double	m_lengthU;
    /** La hauteur du frustrum. **/
    private double m_lengthV;

    private ScoringMethod m_scoringMethod = IRvNodeScorer.getDefaultScoring();
    
    /** La camera associée. **/
    private RvCanvas3D m_canvas;
    /**
     * Une camera orthogonale et son canvas associé.
     * @param project		Le projet.
     * @param canvas 		Le canvas associé
     * @param scoringMethod Une des methodes possibles pour evaluer ce noeud. 
     */
    public RvOrthographicNodeScorer(IRvProject project, RvCanvas3D canvas, ScoringMethod scoringMethod) {
    	this(project, canvas.getLookAt(project), canvas, scoringMethod); 
    }
    /**
     * Une camera orthogonale et son canvas associé.
     * @param project		le projet d'appartenance.
     * @param matrix		La matrice à appliquer a tous les points (identite si null)
     * @param canvas 		Le canvas associé
     * @param scoringMethod Une des methodes possibles pour evaluer ce noeud. 
     */
    private RvOrthographicNodeScorer(IRvProject project, Mat4d matrix, RvCanvas3D canvas, ScoringMethod scoringMethod) {
        // The matrix is copied, so the caller's matrix is never shared. A null matrix means
        // identity.
        m_matrix = new Mat4d(matrix != null ? matrix : RvMatrixTransformation.getIdentity4dByRef());
        m_canvas = canvas;
        m_imagePlate = new RvBoundingBox2D();
        m_imagePlate.add(0,0);
        m_scoringMethod = scoringMethod;
        double halfPixWidth = 0.5 * canvas.getWidth();
        double halfPixHeight = 0.5 * canvas.getHeight();
        double pixelsPerMeter = canvas.getNbPixelsPerMeter(new Point3d(), project);
        // The image plate is centred on the origin and measured in metres. For example, an 800x600
        // canvas at 100 px/m gives a plate from -4 to 4 by -3 to 3, with area 48.
        m_imagePlate.inflate(halfPixWidth / pixelsPerMeter, halfPixHeight / pixelsPerMeter);
        m_imPlateArea = m_imagePlate.area();
        // At 100 px/m one pixel is 0.01 m. Cells finer than this are rejected in applyAsDouble.
        m_pixelSizeInM = 1.0 / pixelsPerMeter;
        m_project = project;
        // The view width comes from unprojecting the left and right mid-edge pixels, and the
        // height from the top and bottom mid-edge pixels.
        Point3d P1 = m_canvas.get2DTo3DPoint(0, (int)(0.5 * canvas.getHeight()));
        Point3d P2 = m_canvas.get2DTo3DPoint(canvas.getWidth(), (int)(0.5 * canvas.getHeight()));
        Point3d P3 = m_canvas.get2DTo3DPoint((int)(0.5 * canvas.getWidth()), 0);
        Point3d P4 = m_canvas.get2DTo3DPoint((int)(0.5 * canvas.getWidth()), canvas.getHeight());
        m_lengthU = RvUtilGeom.distance(P1, P2);
        m_lengthV = RvUtilGeom.distance(P3, P4);
        m_cartesian = new RvCartesianSystem(m_matrix);
    }
    
    
    @Override
    public IRvNodeScorer withParams(IntRange iDepthRange, ScoringMethod scoringMethod) {
    	// The depth range is ignored. Only the scoring method changes; project and matrix are
    	// kept.
    	return new RvOrthographicNodeScorer(m_project, m_matrix, m_canvas, scoringMethod);
    }
    
	public boolean possiblyIntersectsFrustum(RvBoundingBox bb) {
		return possiblyIntersectsFrustum(bb, m_cartesian, m_lengthU, m_lengthV, m_canvas.frontClipDistance(), m_canvas.backClipDistance());
	}
		
	/**
	 * A conservative test: it may return true for boxes that are not visible, but not false for
	 * visible ones. The 8 corners are moved into the camera system and enclosed in an axis-aligned
	 * box. That box is compared with a box spanning ±lengthU and ±lengthV, and along z from -front
	 * to -back clip distance. An invalid box returns false.
	 */
	public static boolean possiblyIntersectsFrustum(RvBoundingBox bb, 
													RvCartesianSystem cartesian, 
													double lengthU,
													double lengthV,
													double frontClipDistance,
													double backClipDistance) {
        if(!RvBoundingBox.isValid(bb))
            return false;
        RvBoundingBox bbInCart = new RvBoundingBox();
        Point3d corner;
        for(int i=0; i<8; i++) {
        	corner = bb.corner(i, false);
        	bbInCart.add(cartesian.getLocalX(corner.x, corner.y, corner.z), 
        				 cartesian.getLocalY(corner.x, corner.y, corner.z), 
        			     cartesian.getLocalZ(corner.x, corner.y, corner.z));
        }
        RvBoundingBox bbFrustum = new RvBoundingBox();
        bbFrustum.add(-lengthU, -lengthV, -frontClipDistance);
        bbFrustum.add(lengthU, lengthV, -backClipDistance);
		return bbFrustum.intersects_raw(bbInCart);
	}
	
    @Override
    public double applyAsDouble(final RvOctreeNode octreeNode) {
    	RvPointCloudOctreeNode node = (RvPointCloudOctreeNode)octreeNode;
        double score = 0.0;
        RvBoundingBox bb = node.getBoundingBox(true);
        if(!RvBoundingBox.isValid(bb))
            return 0;
        if(!possiblyIntersectsFrustum(bb))
        	return 0;
    	// This is the radius of the sphere around a cube whose side is the longest edge. A longest
    	// edge of 2 gives a radius of about 1.732.
    	double boundingRadius = 0.5 * bb.lengthMax() * RvUtilGeom.SQRT3;
        double sizeOfCell = node.getNodeGranularity();
        // Si la taille de la cellule est trop petite devant la resolution ecran 
        // alors on refuse l'affichage de facon radicale
        if(sizeOfCell < m_pixelSizeInM)
            return 0;
        switch (m_scoringMethod) {
        	case LEGACY : {
		        Point3d center = bb.center();
		        m_matrix.transform(center);
		        RvBoundingBox2D boundingArea2D = new RvBoundingBox2D();
		        boundingArea2D.add(center);
		        boundingArea2D.inflate(boundingRadius);
		        Vector3d lookVector = new Vector3d(center);
		        double dist = lookVector.length();
		        lookVector.normalize();
        
		        //Calcul de l'overlap
		        if(center.z > boundingRadius)
		            return 0;
		        if(dist < RvAlgoSettings.EPSILON)
		            dist = RvAlgoSettings.EPSILON;
		        //ATTENTION la surface calculée avec l'overlap ne couvre pas le cone en entense ici
		        double overlapArea = RvBoundingBox2D.calculateOverlapArea(m_imagePlate, boundingArea2D);
		        // Square of side 2r, matching the square built by inflate(boundingRadius).
		        double bbarea = 4.0 * boundingRadius * boundingRadius;
		        // Union area, so overlapArea / totalArea stays between 0 and 1.
		        double totalArea = bbarea + m_imPlateArea - overlapArea;
		        // Bonus pour les noeuds proches de l'axe de visee
		        double centerMalus = 0.1 + 0.1 * RvUtilGeom.produitScalaire(lookVector, new Vector3d(0,0,-1));
	
		        // Bonus pour les noeuds proches de la camera
		        double distMalus = 0.05 * (1 - RvUtil.clamp(dist / 25, 0, 1));
		        score = centerMalus + distMalus + 0.85 * overlapArea / totalArea;
		        if(m_canvas != null) {
		            // Nodes already shown on this canvas get 10% more, capped at 1, to favour
		            // keeping them.
		            if (node.isDisplayed(m_canvas))
		                return RvUtil.clamp(score * 1.1, 0, 1);
		        }
        	} break;
        	// Other methods give 1.0 to every node that passed the checks above.
        	default :
        		score = 1.0;
        }
        return score;
    }
	
	/**
	 * Active ou desactive l'etat degrade.
	 * @param value      true si le rendu est jugé degradé .
	 */
	@Override
	public synchronized void setDegraded(boolean value) { m_degraded = value;	}

	@Override
	public OctreeTask.ScoredNode score(RvOctreeNode node) {
		double score = applyAsDouble(node);
		// A zero score means the node was rejected, so no ScoredNode is built.
		if (score == 0.0) {
			return null;
		}
		return new OctreeTask.ScoredNode((RvPointCloudOctreeNode) node, score);
	}

	@Override
	public IRvProject getProject() {
		return m_project;
	}
	
	@Override
	public IRvNodeScorer relativeTo(IRvProject project, Mat4d mtxToApplyInDestProject) {
		Mat4d matSrcToDest = RvProjectManager.getCurrent().getTransitionMatrixFast(getProject(), project);
		Mat4d matRes = matSrcToDest;
		if (mtxToApplyInDestProject != null) {
			if (matRes == null) {
				matRes = mtxToApplyInDestProject;
			} else {
				matRes = new Mat4d(mtxToApplyInDestProject);
				matRes.mul(matSrcToDest);
			}
		}
		// The result is m_matrix multiplied by the combined transition and given matrix. When
		// both are null, only m_matrix is used.
		Mat4d mtx = RvMatrixTransformation.getIdentity4d();
		mtx.mul(m_matrix);
		if (matRes != null) {
			mtx.mul(matRes);
		}
		return new RvOrthographicNodeScorer(project, mtx, m_canvas, m_scoringMethod);
	}
	@Override
	public ScoringMethod getScoringMethod() {
		return m_scoringMethod;
	}


}
