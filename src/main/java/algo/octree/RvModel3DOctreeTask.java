/*
 * Keeps the models shown on one 3D canvas in step with what each project's model octree says
 * should be visible. Each call to updateItemsDisplayed raises a shared job id and queues a job on
 * a one-thread executor, then cancels the previous job. The job either clears the canvas when it
 * is inactive, or compares the octree's wanted items with each scenegraph's displayed branch
 * groups, removes the stale ones and adds the new ones in influence order. A running job polls the
 * job id and its thread's interrupt flag, and stops once a newer job has been requested. The task
 * registers itself as a render listener, reports pending work after each render phase, and shuts
 * its executor down when removed from the canvas.
 */
package algo.octree;

import app.deitem.RvDEItem;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.util.Pair;

import octree.IRvNodeScorer;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvScenegraphLight;
import view.gen.RvScenegraphManagerLight;
import view.threed.RvCanvas3DRenderListener;

/**
 * <code>RvModel3DOctreeTask</code> is the object in charge of scheduling the ModelOctree events, writing to the canvas
 * Does the octree exploration
 */
public class RvModel3DOctreeTask implements RvCanvas3DRenderListener {
    /**
     * Result of isInterrupted: JOB_INTERRUPTED when the thread's interrupt flag was set,
     * JOB_CANCELLED when a newer job id was issued, and JOB_ALIVE otherwise.
     */
    public enum JobStatus {
        JOB_INTERRUPTED, JOB_CANCELLED, JOB_ALIVE
    }

    /**
     * Shared by every task; passed to IRvNodeScorer.fromCanvas as the pixel inflation at one metre
     * each time a job starts.
     */
    private static double inflatePixelDimensionAt1m = 1;
    /**
     * Shared by every task; setTanQualityFactor clamps it to [0, 1], so 1.7 is stored as 1.
     */
    protected static double s_tanQualityFactor = 0.5;

    protected static boolean s_degradedMode = true;

    public static boolean getDegradeMode() {
        return s_degradedMode;
    }

    public static void setDegradeMode(boolean val) {
        s_degradedMode = val;
    }

    /**
     * TODO make this adaptative
     */
    public static int nbItemsToProcessMaxAtTheSameTime = 200;
    /**
     * In the add loop the render lock is released and retaken whenever the counter, which starts
     * at 1, is a multiple of this value, so with 50 that happens before the 50th, 100th and later
     * items.
     */
    public static int nbItemsPerAquireRelease = 50;
    /**
     * the canvas we are rendering to
     */
    @NotNull
    private final RvCanvas3D m_canvas;

    /**
     * Init the Octree task with the provided m_canvas
     */
    public RvModel3DOctreeTask(@NotNull RvCanvas3D canvas3d, RvModel3DOctree.RvModel3DOctreeTriangleInfo pointInfo) {
        m_canvas = canvas3d;
        m_pointInfo = pointInfo;
        // Registration comes after both fields are assigned, so any callback from the canvas finds
        // m_pointInfo set.
        m_canvas.addRenderListener(this);
    }

    private static final AtomicInteger s_iDProvider = new AtomicInteger(0);
    private static final boolean LOG_PERF = false;
    @Deprecated
    private static final boolean DISABLE_MUTEX = true;
    /**
     * Ids start at 1 and are unique per instance; they are used only in the updater thread's name.
     */
    private int m_id = s_iDProvider.incrementAndGet();
    /**
     * a row executor should be enough
     */
    final ExecutorService m_updater = Executors.newFixedThreadPool(1,
                                                                   r -> new Thread(r,
                                                                                   "ModelOctree#" + m_id +
                                                                                   " updater thread"));
    /**
     * Passed to each job and may be null; when present it receives the running displayed-triangle
     * count.
     */
    private RvModel3DOctree.RvModel3DOctreeTriangleInfo m_pointInfo;

    public RvModel3DOctree.RvModel3DOctreeTriangleInfo getPointInfo() {
        return m_pointInfo;
    }

