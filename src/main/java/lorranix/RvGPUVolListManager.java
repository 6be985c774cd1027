package lorranix;

import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory.Mem;

import gpu.computing.RvGPUManager;
import gpu.computing.RvGPUManager.RvBuffer;
import gpu.computing.RvKernel.CLType;

import io.project.IRvProject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import object.obj3d.volumes.RvMeshItem;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * Keeps two GPU buffers in step with the container list: volume params and per-volume, per-project
 * matrices. Dirty flags mark when each needs rebuilding, and the busy identifier lets only one
 * task run at a time.
 */
abstract public class RvGPUVolListManager extends RvVolListManager
{
  protected boolean m_bMatrixDirty;
  protected boolean m_bVolParamDirty;
  
  /** Activation buffer for volumes.*/
  protected RvBuffer<FloatBuffer> m_rvbMatrices;
  
  /** Number of floats serialized for each volume and project.*/
  public static final int MATRIX_CHUNK_SIZE=33; //2 mat4 (inverse and direct) + 1 scale
  
  /* Volume params in GPU memory.*/
  protected RvBuffer<ByteBuffer> m_rvbVolParams;
	
  /** Set the content of the OCL activation buffer dirty.*/ 
  public void setMatrixDirtyOCL() {m_bMatrixDirty=true;}
  public void setParamsDirtyOCL() {m_bVolParamDirty=true;}
  public void setVolsDirtyOCL() { setParamsDirtyOCL(); setMatrixDirtyOCL();}
  
  /** Obtains the buffer containing the generated activation matrices.*/
  public RvBuffer<FloatBuffer> getMatrices() {return m_rvbMatrices;}

  /** Obtains the buffer containing the generated volume parameters.*/
  public RvBuffer<ByteBuffer> getVolParams() {return m_rvbVolParams;}
	
	/** Set to true if the user requests the demolition task to be cancelled.
	 * Reset to false by abortCompleted().  */
	protected AtomicBoolean m_bAbort=new AtomicBoolean(false);
	/** Unique identifier of the object to which the lock belongs to. */
	protected volatile Object m_busyIdentifier=null;
  
	public Object getBusyIdentifier() {return m_busyIdentifier;}
	
	protected RvGPUManager m_hGPUManager;

	  protected boolean setContList(List<RegionContainer> contList)
	  {
	    m_contList=contList;
	    return createVolumeBuffers();
	  }
	  
