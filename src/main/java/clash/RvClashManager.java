/*
 * Runs collision tests between the listed clash volumes and point-cloud octrees on the GPU through
 * OpenCL, and stores one collision flag per point on each octree node. A single lazily activated
 * instance is reached through getInstance. Edits to containers (onUpdateItem, itemUpdated) and the
 * frame-limited update lead to updateItemsNow, which keeps the dirty containers and calls
 * doCollisions. doCollisions claims the GPU, builds the volume buffers and hands the items to
 * updateAllViews. The canvas hook then walks each project's main octree and runs one kernel per
 * touching node. Partition buffers concatenated from every mesh volume are shared by all those
 * kernel runs and rebuilt only while volume parameters are dirty.
 */
package clash;

import algo.IRvRegion;
import algo.IRvState;
import algo.IRvUpdatable;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPartition;

import octree.IRvOctree;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import pov.panoramic.errorCodes;

import resource.IOwner;
import resource.Resource;
import resource.ResourceManager;
import resource.RvOctreeNodeCLBuffers;
import resource.RvOctreeNodeCLResource;

import util.RvDepthLevelRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvGPUVolListManager;
import lorranix.RvRegionStructure;
import lorranix.RvVolListManager;

public class RvClashManager extends RvGPUVolListManager
        implements IRvUpdatable, IOwner<RvOctreeNodeCLBuffers>
{
    /**
     * Created in activate and set to null in reset; nbItems and itemId dereference it, so they
     * need an activated, un-reset manager.
     */
    private RvConfigurationManager m_configManager;
    /**
     * Built eagerly but left unactivated until the first getInstance call.
     */
    private static RvClashManager s_instance = new RvClashManager();

    /**
     * Cell-index data of every mesh volume, concatenated in list order; passed as the second
     * kernel argument and rebuilt by createPartitionBuffers.
     */
    private RvGPUManager.RvBuffer<ByteBuffer> m_rvbCellInd = null;
    /**
     * Per-mesh polygon groups, each preceded by an int holding its length in 4-byte words; passed
     * as the third kernel argument.
     */
    private RvGPUManager.RvBuffer<ByteBuffer> m_rvbPolyInd = null;

    /**
     * Kept within [Float.MIN_VALUE, 1] by setThreshold. Used for the mesh partitions, the octree
     * node query and the kernel's last argument.
     */
    private float m_fThreshold;
    /**
     * Passed to the kernel just before the threshold.
     */
    private float m_fTolerance;

    /**
     * Selects how clearCollHistory resets flags and whether updateOctreeCollisions runs collisions
     * at all.
     */
    private MODE m_iMode = MODE.JAVA3D;

    // Organize branch groups by View
    @Deprecated
    private final Map<RvCanvas3D, RvPointCloudBranchGroup> m_pcBranchGroups = new HashMap<>();

    private float m_fPointSize = 5;


    // The frame rate limiter
    private long m_lastMilliSec;

    /**
     * One thread, so the kernel-running suppliers from testInTheFuture execute one at a time in
     * submission order and never share the kernel or the global buffers concurrently.
     */
    static final ExecutorService s_clashThread;
    /**
     * Applies finished flag arrays to nodes, off the single clash thread, so that thread can start
     * the next kernel.
     */
    static final ExecutorService s_finalizeClahesThreads;
    static
    {
        s_clashThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Clash thread"));
        AtomicInteger ai = new AtomicInteger();
        // Half the processors rounded up, e.g. 8 cores give 4 threads and 1 core gives ceil(0.5) =
        // 1, so the pool is never empty.
        int parallelism = (int)(Math.ceil(Runtime.getRuntime().
                availableProcessors() / 2.0));
        s_finalizeClahesThreads = Executors.newFixedThreadPool(parallelism,
                r -> new Thread(r, "clash accepting thread #"+ai.incrementAndGet()));
    }

    /**
     * Applied by activate.
     */
    public static final float DEFAULT_THRESHOLD = 0.3f;

    // ------------------------------------------------------------------------------ getters / setters
    /**
     * @return the threshold
     */
    public float getThreshold()
    {
        return m_fThreshold;
    }

    /**
     * @return the tolerance
     */
    public float getTolerance()
    {
        return m_fTolerance;
    }

    public void setTolerance(float fTolerance)
    {
        m_fTolerance = fTolerance;
    }

    public MODE getMode(){return m_iMode;}
    public void setMode(MODE iMode){m_iMode = iMode;}

    /**
     * Clamped to [1, 32]: 0 becomes 1 and 50 becomes 32. It sets how many points each kernel
     * work-item handles, as runCollisionKernel divides the point count by it.
     */
    public void setWorkerChunkSize(int iWorkerChunk){m_iWorkerChunk = Math.min(32, Math.max(iWorkerChunk, 1));}

    // Animation mode waits for a data update before allowing another update to occur.
    public void setAnimationMode(boolean bWait){m_bWaitForDirtyUpdate = bWait;}
    /**
     * Changing the threshold changes the mesh partitions, so the volume parameters are rebuilt and
     * every volume is flagged dirty; bUpdate also runs the collision pass right away.
     */
    public void setThreshold(float fThreshold, boolean bUpdate)
    {
        // The comparison uses the raw argument before clamping. Storing 1 and then passing 2 still
        // triggers a rebuild, though the stored value stays 1.
        if (m_fThreshold == fThreshold) return;
        // A zero or negative threshold becomes Float.MIN_VALUE, so the stored value is always
        // positive.
        m_fThreshold = RvUtil.clamp(fThreshold, Float.MIN_VALUE, 1f);
        createVolParams();
        flagAllVolsDirty(true);
        if (bUpdate) updateAllItemsNow();
    }

    /**
     * The delay is stored in nanoseconds. 10 fps gives 1e9 / 10 = 100,000,000 ns, and the clamp
     * limits it to between about 16.7 ms (60 fps) and 10 s (0.1 fps).
     */
    public void setFrameRate(float fps)
    {
       fps = RvUtil.clamp(fps, 0.1f, 60.f);
       m_timeDelay = (long)((1.f / fps) * 1e9f);
    }
    // ------------------------------------------------------------------------------ activation
    /**
     * Prepares the manager for use: default settings, cleared history and device buffers.
     * @return true if the GPU manager is ready.
     */
    @Override
    public synchronized boolean activate()
    {
        // The base class is activated first, since the later steps use m_hGPUManager and the base
        // buffers.
        super.activate();
        
        m_configManager = new RvConfigurationManager();
        // Marks that no timed update has run yet.
        m_lastMilliSec = -1;
        
        // Initialize global settings.
        setGranularity(0.02f, Float.MAX_VALUE, false);
        // Assigned directly, so none of setThreshold's rebuild or update work runs during
        // activation.
        m_fThreshold = DEFAULT_THRESHOLD;
        setTolerance(1e-5f);
        setFrameRate(10);
        // clearCollHistory ends with flagging all volumes dirty and an update pass, and here that
        // happens before createDeviceBuffers.
        clearCollHistory(false);
        
        createDeviceBuffers();

        // Activation reports success only through the GPU manager's readiness, not through the
        // settings above.
        return m_hGPUManager.isReady();
    }

    /**
     * Resets stored collision results for every project, then flags every volume dirty and runs a
     * full update. Any call therefore starts a fresh collision pass, even when there are no
     * projects.
     */
    public void clearCollHistory(boolean bAllDepths)
    {
        // For each project, check the main octree for collisions and reset them all
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        List<RvProject> allProjects = projectManager.getProjects(RvProject.class);

        if( !RvUtil.isNullOrEmpty(allProjects) )
        {
            for(RvProject project : allProjects)
            {
                RvPointCloudOctree octree = project.getMainCampaignOctree();
                RvDepthLevelRange depthLevelRange = getGranularity(project);
                switch(getMode())
                {
                    case JAVA3D:
                        // Each visited node loses its flag array before the depth test, so a node
                        // deeper than the granular maximum is still cleared when it is visited.
                        // The lambda answers true only with bAllDepths or for depth at or below
                        // the maximum.
                        if(octree != null)
                        {
                            octree.getRoot().walkDescendants(node ->
                            {
                                RvPointCloudOctreeNode pcNode = (RvPointCloudOctreeNode)node;
                                pcNode.setFlagArray(null);
                                if(bAllDepths || pcNode.getDepth() <=
                                        depthLevelRange.getIRange().max())
                                    return true;
                                return false;
                            });
                        }
                        break;
                    case OCTREEFILE:
                    case OCTREE:
                        // In the octree modes, clearing does not depend on the project. This block
                        // detaches the per-canvas branch groups and empties the shared history
                        // once per project in the loop.
                        List<RvCanvas3D> canvasses = getCanvasses();
                        for( RvCanvas3D canvas : canvasses )
                        {
                            RvPointCloudBranchGroup bg =
                                    m_pcBranchGroups.get( canvas );
                            if( bg ==null ) continue;
                            bg.detach();
                        }
                        m_ptsCollHistory.clear();
                        break;
                    default:
                        break;
                }
            }
        }
        flagAllVolsDirty( true );
        updateAllItemsNow();
    }

    /**
     * Updates all items, at most once per frame delay.
     * @param startgamePlayDateMilliSec The start date of the playback.
     * @param currentgamePlayDateMilliSec The current playback date.
     */
    @Override
    public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec)
    {
        // Dates are in milliseconds and m_timeDelay is in nanoseconds, hence the division by
        // 1,000,000. At 10 fps a call 50 ms after the last one returns true without work.
        long dt = currentgamePlayDateMilliSec - m_lastMilliSec;
        if(dt < m_timeDelay / 1000000)
            return true;
        m_lastMilliSec = currentgamePlayDateMilliSec;
        return updateAllItemsNow();
    }
    
    @Override
    public boolean init()
    {
        // Resets the frame limiter so the next update is measured from scratch.
        m_lastMilliSec = -1;
        return false;
    }

    @Override
    public void stateChanged(IRvState state)
    {
        // Stop or pause makes volume edits recompute at once in onUpdateItem. Play makes them wait
        // for the timed update.
        if (state == IRvState.MediaPlayerAction.STOP || state == IRvState.MediaPlayerAction.PAUSE)
        {
            m_bWaitForDirtyUpdate = false;
        }
        else if (state == IRvState.MediaPlayerAction.PLAY)
        {
            m_bWaitForDirtyUpdate = true;
        }
    }

    public static RvClashManager getInstance()
    {
        // activate is synchronized, but this status check is not.
        if( s_instance.getStatus() == RvVolListManager.STATUS.UNACTIVATED )
            s_instance.activate();
        return s_instance;
    }

    // ------------------------------------------------------------------------------ list manipulation - completely override the list
    /**
     * Releases the partition buffers and the resources held by the base manager.
     */
    @Override
    public void release()
    {
        // The partition buffers belong to this class, so they are released here before the base
        // class releases its own buffers.
        m_rvbCellInd = releaseBuffer(m_rvbCellInd);
        m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);

        super.release();
    }

    /**
     * Completely clear our contents.
     */
    @Override
    public void clearList()
    {
        super.clearList();
    }

    /**
     * Drops the configuration manager and resets the base manager.
     */
    @Override
    public void reset()
    {
        // Drops the configuration manager before resetting the base manager.
        m_configManager = null;
        super.reset();
    }

    @Override
    public void setGranularity(RvProject forThisProject, Float fGranularityMin, Float fGranularityMax,
                               boolean bUpdate)
    {
        super.setGranularity(forThisProject, fGranularityMin, fGranularityMax, bUpdate);
    }

    // ------------------------------------------------------------------------------ abstract overrides
    /**
     * Called to notify us that a volume list item with the given id's dirty flag has been set.
     * @param item The container that was updated
     * @param listToUpdate The containers to update
     */
    @Override
    public boolean itemUpdated(RegionContainer item, List<RegionContainer> listToUpdate)
    {
        // Without OpenCL nothing can be computed, so the caller gets a failure message and false
        // before any container state changes.
        if(!m_hGPUManager.isReady())
        {
            failMessage("OpenCL is missing and is required for collision detection.");
            return false;
        }
        
        // In OCTREE mode every item update starts from cleared flags.
        if(getMode() == MODE.OCTREE)
            clearCollHistory(false);

        // A container taken out of the list leaves no flags behind: the history restarts from the
        // containers still taking part.
        if(!isInList(item))
            clearCollHistory(false);

        // Marked dirty so the dirty-only filter in updateItemsNow keeps this container.
        item.setDirty(true);
        if( !createVolBuffers() ) return false;

        return updateItemsNow(listToUpdate);
    }

    /**
     * Creates the partition buffers, then the volume parameters.
     * @return true if successful.
     */
    @Override
    public boolean createVolParams()
    {
        // The partition buffers are rebuilt before the base parameters. A null result from
        // createPartitionBuffers does not stop the base step.
        createPartitionBuffers();

        return super.createVolParams();
    }

    // Lets OpenCL run asynchronously so we don't have to block computer while collisions are being processed.
    private CompletableFuture<Boolean> testInTheFuture(RvPointCloudOctreeNode node,
                                                     Consumer<float[]> then)
    {
        // Whether to run the kernel is decided when the future is built, not when the clash thread
        // gets to it.
        final boolean bTest = !getContList().isEmpty();

        final float[] inFlags = node.getFlagArray();

        final Supplier<float[]> supplier;
        if (bTest)
        {
            supplier = ()->
            {
                return getCollisionFlags(node, inFlags);
            };
        }
        else
        {
            supplier = ()->
            {
                return inFlags;
            };

            // With no volumes and no history kept, the flags are zeroed on the caller's thread
            // before the supplier returns the same array.
            if(!m_bKeepHistory)
            for( int i=0; i<inFlags.length; i++ )
            {
                inFlags[i] = 0f;
            }
        }
        // The supplier runs on the clash thread and the consumer on the finalize pool.
        // exceptionally turns any failure in either stage into false after logging. The future
        // therefore always completes, which the latch in updateCollisions relies on.
        return CompletableFuture.
                supplyAsync(supplier, s_clashThread).
                thenApplyAsync((fFlagArray) ->
                    {
                        then.accept(fFlagArray);
                        return true;
                    }, s_finalizeClahesThreads).
                exceptionally(ex->
                {
                    Rvlog.logger.error("There was an error computing clashes.");
                    Rvlog.logger.error( Rvlog.toString(ex) );
                    return false;
                });
    }

    public boolean touchesAnyClashVols(RvBoundingBox box, IRvProject projReference)
    {
        // Tests the box only against the volumes currently taking part in clash detection.
        return touchesAnyVols(box, projReference, getContList());
    }
    
    private boolean runCollisionKernel(RvGPUManager.RvBuffer<FloatBuffer> rvbPoints,
            int iProject, RvGPUManager.RvBuffer<FloatBuffer> rvbDestFlags, int nMax)
    {
        // A missing kernel releases the whole GPU manager, not only this call's buffers.
        RvKernel kernel = m_hGPUManager.getKernel("identifyCollisions");
        if(kernel == null)
        {
            m_hGPUManager.release();
            return false;
        }

        // One work-item per chunk plus one to cover the remainder. With 1000 points, a chunk of 1
        // gives 1001 items and a chunk of 32 gives 31 + 1 = 32 items.
        int nChunks = (nMax / m_iWorkerChunk) + 1;
        int globalWorkSize = m_hGPUManager.correctGlobalSize(kernel, nChunks);

        AtomicInteger numPoints      = new AtomicInteger(0);
        AtomicInteger numPointsRec   = new AtomicInteger(0);

        // The work-group size never exceeds the global size, so small nodes still get a valid
        // launch.
        int iGroupSize = Math.min(kernel.getPreferredWorkGroupSizeMultiple(), globalWorkSize);

        numPoints.set(nMax);
        // The points are uploaded before the empty check, so a node with no points still sends its
        // buffer.
        if(!m_hGPUManager.sendBuffer(rvbPoints, true))
        {
            Rvlog.logger.error("runCollisionKernel sendBuffer() failed.");
            return false;
        }

        numPointsRec.set(nMax);
        // With no points the kernel is skipped and the destination flags are left as they were,
        // yet the call counts as a success.
        if(nMax <= 0)
            return true;

        // Build the list of kernel arguments
        try
        {
            // rewind resets the argument index. The putArg order below must match the kernel's
            // parameter order: volume params, cells, poly groups, points, flags, project index,
            // matrices, chunk size, count, tolerance, threshold.
            kernel.rewind();
            kernel.putArg(m_rvbVolParams).
                    putArg(m_rvbCellInd).
                    putArg(m_rvbPolyInd).
                    putArg(rvbPoints).
                    putArg(rvbDestFlags).
                    putArg(iProject).
                    putArg(m_rvbMatrices).
                    putArg(m_iWorkerChunk).
                    putArg(nMax).
                    putArg(m_fTolerance).
                    putArg(m_fThreshold);
        }
        catch(Exception ex)
        {
            Rvlog.logger.error(kernel.getName() + " putArg failed. " +
                    ex.getMessage() + "\n" + Rvlog.toString(ex));
            return false;
        }

        // Run the OpenCL kernel and read back the collision flags
        try
        {
            kernel.runKernel(0, globalWorkSize, iGroupSize);

            // A failed read-back is thrown into the catch below, so it is logged and reported as
            // false like a kernel failure.
            if(!m_hGPUManager.receiveBuffer(rvbDestFlags, true))
            {
                throw new Exception("runCollisionKernel receiveBuffer DestFlags failed.");
            }
            return true;
        }
        catch(Exception ex)
        {
            Rvlog.logger.error(kernel.getName() + " failed. " + ex.getMessage() +
                    "\n" + Rvlog.toString(ex));
            return false;
        }
    }

    /**
     * Returns one flag per eigen point of the node. When the kernel cannot run, the array comes
     * back untouched: the incoming one, or a fresh zeroed one.
     */
    private float[] getCollisionFlags(RvPointCloudOctreeNode node, float[] inFlags)
    {
        float[] outFlags = null;
        final int nMax = node.getNbEigenPoints();

        // The incoming array is reused only when it can hold every point. A node that grew from
        // 100 to 120 points gets a new zeroed array and loses its earlier flags.
        if(inFlags == null || inFlags.length < nMax)
            outFlags = new float[nMax];
        else
            outFlags = inFlags;

        if(getContList().isEmpty())
            return outFlags ;

        CLProgram program = m_hGPUManager.compileProgram("ClashDemo");
        if(program == null)
            return outFlags;

        RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node);
        RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow();
        if(nodeBuffers == null)
        {
            Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.");
            return outFlags;
        }

        // A temporary owner keeps the node's OpenCL resource alive while the kernel uses it. At
        // the end, ownership moves to the node's touch owner and the temporary one is released.
        IOwner<Object> owner = IOwner.garbageLinked(1);
        res.addOwner(owner);

        // Copy the node's data into its OpenCL buffers if needed.
        nodeBuffers.copyFromNodeIfNeeded(node);
        RvGPUManager.RvBuffer<FloatBuffer> rvbPoints = nodeBuffers.getRvbPoints();
        RvGPUManager.RvBuffer<FloatBuffer> rvbDest   = nodeBuffers.getRvbFlags();

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        IRvOctree octree = node.getStructure();
        IRvProject project = octree.getProject();

        // The project index is passed to the kernel; -1 means the node's octree belongs to no
        // known project.
        int iProject = projectManager.getProjectIndex(project);
        if(iProject == -1)
        {
            Rvlog.logger.error("Node's octree is not recognized by the ProjectManager.");
            return outFlags;
        }

        if(runCollisionKernel(rvbPoints, iProject, rvbDest, nMax))
        {
            FloatBuffer buff = rvbDest.getBuffer();
            // With history kept, each point keeps the strongest collision seen so far. Relative
            // get() assumes the buffer starts at position 0, and the rewind below restores that
            // for the next node.
            if(m_bKeepHistory)
            {
                for( int i=0; i<nMax; i++ )
                {
                    float newVal = buff.get();
                    outFlags[i] = blendCollision(outFlags[i], newVal);
                }
            }
            else
            {
                buff.get(outFlags, 0, nMax);
            }
            buff.rewind();
        }
        res.addOwner(node.touchOwner());
        res.freeFrom(owner);
        return outFlags;
    }

    /**
     * Only values in [0, 1] are merged, and the larger one wins. Old 0.4 with new 0.7 gives 0.7.
     * Old 0.4 with new -1 or 1.5 stays 0.4.
     */
    private float blendCollision(float oldVal, float newVal)
    {
        if(newVal >= 0f && newVal <= 1.0)
            return Math.max(oldVal, newVal);
        else
            return oldVal;
    }

    /**
     * Returns null when the GPU is not ready or any step fails, and an empty list when the volume
     * parameters are not dirty, leaving existing buffers in place. Otherwise it returns the mesh
     * containers whose data was written, in list order.
     */
    public List<RegionContainer> createPartitionBuffers()
    {
        if( !m_hGPUManager.isReady() ) return  null;

        if( !m_bVolParamDirty )
            return new ArrayList<>();

        // The old buffers are released first, so any failure below leaves both fields without
        // buffers.
        m_rvbCellInd = releaseBuffer(m_rvbCellInd);
        m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);

        RvPartition partitionInfo = null;
        List<RegionContainer> listParticipating = getContList();
        int numVols = listParticipating.size();

        // Indexed by position in the participating list. Entries for non-mesh items stay null and
        // are skipped when copying.
        ByteBuffer[] buffCells = new ByteBuffer[numVols];
        ByteBuffer[] buffPolys = new ByteBuffer[numVols];

        int lenCells = 0, lenPolys = 0, iMostPolyInCell = 0;
        List<RegionContainer> listMeshes = new ArrayList<>();
        int i=0;

        // Set up the ByteBuffers which will eventually copy their data into
        // a global buffers.
        for(RegionContainer cont : listParticipating)
        {
            final RvDEItem item = cont.getItem();

            if( item instanceof RvMeshItem )
            {
                final RvMeshItem mi = (RvMeshItem)item;
                partitionInfo = mi.getGPUPartition(m_fThreshold);
                // A single mesh without a partition aborts the rebuild after the old buffers are
                // already gone.
                if(partitionInfo == null) return null;

                buffCells[i] = partitionInfo.getBuffCellInd();
                buffPolys[i] = partitionInfo.getBuffPolyGroups();
                // Lengths are counted in 4-byte elements, plus one int header per mesh in the
                // polygon buffer. Mesh A with 40 cell bytes and 24 polygon bytes adds 10 and 7;
                // mesh B with 8 and 12 adds 2 and 4. The totals are 12 and 11 elements, or 48 and
                // 44 bytes.
                lenCells += buffCells[i].capacity() / 4;
                lenPolys += (buffPolys[i].capacity() / 4) + 1;
                iMostPolyInCell = Math.max(iMostPolyInCell, partitionInfo.getMostPolyInCell());
                listMeshes.add(cont);
            }
            ++i;
        }

        boolean bFailed = false;
        // partitionInfo is non-null only when at least one mesh was found.
        if(partitionInfo != null)
        {
            // instead of setting the global work size specific to the current mesh,
            // we can account for any individual and set one value for all of them.
            setWorkerChunkSize(1);

            try
            {
                m_rvbCellInd = m_hGPUManager.createByteBuffer(lenCells,
                        RvKernel.CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
                m_rvbPolyInd = m_hGPUManager.createByteBuffer(lenPolys,
                        RvKernel.CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
            }
            catch(Exception ex)
            {
                Rvlog.logger.error("createPartitionBuffers() allocate failed. " +
                        ex.getMessage()+ "\n" + Rvlog.toString(ex) );
                m_rvbCellInd = releaseBuffer(m_rvbCellInd);
                m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
                return null;
            }

            ByteBuffer buffCellInd = m_rvbCellInd.getBuffer();
            ByteBuffer buffPolyGroups = m_rvbPolyInd.getBuffer();

            //write data into partition buffer
            for(i=0; i<numVols; i++)
            {
                if(buffCells[i] == null)
                    continue;

                int nBytes = buffCells[i].capacity();
                // Copies through array(), so each partition buffer must be backed by a Java array.
                // Cell data from all meshes is packed end to end with no separators.
                buffCellInd.put(buffCells[i].array(), 0, nBytes);

                nBytes = buffPolys[i].capacity();
                try
                {
                    // Each mesh's polygon block is prefixed by its length in ints, e.g. 24 bytes
                    // are written as 6 followed by the 24 bytes.
                    buffPolyGroups.putInt(nBytes / 4);
                    buffPolyGroups.put(buffPolys[i].array(), 0, nBytes);
                }
                catch(Exception ex)
                {
                    Rvlog.logger.error("writing to buffer overflow. " +
                            ex.getMessage()+ "\n" + Rvlog.toString(ex) );
                    bFailed = true;
                    break;
                }
            }

            // The cell buffer must be filled exactly and match 4 × lenCells, and the same holds
            // for the polygon buffer. Any gap or count mismatch is treated as a failure.
            if( buffCellInd.position() != buffCellInd.capacity()
                || buffCellInd.position() != lenCells * 4
                || buffPolyGroups.position() != buffPolyGroups.capacity()
                || buffPolyGroups.position() != lenPolys * 4)
            {
                Rvlog.logger.error(String.format("Checksum failed: [%d,%d,%d] [%d,%d,%d]",
                        buffCellInd.position(), buffCellInd.capacity(), lenCells * 4,
                        buffPolyGroups.position(), buffPolyGroups.capacity(), lenPolys * 4));
                bFailed = true;
            }
        }
        else
        {
            try
            {
                // With no mesh volumes, one-element buffers are still allocated and sent, so both
                // kernel arguments exist.
                m_rvbCellInd = m_hGPUManager.createByteBuffer(1, RvKernel.CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
                m_rvbPolyInd = m_hGPUManager.createByteBuffer(1, RvKernel.CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
            }
            catch(Exception ex)
            {
                Rvlog.logger.error("createPartitionBuffers() allocate 1 failed. " +
                        ex.getMessage()+ "\n" + Rvlog.toString(ex) );
                bFailed = true;
            }
        }

        if(!bFailed)
        {
            bFailed =  !m_hGPUManager.sendBuffer(m_rvbCellInd, false) ||
                       !m_hGPUManager.sendBuffer(m_rvbPolyInd, false);
            if(bFailed)
                Rvlog.logger.error("createPartitionBuffers sendBuffer failed!");
        }

        if(bFailed)
        {
            m_rvbCellInd = releaseBuffer(m_rvbCellInd);
            m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
            return null;
        }

        return listMeshes;
    }

    // --------------------------------------------------------------------- Interface completion
    public int nbItems()
    {
        return m_configManager.nbConfigurationItems();
    }

    public long itemId(int i)
    {
        // Configuration keys must be Long here, or the cast throws ClassCastException.
        return (Long)m_configManager.configurationItemKey(i);
    }
    
    @Override
    public boolean updateItemsNow(List<RegionContainer> contList)
    {
        // Only dirty containers are processed, except in OCTREE mode without history kept. There
        // the flags were already cleared, so every container is recomputed.
        return updateItemsNow(getMode() != MODE.OCTREE || m_bKeepHistory,
                contList);
    }

    public boolean updateItemsNow(boolean bOnlyDirty, List<RegionContainer> listCont)
    {
        if (m_hGPUManager.isBusy())
        {
            Rvlog.logger.error("GPU Busy.");
            return false;
        }
        
        if (listCont.isEmpty() || getMode() == MODE.OCTREEFILE)
            return false;

        List<RegionContainer> listContDirty;
        if (bOnlyDirty)
        {
            listContDirty = new ArrayList<>();
            for (RegionContainer cont : listCont)
            {
                if(cont.isDirty())
                {
                    listContDirty.add(cont);
                    // Dirty flags are cleared while collecting, before doCollisions runs, so
                    // containers from a failed pass are not picked up again unless flagged anew.
                    cont.setDirty(false);
                }
            }

            if (listContDirty.isEmpty())
                return false;
        }
        else
            listContDirty = listCont;

        return doCollisions(listContDirty) == errorCodes.SUCCESS;
    }

    /**
     * Every exit after setBusyIfNot calls freeBusy, so the GPU is held only for the duration of
     * the pass.
     */
    public errorCodes doCollisions(List<RegionContainer> items)
    {
        if(items == null)
        {
            Rvlog.logger.error("doCollisions: null volume list provided.");
            return errorCodes.UNPREPARED;
        }


        boolean hasOctrees = RvProjectManager.getCurrent().
                hasPointCloudOctrees(false);
        boolean hasLoadedOctrees = RvProjectManager.getCurrent().
                hasPointCloudOctrees(true);
        
        // Some point-cloud octrees must be loaded; the log tells apart having none and having none
        // loaded.
        if(!hasLoadedOctrees)
        {
            if(!hasOctrees) Rvlog.logger.error("doCollisions: No octree.");
            else Rvlog.logger.error("doCollisions: octree not loaded.");
            return errorCodes.UNPREPARED;
        }

        if(!m_hGPUManager.setBusyIfNot())
            return errorCodes.BUSY;

        if (!createVolBuffers())
        {
            m_hGPUManager.freeBusy();
            return errorCodes.CREATE_BUFFERS;
        }

        // Without history, old flags are wiped before the views recompute them.
        if(!m_bKeepHistory)
            clearCollHistory(false);

        // SUCCESS is returned after the views update, whatever happened to individual nodes.
        updateAllViews(items);
        m_hGPUManager.freeBusy();
        return errorCodes.SUCCESS;
    }

    public RvPointCloudOctree.OctreeLoadNodeLists getGranularNodeListIntersectingVolumes( List<RegionContainer>
            containers, RvPointCloudOctree octree )
    {
        RvProject relatedProject = octree.getProject();
        // Nodes are picked within the related project's granular depth range and with the current
        // threshold.
        RvDepthLevelRange depthLevelRange = getGranularity(relatedProject);
        return octree.getNodeListIntersectingVolumes(containers,
                        depthLevelRange.getIRange(),
                        m_fThreshold);
    }

    public boolean flagCollided( float flag )
    {
        // A flag counts as a collision only in (0, 1]: 0.3 is a hit, while 0 and 1.2 are not.
        if( flag > 0f && flag <= 1 )
            return true;

        return false;
    }
    
    private boolean updateCollisions(List<RegionContainer> listContainers,
                                            RvPointCloudOctree octree)
    {
        final RvPointCloudOctree.OctreeLoadNodeLists
                list = getGranularNodeListIntersectingVolumes(listContainers, octree);

        // One count per touching node. With no touching nodes the latch starts at zero and await
        // returns at once.
        final CountDownLatch latch = new CountDownLatch(list.getNodesTouching().size());

        // For each node touching the volumes, run the collision kernels.
        for( RvPointCloudOctreeNode node : list.getNodesTouching() )
        {
            // The count goes down whether the future yields true or false, because testInTheFuture
            // always completes normally. The new flags are stored on the node from a finalize-pool
            // thread.
            testInTheFuture(node, node::setFlagArray).
                    thenAccept(result->{latch.countDown();});
        }

        try
        {
            // Blocks the calling thread until every node is done, so the GPU busy flag set by
            // doCollisions stays held for the whole pass.
            latch.await();
        }
        catch(InterruptedException ex)
        {
            Rvlog.logger.error("sendBuffer m_rvbVolParams failed. " +
                    ex.getMessage() + "\n" + Rvlog.toString(ex));
            // Restores the interrupt status before giving up on the remaining nodes.
            Thread.currentThread().interrupt();
            return false;
        }

        Rvlog.logger.debug( list.getNodesTouching().size() + " nodes finished colliding.");
        return true;
    }
    
    @Override
    public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> resource)
    {
        // As owner of octree-node OpenCL buffers, this manager never asks for a resource's data to
        // be kept.
        return false;
    }
    
    @Override
    protected boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight)
    {
        // a station view showing no station has nothing to update
        return pov.locator() == null || pov.locator().updateCollisionInfo();
    }


    /**
     * Cleared only by clearCollHistory in the two octree modes.
     */
    private Set<IRvSpatialIndexingRecord> m_ptsCollHistory = new HashSet<>();
    /**
     * Assigned only here, so history is kept: flags merge by maximum, and neither doCollisions nor
     * testInTheFuture clears them.
     */
    private boolean m_bKeepHistory = true;
    /**
     * Set by setAnimationMode and stateChanged; when true, onUpdateItem leaves the recompute to
     * the timed update.
     */
    private boolean m_bWaitForDirtyUpdate = false;
    /**
     * Points handled per kernel work-item; createPartitionBuffers resets it to 1 on every rebuild
     * with meshes.
     */
    private int m_iWorkerChunk = 1;
    // Minimum delay between two updates, in nanoseconds
    private long m_timeDelay = 100000000L;

    /**
     * Returns true if at least one project's main octree was processed.
     */
    @Override
    protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses,
            List<RegionContainer> items)
    {
        boolean bSomethingWasDone = false;
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        List<RvProject> allProjects = projectManager.getProjects(RvProject.class);
        if(!RvUtil.isNullOrEmpty(allProjects))
        {
            for(RvProject project : allProjects)
            {
                if(updateOctreeCollisions( canvasses, items, project.getMainCampaignOctree()))
                    bSomethingWasDone = true;
            }
        }
        else
            return bSomethingWasDone; //no projects available.

        return bSomethingWasDone;
    }

    protected boolean updateOctreeCollisions( Iterable<RvCanvas3D> canvasses,
            List<RegionContainer> items, RvPointCloudOctree octree)
    {
        // A project without a main campaign octree is skipped.
        if(octree == null)
            return false;

        MODE mode = getMode();

        switch(mode)
        {
            // Only JAVA3D runs collisions here, and it reports true whether or not
            // updateCollisions finished. The other modes log at debug level and return false.
            case JAVA3D:
                updateCollisions(items, octree);
                return true;

            default:
                Rvlog.logger.debug("Unknown collision mode: " + mode);
        }
        return false;
    }

    /**
     * Perform actions specific to the updated container related to the event type.
     * @param item The container that was updated
     * @param itemEvent The event describing the update
     */
    @Override
    protected void onUpdateItem(RegionContainer item, RvDEItemEvent itemEvent)
    {
        // Events for containers outside the clash list are ignored.
        if( !isInList(item) )
            return;        


        switch(itemEvent.type())
        {
            case RECALCULATE_SHAPE:
                // RECALCULATE_SHAPE has no break, so a shape change also marks the container and
                // matrices dirty and triggers the update below.
                setParamsDirtyOCL();
            case STRUCTURE_MODIFIED:
            case MATRIX_MODIFIED:
                item.setDirty(true);
                setMatrixDirtyOCL();

                // In animation mode, wait for the next timed update
                if(m_bWaitForDirtyUpdate)
                    return;
                    
                updateAllItemsNow();
                break;
            default:
                break;
        }
    }

    /**
     * The four getters below give the fixed key, type, name and tooltip under which this manager's
     * volumes are stored and shown.
     */
    @Override
    public String getMetaKey()
    {
        return "KEY_VOLUME_CLASH";
    }

    @Override
    public String getBrowserType()
    {
        return "CLASH";
    }

    @Override
    public String getBrowserName()
    {
        return "Collisions";
    }

    @Override
    public String getBrowserTip()
    {
        return "Volumes that are activiely performing collision detection with the point cloud.";
    }

    @Override
    public boolean addFromDE(RvDEItem item) 
    {
        // Only database items not already listed are wrapped, with their related project, and
        // switched into the list.
        if(isInDatabase(item) && !isInList(item) )
        {
            ClashContainer cont = new ClashContainer(item,
                        item.getRelatedProject());
            return toggleInList(cont, true);
        }
        
        return false;
    }

    public boolean add(IRvRegion vol, IRvProject project)
    {
        return add(new ClashContainer(vol, project));
    }
    
    /**
     * Gives the new container its own threshold.
     */
    public boolean add(IRvRegion vol, IRvProject project, float fThreshold)
    {
        return add(new ClashContainer(vol, project, fThreshold));
    }

    public boolean hasClashVolumes()
    {
        return !RvUtil.isNullOrEmpty(getContList());
    }

    @Override
    public RvRegionStructure createStructure()
    {
        return null;
    }

    /**
     * JAVA3D is the only mode in which updateOctreeCollisions runs collisions. OCTREEFILE makes
     * updateItemsNow return false. OCTREE clears history on every itemUpdated and forces full
     * rather than dirty-only updates when history is not kept.
     */
    public enum MODE
    {
        JAVA3D,
        OCTREEFILE,
        OCTREE
    }
}