    /**
     * discard the previous rendering task, if available, and launch a new one
     */
    public synchronized void updateItemsDisplayed() {
        // After onRemoved calls shutdownNow, submitting would be rejected, so later requests are
        // ignored.
        if (m_updater.isShutdown()) {
            return;
        }
        // Whether the canvas is active is read when the job is scheduled, not when it runs.
        boolean isShown = m_canvas.isActive();
        // Raising the id before submitting makes a running job see a mismatch at its next check
        // and throw CancellationException.
        long nextJobId = m_currentJobID.incrementAndGet();
        Future<?> previousJob = m_currentJob;

        Runnable job;
        if (!isShown) {
            job = () -> empty(nextJobId);
        } else {
            job = () -> runJob(nextJobId, m_pointInfo);
        }

        // The new job is queued before the old one is cancelled, and with one thread it waits
        // until the old one has stopped. The method is synchronized so concurrent calls can't
        // interleave their reads and writes of m_currentJob.
        m_currentJob = m_updater.submit(job);
        if (previousJob != null) {
            previousJob.cancel(true);
        }
    }

    public static double getTanQualityFactor() {
        return s_tanQualityFactor;
    }

    /**
     * Returns false only when degraded mode is on and quality is not applied; with degraded mode
     * off the result is always true.
     */
    static boolean isBestQuality() {
        if (s_degradedMode) {
            if (!isApplyQuality()) {
                return false;
            }
        }
        return true;
    }

    public static double setTanQualityFactor(double value) {
        s_tanQualityFactor = RvUtil.clamp(value, 0d, 1d);
        return s_tanQualityFactor;
    }

    private static boolean s_doApplyQuality = true;

    public static boolean isApplyQuality() {
        return s_doApplyQuality;
    }

    public static void setApplyQuality(boolean doApplyQuality) {
        RvModel3DOctreeTask.s_doApplyQuality = doApplyQuality;
    }

    /**
     * Used when the canvas is inactive; the returned 0 is dropped by the Runnable lambda.
     */
    private int empty(long jobId) {
        m_canvas.undisplayAllItems();
        return 0;
    }

    /**
     * compute the items to display, then update the displayed items of the canvas accordingly
     */
    private void runJob(long myJobId, RvModel3DOctree.RvModel3DOctreeTriangleInfo octreePointInfo) {
        long startTime = System.nanoTime();
        try {
            // A new scorer is built from the canvas state at each run.
            IRvNodeScorer baseScorer = IRvNodeScorer.fromCanvas(null,
                                                                m_canvas,
                                                                null,
                                                                inflatePixelDimensionAt1m,
                                                                IRvNodeScorer.ScoringMethod.DEFAULT);
            updateDisplayedItems(myJobId, octreePointInfo, startTime, baseScorer);
        } catch (CancellationException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return;
        } catch (Exception e) {
            // Any other failure is logged here rather than left inside the discarded Future.
            Rvlog.logger.error(Rvlog.toString(e));
        } finally {
            // Runs on every exit, including cancellation, so onRenderPhase stops reporting pending
            // work.
            m_hasWorkToDo = false;
            releaseRenderLock();
        }
    }

    public void checkForInterruptions(Long jobId) throws InterruptedException {

        JobStatus status = isInterrupted(jobId);

        if (status == JobStatus.JOB_INTERRUPTED) {
            throw new InterruptedException();
        }
        if (status == JobStatus.JOB_CANCELLED) {
            throw new CancellationException();
        }
    }

    public JobStatus isInterrupted(Long jobId) {
        // Thread.interrupted clears the flag as it reads it.
        if (Thread.interrupted()) {
            return JobStatus.JOB_INTERRUPTED;
        }
        // jobId is unboxed here, so it must not be null.
        if (m_currentJobID.get() != jobId) /*
                     * a new job was requested while running this task, exiting
                     */ {
            return JobStatus.JOB_CANCELLED;
        }
        return JobStatus.JOB_ALIVE;
    }

