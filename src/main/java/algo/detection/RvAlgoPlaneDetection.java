/*
 * Fits and detects planar surfaces in point clouds. As a Levenberg-Marquardt model it describes a
 * plane by its normal angles theta and phi plus the offset p along that normal, and supplies the
 * inherited solver with signed distances and partial derivatives. For detection,
 * detectStructurePlane configures a helper and calls detectPolygonWithHoles. That method fits a
 * local plane at the pivot, grows a set of boolean slabs area by area in
 * propagateWithSlabAreaMethod, then outlines the retained slabs as a polygon with holes flattened
 * onto the plane. detectStructurePlane then textures the polygon if asked, deletes any temporary
 * mesh shown during growth, adds the final item to a project and reports progress through
 * detection events.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygon;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlab2D_Boolean;
import algo.segmentation.RvSlabArea;
import algo.segmentation.RvSlabDetectionResult;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

/**
 * The solver's parameter vector is [theta, phi, p]. The support parameters derived from theta and
 * phi hold the local frame: the normal u at indices 0-2, v at 3-5, w at 6-8 and sin(theta) at 13.
 */
public class RvAlgoPlaneDetection extends RvMeanSquareFitParameters 
{
    /**
     * Numeric identifier of this fit model, returned by classId().
     */
    public static final int classId = 100004;
    
    @Override
    public int classId() {return classId;}

    @Override
    public int nbPointsMinRequired() 
    {
        // Five points is the minimum this model reports before a plane fit is attempted.
        return 5;
    }

    

    /**
     * Area threshold, in the square metres named by the log message, above which the growing
     * search region is logged as large. It only emits a debug message and does not stop the
     * propagation.
     */
    private static final float LARGE_SURFACE_THRESHOLD = 500.f;
    
    /**
     * Number of fitted parameters. The three index constants below give each parameter's slot in
     * the parameter array.
     */
    public static final int searchDim = 3;
    public static final int index_theta = 0;
    public static final int index_phi = 1;
    public static final int index_p = 2;
    
