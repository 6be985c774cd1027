/*
 * Scores point-cloud octree nodes against a camera frustum, mapping each node to a value in [0,1]
 * with the scoring method chosen at construction. The caller's frustum is kept unchanged as
 * m_originalFrustum. setDegraded, which the constructor calls once, derives from it the working
 * m_frustum: it widens the field of view (or narrows it when degraded), shifts the eye along the
 * view ray by the shared go-behind distance, and recomputes the view matrix, image-plate area and
 * FOV values that applyAsDouble reads. test and score further filter nodes through isNodeRelevant
 * and the parent's checks. The scorer also draws both frustums as a Java3D BranchGroup and can
 * rebuild itself in another project's coordinate system.
 */
package octree;

import algo.IRvRegion;
import algo.primitives.RvFrustum;

import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point4d;
import tuples.Vectors.Vector3d;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.IRvDisplayable;

import static java.lang.Math.abs;
import static settings.RvAlgoSettings.EPSILON;
import static util.geom.RvUtilGeom.SQRT3;
import static util.geom.RvUtilGeom.additionne;
import static util.geom.RvUtilGeom.distanceCarree;
import static util.geom.RvUtilGeom.produitScalaire;

/**
 * m_eye and m_pixelDimensionAt1meterDistance are inherited from the parent; the constructor passes
 * it the original frustum's eye, so m_eye is never moved by the go-behind shift applied in
 * setDegraded.
 */
public class RvFrustumBasedNodeScorer extends RvTanBasedNodeScorer implements IRvDisplayable<BranchGroup> {

    /**
     * Replaced by the constructor argument, so this default only stands until construction
     * finishes; applyAsDouble switches on it for every node.
     */
    private IRvNodeScorer.ScoringMethod m_scoringMethod = IRvNodeScorer.getDefaultScoring();


    @Override
    public IRvNodeScorer.ScoringMethod getScoringMethod() {
        return m_scoringMethod;
    }

    private static final Vector3d NORMALE_DU_PLAN = new Vector3d(0, 0, -1);
    private static final Point3d UN_POINT_DU_PLAN = new Point3d(0, 0, +1);
    private static final Point3d ZERO = new Point3d();

    /**
     * Static, so one value is shared by every scorer; a change takes effect only when setDegraded
     * next runs on a given instance.
     */
    private static double s_goBehind = 0.;

    public static double getGoBehind() {
        return s_goBehind;
    }

    public static void setGoBehind(double goBehind) {
        s_goBehind = goBehind;
    }

    /**
     * Static switch read in setDegraded to choose between inflating the tangent of the half FOV
     * and scaling the half-angle directly.
     */
    private static boolean enhance_by_tan = true;

    public static boolean isEnhanceByTan() {
        return enhance_by_tan;
    }

    public static void setEnhanceByTan(boolean v) {
        enhance_by_tan = v;
    }

    /**
     * Copied from the frustum direction before setDegraded runs, because setDegraded moves the eye
     * along it and builds the view matrix from it.
     */
    private Vector3d m_ray; // le vecteur regard

    /**
     * Point 5 units ahead of the original eye along m_ray; used as the reference point for the
     * adaptive and PROJECT_BB scores.
     */
    protected final Point3d m_focalPoint;

    /**
     * Cosine and tangent of half the diagonal FOV of the working frustum, refreshed on each
     * setDegraded call.
     */
    private double m_fovCos;

    private double m_fovTan;

    /**
     * World-to-view transform built from the shifted eye; the projection code treats the view as
     * looking toward negative z.
     */
    private Mat4d m_matrixView;

    /**
     * Area of the working frustum's image plate at 1 m, cached so the per-node scores need not
     * recompute it.
     */
    private double m_imPlateArea;

    protected Point2d m_fov;

    /**
     * Tells whether a node is already loaded; LEGACY adds a bonus for such nodes. A null argument
     * becomes a predicate that is always false.
     */
    private final Predicate<RvPointCloudOctreeNode> m_loadedPredicate;

    /**
     * m_frustum is replaced on every setDegraded call, while m_originalFrustum keeps the caller's
     * frustum and is the base for each recomputation.
     */
    private RvFrustum m_frustum;
    private final RvFrustum m_originalFrustum;
    /**
     * Relative growth applied to the FOV; under the tangent mode it is a fraction of the
     * image-plate area at 1 m.
     */
    private double m_inflateArea;


    @Override
    public Point2d getFOV() {
        return m_fov;
    }

    /**
     * Stores the overlap as a band centred on 0.5. For example, v = 0.2 gives start 0.4 and end
     * 0.6, so getOverlap returns 0.2, while v = 1.5 is clamped to 1 and gives start 0 and end 1.
     */
    public static void setOverlap(double v) {
        double d = RvUtil.clamp(v, 0., 1.);
        s_halves_overlap_start = (1.0 - d) / 2.0;
        s_halves_overlap_end = 1.0 - s_halves_overlap_start;
    }