    /**
     * Written only inside the synchronized updateItemsDisplayed.
     */
    Future m_currentJob = null;
    /**
     * Id of the newest requested job, shared by the scheduling caller and the updater thread.
     */
    AtomicLong m_currentJobID = new AtomicLong(0);

    @Deprecated
    private final Semaphore m_isRendering = new Semaphore(1);
    @Deprecated
    private AtomicBoolean m_hasLock = new AtomicBoolean();
    /**
     * Volatile because the updater thread writes it and the render callback reads it.
     */
    private volatile boolean m_hasWorkToDo;

    /**
     * Runs the diff for every project in turn and returns the displayed-triangle total summed over
     * all of them. Throws InterruptedException or CancellationException as soon as a newer job has
     * been requested.
     */
    public int updateDisplayedItems(long jobId,
                                    RvModel3DOctree.RvModel3DOctreeTriangleInfo octreePointInfo,
                                    long startTime,
                                    IRvNodeScorer baseScorer) throws InterruptedException {
        m_hasWorkToDo = true;
        boolean bRestart = false;
        int nbDisplayedTriangles = 0;
        RvProjectManager projectManager = RvProjectManager.getCurrent();

        RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();

        sceneGraphManager.updateSelectionBBs();

        if (octreePointInfo != null) {
            // The count is rebuilt from zero on each pass.
            octreePointInfo.setNbDisplayTriangles(0);
        }

        // A project is skipped when it has no scenegraph, no group structure or no model octree.
        for (IRvProject project : projectManager.getProjects()) {

            // the project scenegraph may not exist if none of the project items are displayed
            RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);

            // scene graph is null in that case
            if (scenegraph == null) {
                continue;
            }

            RvGroupStructure groupStructure = project.getGroupStructure();
            if (groupStructure == null) {
                continue;
            }

            RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();

            if (modelOctree == null) {
                continue;
            }

            // for debug check that triangle audit iis OK
            scenegraph.rootBranchGroupSanityCheck();

            Pair<Set<RvDEItem>, Set<RvDEItem>[]> displayInfo = null;
            try {
                // On failure displayInfo stays null, so every item this project currently displays
                // is removed and nothing is added.
                displayInfo = modelOctree.getModelsToDisplayAsInfluenceSet(m_canvas.panel());
            } catch (Exception e) {
                Rvlog.logger.error("error in updateDisplayedItems");
                Rvlog.logger.error(Rvlog.toString(e));
            }

            // The key is the full wanted set; the value holds one set per influence level, and the
            // levels are added in array order.
            Set<RvDEItem> modelsToDisplayThisProject = displayInfo != null ? displayInfo.getKey() : null;
            Set<RvDEItem>[] modelsToDisplayPerInfluence = displayInfo != null ? displayInfo.getValue() : null;

            Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedBranchGroupsThisProject =
                    scenegraph.getCurrentlyDisplayedItemBranchGroups();
            int nbCurrentlyDisplayed =
                    currentlyDisplayedBranchGroupsThisProject != null ?
                            currentlyDisplayedBranchGroupsThisProject.size() :
                            0;

            List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemoveThisProject =
                    new ArrayList<>(nbCurrentlyDisplayed);

            Set<RvDEItem> modelsToAddThisProject = new HashSet<RvDEItem>();
            if (!RvUtil.isNullOrEmpty(currentlyDisplayedBranchGroupsThisProject)) {
                for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedBranchGroupsThisProject
                        .entrySet()) {
                    RvDEItem.RvDEItemBranchGroup bgItem = entry.getValue();
                    RvDEItem item = (RvDEItem) bgItem.getUserData();
                    if (modelsToDisplayThisProject == null || !modelsToDisplayThisProject.contains(item)) {
                        elemsToRemoveThisProject.add(new Pair<>(item, bgItem));
                    }

                    // Stale items are counted here too, and their triangles are subtracted after
                    // removal: three shown items of 100 triangles with one stale give 300, then
                    // 200.
                    nbDisplayedTriangles += item.nbTriangles3DInShape();
                    if (octreePointInfo != null) {
                        octreePointInfo.setNbDisplayTriangles(nbDisplayedTriangles);
                    }
                }
            }

