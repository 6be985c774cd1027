/*
 * Runs a background task that tries to detect a planar polygon from each seed point and direction,
 * taking seeds in order. Each success becomes a named item added under the active group. Detection
 * runs through a helper built once in the constructor and reused for every seed, with the pivot,
 * direction and project changed per seed. For each success, the task may compute fit metrics, may
 * apply a texture, and, if enabled, adds an extruded envelope of the contour as an exclusion
 * volume. Later seeds lying within half the search thickness of the detected polygon are marked
 * processed and skipped. Progress bar, notification and cancellation handling match the cylinder
 * task.
 */
package tasks;

import algo.detection.RvAlgoDetectionHelperPlanarSurface;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvAlgoTexture;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygonParameters;
import algo.segmentation.RvSlabDetectionResult;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvTriplet;
import util.geom.RvCartesianSystem;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;

import lorranix.RegionContainer;

public class RvTaskAutodetectPlanes extends RvTask{
    // ****************************************************************
    // Task specialisations >
    // ****************************************************************

    // Notifications
    private RvNotificationsManager  m_notifManager; private IRvNotification m_myNotif;
    // Parameters
    private RvProject m_project;
    
    /**
     * Each triplet holds the seed point, the direction the search moves towards, and the project
     * whose frame both are expressed in.
     */
    private List<RvTriplet<Points.Point3d,Vectors.Vector3d,RvProject>> m_seeds;
    /**
     * A seed is marked processed once it has been tried, or earlier if it lies on a detected
     * polygon.
     */
    private boolean[] m_processedFlags;
    private boolean[] m_failedFlags;
    private boolean m_bWithHoles;
    private boolean m_bUpdateOnTheFly;
    private boolean m_bCreateTextures;
    private boolean m_bExcludeDetectedStructuresForFurtherSearch;
    private boolean m_bFilteredWithMask;
    private int m_mask;
    /**
     * Built in the constructor with the hole, texture and panorama options fixed. doInBackground
     * only sets its pivot fields.
     */
    private RvAlgoDetectionHelperPlanarSurface m_helper;
    // Result(s)
    private List<RegionContainer>           m_exclusionVolumes;
    /**
     * Returns the live list, which includes the caller's volumes plus any envelopes added during
     * the run.
     */
    public List<RegionContainer> getExclusionVolumes() { return m_exclusionVolumes; }
    
    // ****************************************************************
    // Constructor(s)
    // ****************************************************************
    
    // Generic param constructor
    public RvTaskAutodetectPlanes(RvProject project, 
                                 List<RvTriplet<Points.Point3d,Vectors.Vector3d,RvProject>> seeds, 
                                 List<RegionContainer> exclusionVolumes,
                                 boolean bFilteredWithMask,
                                 int mask,
                                 boolean bExcludeDetectedStructuresForFurtherSearch,
                                 boolean bSimplifyPolygon,                                 
                                 boolean  bWithHoles,
                                 boolean  bUpdateOnTheFly, 
                                 boolean bCreateTextures,
                                 boolean bUsingPanoForTextures,
                                 RvProgressBar progressBar) {
        super(progressBar); 
        m_project = project;

        RvAppState state = RvAppState.getCurrent();
        if (state != null)
            m_notifManager = state.getNotificationManager();
        
        // Seeds
        m_seeds = new ArrayList<>();
        m_seeds.addAll(seeds);
        
        // Exclusion Volumes
        m_exclusionVolumes = new ArrayList<>();
        m_exclusionVolumes.addAll(exclusionVolumes);
        
        // Processed Flags
        m_processedFlags = new boolean[m_seeds.size()];
        m_failedFlags = new boolean[m_seeds.size()];
        
        // Exclude detected structs
        m_bExcludeDetectedStructuresForFurtherSearch = bExcludeDetectedStructuresForFurtherSearch;
        
        // Other options
        m_bWithHoles = bWithHoles;
        m_bUpdateOnTheFly = bUpdateOnTheFly;
        m_bCreateTextures = bCreateTextures;
        
        // Create helper
        m_helper = new RvAlgoDetectionHelperPlanarSurface(bWithHoles, false, bCreateTextures, bUsingPanoForTextures);
        m_helper.simplifyPolygon = bSimplifyPolygon;
        m_helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
        // Detection output for the helper goes to the project's DE directory.
        m_helper.algoResultDirectory = m_project.getDEDirectory();
        m_helper.bUsingPanoForTextures = bUsingPanoForTextures;

        // Filter. with mask 
        m_bFilteredWithMask = bFilteredWithMask;
        m_mask = mask;
    }
      