	  /** Allocate memory for the matrices to be sent to the OCL program.*/
	  public boolean createMatrixBuffer()
	  {
	    if (!m_bMatrixDirty) //no dirty?
	      return true; //Nothing to do, current memory will suffice
	    
	    //Allocate matrices(create or re-create if has size has changed)
	    if (!m_hGPUManager.isReady()) //programa OCL En espera
	      return false; //Still starting?
	    
	    List<RegionContainer> listParticipating=getContList();
	    int numVols=listParticipating.size();
	    int numProjects=RvProjectManager.getCurrent().getProjects().size();
	    // Layout is 33 floats per container and project: 16 octree-to-item, 16 item-to-octree, 1
	    // scale. For example, 4 volumes and 2 projects give 264 floats. Math.max keeps the
	    // allocation at least 1 float when the list is empty.
	    int len=Math.max(1, MATRIX_CHUNK_SIZE*numVols*numProjects);
	    
	    try
	    {
	      // Same size reuses the buffer, rewound so writing starts at 0. Otherwise the old buffer
	      // is released and a new one allocated.
	      if (m_rvbMatrices!=null && m_rvbMatrices.capacity()==len)
	        m_rvbMatrices.getBuffer().rewind(); 
	      else
	      {
	        m_rvbMatrices=releaseBuffer(m_rvbMatrices);
	        m_rvbMatrices=m_hGPUManager.createFloatBuffer(len, CLType.CL_FLOAT, 1, Mem.READ_ONLY);
	      }
	    }
	    catch (Exception ex)
	    {
	      Rvlog.logger.error("createMatrixBuffer() failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
	      m_rvbMatrices=releaseBuffer(m_rvbMatrices);
	      return false;
	    }

	    FloatBuffer buffMtxs=m_rvbMatrices.getBuffer();

	    if (!serializeProjectMatrices(listParticipating, buffMtxs))
	    	return false;

	    if (!m_hGPUManager.sendBuffer(m_rvbMatrices, false))
	      return false;

	    // Cleared only after serializing and sending both succeed; any earlier false return leaves
	    // it set, so the next call retries.
	    m_bMatrixDirty=false; //ok!
	    return true;
	  }

	  private boolean serializeProjectMatrices(List<RegionContainer> listContainers, FloatBuffer buffMtxs)
	  {
	    int posBefore=buffMtxs.position();
	    
	    List<IRvProject> projects=RvProjectManager.getCurrent().getProjects();    
	    // Project-major order: chunk index is project*numVols+container. Readers of the buffer
	    // must use the same order.
	    for(IRvProject projectOctree : projects)
	    	for(RegionContainer cont : listContainers)
	    		serializeMatrices(cont.getItem(), projectOctree, buffMtxs);

	    int numProjects=projects.size();
	    // Each serializeMatrices call must write exactly MATRIX_CHUNK_SIZE floats or this check
	    // fails.
	    if (buffMtxs.position()-posBefore != listContainers.size()*numProjects*MATRIX_CHUNK_SIZE) 
	    {
	    	Rvlog.logger.error("Bad buffMtxInv.position()");
	    	return false;
	    }

	    return true;
	  }
	  
	  /**
	   * Fills the matrices from the item's inner space to data space and conversely.
	   * Clones (RvMeshItem) also apply their cloned collision inverse matrix.
	   */
	  private void populateItemMatrices(RvDEItem item, Mat4f mtxItemInnerToData, Mat4f mtxDataToItemInner)
	  { 
		// Tested before the RvDEItem branch so meshes take the mesh path.
		if (item instanceof RvMeshItem)
		{
			RvMeshItem mesh=(RvMeshItem) item;
			
			// Inverse is the cloned collision inverse times the item's inverse transform. The
			// direct matrix is its inverse, so the pair stays consistent.
			mtxDataToItemInner.set(mesh.getClonedCollInvMatrix());
			mtxDataToItemInner.mul(mesh.getTransformationMatrixInverse());
			mtxItemInnerToData.invert(mtxDataToItemInner);
		}
		else if (item instanceof RvDEItem)
		{
			mtxItemInnerToData.set(item.getTransformationMatrix());
			mtxDataToItemInner.set(item.getTransformationMatrixInverse());
		}
		else
		{
			Rvlog.logger.error("Cannot generate matrix for item "+item);
			mtxItemInnerToData.setIdentity();
			mtxDataToItemInner.setIdentity();
		}
	  }
	  
	  /**
	   * Serializes into buffMtxs the matrices from the octree project to the item's space and conversely,
	   * followed by the scale.
	   */
	  private void serializeMatrices(RvDEItem item, IRvProject projectOctree, FloatBuffer buffMtxs)
	  { 
		//Defining the data matrices
		Mat4f mtxItemInnerToData=new Mat4f();
		Mat4f mtxDataToItemInner=new Mat4f();
		
		populateItemMatrices(item, mtxItemInnerToData, mtxDataToItemInner);

		//Apply precalculated transitions 
	    IRvProject projectItem=item.getRelatedProject();
	    //Matrices for the data space
	    Mat4f mtxItemToOctree=mtxItemInnerToData;
	    Mat4f mtxOctreeToItem=mtxDataToItemInner;
	    
	    //Matrices project source to project dest
	    Mat4d mtxItemProjToOctreeDest=RvProjectManager.getCurrent().getTransitionMatrixFast(projectItem, projectOctree);
	    // Without a transition between the projects, the item matrices are written unchanged.
	    if (mtxItemProjToOctreeDest!=null)
	    {
	      mtxItemToOctree=RvMatrixTransformation.prod(new Mat4f(mtxItemProjToOctreeDest), mtxItemInnerToData);
	      
	      Mat4d mtxOctreeDestToItemProj=RvProjectManager.getCurrent().getTransitionMatrixFast(projectOctree, projectItem);
	      // itemToOctree = transition * itemInnerToData; octreeToItem = dataToItemInner * reverse
	      // transition.
	      mtxOctreeToItem=RvMatrixTransformation.prod(mtxDataToItemInner, new Mat4f(mtxOctreeDestToItemProj));
	    }
	    
		RvGPUManager.serializeMatrix(buffMtxs               , mtxOctreeToItem); //from octree space to item space  
		RvGPUManager.serializeMatrix(buffMtxs, mtxItemToOctree); //from item space to octree space

	    // Scale is the last of the 33 floats and comes from the item-to-octree matrix.
	    buffMtxs.put(mtxItemToOctree.getScale());
	  }

  protected RvGPUVolListManager()
  {
	  m_bMatrixDirty=true;
	  m_bVolParamDirty=true;
  }
  
  @Override
  public synchronized boolean activate()
  {
	m_hGPUManager=RvGPUManager.getInstance();
	
    return super.activate();
  }
  
  @Override
  public void startListening()
  {
    super.startListening();
    
    if (m_appState==null) //Not in UI?
      return;
    
    // One listener for the manager, so an activate() again does not add another.
    if (m_gpuManListener==null)
      m_gpuManListener=new RvGPUManListener()
    {
      @Override
      public void onNewDeviceSelected()
      {
        // A new device needs new buffers: release first, then rebuild.
        release();
        createDeviceBuffers();
      }
    };
    m_appState.addGPUManListener(m_gpuManListener);
  }
  private RvGPUManListener m_gpuManListener;
  
  protected boolean createDeviceBuffers() {return createVolumeBuffers();}
  protected boolean createVolumeBuffers()
  {
    // Forces both flags so createVolBuffers rebuilds both buffers.
    setVolsDirtyOCL();
    return createVolBuffers();
  }

  /** Flags the given containers; when bDirty, the OCL matrices are flagged dirty too.
   */
  @Override
  public void flagVolsDirty(List<RegionContainer> items, boolean bDirty)
  {
    super.flagVolsDirty(items, bDirty);
    if (bDirty) 
      setMatrixDirtyOCL();
  }
  
  /** Releases the given buffer through the GPU manager. Returns null if there is no GPU manager.*/
  public <T extends Buffer> RvBuffer<T> releaseBuffer(RvBuffer<T> rvb)
  { 
    if (m_hGPUManager==null)
      return null;
    return m_hGPUManager.releaseBuffer(rvb);
  }
  public boolean createVolBuffers()
  {
	  // The matrix buffer is built only if the params succeeded.
	  if (!createVolParams())
		  return false;
	    
    return createMatrixBuffer();
  }
  
  @Override
  public boolean updateList(RegionContainer cont, CONTAINER_OP iOperation)
  {
    // Any list change invalidates both GPU buffers.
    setVolsDirtyOCL();
    return super.updateList(cont, iOperation);
  };
  
	/** Allocate memory for the parameters to be sent to the OCL program.*/
	protected boolean createVolParams()
	{
		if (!m_bVolParamDirty) //No matrix/buffer size changes
			return true;
		
		if (!m_hGPUManager.isReady()) //Program ready?
			return false; //Still starting?
		
		// Params are rebuilt from the whole list each time, so the old buffer is always released.
		releaseBuffer(m_rvbVolParams);
		m_rvbVolParams=RvGPUManager.createVolParams(getContList());
		if (m_rvbVolParams==null)
			return false;
		
		if (!m_hGPUManager.sendBuffer(m_rvbVolParams, false))
		{
			m_rvbVolParams=releaseBuffer(m_rvbVolParams);
			return false;
		}
		
		m_bVolParamDirty=false;
		return true;
	}

  /** Releases the GPU buffers.*/
  @Override
  public void release()
  {
    m_rvbMatrices=releaseBuffer(m_rvbMatrices);
    m_rvbVolParams=releaseBuffer(m_rvbVolParams); 
    super.release();
  }
  
  @Override
  public void clearList()
  {
    setVolsDirtyOCL();
    super.clearList();
  }
  
  public boolean setBusyIfNot(boolean bAbort, boolean bWait, Object uniqueIdentifier)
  {
	  // Rejects null because a null identifier means not busy.
	  if (uniqueIdentifier==null)
	  {
		  Rvlog.logger.error("setBusyIfNot: Unique identifier cannot be NULL.");
		  return false;
	  }
	  
	  boolean bReady=(m_busyIdentifier==null);
	  boolean bLaunch=false;
	  // Busy and waiting: abort if asked, then poll every 500 ms for up to 20 s. Busy without
	  // waiting gives false.
	  if (!bReady && bWait)
	  {
		  Rvlog.logger.info("Demolition in progres...");
		  
		  if (bAbort)
	          abort();
		  
		  //Wait until the abort has been processed...
	      long startTime=System.currentTimeMillis();
		  do
		  {
			  bReady=(m_busyIdentifier==null);
			  if (bReady)
			  {
				  Rvlog.logger.info("Previous demolition task has finished/aborted. Attempting to start the new task that was waiting.");
				  bLaunch=true;
				  break;
			  }

			  // An interrupt is logged and stops the wait without claiming the lock.
			  try {Thread.sleep(500); Rvlog.logger.info("waiting...");} 
			  catch (InterruptedException ex) {Rvlog.logger.error("setBusyIfNot failed: "+Rvlog.toString(ex)); Thread.currentThread().interrupt(); return false;}
		  }while (System.currentTimeMillis()-startTime<=20000);
		  
		  if (!bLaunch)
		  {
			  Rvlog.logger.info("Timed-out while waiting to abort previous demolition task, skipping.");
			  return bLaunch;
		  }
	  }
	  else
		  bLaunch=bReady;
	  
	  synchronized (this)
	  {
		  bLaunch=bLaunch && m_busyIdentifier==null;
		  // Also clears the abort flag, so a task that claims the lock starts un-aborted.
		  if (bLaunch)
		  {
			  freeBusy();
			  m_busyIdentifier=uniqueIdentifier;
		  }
	  }

	  return bLaunch;
  }
  
  /** Aborts any of the running computing tasks.*/
  public void abort()
  {
    // Sets the flag only while a task holds the lock, otherwise clears a leftover flag.
    // abortCompleted resets it with the lock.
    if (isBusy())
      m_bAbort.set(true);
    else
      m_bAbort.set(false);
  }
  
  public boolean isAborting() {return m_bAbort.get();}
  public void abortCompleted()
  {
	m_bAbort.set(false);
    m_busyIdentifier=null;
  }
  
  public boolean isBusy()
  {
    if (m_busyIdentifier!=null) return true;
    return false;
  }
  
  public void freeBusy()
  {
	  abortCompleted();
  }
  
  /** Triggered when the current task is finished.*/
  public void onTaskCompleted() {}
}
