/*
 * Holds the inputs, tuning parameters and outputs of a rectangle detection as public fields, and
 * provides static routines that extract a planar rectangle from a point buffer image and refine
 * it. Both getPoints overloads decode every cell of the buffer into a point of a source frame and
 * drop invalid or off-plane cells. They then filter the remaining points by a rectangular or
 * circular window in a destination frame and return them as global points.
 * fitRectangleToPointCloud chains getPoints, a local normal fit and affineRectangle, and writes
 * the refined frame and corners back into the objects the caller passed in. getAlgoParametersFrom
 * copies settings from one helper to another.
 */
package algo.detection;

import app.project.RvProject;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import orys.orga.RvDUS;

import pov.RvLocator;

import resource.RvDepthBuffer.DepthBufferPointQuality;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors;
import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.orga.RvMetadataSet;
import util.pointcloud.RvPointCloudNormalCalculator;

/**
 * Every field is public and is read or written directly by callers; nothing in this class
 * validates ranges or nulls.
 */
public class RvAlgoDetectionHelperRectangle2D
        extends RvAlgoDetectionHelper 
{
    /**
     * Set by the constructor, but getAlgoParametersFrom overwrites it, so a helper filled from
     * another one ends up bound to the other's project.
     */
    public RvProject destProject;
    
    // Entrée
    public Points.Point3d searchCenter=null;
    public Vectors.Vector3d searchDirection=null;
    
    /**
     * This field and the other geometry fields (theoric, seed, adjusted, minimum bounding and
     * detected frames) are never set by this class's methods, and getAlgoParametersFrom does not
     * copy them.
     */
    public RvCartesianSystem theoricCartesian=null;
    public List<Point3d> theoricBoundingRectangle=null;
    
    public Vector3d seedNormal=null;
    public Point3d adjustedSearchCenter=null;
    
    public RvCartesianSystem adjustedPlaneCartesian=null;
    public List<Point3d> minimumBoundingRectangle=null;
    
    public RvCartesianSystem detectedRectangleCartesian=null;
    
    /**
     * The theoric lengths, including the Augmentee ones, are not copied by getAlgoParametersFrom,
     * unlike boundingRectangleWidth and boundingRectangleHeight.
     */
    public double theoricLengthU=0.0;
    public double theoricLengthV=0.0;
    public double theoricLengthN=0.0;
    
    public double theoricLengthUAugmentee=0.0;
    public double theoricLengthVAugmentee=0.0;
    
    // Paramètres de l'algorithme
    public double embeddingAreaRatioU=0.0;
    public double embeddingAreaRatioV=0.0;
    public double innerAreaRatioU=0.0;
    public double innerAreaRatioV=0.0;
    public boolean trustTheoricOrientation=false;
    public boolean refineAltimetryWithPrecision=false;
    public double localNormalCalculationRadius=0.0;
    public int localNormalCalculationNbPointsMin=0;
    /**
     * This class never sets this flag or the other Status flags, and getAlgoParametersFrom does
     * not copy them, so each helper keeps its own.
     */
    public boolean localNormalCalculationStatus=false;
    
    public boolean boundingCartesianCalculationStatus=false;
    
    public boolean boundingRectangleDataCalculationStatus=false;
    
    public boolean autodetectStatus=false;
    
    /**
     * restrictedToSrcLocator, srcLocator and acquisitionKey are not carried over by
     * getAlgoParametersFrom.
     */
    public boolean restrictedToSrcLocator=false;
    public RvLocator srcLocator=null;
    public String acquisitionKey=null;
    
    public double searchAreaThickness = 0.0;
    public double resolutionScan=0.0;
    public double gridInitialCellSize=0.0;
    public double gridDensityRatioMinAllowed=0.0;
    public int gridDensityCalculationSearchRange=0;
    public double gridFormNeighborhoodRange = 0.0;
    public int colorDeviationNeighborhoodRangeInGrid = 0;
    public int colorDeltaAllowed = 0;
    public int colorDeviationAllowed = 0;
    public double intensityAdjustPercentThreshold = 0.05;
    public double colorIdentificationNeighborhoodRange = 0.0;
    public boolean saveAlgoStepResults=false;
    public Path algoResultPath=null;
    public String algoResultPrefix="";
    public boolean informUserIfFailure=false;
    public ImageFileExt textureFormat = ImageFileExt.PNG;
    
    public Path textureDirectory=null;
    public boolean createBoundingTexture=false;
    public String boundingTextureFnNoExtension=null;
    public String textureFnNoExtension=null;
    
    public double precisionTexture=0.005;
    
    public String itemKey="";
    
    public boolean computeBoundingRectangleData=false;
    
    public double structureComplianceDeltaMaxAllowed=0.1;
    
    /**
     * Not copied by getAlgoParametersFrom.
     */
    public RvPointSetResults pointSetResults=null;
    
    public double boundingRectangleWidth=0.0;
    public double boundingRectangleHeight=0.0;
    
    public boolean withBoundingPointBuffer=false;
    public String boundingPointBufferFilename=null;
    
    public boolean withBoundingTexture=false;
    public String boundingTextureFilename=null;
    
    public boolean withTexture=false;
    public String textureFilename=null;
    
    public boolean saveIntermediaryResults=false;
    /**
     * Not copied by getAlgoParametersFrom, so a copied helper keeps its own task.
     */
    public RvTask attachedTask=null;

    // Retour
    public double detectedRectangleWidth=0.0;
    /**
     * Unlike the other outputs, the detected width and height are copied by getAlgoParametersFrom.
     */
    public double detectedRectangleHeight=0.0;
    
    /**
     * Each instance creates its own set, and getAlgoParametersFrom never replaces it.
     */
    public RvMetadataSet metadataset=new RvMetadataSet();
    
    /**
     * These two fields have no initializer, so they start at 0.0; getAlgoParametersFrom copies
     * both.
     */
    public double precisionTextureRetained;
    public double boundingRectangleMinSize;
    public DepthBufferPointQuality pointQuality=DepthBufferPointQuality.STANDARD;
    public int planeSearchInHistogramStrategy=1;
    /**
     * This default and the following ones come from RvDUS constants; getAlgoParametersFrom copies
     * each of them except isDetectionUsingImage.
     */
    public double scalThresholdLocatorRasant = RvDUS.cosMax;
    public double distThreshold=RvDUS.maxDist;
    public int maxTextureSizeAllowed=RvDUS.maxTextureSizeAllowed;
    public boolean bAdjustIntensitiesWhenHighQuality=RvDUS.bAdjustIntensitiesWhenHighQuality;
    public boolean bewareOfHolesWhenSmudging=false;
    public boolean smudge=RvDUS.smudge_default;
    public int smudgeRange=RvDUS.smudgeRange_default;
    public double smudgeHoleRatio=RvDUS.smudgeHoleRatio_default;
    public int smudgeHoleRangeInflator=RvDUS.smudgeHoleRangeInflator_default;
    public boolean isDetectionUsingImage=RvDUS.isDetectionUsingImageByDefault;
    
    /**
     * Only destProject is assigned; every other field keeps its declared default until callers or
     * getAlgoParametersFrom change it.
     */
    public RvAlgoDetectionHelperRectangle2D(RvProject dest)
    {
        destProject=dest;
    }
    
    /**
     * Copies field by field with plain assignment, so object-valued fields such as destProject,
     * algoResultPath and messageManager become shared with other rather than duplicated. It leaves
     * untouched the input geometry, intermediate frames, status flags, theoric lengths, locator
     * fields, itemKey, pointSetResults, attachedTask, metadataset and isDetectionUsingImage.
     */
    public void getAlgoParametersFrom(RvAlgoDetectionHelperRectangle2D other)
    {
        destProject=other.destProject;
        embeddingAreaRatioU=other.embeddingAreaRatioU;
        embeddingAreaRatioV=other.embeddingAreaRatioV;
        innerAreaRatioU=other.innerAreaRatioU;
        innerAreaRatioV=other.innerAreaRatioV;
        trustTheoricOrientation=other.trustTheoricOrientation;
        refineAltimetryWithPrecision=other.refineAltimetryWithPrecision;
        localNormalCalculationRadius=other.localNormalCalculationRadius;
        localNormalCalculationNbPointsMin=other.localNormalCalculationNbPointsMin;
        searchAreaThickness = other.searchAreaThickness;
        resolutionScan=other.resolutionScan;
        gridInitialCellSize=other.gridInitialCellSize;
        gridDensityRatioMinAllowed=other.gridDensityRatioMinAllowed;
        gridDensityCalculationSearchRange=other.gridDensityCalculationSearchRange;
        gridFormNeighborhoodRange = other.gridFormNeighborhoodRange;
        colorDeviationNeighborhoodRangeInGrid = other.colorDeviationNeighborhoodRangeInGrid;
        colorDeltaAllowed = other.colorDeltaAllowed;
        colorDeviationAllowed = other.colorDeviationAllowed;
        intensityAdjustPercentThreshold = other.intensityAdjustPercentThreshold;
        colorIdentificationNeighborhoodRange = other.colorIdentificationNeighborhoodRange;
        saveAlgoStepResults=other.saveAlgoStepResults;
        algoResultPath=other.algoResultPath;
        algoResultPrefix=other.algoResultPrefix;
        informUserIfFailure=other.informUserIfFailure;
        textureFormat = other.textureFormat;
        textureDirectory = other.textureDirectory;
        createBoundingTexture=other.createBoundingTexture;
        boundingTextureFnNoExtension=other.boundingTextureFnNoExtension;
        textureFnNoExtension=other.textureFnNoExtension;
        precisionTexture=other.precisionTexture;
        computeBoundingRectangleData=other.computeBoundingRectangleData;
        structureComplianceDeltaMaxAllowed=other.structureComplianceDeltaMaxAllowed;
        boundingRectangleWidth=other.boundingRectangleWidth;
        boundingRectangleHeight=other.boundingRectangleHeight;
        withBoundingPointBuffer=other.withBoundingPointBuffer;
        boundingPointBufferFilename=other.boundingPointBufferFilename;
        withBoundingTexture=other.withBoundingTexture;
        boundingTextureFilename=other.boundingTextureFilename;
        withTexture=other.withTexture;
        textureFilename=other.textureFilename;
        saveIntermediaryResults=other.saveIntermediaryResults;
        detectedRectangleWidth=other.detectedRectangleWidth;
        detectedRectangleHeight=other.detectedRectangleHeight;
        precisionTextureRetained=other.precisionTextureRetained;
        boundingRectangleMinSize=other.boundingRectangleMinSize;
        pointQuality=other.pointQuality;
        planeSearchInHistogramStrategy=other.planeSearchInHistogramStrategy;
        scalThresholdLocatorRasant=other.scalThresholdLocatorRasant;
        distThreshold=other.distThreshold;
        maxTextureSizeAllowed=other.maxTextureSizeAllowed;
        bAdjustIntensitiesWhenHighQuality=other.bAdjustIntensitiesWhenHighQuality;
        bewareOfHolesWhenSmudging=other.bewareOfHolesWhenSmudging;
        smudge=other.smudge;
        smudgeRange=other.smudgeRange;
        smudgeHoleRatio=other.smudgeHoleRatio;
        smudgeHoleRangeInflator=other.smudgeHoleRangeInflator;
        // messageManager is not declared here, so it is inherited from RvAlgoDetectionHelper.
        messageManager =other.messageManager;
    }
    
    /**
     * Scans the buffer column by column and row by row, and keeps each decoded point that passes
     * the Z, inside and outside tests. A null range argument disables its test. The resulting list
     * may be empty.
     */
    public static List<Point3d> getPoints(BufferedImage boundingPointBuffer,double precisionBuffer,RvCartesianSystem srcCartesian,
                double ecartZAccepte,RvCartesianSystem destCartesian,Point2d insideThisCenteredRangeInDestCartesian,Point2d outsideThisCenteredRangeInDestCartesian)
    {
        List<Point3d> retainedPoints = new ArrayList<>();
        
        int buffW = boundingPointBuffer.getWidth();
        int buffH = boundingPointBuffer.getHeight();
        
        
        int ctr=0;
        for(int iCol=0;iCol<buffW;iCol++)
        {
            for(int iRow=0;iRow<buffH;iRow++)
            {
                // Decodes the cell with a null second argument; a null result skips the cell.
                Point3d PLocal = RvAlgoTexture.getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer, iCol, iRow);
                
                // On ne prend que les points qui sont valides et dont l'écart en Z est faible
                if(PLocal==null)
                    continue;
                // |z| is measured in the buffer's local frame before any transform; for example,
                // with ecartZAccepte 0.02 a point at z 0.03 is dropped.
                if(Math.abs(PLocal.z)>ecartZAccepte)
                    continue;
                
                Point3d PGlobal = srcCartesian.localToGlobal(PLocal);
                if(PGlobal==null)
                    continue;
                
                // Without destCartesian, the window tests use PLocal, in srcCartesian's local
                // frame. Inside keeps a point only when |x| ≤ range.x and |y| ≤ range.y. Outside
                // keeps it only when both |x| ≥ range.x and |y| ≥ range.y, so with an outside
                // range of (1, 0.5) a point at (1.2, 0.1) is dropped.
                Point3d PinCalculatedCartesian = PLocal;
                if(destCartesian!=null)
                {
                    PinCalculatedCartesian = destCartesian.globalToLocal(PGlobal);
                }
                
                // Critère d'insidiosité
                if((insideThisCenteredRangeInDestCartesian!=null) &&
                        ((Math.abs(PinCalculatedCartesian.x)>insideThisCenteredRangeInDestCartesian.x) || (Math.abs(PinCalculatedCartesian.y)>insideThisCenteredRangeInDestCartesian.y)))
                    continue;
                
                // Critère d'outsidiosité
                if((outsideThisCenteredRangeInDestCartesian!=null) &&
                        ((Math.abs(PinCalculatedCartesian.x)<outsideThisCenteredRangeInDestCartesian.x) || (Math.abs(PinCalculatedCartesian.y)<outsideThisCenteredRangeInDestCartesian.y)))
                    continue;
                
                // Point conservé
                retainedPoints.add(PGlobal);
                ctr++;
            }
        }
        
        // The returned points are always in global coordinates, whichever frame the window tests
        // used.
        return retainedPoints;
    }
    
    /**
     * Follows the same pipeline as the Point2d overload but applies a disc test on the XY distance
     * from the destination origin; a negative distance disables the matching test.
     */
    public static List<Point3d> getPoints(BufferedImage boundingPointBuffer,double precisionBuffer,RvCartesianSystem srcCartesian,
                double ecartZAccepte,RvCartesianSystem destCartesian,double insideThisCenteredDistanceInDestCartesian,double outsideThisCenteredDistanceInDestCartesian)
    {
        List<Point3d> retainedPoints = new ArrayList<>();
        
        int buffW = boundingPointBuffer.getWidth();
        int buffH = boundingPointBuffer.getHeight();
        
        // Squared once so the loop compares squared distances without a square root, with -1 as
        // the disabled marker. For example, an inside distance of 2.0 gives 4.0, and a negative
        // input gives -1, so every point passes. An inside distance of 0.0 keeps only points with
        // x = y = 0.
        double insideD2 = insideThisCenteredDistanceInDestCartesian>=0.0?(insideThisCenteredDistanceInDestCartesian*insideThisCenteredDistanceInDestCartesian):-1.0;
        double outsideD2 = outsideThisCenteredDistanceInDestCartesian>=0.0?(outsideThisCenteredDistanceInDestCartesian*outsideThisCenteredDistanceInDestCartesian):-1.0;
        
        int ctr=0;
        for(int iCol=0;iCol<buffW;iCol++)
        {
            for(int iRow=0;iRow<buffH;iRow++)
            {
                Point3d PLocal = RvAlgoTexture.getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer, iCol, iRow);
                
                // On ne prend que les points qui sont valides et dont l'écart en Z est faible
                if(PLocal==null)
                    continue;
                if(Math.abs(PLocal.z)>ecartZAccepte)
                    continue;
                
                Point3d PGlobal = srcCartesian.localToGlobal(PLocal);
                if(PGlobal==null)
                    continue;
                
                Point3d PinCalculatedCartesian = PLocal;
                if(destCartesian!=null)
                {
                    PinCalculatedCartesian = destCartesian.globalToLocal(PGlobal);
                }
                
                // Only x and y count, so the window is a cylinder along the destination Z axis;
                // for example, (1.5, 1.5) gives d2 = 4.5, which an inside distance of 2.0
                // (insideD2 = 4.0) rejects.
                double d2 = (PinCalculatedCartesian.x*PinCalculatedCartesian.x)+(PinCalculatedCartesian.y*PinCalculatedCartesian.y);
                
                // Critère d'insidiosité
                if((insideD2>=0.0) && (d2>insideD2))
                    continue;
                
                // Critère d'outsidiosité
                if((outsideD2>=0.0) && (d2<outsideD2))
                    continue;
                
                // Point conservé
                retainedPoints.add(PGlobal);
                ctr++;
            }
        }
        
        return retainedPoints;
    }
    
    /**
     * Refines the rectangle in place: on success cartesianCalculatedRectangle and
     * calculatedVertices hold the new frame and corners, and the method returns true.
     */
    public static boolean fitRectangleToPointCloud(BufferedImage boundingPointBuffer,double precisionBuffer,RvCartesianSystem boundingCartesian,double ecartZAccepte,
            RvCartesianSystem cartesianCalculatedRectangle,List<Point3f> calculatedVertices,double lengthU,double lengthV,
            Point2d insideThisCenteredRange,Point2d outsideThisCenteredRange)
    {
        // cartesianCalculatedRectangle is the window frame here, so the inside and outside ranges
        // are measured around the current estimate, before the refinement below changes it.
        List<Point3d> retainedPoints = getPoints(boundingPointBuffer, precisionBuffer, boundingCartesian, ecartZAccepte, cartesianCalculatedRectangle, insideThisCenteredRange, outsideThisCenteredRange);
        
        RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(retainedPoints, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);
        // Returns false when the fit's score exceeds 1e-5; this happens before anything is
        // modified, so the caller's frame and vertices stay unchanged.
        if(normalInfo.score>1.0e-5) return false;
        
        // Calcul de la translation en Z du centre vers le barycentre des points retenus
        double offsetZ = boundingCartesian.getLocalZ(normalInfo.barycenter);
        // The origin is read here, so cartesianCalculatedRectangle must not be null, even though
        // getPoints would accept a null destination.
        Point3d calculatedCenter = cartesianCalculatedRectangle.getOrigin();
        double calculatedCenterInBoundingCartesian = boundingCartesian.getLocalZ(calculatedCenter);
        
        // The shift runs only along the bounding Z axis. For example, a barycenter at local z 0.12
        // and a center at local z 0.10 give a translation of +0.02, and the center keeps its
        // position in the bounding XY plane.
        Vector3d translationLocal = new Vector3d(0.0, 0.0, offsetZ-calculatedCenterInBoundingCartesian);
        Vector3d translation = boundingCartesian.localToGlobal_Vector(translationLocal.x, translationLocal.y, translationLocal.z);
        Point3d affinedCenter = RvUtilGeom.additionne(calculatedCenter, translation);
        
        // The new normal comes from the fit, while the projection direction stays the bounding
        // frame's Z axis.
        Vector3d newNormal = normalInfo.normal;
        Vector3d projectionNormal=boundingCartesian.axisZ_double();
        RvCartesianSystem refinedCartesian=affineRectangle(newNormal, affinedCenter, projectionNormal, calculatedVertices, lengthU, lengthV);
        // set applies the refined frame to the caller's object; together with the in-place rewrite
        // of calculatedVertices by affineRectangle, this is how the results reach the caller.
        cartesianCalculatedRectangle.set(refinedCartesian);
    
        return true;   
    }
    
    
    /**
     * calculatedVertices must hold at least four corners ordered around the rectangle and must be
     * mutable, because the method clears and refills it.
     */
    public static RvCartesianSystem affineRectangle(Vector3d newNormal,Point3d affinedCenter,Vector3d projectionNormal,
                                        List<Point3f> calculatedVertices,double lengthU,double lengthV)
    {
        // Each of the first four corners goes through the line–plane intersection helper with
        // affinedCenter, newNormal and projectionNormal; from fitRectangleToPointCloud,
        // projectionNormal is the bounding Z axis.
        Point3d P0proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, calculatedVertices.get(0), projectionNormal);
        Point3d P1proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, calculatedVertices.get(1), projectionNormal);
        Point3d P2proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, calculatedVertices.get(2), projectionNormal);
        Point3d P3proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, calculatedVertices.get(3), projectionNormal);

        // U follows edge 0→1 and V follows edge 1→2 of the projected corners, so the corner order
        // of the input fixes the orientation of the axes.
        Vector3d u = RvUtilGeom.vecteurUnitaire(P0proj, P1proj);
        Vector3d v = RvUtilGeom.vecteurUnitaire(P1proj, P2proj);

        RvCartesianSystem cartesianCalculatedRectangle=new RvCartesianSystem();
        
        cartesianCalculatedRectangle.setAxis(u, v, true, true);
        cartesianCalculatedRectangle.setOrigin(affinedCenter);
        
        // The old corners are discarded; only their projections served to orient the axes.
        calculatedVertices.clear();
        
        // Corners are rebuilt from lengthU and lengthV rather than taken from the projected
        // points, in the order (-,-), (+,-), (+,+), (-,+), so corner 0→1 again runs along +U. For
        // example, lengthU 2 and lengthV 1 give local corners at (±1, ±0.5, 0).
        calculatedVertices.add(new Point3f(cartesianCalculatedRectangle.localToGlobal(-0.5*lengthU, -0.5*lengthV, 0.0)));
        calculatedVertices.add(new Point3f(cartesianCalculatedRectangle.localToGlobal(0.5*lengthU, -0.5*lengthV, 0.0)));
        calculatedVertices.add(new Point3f((cartesianCalculatedRectangle.localToGlobal(0.5*lengthU, 0.5*lengthV, 0.0))));
        calculatedVertices.add(new Point3f((cartesianCalculatedRectangle.localToGlobal(-0.5*lengthU, 0.5*lengthV, 0.0))));

        return cartesianCalculatedRectangle;
    }
}