    // ****************************************************************
    // Override >
    // ****************************************************************
      
    @Override
    public Integer doInBackground() {
        
        // Initializing progress
        super.doInBackground(); int progress = 0; setProgress(0);

        // Notif
        m_myNotif = m_notifManager.createAndAddNotification("Début de la détection", 0);

        // Busy (1st class state management, see ProgressBar mechanism)
        if (m_progressBar != null){
            m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString("RvTasks.ttc.pointcloudClipping"), 0);

            // The progress bar's cancel button calls back into this task's cancelMe.
            Action action = new AbstractAction("") { @Override public void actionPerformed(ActionEvent e) { RvTaskAutodetectPlanes.this.cancelMe(); } };
            m_progressBar.setCancelAction(action);
        }
        
        // Application state
        RvAppState appState = RvAppState.getCurrent();

        // Group status
        RvDEItemGroup thisGroup = m_project.getDE().getActiveGroup(true);
        RvGroupStructure groupStructure = m_project.getGroupStructure();
        // The active group's structure node is the parent for detection, item creation and the
        // frame conversions below.
        RvGroupStructureNode gsNode = groupStructure.getGroupNodeById(thisGroup.id());
        RvGroupStructureNode parentGsNode = gsNode;
        
        boolean bAbort = false;
        
        // Loop
        int currProgress = 0;
        int ctr = 1;
        int nbSeeds = m_seeds.size();
        int nbFailed = 0;
        int currRecordIndex = 0;
        boolean bDone = false;
        
