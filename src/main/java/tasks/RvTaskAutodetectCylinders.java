/*
 * Runs a background detection task that tries to fit a cylinder or tube around each seed point,
 * taking seeds in list order, and reports progress through the progress bar and the notification
 * manager. The constructor copies the seeds and exclusion volumes into new lists and sizes the
 * per-seed processed and failed flag arrays to match. doInBackground sets up one detection helper
 * that every seed shares, and changes only its pivot fields on each pass. When a detection
 * succeeds, the item is named and collected. If exclusion is enabled, a widened copy of the item
 * is also added as an exclusion volume, and later seeds lying inside it are marked processed so
 * the loop skips them. Cancellation can come from the progress bar's cancel action, and the loop
 * acts on it only at the top of each iteration.
 */
package tasks;

import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoDetectionHelperCylinder;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import clash.ClashContainer;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import settings.RvAlgoSettings;

import tuples.Points;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public class RvTaskAutodetectCylinders extends RvTask{
    // ****************************************************************
    // Task specialisations >
    // ****************************************************************

    // Notifications
    private RvNotificationsManager  m_notifManager; 
    private IRvNotification m_myNotif;
    // Parameters
    private RvProject m_project;
    
    /**
     * Each pair holds a seed point and the project whose frame that point is expressed in. A
     * seed's index in this list is also its index into both flag arrays.
     */
    private List<Pair<Points.Point3d,RvProject>> m_seeds;
    /**
     * A seed's flag is set once the seed has been tried, or earlier if it falls inside an
     * exclusion volume built from an earlier detection. The loop skips any seed whose flag is
     * already set.
     */
    private boolean[] m_processedFlags;
    /**
     * Set to true when detection returned null for that seed. Seeds skipped because they fall
     * inside an exclusion volume are never tried, so their flag stays false.
     */
    private boolean[] m_failedFlags;
    /**
     * When true, each detected item produces a widened exclusion volume, which keeps later
     * searches away from points already explained.
     */
    private boolean m_bExcludeDetectedCylindersForFurtherSearch;
    private boolean m_bTryToStrech;
    private boolean m_bTryToPropagate;
    private boolean m_bUpdateOnTheFly;
    private boolean m_bDoFusion;
    private boolean m_bCreateJunctions;
    private boolean m_bFilteredWithMask;
    private int m_mask;
    /**
     * The constructor overwrites both initial values with its arguments.
     */
    private double m_fusionDistanceToAxisTolerance = 0.05;
    private double m_fusionDistanceBetweenCylindersTolerance = 0.80;
    // Result(s)
    private List<RegionContainer>           m_detectedVolumes;        
    /**
     * This list starts as a copy of the caller's exclusion volumes and grows during the run. The
     * getter returns this same live list, so the caller sees any volumes added by detections.
     */
    private List<RegionContainer> m_exclusionVolumes;
    public List<RegionContainer> getExclusionVolumes() { return m_exclusionVolumes; }
    
    // ****************************************************************
    // Constructor(s)
    // ****************************************************************
    
    // Generic param constructor
    public RvTaskAutodetectCylinders(RvProject project,
                                 List<Pair<Points.Point3d,RvProject>> seeds, 
                                 List<RegionContainer> exclusionVolumes,
                                 boolean bFilteredWithMask,
                                 int mask,
                                 boolean  bExcludeDetectedCylindersForFurtherSearch,
                                 boolean  bTryToStrech,
                                 boolean  bTryToPropagate,
                                 boolean  bUpdateOnTheFly, 
                                 boolean bDoFusion,
                                 boolean bCreateJunctions,
                                 double fusionDistanceToAxisTolerance,
                                 double fusionDistanceBetweenCylindersTolerance,
                                 RvProgressBar progressBar) {
        super(progressBar); 
        m_project = project;

        // When there is no current application state, the notification manager stays null.
        RvAppState state = RvAppState.getCurrent();
        if (state != null)
            m_notifManager = state.getNotificationManager();
        
        // Seeds
        m_seeds = new ArrayList<>();
        // Copying means the caller's list is not changed by this task, and the flag arrays can be
        // sized from a fixed count.
        m_seeds.addAll(seeds);
        
        // Exclusion Volumes
        m_exclusionVolumes = new ArrayList<>();
        m_exclusionVolumes.addAll(exclusionVolumes);
        
        // Processed Flags
        m_processedFlags = new boolean[m_seeds.size()];
        m_failedFlags = new boolean[m_seeds.size()];
        
        // Detected Volumes are initially empty
        m_detectedVolumes = new ArrayList<>(); 
        
        // Filter. with mask 
        m_bFilteredWithMask = bFilteredWithMask;
        m_mask = mask;
        
        // Other options
        m_bExcludeDetectedCylindersForFurtherSearch = bExcludeDetectedCylindersForFurtherSearch;
        m_bTryToStrech = bTryToStrech;
        m_bTryToPropagate = bTryToPropagate;
        m_bUpdateOnTheFly = bUpdateOnTheFly;
        m_bDoFusion = bDoFusion;
        m_bCreateJunctions = bCreateJunctions;
        m_fusionDistanceToAxisTolerance = fusionDistanceToAxisTolerance;
        m_fusionDistanceBetweenCylindersTolerance =  fusionDistanceBetweenCylindersTolerance;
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
            Action action = new AbstractAction("") { @Override public void actionPerformed(ActionEvent e) { RvTaskAutodetectCylinders.this.cancelMe(); } };
            m_progressBar.setCancelAction(action);
        }
        
        // Application state
        RvAppState appState = RvAppState.getCurrent();
                
        // Result directory
        String algoResultDirectory = m_project.getDEDirectory();
        
        // Group status
        RvDEItemGroup thisGroup = m_project.getDE().getActiveGroup(true);
        RvGroupStructure groupStructure = m_project.getGroupStructure();
        // The group-structure node of the active group becomes the parent node passed to every
        // detection call below.
        RvGroupStructureNode gsNode = groupStructure.getGroupNodeById(thisGroup.id());
        RvGroupStructureNode parentGsNode = gsNode;
        
        // Check if structures exist
        boolean bAbort = false;
        if (bAbort) { 
            Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
            progress = 100; setPercent(Math.min(progress, 100));
            publish(Math.min(progress, 100));
            if (m_progressBar != null) 
                m_progressBar.setMyComponentsVisible(false);
            return null;
        }
                
        // Searching
        int searchPointsNbAncestorsFromLeaf = 0;
        
        // Loop
        int currProgress = 0;
        int ctr = 1;
        int nbSeeds = m_seeds.size();
        int nbFailed = 0;
        int currRecordIndex = 0;
        boolean bDone = false;

        // Create helper
        RvAlgoDetectionHelperCylinder cylHelper = new RvAlgoDetectionHelperCylinder(true, 0.0, 0.5);
        // The helper is built once and reused for every seed. Options set here therefore apply to
        // all detections; only searchPivot and searchPivotRefProject change per seed.
        cylHelper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
        cylHelper.algoResultDirectory = algoResultDirectory;
        cylHelper.calculatedCylinder = null;
        cylHelper.minecraftMode = false;
        cylHelper.calculatedCylinder = null;
        cylHelper.bTryToStrech = m_bTryToStrech;
        cylHelper.bTryToPropagate = m_bTryToPropagate;

        currRecordIndex = 0;
        bDone = false;
        // At the top of each pass, currRecordIndex points at an unprocessed seed. It starts at 0
        // with all flags false, and later it is only moved to an index whose flag is false.
        while (!bDone) {
            
            // Cancellation allowed ?
            if (isRequestingCancellation()) {
                // Cancellation is checked once per seed, and the detection step that follows runs
                // with cancellable set to false.
                setCancellable(true);
                return null;
            }
            setCancellable(false);
            
            // Item name
            String itemName = "CYLINDER_" + ctr;

            // The search pivot
            Pair<Points.Point3d,RvProject> pair = m_seeds.get(currRecordIndex);
            // The pivot stays in its own project's frame, and its reference project is handed to
            // the helper alongside it.
            cylHelper.searchPivot = pair.getKey();
            cylHelper.searchPivotRefProject = pair.getValue();
            
            // Use an algorithm
            RvDEItem detectedItem = RvAlgoCylinderDetection.detectCylinderOrTubeItem(cylHelper, 
                    m_exclusionVolumes,
                    m_bFilteredWithMask,
                    m_mask,
                    parentGsNode,
                    null,
                    searchPointsNbAncestorsFromLeaf, 
                    m_bUpdateOnTheFly,
                    true,
                    true,
                    true,
                    false);

            // If detection OK, I add the detected item
            if (detectedItem != null) { 
                detectedItem.name(itemName, true);
                // The item is wrapped together with its related project before it is stored in the
                // results.
                m_detectedVolumes.add(new ClashContainer(detectedItem, detectedItem.getRelatedProject()));
                
                if (m_bExcludeDetectedCylindersForFurtherSearch) {
                    // Create and Exclude an embedding volume
                    // ... Tube : tube  --- Cylinder : cylinder

                    RvDEItem embeddingVolume = null;
                    if (detectedItem instanceof RvGenericTubeItem) {
                        RvGenericTubeItem detectedTube = (RvGenericTubeItem)detectedItem;
                        // The tube's radius is enlarged by the configured neighbourhood ratio. For
                        // example, a radius of 0.10 with a ratio of 0.2 gives 1.2 × 0.10 = 0.12.
                        double enhancedRadius = (1.0+RvAlgoSettings.ratioCylinderRadiusNeighborhood)*detectedTube.getRadiusTube(false);
                        RvGenericTubeItem embeddingTube = new RvGenericTubeItem(null, detectedItem.getRelatedProject());
                        List<Points.Point3f> vertices = detectedTube.getCopyCalculatedVertices(false);
                        embeddingTube.setGeometry_DUM(vertices, enhancedRadius);
                        embeddingVolume = embeddingTube;
                    }
                    else { // cyl
                        RvGenericCylinderItem detectedCyl = (RvGenericCylinderItem)detectedItem;
                        // Half the diameter is the radius, which is then enlarged. For example, a
                        // diameter of 0.30 with a ratio of 0.2 gives 1.2 × 0.15 = 0.18.
                        double enhancedRadius = (1.0+RvAlgoSettings.ratioCylinderRadiusNeighborhood)*detectedCyl.getDiameter(false)/2.0;
                        RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, detectedItem.getRelatedProject());
                        // The embedding cylinder reuses the detected axis end centres (indices 0
                        // and 1) with the enlarged radius.
                        embeddingCyl.set_DUM(detectedCyl.getCenter_double(0,false),detectedCyl.getCenter_double(1,false),enhancedRadius);
                        embeddingVolume = embeddingCyl;
                    }
                    if (embeddingVolume != null) {
                        // Create exclusion volume from item

                        embeddingVolume.doneCreating_DUM();
                        
                        // The volume keeps a metadata link back to the detected item it surrounds.
                        embeddingVolume.addMetadata("item", detectedItem, false);
                        m_exclusionVolumes.add(new ClippingContainer(embeddingVolume, RvClippingManager.ClippingState.EXCLUDE));
                        
                        // Update process flags for all records that fall in this exclusion volume
                        for (int k=currRecordIndex+1; k<nbSeeds; k++) {
                            if (!m_processedFlags[k]) {

                                pair = m_seeds.get(k);
                                // The seed is converted into the embedding volume's project frame,
                                // because contains_raw is tested on raw coordinates in that frame.
                                Points.Point3d seed = RvProjectManager.getPoint(pair.getKey(), pair.getValue(), embeddingVolume.getRelatedProject());
                                if (embeddingVolume.contains_raw(seed.getX(), seed.getY(), seed.getZ())) {                                            
                                    m_processedFlags[k] = true;
                                }
                            }
                        }
                    }
                }

                // Useful info. about success or failure
                m_failedFlags[currRecordIndex] = false;
                ctr++;
            }
            else {
                // Useful info. about success or failure
                m_failedFlags[currRecordIndex] = true;
            }
            
            // Set this record processed
            m_processedFlags[currRecordIndex] = true;
            
            // Cancellable again
            setCancellable(true);
            
            // Something else to process ? Any unprocessed remains ?
            boolean bNothingElseToProcess = true;
            // This finds the next unprocessed index after the current one. For example, with flags
            // [T,T,F,T,F] and current index 1, the loop moves to index 2. When none is found, the
            // loop ends.
            for (int k=currRecordIndex+1; k<nbSeeds; k++) {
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
            
            Rvlog.logger.debug("currRecordIndex = " + currRecordIndex);
            if (currRecordIndex >= nbSeeds) {
                bDone = true;
                break;
            }
        }
        
                       
        // Notify progress. enf.
        progress = 100;
        // Progress is forced to 100 however many seeds were skipped or failed.
        setProgress(Math.min(progress, 100));
        
        // Notify progress stop (progress reset, 1st class state management, see ProgressBar mechanism)
        if (m_progressBar!=null)
            m_progressBar.setMyComponentsVisible(false);
        
        // Notif end. (i.e. update notification info. on notifications panel)
        ActionListener test = e -> {                                    
        };
        // The running notification is set to 100 and removed, then a new completion notification
        // is posted with a no-op listener.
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