            if (modelsToDisplayThisProject != null) {
                for (RvDEItem item : modelsToDisplayThisProject) {
                    if (currentlyDisplayedBranchGroupsThisProject == null ||
                        currentlyDisplayedBranchGroupsThisProject.get(item) == null) {
                        modelsToAddThisProject.add(item);
                    }

                    // With a limit of 200, the loop stops once the 201st new item has been
                    // collected. The rest are left for a rescheduled pass, while the remaining
                    // projects are still processed in this one.
                    if (modelsToAddThisProject.size() > nbItemsToProcessMaxAtTheSameTime) {
                        bRestart = true;
                        // don't add more than the max value, this job will be rescheduled
                        break;
                    }
                }
            }

            // remove the items that are no longer to be displayed
            acquireRenderLock();
            // Removal happens before any additions for this project.
            int nbTrianglesRemoved = scenegraph.removeDisplayedItemsImmediateLight(elemsToRemoveThisProject, false);
            releaseRenderLock();

            nbDisplayedTriangles -= nbTrianglesRemoved;

            if (octreePointInfo != null) {
                octreePointInfo.setNbDisplayTriangles(nbDisplayedTriangles);
            }

            long lastReleaseTime = System.currentTimeMillis();

            // insert new item in the display too
            if (modelsToDisplayPerInfluence != null) {
                int ctr = 1;
                acquireRenderLock();

                for (Set<RvDEItem> itemsToDisplay : modelsToDisplayPerInfluence) {
                    if (RvUtil.isNullOrEmpty(itemsToDisplay)) {
                        continue;
                    }

                    for (RvDEItem item : itemsToDisplay) {

                        // avoid duplicate building, item could still be in modelsToDisplayThisProject
                        if (!modelsToAddThisProject.contains(item)) {
                            continue;
                        }

                        if (this != null) {
                            // Checked before each addition, so a newer request can stop the job
                            // with some items added; the next job's diff starts from whatever the
                            // scenegraph then holds.
                            checkForInterruptions(jobId);
                        }

                        // don't lock the canvas for too long
                        if (ctr % nbItemsPerAquireRelease == 0) {
                            releaseRenderLock();
                            acquireRenderLock();
                        }

                        // Takes the running count and returns it updated with the added item's
                        // triangles.
                        nbDisplayedTriangles = scenegraph.addItemImmediateLight(item, nbDisplayedTriangles, false);
                        if (octreePointInfo != null) {
                            octreePointInfo.setNbDisplayTriangles(nbDisplayedTriangles);
                        }
                        ctr++;
                    }
                }

                releaseRenderLock();
            }
            scenegraph.identifyAndDetachRepDuplicates();
        }

        if (bRestart) {
            // m_currentJob is this very job, so rescheduling also cancels it and interrupts this
            // thread. The queued job then picks up the items left out by the cap.
            updateItemsDisplayed();
        }

        m_hasWorkToDo = false;
        return nbDisplayedTriangles;
    }

    /**
     * Both lock methods do nothing, so the acquire and release calls around them have no effect,
     * and InterruptedException is never thrown from here.
     */
    @Deprecated
    private void acquireRenderLock() throws InterruptedException {
        // intentionally a no-op
    }

    @Deprecated
    private void releaseRenderLock() {
        // intentionally a no-op
    }


    @Override
    public void onRemoved(RvCanvas3D cnv) {
        // release  potential lock
        releaseRenderLock();
        // shutdownNow interrupts a running job and drops queued ones; later updateItemsDisplayed
        // calls return at once.
        m_updater.shutdownNow();
    }

    @Override
    public boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
        try {
            // Before rendering it returns false; after rendering it tells the canvas whether a job
            // is still updating items.
            if (phase == Phases.PRE_RENDER) {
                acquireRenderLock();
                return false;
            } else {
                releaseRenderLock();
                return m_hasWorkToDo;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }
}