        currRecordIndex = 0;
        bDone = false;
        // At the top of each pass, currRecordIndex points at a seed whose processed flag is false.
        while (!bDone) {
            
            // Cancellation allowed ?
            if (isRequestingCancellation()) {
                // Cancellation is checked once per seed, and detection runs with cancellable set
                // to false.
                setCancellable(true);
                return null;
            }
            setCancellable(false);
            
            // Item name
            String itemName = "PLANE_" + ctr;

            // The search pivot
            RvTriplet<Points.Point3d,Vectors.Vector3d,RvProject> seed = m_seeds.get(currRecordIndex);
            // The seed point, direction and reference project are all copied onto the shared
            // helper before the call.
            m_helper.searchPivot = seed.getFirst();
            m_helper.searchTowards = seed.getSecond();
            m_helper.searchPivotRefProject = seed.getThird();
                        
            // Use an algorithm
            RvSlabDetectionResult slabMgrInParentGroupProject = RvAlgoPlaneDetection.detectPolygonWithHoles(
                    
                    // General
                    m_helper,
                    2,
                    
                    // Data filtering
                    m_exclusionVolumes,
                    m_bFilteredWithMask,
                    m_mask,
                    m_bUpdateOnTheFly,
                    
                    false,
                    
                    // Item creation
                    parentGsNode,
                    "tmp_"+itemName);
            
            // Positive detection result ?
            if (slabMgrInParentGroupProject != null) {
                // Remove temporary mesh if needed
                RvMeshItem meshItem = slabMgrInParentGroupProject.meshItem;
                // A mesh item produced during detection is deleted through the application state,
                // so that it does not remain in the project.
                if (meshItem != null) {
                    List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem>();
                    itemsToDelete.add(meshItem);
                    RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
                }
            }
            
            // Result obtained ? From the slab ? If not, check failure ... then continue.
            RvPrimPolygon primPolyInParentGroupProject = null;
            if (slabMgrInParentGroupProject != null)
                primPolyInParentGroupProject = slabMgrInParentGroupProject.resultPolygon;

            // Result(s) of the detection
            if (primPolyInParentGroupProject != null) {
                
                // Detection result is OK !

                // Create item
                RvProject refProject = parentGsNode.getRelatedProject();
                // This item is created without an application state and is used here only to test
                // for a line item and compute fit results; it is not added to the project.
                RvDEItem itemtmp = primPolyInParentGroupProject.createDEItem(null, refProject, false, false);

                // Compute fit results
                RvMeanSquareFitParameters fitResults = null;
                if (itemtmp instanceof RvLineItem) {
                    // Octree nodes loaded during fitting are recorded here so they can be unloaded
                    // once fitting is done.
                    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
                    fitResults = ((RvLineItem)itemtmp).computeFitResults(m_helper.getSpatialIndexingHelpers(), m_exclusionVolumes, m_bFilteredWithMask, m_mask, temporarilyLoadedOctreeNodes, 2);

                    // ... unloading temporarily loaded octree nodes if any
                    for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
                        RvPointCloudOctreeNode node = entry.getValue();
                        if (node != null) {
                            node.unloadNodeEigenPointCloud();
                        }
                    }
                }
                
                // Generate texture if necessary
                RvPrimitive resultPrimInParentGroupProject = primPolyInParentGroupProject;
                // Texturing replaces the primitive. If it returns null, no item is added, no
                // envelope is made and no seeds are marked, yet ctr below still advances.
                if (m_bCreateTextures) {
                    resultPrimInParentGroupProject = RvAlgoTexture.createTexturedPrimitive(primPolyInParentGroupProject, parentGsNode.getRelatedProject(), m_helper, false);
                }
                
                if (resultPrimInParentGroupProject != null) {
                    // Empty metadata
                    if (resultPrimInParentGroupProject.metadataset != null)
                        resultPrimInParentGroupProject.metadataset.removeAll();
            
                    // Create item
                    boolean bAutosetId = false;
                    // The item is created with autoset id turned off.
                    RvDEItem item = resultPrimInParentGroupProject.createDEItem(appState, parentGsNode.getRelatedProject(), bAutosetId, true);

                    if (m_bCreateTextures) {
                        if (item instanceof RvMeshItem)
                            ((RvMeshItem)item).setDeportDescriptionInAttachedFile_DUM(true);
                    }
                    
                    // Create, add, and add correctly in the structure
                    item.name(itemName, false);
                    item.setDateCreation(new Date());

                    // Add fit results
                    if (fitResults != null)
                        item.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
                    // The item is added under the parent node, and a GROUP_MODIFIED event is then
                    // fired for that node.
                    m_project.getDE().processAddItem(item, parentGsNode, new RvElementStatusFlag(true,true,false), true, -1, null);
                    groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, false);

                    // Get contour
                    List<Points.Point3f> contourInParentGroupProject = primPolyInParentGroupProject.getContour(false);
                    if (m_bExcludeDetectedStructuresForFurtherSearch) {
                        RvCartesianSystem localPlaneCartesianInParentGroupProject = RvCartesianSystem.getCartesianSystem(contourInParentGroupProject, false);
                        // The contour is extruded only when a local plane frame can be derived
                        // from it.
                        if (localPlaneCartesianInParentGroupProject != null) {
                            // The full extrusion thickness is twice the default search
                            // half-thickness, so the envelope covers the same band that seeds are
                            // tested against below.
                            double searchThickness = 2.0 * RvAlgoSettings.searchHalfThicknessDefault;
                            RvGenericExtrudedPolygonItem detectedEnvelop = 
                                RvGenericExtrudedPolygonItem.extrudePolygon(contourInParentGroupProject, searchThickness, parentGsNode.getRelatedProject());
                            detectedEnvelop.addMetadata("item", item, false);
                            // The envelope keeps a metadata link to the new item and is added as
                            // an EXCLUDE clipping volume.
                            m_exclusionVolumes.add(new ClippingContainer(detectedEnvelop, RvClippingManager.ClippingState.EXCLUDE));
                        }
                    }

                    // Update process flags for all records that fall in this exclusion volume
                    RvAlgoPolygonParameters polygoneParamInParentGroupProject = new RvAlgoPolygonParameters(contourInParentGroupProject, false);                    
                    // This marking runs whether or not exclusion is enabled. Any later seed within
                    // half the search thickness of the detected polygon, measured in the parent
                    // project's frame, is skipped.
                    for (int k=currRecordIndex+1; k<nbSeeds; k++) {
                        if (!m_processedFlags[k]) {
                            Points.Point3d seed2 = m_seeds.get(k).getFirst();
                            // The seed is converted from its own project into the parent group's
                            // project, because the polygon parameters are expressed in that frame.
                            Points.Point3d seedInParentGroupProject = RvProjectManager.getPoint(seed2, m_seeds.get(k).getThird(), parentGsNode.getRelatedProject());
                            if (polygoneParamInParentGroupProject.contains(seedInParentGroupProject.getX(), seedInParentGroupProject.getY(), seedInParentGroupProject.getZ(), RvAlgoSettings.searchHalfThicknessDefault)) 
                                m_processedFlags[k] = true;
                        }
                    }

                    // Useful info. about success or failure
                    m_failedFlags[currRecordIndex] = false;
                }
                