    public RvAlgoPlaneDetection() 
    {
        // Passes the parameter count to the inherited initialisation, before setParameters
        // supplies the values.
        initialize(searchDim);
    }

    
    @Override 
    public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D) 
    {
        // Dispatches on the parameter index. Any index outside 0-2 gets a zero derivative.
        switch (i) 
        {
        case index_theta : 
            return deriveeThetaPlaneFast(x, y, z, parameters, supportParams, D);
        case index_phi : 
            return deriveePhiPlaneFast(x, y, z, parameters, supportParams, D);
        case index_p : 
            return deriveePPlaneFast(x, y, z, parameters, supportParams, D); 
        }
        return 0;
    }
    
    @Override 
    public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1)
    {
            // The signed distance is D1 minus p. When D1 is the point's projection on the normal,
            // as distanceToCenter computes it, a projection of 4.2 against p = 4.0 puts the point
            // 0.2 on the normal's side. The coordinates and support parameters are not read here.
            return D1 - parameters[index_p]; 
    }
    
    @Override
    public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams)
    {
        // Projects the point onto the normal u stored in the support parameters, giving its offset
        // along the normal measured from the origin.
        double ux = supportParams[0], uy = supportParams[1], uz = supportParams[2];
        return x * ux + y * uy + z * uz;
    }
    
    @Override 
    public double[] calculateSupportParameters(double[] parameters)
    {
        // Rebuilds the local frame from the current angles only; p has no influence on it.
        return RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(parameters[index_theta], parameters[index_phi]);
    }
    
    // dérivée partielle selon theta
    private static double deriveeThetaPlaneFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1) 
    {
        // The theta derivative reduces to the dot product of the point with v, read from support
        // indices 3-5.
        double vx = supportParams[3], vy = supportParams[4], vz = supportParams[5];
        double PscalV = RvUtilGeom.produitScalaire(x, y, z, vx, vy, vz);
        return PscalV;
    }
    
    // dérivée partielle selon phi
    private static double deriveePhiPlaneFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1) 
    {
        // The phi derivative is the point's dot product with w (indices 6-8) scaled by sin(theta)
        // at index 13. It therefore vanishes when sin(theta) is zero.
        double wx = supportParams[6], wy = supportParams[7], wz = supportParams[8];
        double sinTheta = supportParams[13];
        double PscalW = RvUtilGeom.produitScalaire(x, y, z, wx, wy, wz);
        return sinTheta * PscalW;
    }
    
    
    private static double deriveePPlaneFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) 
    {

        // Because the signed distance is D1 - p, its derivative with respect to p is the constant
        // -1 for every point.
        return -1;
    }
     
    /**
     * Runs one plane fit seeded from a point and a normal estimate, and returns the fitted
     * parameter object.
     */
    public static RvMeanSquareFitParameters doLevenbergMarquardt(
            Points.Point3d aPointOnThePlane, 
            Vectors.Vector3d aNormalEstimates, 
            List<IRvSpatialIndexingRecord> pts, short[] pointsActifs)
    {
        // A missing seed point, a missing normal or an empty point list yields null instead of a
        // fit.
        if (aPointOnThePlane == null || aNormalEstimates == null || RvUtil.isNullOrEmpty(pts))
            return null;

        // Each call fits on a fresh instance, so the returned object carries only this fit's
        // parameters.
        RvAlgoPlaneDetection param = new RvAlgoPlaneDetection();
        
        // Les paramètres représentent un plan : theta, phi (orientation de la normale) et distance à l'origine
        double[] parametresInitiaux = toStandardParameters(
                aPointOnThePlane.x, aPointOnThePlane.y, aPointOnThePlane.z,
                aNormalEstimates.x, aNormalEstimates.y, aNormalEstimates.z);
        // The seed parameters are the normal's angles plus the seed point's offset along that
        // normal.
        param.setParameters(parametresInitiaux);
        
        // One score slot is allocated per input point; the solver fills them and they are
        // discarded here. pointsActifs is passed through unchanged.
        double[] pointsScores = new double[pts.size()];
        param.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);
        
        return param;
    }
    
    /**
     * Converts a point on the plane and a normal direction into [theta, phi, p].
     */
    public static double[] toStandardParameters(double px, double py, double pz, double towardsx, double towardsy, double towardsz)
    {
        double[] params = new double[searchDim];
        
        // The direction overload of the frame builder also returns that direction's angles, at
        // indices 16 and 17, alongside the frame axes.
        double[] supportParams = RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(towardsx, towardsy, towardsz);
        double theta = supportParams[16], phi = supportParams[17];
        double ux = supportParams[0], uy = supportParams[1], uz = supportParams[2];
        
        params[index_theta] = theta;
        params[index_phi] = phi;
        // For instance, if u comes out as (0, 0, 1), the point (2, 3, 5) gives p = 5, which is the
        // plane z = 5.
        params[index_p]= px * ux + py * uy + pz * uz;// scalaire entre la normale et OP
        return params;
    }
    

    /**
     * Builds the outline polygon of the slab form under the pivot. It rasterises the slabs into a
     * fine grid, keeps only the pivot's form, traces its contour and holes, flattens every vertex
     * onto the local plane and optionally simplifies the rings. It returns null as soon as any
     * stage yields nothing.
     */
    private static RvPrimPolygon getPrimitivePolygon(RvCartesianSystem cartesian, List<RvSlab2D_Boolean> formSlabs, RvBoundingBox2D formBB, double slabSize, Points.Point3f pivot, int nbCellsMinPerHole_mosaiq, boolean bSimplifyPolygon, boolean bWithHoles, boolean bRectangular, String algoResultDirectory)
    {
        long timeStamp = System.currentTimeMillis();
        
        // The fine grid is built from the retained slabs. If it cannot be built, the method ends
        // with null.
        RvGrid2D grid_mosaiq = RvGrid2D.createAndProcessGrid_mosaiq(cartesian, formSlabs, formBB,  slabSize, algoResultDirectory);
        if (grid_mosaiq == null)
        {
            Rvlog.logger.debug("getPrimitivePolygon : couldn't create grid_mosaiq");
            return null;
        }
        // Held at false, so the form cells come from distinctForms rather than from the
        // pivot-centred ordering below.
        boolean bSpreadingFromPivot = false;

       

        // The pivot is expressed in the plane's local frame because grid lookup uses local x and
        // y.
        Points.Point3f pivot_cart = cartesian.globalToLocal(pivot);
        
        RvCell2D pivotCell_mosaiq = grid_mosaiq.getConcernedCell(pivot_cart.x, pivot_cart.y);
        // A form index of -1 marks a cell with no form attached. Without a form under the pivot
        // there is nothing to outline.
        if (pivotCell_mosaiq == null || pivotCell_mosaiq.getFormIndex() == -1)
        {
                Rvlog.logger.debug("getPrimitivePolygon : pivotCell_mosaiq is null or attached to no data");
                return null;
        }

        int formId_mosaiq = pivotCell_mosaiq.getFormIndex();

        List<Integer> formIds = new ArrayList<Integer>();
        formIds.add(formId_mosaiq);
        // Restricting the grid to the pivot's form id leaves only that form for the steps below.
        grid_mosaiq.restrictTo(formIds);
        
        // permet d'améliorer la recherche du contour
        if (bSimplifyPolygon)
        {
            double fillRatioThreshold = 0.2;
            // Border cropping, with a 0.2 fill-ratio threshold, runs only when simplification is
            // requested.
            grid_mosaiq.cropFromBorders(fillRatioThreshold);
            
            
            
        }
        
        
        
        // The map lookup returns null when the grid holds no entry for the pivot's form id.
        List<RvCell2D> formCells_mosaiq = bSpreadingFromPivot ? grid_mosaiq.getCentricOrganizedFormCells(pivotCell_mosaiq) : grid_mosaiq.distinctForms().get(formId_mosaiq);
        if (formCells_mosaiq == null)
        {
            Rvlog.logger.debug("getPrimitivePolygon : centric organized form is empty (no cell found) ");
            return null;
        }
        Rvlog.logger.debug("getPrimitivePolygon : starting getFormPolygonalDescriptionWithHoles ");
            
        // A result path is built only when a result directory is given; otherwise null is passed
        // on.
        Path resultPath = algoResultDirectory != null ? Paths.get(algoResultDirectory, "topoResult_holes_form") : null;
        
        // The first ring returned is treated as the outer contour and any further rings as holes.
        // Both the log line below and the simplification loop rely on this order.
        List<RvArrayPoint3f> polygonAndHoles = grid_mosaiq.getFormPolygonalDescriptionWithHoles(formCells_mosaiq, cartesian, nbCellsMinPerHole_mosaiq, bWithHoles, bRectangular, resultPath != null ? resultPath.toString() : null);
        
        Rvlog.logger.debug("getPrimitivePolygon : grid_mosaiq.getFormPolygonalDescriptionWithHoles took " + (System.currentTimeMillis() - timeStamp) + " ms");
        timeStamp = System.currentTimeMillis();

        if (polygonAndHoles == null || polygonAndHoles.isEmpty())
        {   
            Rvlog.logger.debug("getPrimitivePolygon : unable to get form polygonal description ");
            return null;
        }
        
        Rvlog.logger.debug("Création du polygone à trous" + (polygonAndHoles.size() > 1 ? (" : " + (polygonAndHoles.size() - 1) + " trous") : ""));
        
        


        double size_mosaiq = slabSize / 16.0;

        double xmin_mosaiq = formBB.min().x * slabSize;
        double xmax_mosaiq = formBB.max().x * slabSize;

        double ymin_mosaiq = formBB.min().y * slabSize;
        double ymax_mosaiq = formBB.max().y * slabSize;

        
        int nbCellsX_mosaiq = (int) (((xmax_mosaiq - xmin_mosaiq) + 1) / size_mosaiq);
        int nbCellsY_mosaiq = (int) (((ymax_mosaiq - ymin_mosaiq) + 1) / size_mosaiq);
        
            
        List<RvArrayPoint3f> polygonAndHoles_corr = new ArrayList<>();
        // Copies every ring into a new list, leaving the traced rings as they are.
        for (RvArrayPoint3f lst : polygonAndHoles)
        {
            
            RvArrayPoint3f lst_corr = new RvArrayPoint3f();
            polygonAndHoles_corr.add(lst_corr);
            for (int k = 0; k < lst.size(); k++)
            {
                
                Points.Point3f pt = lst.get(k);

                
                double xcart = cartesian.getLocalX(pt.x, pt.y, pt.z);
                double ycart = cartesian.getLocalY(pt.x, pt.y, pt.z);
                
                // Each vertex keeps its local x and y, has its local z forced to 0 and is
                // converted back to global coordinates. Every vertex therefore lies exactly on the
                // fitted plane.
                lst_corr.add(new Points.Point3f(cartesian.localToGlobal(xcart, ycart, 0)));
            }
            
            
        }
        
        
        
        List<RvArrayPoint3f> polygonAndHoles_corr_simplifies = new ArrayList<>();
        for (RvArrayPoint3f lst : polygonAndHoles_corr)
        {
            // A ring is simplified only when simplification is on; otherwise the flattened ring is
            // kept as is.
            RvArrayPoint3f lst_corr_simplifiee = bSimplifyPolygon ? RvAlgoPolygon.getSimplifiedPolygon(lst, false) : lst;
            // Rings of three points or fewer are rejected. If the rejected ring is the first one,
            // the outer contour, the method returns null. A small hole is simply dropped, because
            // by then the list already holds the contour.
            if (lst_corr_simplifiee.size() <= 3)
            {
                if (RvUtil.isNullOrEmpty(polygonAndHoles_corr_simplifies))
                    return null;
            }
            else 
            {
                if (RvUtil.isNullOrEmpty(polygonAndHoles_corr_simplifies))
                {
                    polygonAndHoles_corr_simplifies.add(lst_corr_simplifiee);
                }
                else polygonAndHoles_corr_simplifies.add(lst_corr_simplifiee);
                
            }
        }
        
        RvPrimPolygon primPoly = new RvPrimPolygon(null);
        // The polygon primitive receives the kept rings, contour first.
        primPoly.contourAndHoles = polygonAndHoles_corr_simplifies;
        
        Rvlog.logger.debug("Simplification du polygone : took " + (System.currentTimeMillis() - timeStamp) + " ms");
        timeStamp = System.currentTimeMillis();
        return primPoly;
    }
    
    /**
     * Runs the plane fit and slab growth, then outlines the grown form and stores it in
     * resultPolygon. It returns null when growth fails, but otherwise returns the growth result
     * even when no polygon could be built, so callers must check resultPolygon.
     */
    public static RvSlabDetectionResult detectPolygonWithHoles(RvAlgoDetectionHelperPlanarSurface helper, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, boolean bFilteredWithMask, int mask, boolean bUpdateOnTheFly, boolean bInformAppState, RvGroupStructureNode parentGsNode, String itemName)
    {
        RvSlabDetectionResult slabMgrInParentGroupProject = doSlabDetection(helper, searchPointsNbAncestorsFromLeaf, excludedVolumes, bFilteredWithMask, mask, bUpdateOnTheFly, bInformAppState, parentGsNode, itemName);
        if (slabMgrInParentGroupProject == null)
        {
            // A failed growth is reported as DONE_FAIL, but only when app state is to be informed.
            if (bInformAppState)
            {
                RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
                progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
                progressInfo.setUserData(null);
                progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
                RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
            }
            
            return null;
        }
        
        RvCartesianSystem cartesian = slabMgrInParentGroupProject.cartesian;
        RvBoundingBox2D formBB = slabMgrInParentGroupProject.formBB;
        List<RvSlab2D_Boolean> formSlabs = slabMgrInParentGroupProject.formSlabs;
        // An incomplete growth result also returns null, but here no failure event is fired.
        if (cartesian == null || formBB == null || formSlabs == null)
            return null;

        boolean bSimplifyPolygon = helper.simplifyPolygon;
        String algoResultDirectory = helper.algoResultDirectory;
        
        // The polygon search starts from the fitted frame's origin, with slab size and minimum
        // hole size taken from global settings.
        slabMgrInParentGroupProject.resultPolygon = getPrimitivePolygon(cartesian, formSlabs, formBB,  RvAlgoSettings.searchSlabSize, cartesian.origin(), RvAlgoSettings.searchNbMosaiksMinPerHole, bSimplifyPolygon, helper.bWithHoles, helper.bRectangular, algoResultDirectory);

        
                
        if (bInformAppState)
        {
            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
            progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
            progressInfo.setUserData(null);

            // Even a successful polygon is reported only as ONGOING, carrying the contour area.
            // The final DONE_SUCCESS is sent by detectStructurePlane.
            if (slabMgrInParentGroupProject.resultPolygon != null)
            {
                progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
                progressInfo.setArea(RvAlgoPolygon.getArea(slabMgrInParentGroupProject.resultPolygon.getContour(false)));
            }
            else
            {
                progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
            }
            RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
        }
        
        return slabMgrInParentGroupProject;
    }
    
    /**
     * Fits a local plane around the pivot in the destination project's frame, then grows the slab
     * form from it. A missing pivot or a failed fit yields null.
     */
    private static RvSlabDetectionResult doSlabDetection(RvAlgoDetectionHelperPlanarSurface helper, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, boolean bFilteredWithMask, int mask, boolean bUpdateOnTheFly, boolean bInformAppState, RvGroupStructureNode parentGsNode, String itemName)
    {
        if (helper.searchPivot == null)
            return null;
        
        // projet dans lequel on va, in fine, rajouter l'item retenu
        RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;

        // Best-fit plane around the pivot, expressed in the destination project, which is null
        // when no parent node is given.
        RvCartesianSystem cartesianInDestProject = RvPointCloudNormalCalculator.getBestFitPlane(helper.searchPivot, helper.searchTowards, helper.searchPivotRefProject, destProject, helper.getSpatialIndexingHelpers(), searchPointsNbAncestorsFromLeaf, excludedVolumes, bFilteredWithMask, mask, true, true, 0.0001);
        if (cartesianInDestProject == null)
            return null;
        Rvlog.logger.debug("Found local plane (in dest projects): origin = " + cartesianInDestProject.origin() + ", U = " + cartesianInDestProject.axisX() + ", V = " + cartesianInDestProject.axisY() + ", N = " + cartesianInDestProject.axisZ());
        

        // Slab size, vertical scale, half thickness and area size all come from global settings
        // and cannot be chosen per call.
        return propagateWithSlabAreaMethod(cartesianInDestProject, destProject, RvAlgoSettings.searchSlabSize, RvAlgoSettings.searchSlabScaleZ, RvAlgoSettings.searchHalfThicknessDefault, RvAlgoSettings.searchHalfNbSlabsPerAreaPerAxis, helper.getSpatialIndexingHelpers(), searchPointsNbAncestorsFromLeaf, excludedVolumes, bFilteredWithMask, mask, bUpdateOnTheFly, bInformAppState, parentGsNode, itemName, helper.progressBar);
    }
    

    /**
     * Grows the planar form area by area. A seed area at index (0, 0) around the frame origin is
     * processed first; each processed area adds its retained slabs and bounding box, then is
     * handed the area map. The loop ends when the map holds no unprocessed area. Returns null on
     * cancellation or when nothing valid was retained.
     */
    private static RvSlabDetectionResult propagateWithSlabAreaMethod(
            RvCartesianSystem cartesianInRefProject, 
            RvProject refProject, 
            double slabSize, double scaleZ, double halfThickness, short halfNbSlabsPerAreaPerAxis, 
            List<RvSpatialIndexingHelper> spatialIndexingHelpers, 
            int searchPointsNbAncestorsFromLeaf,
            List<RegionContainer> excludedVolumes,
            boolean bFilteredWithMask, int mask,
            boolean bUpdateItemOnTheFly,
            boolean bInformAppState, 
            RvGroupStructureNode parentGsNode, 
            String itemName,
            RvProgressBar progressBar)
    {
        // formBB and formSlabs accumulate across all areas, with formBB in slab-index units.
        // searchAreaManager keys areas by "ix#iy".
        RvBoundingBox2D formBB = new RvBoundingBox2D();
        List<RvSlab2D_Boolean> formSlabs = new ArrayList<>();
        java.util.Map<String, RvSlabArea> searchAreaManager = new HashMap<>();

        RvMeshItem meshItem = null;
        RvPrimIndexedMesh primToSaveTemporarily  = null;
        // A scratch mesh primitive with one empty indexed group is prepared only when the surface
        // is to be shown live under a parent node.
        if (bUpdateItemOnTheFly && parentGsNode != null)
        {
            primToSaveTemporarily = new RvPrimIndexedMesh(null);
            primToSaveTemporarily.indexedGroups = new ArrayList<>();
            RvIndexedGroup indexedGroup = new RvIndexedGroup("");
            primToSaveTemporarily.indexedGroups.add(indexedGroup);
            
            
            
        }
        
        boolean bDone = false;
        boolean bFirst = true;
        RvSlabArea seedArea = null;
        while (!bDone)
        {
            // Cancellation deletes the live mesh item shown so far, so no partial surface stays in
            // the application, then returns null.
            if (RvProgressBar.isActionCancelled(progressBar))
            {
                if (meshItem != null && RvAppState.getCurrent() != null)
                {
                    ArrayList<RvDEItem> itemsToDelete = new ArrayList<RvDEItem>();
                    itemsToDelete.add(meshItem);
                    RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
                }
                
                return null;
            }
            
            RvSlabArea areaToPerform = null;
            if (!bFirst)
            {
                // HashMap iteration order is unspecified, so areas are visited neither in
                // insertion nor in spatial order. Each round takes the first unprocessed area
                // found.
                Iterator<Map.Entry<String, RvSlabArea>> iterator = searchAreaManager.entrySet().iterator();
                while (iterator.hasNext()) 
                {
                    Map.Entry<String, RvSlabArea> entry = iterator.next();
                    String slabKey = entry.getKey();
                    RvSlabArea area = entry.getValue();

                    if (!area.isProcessed())
                    {
                        areaToPerform = area;
                        break;
                    }
                }
            }
            else
            {
                // The seed area sits at index (0, 0), key "0#0", with the frame origin as its
                // pivot. It is remembered so the result can report its pivot slab.
                short area_ix = 0, area_iy = 0;
                String areaKey = area_ix + "#" + area_iy;
                
                areaToPerform = new RvSlabArea(area_ix, area_iy, halfNbSlabsPerAreaPerAxis, (float) slabSize, (float) halfThickness, (float) scaleZ, cartesianInRefProject);
                areaToPerform.setPivot(cartesianInRefProject.getOrigin());
                seedArea = areaToPerform;

                searchAreaManager.put(areaKey, areaToPerform);
            }
            
            // When no unprocessed area is left, growth is complete.
            if (areaToPerform == null)
            {
                bDone = true;
                break;
            }
            
            
            boolean bSuccessfullyProcessed = false;
            List<Points.Point2i> areaToPerformPivotSlabIndices = areaToPerform.getPivotSlabIndices();
            // The seed area is always processed; later areas are processed only when they carry
            // pivot slab indices.
            if (bFirst || !RvUtil.isNullOrEmpty(areaToPerformPivotSlabIndices))
            {
                bSuccessfullyProcessed = areaToPerform.processMe(spatialIndexingHelpers, refProject, searchPointsNbAncestorsFromLeaf, excludedVolumes, bFilteredWithMask, mask);
            }
            
            bFirst = false;
            if (bSuccessfullyProcessed)
            {
                if (bUpdateItemOnTheFly && parentGsNode != null)
                {
                    // Each successful area's primitive is merged into the live mesh item. The
                    // returned item is passed back in for the next area, starting from null.
                    RvPrimIndexedMesh primThisArea = areaToPerform != null ? areaToPerform.getPrimitive() : null;
                    
                    meshItem = RvUtilDetection.addPrimitiveToMeshItem(primThisArea, primToSaveTemporarily, meshItem, parentGsNode, itemName, "APPMESH");
                    
                    
                }
                
                
                RvBoundingBox2D areaToPerformRetainedSlabFormBB = areaToPerform.getRetainedSlabFormBB();
                List<RvSlab2D_Boolean> areaToPerformRetainedSlabForm = areaToPerform.getRetainedSlabForm();
                
                // Only areas with a valid retained bounding box and a slab list extend the form
                // and receive the area map through inflateSearchAreas.
                if (RvBoundingBox2D.isValid(areaToPerformRetainedSlabFormBB) && areaToPerformRetainedSlabForm != null)
                {
                    formSlabs.addAll(areaToPerformRetainedSlabForm);
                    
                    // Adding the min and max corners grows the global box to cover this area's
                    // box.
                    formBB.add(areaToPerformRetainedSlabFormBB.min());
                    formBB.add(areaToPerformRetainedSlabFormBB.max());
                    
                    areaToPerform.inflateSearchAreas(searchAreaManager);
                }

                if (formBB != null && !bDone)
                {
                    // The box extent is in slab indices and is scaled by slabSize. For example, 60
                    // by 40 slabs at 0.5 gives 30 x 20 = 600, which is above 500 and logs the
                    // warning.
                    float lengthX = (float) ((formBB.max().x - formBB.min().x) * slabSize);
                    float lengthY = (float) ((formBB.max().y - formBB.min().y) * slabSize);

                    if (lengthX * lengthY > LARGE_SURFACE_THRESHOLD)
                    {
                        Rvlog.logger.debug("ATTENTION : zone de recherche importante (deltaX = " + lengthX + ", deltaY = " + lengthY + ", surface = " + (lengthX * lengthY) + "m2)");
                    }
                }
                
                if (bInformAppState)
                {
                    RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
                    progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.PROPAG);
                    progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
                    progressInfo.setUserData(null);
                    
                    // The reported area is slab count times slab area; for example, 200 slabs of
                    // size 0.1 give 2.0.
                    if (formSlabs != null)
                        progressInfo.setArea(formSlabs.size() * slabSize * slabSize);
                    
                    RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
                }
            } 
        }
        
        // A result is built only if some area contributed a valid box; an empty growth returns
        // null.
        if (formBB != null && formBB.isValid() && formSlabs != null)
        {
            RvSlabDetectionResult resultMgr = new RvSlabDetectionResult();
            
            resultMgr.formBB = formBB;
            resultMgr.formSlabs = formSlabs;
            
            resultMgr.meshItem = meshItem;
            
            resultMgr.cartesian = cartesianInRefProject;
            resultMgr.pivotSlabArea = seedArea; 
            resultMgr.searchAreaManager = searchAreaManager;
            resultMgr.slabSize = slabSize;
            resultMgr.halfNbSlabsPerAreaPerAxis = halfNbSlabsPerAreaPerAxis;
            resultMgr.refProject = refProject;
            
            
            // The pivot slab is found by recomputing the seed pivot's slab index in the frame and
            // looking that index up in the seed area.
            Points.Point3d seedAreaPivot = seedArea != null ? seedArea.getPivot() : null;
            if (seedAreaPivot == null)
                Rvlog.logger.error("seedAreaPivot is null !");
            else 
            {
                short[] pivotSlabIndex = RvSlab2D_Boolean.getSlabIndex(seedAreaPivot.x, seedAreaPivot.y, seedAreaPivot.z, cartesianInRefProject, slabSize);
                RvSlab2D_Boolean pivotSlab = seedArea.getSlab(pivotSlabIndex[0], pivotSlabIndex[1]);
                resultMgr.pivotSlab = pivotSlab;
            }

            return resultMgr;
        }
        
        
        
        
        return null;
    }
    
    /**
     * Detects one planar structure from a pivot and adds it as a named item to the project of
     * parentGsNode, or else to the active project. It returns null on success, and on failure
     * returns a message only when the verbose option is set.
     */
    public static String detectStructurePlane(List<RvSpatialIndexingHelper> SIHs, Points.Point3d pivot, Vectors.Vector3d pivotTowards, RvProject pivotRefProject, int searchPointsNbAncestorsFromLeaf, boolean bFilteredWithMask, int mask, String algoResultDirectory, Object specificData, RvGroupStructureNode parentGsNode, int ctr)
    {
        // Paramètres par défaut
        boolean bDetectHole = false;
        boolean bRectangular = false;
        boolean bWithTexture = false;
        // Holes, rectangular outline and texturing default to off. The options parsed below can
        // change them on the helper.
        RvAlgoDetectionHelperPlanarSurface helper = new RvAlgoDetectionHelperPlanarSurface(bDetectHole, bRectangular, bWithTexture, RvAlgoSettings.planeWithTextureHQ);
        
        helper.searchPivot = pivot;
        helper.searchTowards = pivotTowards;
        helper.searchPivotRefProject = pivotRefProject;
        helper.addSpatialIndexingHelpers(SIHs);
        helper.algoResultDirectory = algoResultDirectory;

        // The main progress bar is used only when a current app state exists.
        helper.progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;
        
        RvProgressBar.prepareAndDisplay(helper.progressBar, RvTranslation.getString("Detection.ttc.actionDetectPlane"));
        helper.progressRange = 100;
        if (helper.progressBar != null)
            helper.progressBar.setIndeterminate(true);
        
        List<RegionContainer> exclusionVolumes = null;
        boolean bUpdateOnTheFly = false;
        boolean bInformAppState = true;
        boolean bVerbose = false;
        
        boolean bShowIn3D = true;
        boolean bShowInPovView = true;
        boolean bShowInTopView = false;
        
        boolean bSelectResult = false;
        
        // specificData is honoured only when it is a String of item parameters; anything else
        // keeps the defaults.
        if (specificData instanceof String)
        {
            String strOptions = (String) specificData;
            
            RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(strOptions);
            if (paramMgr != null)
            {
                java.util.Iterator<java.util.Map.Entry<Object, Object>> iterator = paramMgr.getiterableSet().iterator();
                while (iterator.hasNext())
                {
                    java.util.Map.Entry<Object, Object> entry = iterator.next();
                    String tag = (String) entry.getKey();
                    String valStr = (String) entry.getValue();
                    // Tags match case-insensitively. A flag is true when it has no value or the
                    // value is exactly "1", so "true" or "yes" turn it off. Unknown tags are
                    // ignored, and "texturehq" and "usingpanofortexture" both set the same flag.
                    switch (tag.toLowerCase())
                    {
                    case "verbose" : bVerbose = valStr == null || "1".equals(valStr); break;
                    
                    case "informappstate" : bInformAppState = valStr == null || "1".equals(valStr); break;
                    
                    case "updateonthefly" : bUpdateOnTheFly = valStr == null || "1".equals(valStr); break;
                    
                    case "createtextures" : helper.bCreateTextures = valStr == null || "1".equals(valStr); break;
                    case "texturehq" :
                    case "usingpanofortexture" : helper.bUsingPanoForTextures = valStr == null || "1".equals(valStr); break;
                    case "rectangular" : helper.bRectangular = valStr == null || "1".equals(valStr); break;
                    case "withholes" : helper.bWithHoles = valStr == null || "1".equals(valStr); break;
                    
                    case "showin3d" : bShowIn3D = valStr == null || "1".equals(valStr); break;
                    case "showinpovview" : bShowInPovView = valStr == null || "1".equals(valStr); break;
                    case "showintopview" : bShowInTopView = valStr == null || "1".equals(valStr); break;
                    
                    case "select" : bSelectResult = valStr == null || "1".equals(valStr); break;

                    }
                    
                }
            }
        }
        
        // For example, ctr = 3 names the item Plane_3, while the live growth mesh is named
        // tmp_Plane_3.
        String itemName = "Plane" + "_" + ctr;
        
        // projet de destination
        RvProject destProject = parentGsNode != null ? parentGsNode.getRelatedProject() : null;
        
        RvPrimPolygon primPolyInParentGroupProject = null;
        
        RvMeshItem meshItemTmp = null;
        
        
        // The exclusion volumes are null here, so no region is excluded from the search.
        RvSlabDetectionResult slabMgrInParentGroupProject = detectPolygonWithHoles(helper, searchPointsNbAncestorsFromLeaf, exclusionVolumes, bFilteredWithMask, mask, bUpdateOnTheFly, bInformAppState, parentGsNode, "tmp_" + itemName);

        if (slabMgrInParentGroupProject == null)
        {
            RvProgressBar.undisplay(helper.progressBar);
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
            return bVerbose ? "Aucune structure détectée" : null;
        }
        
        
        primPolyInParentGroupProject = slabMgrInParentGroupProject.resultPolygon;
        // The growth result is attached to the polygon as metadata. That metadata is cleared again
        // before the final item is created.
        if (primPolyInParentGroupProject != null)
            primPolyInParentGroupProject.metadataset.addMetadata("slabMgr", slabMgrInParentGroupProject);
        
        // Live mesh shown during growth, if any. It is deleted once the final primitive has been
        // produced.
        meshItemTmp = slabMgrInParentGroupProject.meshItem;
        

        if (primPolyInParentGroupProject == null)
        {
            RvProgressBar.undisplay(helper.progressBar);
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
            return bVerbose ? "Aucune structure détectée" : null;
        }
        
        
        
        // récupération des paramètres de fit
        RvDEItem itemtmp = primPolyInParentGroupProject.createDEItem(null, destProject, false, false);
        RvMeanSquareFitParameters fitResults = null;
        
        // Fit results are computed only when the polygon's item is a line item. Octree nodes
        // loaded for that computation are recorded in the map and unloaded right after.
        if (itemtmp instanceof RvLineItem) 
        {
            java.util.Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
            fitResults = ((RvLineItem) itemtmp).computeFitResults(SIHs, exclusionVolumes, bFilteredWithMask, mask, temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);
            for (java.util.Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet())
            {
                RvPointCloudOctreeNode node = entry.getValue();
                if (node != null)
                {
                    node.unloadNodeEigenPointCloud();
                }
            }
        }
        
        
        // The outer contour's area is computed here and reported with the final success event.
        double approxAreaFound = RvAlgoPolygon.getArea(primPolyInParentGroupProject.getContour(false));
        
        
        
        // With texturing, the bar switches to determinate at 50% and a TEXTURING event is fired.
        if (helper.bCreateTextures && bInformAppState)
        {
            RvProgressBar.setProgress(helper.progressBar, 50);
            if (helper.progressBar != null)
                helper.progressBar.setIndeterminate(false);
            
            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
            progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
            progressInfo.setUserData(null);
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
            RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
        }
        
        boolean bWaitForDEItemCreated = true;
        
        // Texturing may return null, which is handled below; without texturing the polygon itself
        // is the result.
        RvPrimitive resultPrimInParentGroupProject = helper.bCreateTextures ? RvAlgoTexture.createTexturedPrimitive(primPolyInParentGroupProject, destProject, helper, bWaitForDEItemCreated) : primPolyInParentGroupProject;
        
        
        // suppression de l'item temporaire
        if (meshItemTmp != null)
        {
            // The temporary mesh is deleted before the null check, so it is removed even when
            // texturing failed.
            List<RvDEItem> itemsToDelete = new ArrayList<>();
            itemsToDelete.add(meshItemTmp);
            RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
        }
        

        if (resultPrimInParentGroupProject == null)
        {
            RvProgressBar.undisplay(helper.progressBar);
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
            if (bInformAppState)
            {
                RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
                progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
                progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
                RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
            }
            return bVerbose ? "Aucune structure détectée" : null;
        }
        // enlève toutes les métadonnées déjà affectées
        if (resultPrimInParentGroupProject.metadataset != null)
            resultPrimInParentGroupProject.metadataset.removeAll();
        boolean bAutosetId = false;
        // This time the item is created with the current app state, and its id is not auto-set.
        RvDEItem item = resultPrimInParentGroupProject.createDEItem(RvAppState.getCurrent(), destProject, bAutosetId, true);
        if (helper.bCreateTextures && item instanceof RvMeshItem)
            ((RvMeshItem) item).setDeportDescriptionInAttachedFile_DUM(true);
        item.name(itemName, false);
        Date dateCreation = new Date();
        item.setDateCreation(dateCreation);
        boolean bStoreInDB = true;
        if (fitResults != null)
        {
            // The fit parameters are stored in their string form under "meanSquareFitParameters".
            item.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
        }
        
        
        RvGroupStructure activeGroupStructure = null;
        RvDE activeDE = null;
        // The target project comes from the parent node, with the active project as fallback. The
        // item is added to that project's data, and its group structure is notified.
        IRvProject activeProject = RvProjectManager.getRelatedProject(parentGsNode);
        if (activeProject == null)
            activeProject = RvSelectionManager.getActiveProject();
        activeDE = activeProject.getDE();
        activeGroupStructure = activeProject.getGroupStructure();
        // Visibility in the 3D, point-of-view and top views comes from the show options; the item
        // is also stored in the database.
        activeDE.processAddItem(item, parentGsNode, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, -1, null);
        if (bSelectResult)
            RvSelectionManager.getCurrent().selectElement(item);
        
        Rvlog.logger.debug("Done creating item " + item.getName());
        // ITEM_ADDED is fired after the item is added and optionally selected.
        activeGroupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, item);
 
        
        if (bInformAppState)
        {
            RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
            progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
            progressInfo.setUserData(null);
            progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
            progressInfo.setArea(approxAreaFound);
            RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
        }
        
        RvProgressBar.undisplay(helper.progressBar);
        
        // Success returns null, just like a failure without the verbose option.
        return null;
        
    }
    
}