    /**
     * Returns the band width, which is the clamped value last passed to setOverlap; several
     * scoring modes use it as a blending weight.
     */
    public static double getOverlap() {
        return s_halves_overlap_end - s_halves_overlap_start;
    }

    private static final boolean SPECIFIC_TEST_DEBUGGED = false;

    private static final double SCALE_FOV_DEGRADATION = 0.85;

    private static final boolean BOUNDING_SPHERE = false;

    /**
     * The defaults match setOverlap(0.2). The adaptive mode uses the start as the floor score of
     * an included node and the end as the ceiling score of a node crossing the frustum.
     */
    private static double s_halves_overlap_start = 0.4;
    private static double s_halves_overlap_end = 0.6;

    @Override
    public Class<? extends Node> getShapeClass() {
        return BranchGroup.class;
    }

    @Override
    public BranchGroup createShape() {
        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);

        bg.addChild(m_frustum.createShape());
        bg.addChild(m_originalFrustum.createShape());
        return bg;
    }

    @Override
    public void updateShape(BranchGroup shp) {
        // Any other layout is rebuilt from scratch rather than patched, so a group built by some
        // other code still ends up in the expected two-child form.
        if ((shp.numChildren() != 2) || (!(shp.getChild(0) instanceof BranchGroup)) || (!(shp.getChild(1) instanceof BranchGroup))) {
            shp.removeAllChildren();
            shp.addChild(m_frustum.createShape());
            shp.addChild(m_originalFrustum.createShape());
        } else {
            m_frustum.updateShape((BranchGroup) shp.getChild(0));
            m_originalFrustum.updateShape((BranchGroup) shp.getChild(1));
        }

    }

    @Override
    public synchronized void setDegraded(boolean value) {
        super.setDegraded(value);
        RvFrustum frustum = m_originalFrustum;

        // Obtenir les paramètres de la vue originale
        Point3d eye = frustum.getEye();
        {
            // A degraded view moves the eye backward along the ray by the go-behind distance
            // (forward when not degraded, which is the negated shift), so a value of 0 leaves the
            // eye where it was.
            double scal = value ? +getGoBehind() : -getGoBehind();
            eye = additionne(eye, m_ray, scal);
        }

        Vector3d up = frustum.getUp();
        Point2d fov = frustum.getFOV();
        double halfFovX = fov.x / 2;
        double halfFovY = fov.y / 2;

        // Augmenter le FOV en tenant compte de la limite maximale
        double halfFovXmaxAllowed = 1.3962634015954636; // 80° en radians
        double halfFovYmaxAllowed = 1.3962634015954636;
        // Plain scaling of each half-angle, capped. For example, a half FOV of 0.5 rad with an
        // inflation of 0.25 becomes 0.625 rad. Only the else branch below uses these values.
        double halfFovXenhanced = Math.min((1 + m_inflateArea) * halfFovX, halfFovXmaxAllowed);
        double halfFovYenhanced = Math.min((1 + m_inflateArea) * halfFovY, halfFovYmaxAllowed);


        double tanX = Math.tan(fov.x * 0.5);
        double tanY = Math.tan(fov.y * 0.5);


        double solidAngle = fov.x * fov.x + fov.y * fov.y;
        double diagonalFov = Math.sqrt(solidAngle);

        if (isEnhanceByTan()) {
            //nous voulons enhance le tan d'un certain facteur: tanX*tanY*m_inflateArea est la surface ajoutée
            // à l'image plate à 1m. tan = longueur du coté / 2 / distance, donc augmenter le tan revient à
            // étendre la longueur du coté.
            double squareTan = tanX * tanY;
            double squareTanInflate = squareTan * m_inflateArea;

            if (value) {
                // When degraded, the plate area is shrunk by 20% of its size instead of grown,
                // which yields a negative tangent offset.
                squareTanInflate = squareTan * (-0.2);
            }

            // The signed square root turns an area change into a change of side length. For
            // example, tanX = tanY = 0.5 and an inflation of 0.25 give 0.0625, so the offset is
            // 0.25 and each half-angle becomes atan(0.75) ≈ 0.64 rad. Degraded, the result is
            // -0.05, the offset is about -0.224, and the half-angle becomes atan(0.276) ≈ 0.27
            // rad.
            double tanInflate = Math.signum(squareTanInflate) * Math.sqrt(Math.abs(squareTanInflate));

            // abs and the 0.01 floor keep the half-angle positive even when a negative offset
            // exceeds the tangent.
            halfFovXenhanced =
                    RvUtil.clamp(Math.atan(Math.abs(tanX + tanInflate)), 0.01, halfFovXmaxAllowed);
            halfFovYenhanced =
                    RvUtil.clamp(Math.atan(Math.abs(tanY + tanInflate)), 0.01, halfFovXmaxAllowed);
            m_frustum = new RvFrustum(eye, frustum.getDirection(), frustum.getUp(), halfFovXenhanced,
                    halfFovYenhanced, frustum.zNear(), frustum.zFar());
        } else {
            m_frustum = new RvFrustum(eye, frustum.getDirection(), frustum.getUp(), halfFovXenhanced,
                    halfFovYenhanced, frustum.zNear(), frustum.zFar());
        }

        // These values are recomputed from the frustum just built, so they describe the inflated
        // or narrowed view and not the original one.
        m_fov = m_frustum.getFOV();
        m_imPlateArea = m_frustum.getImagePlateAt1m().area();
        solidAngle = m_fov.x * m_fov.x + m_fov.y * m_fov.y;
        diagonalFov = Math.sqrt(solidAngle);

        // Uses half the diagonal of the two FOV angles. For example, a FOV of (1.0, 0.6) gives a
        // diagonal of sqrt(1.36) ≈ 1.166, so cos and tan are taken at about 0.583 rad.
        m_fovCos = Math.cos(diagonalFov / 2);
        m_fovTan = Math.tan(diagonalFov / 2);

        // Calculer la nouvelle matrice de vue
        m_matrixView = RvUtilGeom.createViewMatrix(eye, up, m_ray);
    }

    public RvFrustumBasedNodeScorer(RvFrustum frustum, IRvProject project, double pixelDimensionAt1meterDistance,
                                    IntRange iRange, IRvNodeScorer.ScoringMethod scoringMethod,
                                    Predicate<RvPointCloudOctreeNode> predicate) {
        // Always uses IRvNodeScorer.inflateRatio() for the inflation.
        this(frustum, project, pixelDimensionAt1meterDistance, IRvNodeScorer.inflateRatio(), predicate, scoringMethod);
    }

    public RvFrustumBasedNodeScorer(RvFrustum frustum,
                                    IRvProject project,
                                    double pixelDimensionAt1meterDistance,
                                    double inflateArea,
                                    Predicate<RvPointCloudOctreeNode> loadedPredicate,
                                    IRvNodeScorer.ScoringMethod scoringMethod) {
        super(frustum.getEye(), project, pixelDimensionAt1meterDistance);

        m_scoringMethod = scoringMethod;
        m_inflateArea = inflateArea;

        if (loadedPredicate != null) {
            m_loadedPredicate = loadedPredicate;
        } else {
            // A null predicate is replaced so that LEGACY can call test without a null check.
            m_loadedPredicate = n -> false;
        }

        // Must be set before setDegraded below, which reads m_ray to shift the eye and to build
        // the view matrix.
        m_ray = new Vector3d(frustum.getDirection());

        m_originalFrustum = frustum;
        setDegraded(false);

        // Set after setDegraded and from m_eye, so the focal point follows the unshifted eye.
        m_focalPoint = additionne(m_eye, m_ray, 5);
    }

    @Override
    public IRvNodeScorer withParams(IntRange intRange, IRvNodeScorer.ScoringMethod scoringMethod) {
        // Rebuilds from the original frustum with this instance's project, pixel size and
        // predicate; the inflation comes from the default ratio, not from m_inflateArea.
        if (m_originalFrustum == null) return null;
        return new RvFrustumBasedNodeScorer(m_originalFrustum, getProject(), m_pixelDimensionAt1meterDistance, intRange,
                scoringMethod, m_loadedPredicate);
    }

    @Override
    public boolean equals(Object obj) {
        // Two scorers are equal only when both frustums, the scoring method and the parent state
        // all match; any other object is left to the parent's equals.
        if (obj instanceof RvFrustumBasedNodeScorer temp) {
            if (!(m_frustum.equals(temp.m_frustum) && m_originalFrustum.equals(temp.m_originalFrustum) &&
                    m_scoringMethod == ((RvFrustumBasedNodeScorer) obj).m_scoringMethod &&
                    super.equals(obj))) {
                return false;
            } else {
                return true;
            }
        }
        return super.equals(obj);
    }

    @Override
    public double applyAsDouble(RvOctreeNode n) {
        // The cast requires point-cloud nodes; any other RvOctreeNode throws ClassCastException.
        RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;


        List<Long> DEBUG_ALLOWED_NODES_IDS = new ArrayList<>();

        if ((!DEBUG_ALLOWED_NODES_IDS.isEmpty()) && (!DEBUG_ALLOWED_NODES_IDS.contains(node.getNodeIntegerGlobalId())))
            return 0;

        boolean bPreferEigenWhenAvailable = true;
        // The eigen bounding box is preferred when the node has one; a box that fails the validity
        // check scores 0 whatever the method.
        final RvBoundingBox bb = node.getBoundingBox(bPreferEigenWhenAvailable);

        if (!RvBoundingBox.isValid(bb)) {
            return 0;
        }

        double score = 0;

        double overlap = getOverlap();

        switch (m_scoringMethod) {
            case INTERSECTS_FRUSTUM_ADAPTIVE: {
                // Score 0 for boxes outside the frustum or with an undecided state. A box holding
                // the focal point scores 1, and the others are graded by apparent size.
                IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);

                if ((stateFrustum == IRvRegion.IntersectState.EXCLUDED) || (stateFrustum == IRvRegion.IntersectState.UNKNOWN)) {
                    score = 0;
                    break;
                }

                if (bb.contains(m_focalPoint, null)) {
                    score = 1.0;
                    break;
                }

                //rayon de la sphère englobante du noeud
                double boundingRadius = RvUtilGeom.SQRT3 * 0.5 * bb.lengthMax();

                //obtenir la distance au bord du noeud
                Point3d bbCenter = bb.center();
                double squaredDistToCenter = distanceCarree(bbCenter, m_eye);
                double distToNode = Math.sqrt(squaredDistToCenter) - boundingRadius;

                //taille apparente du noeud ramenée à 1m de distance
                double boundingRadiusAt1m = boundingRadius / distToNode;

                final double boundingRadiusAt1mBoundsHighScore = 0.5; //un noeud de rayon 1m à 2m serait scoré 1
                final double boundingRadiusAt1mBoundsLowScore = 0.05; //un noeud de rayon 1m à 20m serait scoré 0
                final double boundingRadiusAt1mBoundsRange = boundingRadiusAt1mBoundsHighScore - boundingRadiusAt1mBoundsLowScore;

                double sizeInfluence = (boundingRadiusAt1m - boundingRadiusAt1mBoundsLowScore) / boundingRadiusAt1mBoundsRange;

                sizeInfluence = Math.min(Math.max(sizeInfluence, 0), 1);


                if (stateFrustum == IRvRegion.IntersectState.INCLUDED) {
                    // An included node gets a score between the overlap start and just under 1.
                    // With the example above and the default band, that is 0.4 + 0.35 × 0.6 ≈
                    // 0.61.
                    score = s_halves_overlap_start + sizeInfluence * (0.99999 - s_halves_overlap_start);
                    break;
                }


                //le noeud intersecte le frustum sans y être inclus
                if ((stateFrustum != IRvRegion.IntersectState.EXCLUDED) && (
                        stateFrustum != IRvRegion.IntersectState.UNKNOWN)) {
                    // A node that crosses the frustum edge gets a score between 0 and the overlap
                    // end. With the same example, that is about 0.21, so a node of the same size
                    // scores lower when partly outside.
                    score = 0 + sizeInfluence * (s_halves_overlap_end - 0);
                    break;
                }

                score = 0;

                break;

            }
            case PROJECT_BB: {


                Point3d center = bb.center();

                IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
                if ((stateFrustum == IRvRegion.IntersectState.EXCLUDED) || (
                        stateFrustum == IRvRegion.IntersectState.UNKNOWN)) {
                    score = 0;
                    break;
                }


                // Passer le centre dans le repère de la vue
                Point3d centerLocal = bb.center();
                // The transform writes into centerLocal in place, which is why a fresh center is
                // taken here and the world-space center is kept for the distance below.
                m_matrixView.transform(centerLocal);


                double l = bb.lengthMax() / 2;

                //si le coeur est complètement derrière le plan Z = -1, aucun points ne sera dans le frustum
                double mult = 1;
                // The view looks toward negative z. A center with z above -1 - l cannot have any
                // of the box in front of the z = -1 plate, so the node scores 0.
                if (centerLocal.z > -mult - l) {
                    score = 0;
                    break;
                }

                // On projette les 8 sommets de la boite englobante sur le plan de l'image projetée
                // dans le repère local, la projection est orientée selon l'axe des z, et le plan de l'écran est en -1.
                Point3d scratch = new Point3d();
                RvBoundingBox2D projection = new RvBoundingBox2D();
                // Each corner is moved into view space and projected onto the plate, and the 2D
                // box of the projections gives the node's footprint on the screen.
                for (Point3d p : bb.corners(scratch, false)) {
                    m_matrixView.transform(p);
                    projectLocal(p);
                    projection.add(p.x, p.y);
                }

                RvBoundingBox2D overlapBB = RvBoundingBox2D.overlap(projection,
                        m_frustum.getImagePlateAt1m());

                double area = overlapBB.area();

                //ratio de recouvrement considéré comme idéal
                double perfect = 0.1;
                // Coverage is measured relative to 10% of the plate. For example, an overlap of
                // 0.05 on a plate of area 0.5 gives s = 1; larger overlaps exceed 1 and are
                // clamped at the end.
                double s = area / m_imPlateArea / perfect;

                // This distance from the focal point to the box is reduced by the half side; it
                // can be negative when the focal point is close to the center.
                double d = RvUtilGeom.distance(m_focalPoint, center) - l;

                double dScore = 1.0 - d / 5.0; //si 5m, dScore = 0
                // Blends coverage and closeness by the overlap setting. For example, s = 1, d =
                // 2.5 m (dScore 0.5) and overlap 0.2 give 0.2 + 0.4 = 0.6.
                score = s * overlap + dScore * (1 - overlap);

                break;
            }
            case PROJECT_BB_BERNARD: {

                IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
                if ((stateFrustum == IRvRegion.IntersectState.EXCLUDED) || (
                        stateFrustum == IRvRegion.IntersectState.UNKNOWN)) {
                    score = 0;
                    break;
                }


                // si l'eye est dans la boite, score maximal
                {
                    boolean bContainsEye = bb.contains(m_eye, null);
                    // An eye inside the box gives the top score before any projection is done.
                    if (bContainsEye) {
                        score = 1;
                        break;
                    }
                }

                {

                    // recouvrement de la boite englobante avec l'image plate du plan near
                    RvBoundingBox2D overlapBBnear=new RvBoundingBox2D();

                    // Fills overlapBBnear with the box's overlap on the near plate, and the
                    // returned flag picks the branch below.
                    boolean bIsFurtherThanNearPlane = m_frustum.getOverlapNear(bb,overlapBBnear);

                    // When the flag is false, the score is point density instead of coverage. For
                    // example, a granularity of 0.01 and 10 000 points give e = 1; a grid of 8 has
                    // 512 cells, so the score is 1000 / 512 ≈ 1.95, which is logged and clamped to
                    // 1.
                    if (!bIsFurtherThanNearPlane) {
                        // score selon la surface couverte par les points du noeud rapportée au nombre de cellules

                        double voxelSize = node.getNodeGranularity();
                        double pointSizeAt1m = voxelSize;
                        double m = node.getNbEigenPoints();

                        // Caps the per-point size at about 0.05 (the literal is a float), so
                        // coarse nodes cannot inflate the covered area without bound.
                        final double maxPointSizeAllowed = 5e-2f;
                        if (pointSizeAt1m > maxPointSizeAllowed) pointSizeAt1m = maxPointSizeAllowed;

                        //surface recouverte par les points
                        double e = m * pointSizeAt1m * pointSizeAt1m;

                        int gridSize = node.getGridSize();

                        int nbCells = gridSize * gridSize * gridSize;

                        score = 1000 * e / nbCells;

                        if (score > 1) {
                            Rvlog.logger.debug("node " + node.getNodeIntegerGlobalId() + " : score = " + score);
                        }


                        score = Math.min(score, 1);


                        break;
                    } else if (!RvBoundingBox2D.isValid(overlapBBnear)) {
                        score = 0;
                        break;
                    }


                    double area = overlapBBnear.area();
                    double areaRatio = area / m_frustum.getImagePlateNearArea();

                    double perfect = 0.5; //au-delà de 50% de recouvrement, score haut
                    double poor =  1e-5; //en deçà, score bas
                    double scorePoor = 0.1;
                    double scoreHigh = 0.9;

                    // interpolation linéaire entre poor et perfect
                    score = areaRatio > perfect ? scoreHigh :
                            areaRatio < poor ? scorePoor :
                                    scorePoor + (scoreHigh - scorePoor) * (areaRatio - poor) / (perfect - poor);


                    if (score > 1) {
                        score = 1;
                    }


                }

                break;
            }
            case EINSTEIN: {

                Point3d center = bb.center();

                IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
                if ((stateFrustum == IRvRegion.IntersectState.EXCLUDED) || (
                        stateFrustum == IRvRegion.IntersectState.UNKNOWN)) {
                    score = 0;
                    break;
                }


                Point4d nodeInfo1m = computeNodeInfoAt1meter(m_eye, node, m_ray);

                double closestPossibleTowardsDistance = nodeInfo1m.z;
                double farthestPossibleTowardsDistance = nodeInfo1m.w;

                // The same depth tests as isNodeRelevant: a bounding sphere wholly behind the eye
                // scores 0, and one that straddles the eye plane scores 1.
                if (farthestPossibleTowardsDistance < 0) {
                    score = 0;
                    break;
                }


                if (closestPossibleTowardsDistance < 0) {
                    score = 1;
                    break;
                }


                double biggerPossibleSizeOfAPointProjectedAt1m = nodeInfo1m.x;
                double m = node.getNbEigenPoints();

                final double maxSizeOfAPointProjectedAt1mAllowed = 1e-2;

                // Caps the projected point size at 0.01. For example, 51 200 points at the capped
                // size cover 5.12, and a grid of 8 (512 cells) gives 0.01. Unlike the mode above,
                // there is no factor of 1000.
                if (biggerPossibleSizeOfAPointProjectedAt1m > maxSizeOfAPointProjectedAt1mAllowed)
                    biggerPossibleSizeOfAPointProjectedAt1m = maxSizeOfAPointProjectedAt1mAllowed;

                //surface recouverte par les points
                double e = m * biggerPossibleSizeOfAPointProjectedAt1m * biggerPossibleSizeOfAPointProjectedAt1m;

                int gridSize = node.getGridSize();
                int nbCells = gridSize * gridSize * gridSize;

                score = e / nbCells;

                if (score > 1) {
                    Rvlog.logger.debug("node " + node.getNodeIntegerGlobalId() + " : score = " + score);
                }

                score = Math.min(score, 1);

                break;
            }
            case BOUNDING_SPHERE_INTERSECTS_FRUSTUM: {
                double boundingRadius = RvUtilGeom.SQRT3 * 0.5 * bb.lengthMax();
                // A sphere outside the frustum leaves the score at its initial 0. Otherwise a
                // center inside scores 1 and a center outside (with the sphere reaching in) scores
                // 0.5.
                boolean bInsideFrustum = m_frustum.insideFrustum(bb.center(), boundingRadius);
                if (!bInsideFrustum) {
                    break;
                }
                boolean bInsideFrustumCentric = m_frustum.insideFrustum(bb.center(), 0);
                score = bInsideFrustumCentric ? 1.0 : 0.5;
                break;
            }

            case HYBRID: {


                Point3d centerLocal = new Point3d(bb.center());
                node.getBoundingBox(false);

                IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
                // Only EXCLUDED is rejected here; an UNKNOWN state goes on to be scored.
                if (stateFrustum == IRvRegion.IntersectState.EXCLUDED) {
                    score = 0;
                    break;
                }

                // Passer le centre dans le repère de la vue
                m_matrixView.transform(centerLocal);

                Vector3d lookVector = new Vector3d(centerLocal);
                double distToCenter = lookVector.length();
                lookVector.normalize();

                double diagLen = bb.lengthX() / 2.0; // Assuming uniform scaling


                //si derrière la cam et assez loin pour être dans le vide
                if (centerLocal.z > 0 && distToCenter > diagLen) {
                    return 0.;
                }

                // Avoid division by zero
                if (distToCenter < EPSILON) {
                    // Keeps the divisions below finite when the eye sits at the center.
                    distToCenter = EPSILON;
                }

                // l'eye est plus proche du centre que la demi-longueur du noeud
                double signedDistToNode = distToCenter - diagLen;
                if (signedDistToNode < 0) {
                    // In this branch distToCenter is below diagLen, so the ratio is above 1 and
                    // the final clamp makes the score exactly 1.
                    score = diagLen / distToCenter;
                    break;
                }

                // The center is projected onto the plane held by the two constants, through the
                // origin, and then widened into a square with half side equal to the tangent of
                // the node's half extent.
                Point3d center2d = RvUtilGeom.projectionSurPlan(centerLocal, UN_POINT_DU_PLAN,
                        NORMALE_DU_PLAN, ZERO);
                double diagTan = diagLen / distToCenter;
                RvBoundingBox2D bb2d = new RvBoundingBox2D();
                bb2d.add(center2d);
                bb2d.inflate(diagTan);

                RvBoundingBox2D imagePlateAt1m = m_frustum.getImagePlateAt1m();
                double overlapArea = RvBoundingBox2D.calculateOverlapArea(bb2d, imagePlateAt1m);
                double bbarea = bb2d.area();
                double imPlateArea = m_imPlateArea;
                double totalArea = bbarea + imPlateArea - overlapArea;

                // The first ratio is the share of the node's square that lies on the plate; the
                // second is intersection over union. The overlap setting is the blend weight
                // between them.
                score = RvUtil.lerp(overlapArea / bbarea, overlapArea / totalArea, overlap);

                break;


            }
            case CLOSE_TO_PIXEL: {
                Point3d centerLocal = new Point3d(bb.center());
                RvBoundingBox nodeBB = node.getBoundingBox(false);

                IRvRegion.IntersectState stateFrustum = m_frustum.contains3_raw(bb);
                if (stateFrustum == IRvRegion.IntersectState.EXCLUDED) {
                    score = 0;
                    break;
                }
                m_matrixView.transform(centerLocal);
                Vector3d lookVector = new Vector3d(centerLocal);
                double distToCenter = lookVector.length();
                lookVector.normalize();

                // Same culling and distance floor as HYBRID.
                double diagLen = bb.lengthX() / 2.0; // Assuming uniform scaling
                if (centerLocal.z > 0 && distToCenter > diagLen) {
                    return 0.; // Behind camera, far from node

                }
                if (distToCenter < EPSILON) {
                    distToCenter = EPSILON;
                }

                //taille d'une cellule du noeud ramenée à 1m de distance
                double cellSizeAt1m = nodeBB.lengthX()/node.getGridSize()/distToCenter;

                // score maximal quand la cellule a la taille d'un pixel
                double s;
                // Cells larger than a pixel decay as pixel / cell (0.001 / 0.05 = 0.02). Smaller
                // cells score between 0.8 and 1, so the peak of 1 is where a cell matches one
                // pixel.
                if (cellSizeAt1m >= m_pixelDimensionAt1meterDistance) {
                    s = m_pixelDimensionAt1meterDistance / cellSizeAt1m;
                } else {
                    s = 0.80 + 0.2 * cellSizeAt1m / m_pixelDimensionAt1meterDistance;
                }


                score = s;

                break;
            }
            case LEGACY: {


                Point3d centerLocal = new Point3d(bb.center());
                // Unlike HYBRID, the half extent is multiplied by √3 to cover the box's half
                // diagonal.
                double maxLen = bb.lengthX() * SQRT3 / 2.0; // diagonale
                // Passer le centre dans le repère de la vue
                m_matrixView.transform(centerLocal);

                Vector3d lookVector = new Vector3d(centerLocal);
                double distToCenter = lookVector.length();
                lookVector.normalize();

                //si derrière la cam et assez loin pour être dans le vide
                if (centerLocal.z > 0 && distToCenter > maxLen) {
                    return 0.;
                }


                if (distToCenter < EPSILON) {
                    distToCenter = EPSILON;
                }

                // Project to screen space
                projectLocal(centerLocal);

                // Compute the tangent of the bounding box with unprojection
                double tan = maxLen / distToCenter;
                // Take the alignment of the reticule with the center into account linearly
                double centerInfl = 0.1;
                // The dot product with (0, 0, -1) is 1 for a node straight ahead and negative for
                // one behind, so this term ranges from -0.1 to +0.1.
                double centerMalus = centerInfl * produitScalaire(lookVector, NORMALE_DU_PLAN);

                // bonus décroissant linéairement avec la distance, nul au-delà de maxDist
                double maxDist = 25;
                double maxMalus = 0.05;
                // For example, a distance of 10 m gives 0.05 × (1 - 0.4) = 0.03; at 25 m or more
                // the term is 0.
                double distMalus = maxMalus * (1 - RvUtil.clamp(distToCenter / maxDist, 0, 1));


                RvBoundingBox2D bb2d = new RvBoundingBox2D();
                bb2d.add(centerLocal.x, centerLocal.y);
                bb2d.inflate(tan);

                double overlapArea = RvBoundingBox2D.calculateOverlapArea(bb2d, m_frustum.getImagePlateAt1m());
                double bbarea = bb2d.area();

                double totalArea = bbarea + m_imPlateArea - overlapArea;


                // Intersection over union is weighted by 0.8, so a centred, adjacent, fully
                // overlapping node reaches 0.1 + 0.05 + 0.8 = 0.95, and the loaded bonus below
                // brings it to 1.
                score = centerMalus + distMalus + (1 - centerInfl - maxMalus - 0.05) * overlapArea / totalArea;

                // bonus si le noeud est déjà chargé
                {
                    boolean loaded = m_loadedPredicate.test(node);
                    if (loaded) {
                        score += 0.05;
                    }
                }

                break;
            }


            default: {
                // Any other method gives a binary score from the raw frustum containment test.
                score = m_frustum.insideFrustum_raw(bb) ? 1 : 0;
                break;
            }
        }

        double ret = score;

        // The final clamp bounds modes whose raw values can exceed 1 or drop below 0.
        return RvUtil.clamp(ret, 0, 1);

    }

    // projette p sur le plan z = -1 du repère de la vue
    private void projectLocal(Point3d p) {
        // Overwrites p in place with its projection, so callers pass a copy when they still need
        // the original point.
        RvUtilGeom.projectionSurPlan(p.x, p.y, p.z, 0, 0 , -1, 0, 0, 1, 0, 0, 0, p);
    }

    @Override
    public boolean test(RvOctreeNode node) {
        // A node must pass both the depth and size check here and the parent's own test.
        if (isNodeRelevant(node) && super.test(node)) {
            return true;
        }

        return false;
    }

    /**
     * Returns (x, y, z, w) = (a cell's angular size at the nearest possible depth, the same at the
     * farthest depth, the nearest depth, the farthest depth), with depths measured along ray
     * through the bounding sphere. For example, a granularity of 0.02, a center depth of 10 and a
     * radius of 1.732 give z ≈ 8.268 and x = 0.02 / 8.268 ≈ 0.0024.
     */
    protected static Point4d computeNodeInfoAt1meter(Point3d eye, RvOctreeNode node, Vector3d ray) {
        RvBoundingBox boundingBox = node.getBoundingBox(true);

        double cellHalfExtant = 0.5 * node.getNodeGranularity();

        //rayon de la sphère englobante
        double radius = SQRT3 * 0.5 * boundingBox.lengthMax();

        Point3d C = boundingBox.center();

        //composante du centre selon le rayon de vue
        double compTowardsRay = produitScalaire(C.x - eye.x, C.y - eye.y, C.z - eye.z, ray.x, ray.y, ray.z);


        double closestPossibleTowardsDistance = compTowardsRay - radius;
        // Depths within EPSILON of zero are replaced by EPSILON so that the divisions below stay
        // finite; their sign is not preserved.
        if (abs(closestPossibleTowardsDistance) < EPSILON) closestPossibleTowardsDistance = EPSILON;

        double farthestPossibleTowardsDistance = compTowardsRay + radius;
        if (abs(farthestPossibleTowardsDistance) < EPSILON) farthestPossibleTowardsDistance = EPSILON;


        double tanHalfThetaRelatedToClosest = cellHalfExtant / closestPossibleTowardsDistance;
        double tanHalfThetaRelatedToFarthest = cellHalfExtant / farthestPossibleTowardsDistance;

        return new Point4d(2 * tanHalfThetaRelatedToClosest,
                2 * tanHalfThetaRelatedToFarthest,
                closestPossibleTowardsDistance,
                farthestPossibleTowardsDistance);
    }

    @Override
    protected boolean isNodeRelevant(RvOctreeNode node) {

        Point4d nodeInfo1m = computeNodeInfoAt1meter(m_eye, node, m_ray);

        double closestPossibleTowardsDistance = nodeInfo1m.z;
        double farthestPossibleTowardsDistance = nodeInfo1m.w;

        // A farthest depth below zero means the whole sphere is behind the eye, so the node is
        // never relevant.
        if (farthestPossibleTowardsDistance < 0) {
            return false;
        }

        // A nearest depth below zero means the sphere straddles the eye plane, so the node is
        // always kept.
        if (closestPossibleTowardsDistance < 0) {
            return true;
        }

        double biggerPossibleSizeOfAPointProjectedAt1m = nodeInfo1m.x;

        // Otherwise the node is kept only if a cell can appear at least one pixel wide at its
        // nearest depth.
        if (biggerPossibleSizeOfAPointProjectedAt1m >= m_pixelDimensionAt1meterDistance) {
            return true;
        }

        return false;
    }

    @Override
    @Nullable
    public OctreeTask.ScoredNode score(RvOctreeNode node) {

        // A scored node with a score of exactly 0 is turned into null, the same as a node the
        // parent rejected.
        OctreeTask.ScoredNode sn = super.score(node);
        if (sn != null && sn.score != 0) {
            return sn;
        }

        return null;

    }

    @Override
    public IRvNodeScorer relativeTo(IRvProject projectDest, Mat4d mtxDestProjToDestCS) {

        // Maps this scorer's project into the destination project, then the product applies
        // mtxDestProjToDestCS after it to reach the destination coordinate system.
        Mat4d matSrcProjToDestProj = RvProjectManager.getCurrent().getTransitionMatrixFast(getProject(), projectDest);


        Mat4d matSrcProjToDestCS = RvMatrixTransformation.prod(
                mtxDestProjToDestCS, matSrcProjToDestProj);

        // Built from m_originalFrustum, which is not inflated. The new scorer's constructor runs
        // setDegraded(false) and inflates it once.
        RvFrustum frustum = new RvFrustum(m_originalFrustum, matSrcProjToDestCS);

        // Carries over the pixel size, inflation, predicate and method; the go-behind shift is
        // applied again by the new constructor from the shared static value.
        return new RvFrustumBasedNodeScorer(frustum, projectDest, m_pixelDimensionAt1meterDistance,
                m_inflateArea, m_loadedPredicate, m_scoringMethod);
    }


}