                ctr++;
            }
            else { // null
                // Useful info. about success or failure
                m_failedFlags[currRecordIndex] = true;
                // nbFailed counts only null polygon results.
                nbFailed++;
            }
            
            // Set this record processed
            m_processedFlags[currRecordIndex] = true;
            
            // Next starting point (new starting point)
            currRecordIndex++;
            
            // Cancellable again
            setCancellable(true);
            
            // Something else to process ? Any unprocessed remains ?
            boolean bNothingElseToProcess = true;
            // For example, with flags [T,F,T,F] and the index just advanced to 1, the loop stays
            // at 1. If every remaining seed is already marked, the loop ends.
            for (int k=currRecordIndex; k<nbSeeds; k++) {
                if (!m_processedFlags[k]) {
                    currRecordIndex = k;
                    bNothingElseToProcess = false;
                    break;
                }
            }
            if (bNothingElseToProcess) {
                bDone = true;
                break;
            }
            
            // Notify progress.
            progress = (int)(100.0f*currRecordIndex/nbSeeds);
            if (progress % 1 == 0 && progress != 0) { 
                setPercent(Math.min(progress, 100));
                publish(Math.min(progress, 100));
            }
            currProgress = progress;
            setPercent(Math.min(progress, 100));
            
            if (currRecordIndex >= nbSeeds) {
                bDone = true;
                break;
            }
        }
        
                       
        // Notify progress. enf.
        progress = 100;
        // Progress is forced to 100 at the end, whatever the mix of detections, failures and
        // skipped seeds.
        setProgress(Math.min(progress, 100));
        
        // Notify progress stop (progress reset, 1st class state management, see ProgressBar mechanism)
        if (m_progressBar!=null)
            m_progressBar.setMyComponentsVisible(false);
        
        // Notif end. (i.e. update notification info. on notifications panel)
        ActionListener test = e -> {                                    
        };
        // The running notification is set to 100 and removed, then replaced by a new completion
        // notification with a no-op listener.
        m_notifManager.updateNotification(m_myNotif, "Detection terminée !", 100);
        m_notifManager.deleteNotification(m_myNotif);
        m_notifManager.createAndAddNotification("Detection terminée !", test);

        return null;
    }

    // To be called from outside
    @Override
    public void cancelMe() {
        // The base cancellation runs first. The bar is then hidden and the running notification is
        // replaced by a cancellation notice.
        super.cancelMe();
        
        // Notify progress stop (progress reset, 1st class state management)
        if (m_progressBar!=null)
            m_progressBar.setMyComponentsVisible(false);
                                    
        // Notif. cancellation
        m_notifManager.deleteNotification(m_myNotif);
        m_notifManager.createAndAddNotification("L'extraction a été annulée");
    }
    
}
