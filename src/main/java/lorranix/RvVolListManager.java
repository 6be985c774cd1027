package lorranix;

import algo.IRvRegion;
import algo.IRvVolume;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemAdapter;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.group.RvGroupStructureAdapter;
import app.group.RvGroupStructureEvent;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import notifications.IRvNotification;

import octree.RvPointCloudOctree;

import pov.RvLocator;

import util.RvDepthLevelRange;
import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public abstract class RvVolListManager {
	
	/**
	 * The object encapsulating app stuff
	 */
	protected RvAppState m_appState;

	/**
	 * <p>
	 * Contain the list as well as methods to manage this list. 
	 * This member must allways be instanciated.<br>
	 * 
	 */
	protected List<RegionContainer> m_contList = new ArrayList<RegionContainer>();
	
	/**
	 * Specific depth level range per project. It stores granularity choice per project
	 */
	protected Map<RvProject, RvDepthLevelRange> m_depthLevelRanges = new HashMap<RvProject, RvDepthLevelRange>();
	
	/**
	 * Structure to classify the vols. To be overriden in classes deriving from RvVolListManager.
	 * Use of the getStructure() method to get the value of this member.
	 */
	protected RvRegionStructure m_structure;
	
	public static final String UNDEFINED = "UNDEFINED";
	
	/**
	 * Access to the list
	 * @return
	 */
	public List<RegionContainer> getFullList() {
		// This is the live list, non-participating containers included. Changes to it bypass
		// events and view updates.
		return m_contList;
	}
	
	/**
	 * Tells the granularity for drawing some vol given a specific project
	 */
	public RvDepthLevelRange getGranularity(final IRvProject forThisProject){
		// The map is keyed by RvProject, so the lookup works through the project's equals(). It
		// gives null until setGranularity has run for that project.
		return m_depthLevelRanges.get(forThisProject);
	}
	
	/**
	 * Gets the structure. If empty, calls the virtual method to create it.
	 */
	protected RvRegionStructure getStructure() {
		// The created structure is not stored in m_structure. Unless createStructure assigns it,
		// every call builds a new one.
		return m_structure == null ? createStructure() : m_structure;
	}
		
	/**
	 * To be overriden to create the structure
	 */
	abstract public RvRegionStructure createStructure();

	/**
	 * To check the status of activation of this object
	 */
    public STATUS getStatus(){ return m_status;	}
	
    protected STATUS m_status = STATUS.UNACTIVATED;	////<general status. The basic value will be UNACTIVATED<br>
	
	/**
	 * The STATUS values
	 */
	public enum STATUS {
		UNACTIVATED,	////the basic value
		IN_PROGRESS,	/// current status will remain this while in activate() and it blocks any calls to activate()
		NOAPPSTATE,		////We tried to activate but the AppState was not available. In this case we tried activation but it failed.
		READY,			////we are activated and are ready to listen to AppState
		FAILED			////failed to findReferenceOrgano
	}
	
    protected RvVolListManager(){
    	// release() can be overridden. An override runs here before the subclass's own field
    	// initializers.
    	release();
    	
		////register interest to the AppState. We keep this object because we can release and relaunch an activation.
		////After the activation with a non null AppState, the STATUS is in READY state.
		////If the activation with AppState is not necessary, we need an activation without AppState. The STATUS is then in NOAPPSTATE state.
    }
	
    protected RvPanelPointOfView m_povToUpdate;

	/**
	 * Activation of the object in order to obtain interactivity. Listeners can be registered
	 * after this is called.
	 * @return false only if interrupted while waiting for an activation already in progress
	 */
	synchronized public boolean activate(){

		////We are already activating
		if(m_status == RvVolListManager.STATUS.IN_PROGRESS) {
			// Sleeping here keeps this object's monitor, so other synchronized callers wait for
			// the full 100 ms. The call then returns true without activating again.
			try {	/// wait 100 milliseconds
				Thread.sleep(100L);
				return true;
			} catch (InterruptedException e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		////Tag the status as IN_PROGRESS. Will block any other activations.
		m_status = RvVolListManager.STATUS.IN_PROGRESS;

		////Release everything. In particular, everything from a previous activation.
		////After this, the status is UNACTIVATED, so other activations are possible.
		release();

		m_appState = RvAppState.getCurrent();
		
		if(m_appState == null) {
			m_status = RvVolListManager.STATUS.NOAPPSTATE;
		} else {	///we have an AppState and we can listen to it
			startListening();
			m_status = RvVolListManager.STATUS.READY;
		}

		return true;
	}
	
	/**
	 * The listeners registered by the last startListening(), taken off by the next one
	 */
	private RvDEItemAdapter m_itemListener;
	private RvGroupStructureAdapter m_groupListener;

	/**
	 * Self register to the DE item events and to the group structure events
	 */
	public void startListening(){
		if(m_appState == null) return;
		
		m_appState.removeDEItemListener(m_itemListener);
		RvProjectManager.getCurrent().removeGroupStructureListener(m_groupListener);
		m_appState.addDEItemListener(m_itemListener = new RvDEItemAdapter() {			
			@Override
			public void onEventItem(RvDEItemEvent event) {

				switch(event.type()) {
				case STRUCTURE_MODIFIED :
						// Containers are matched to the event item by reference, and only the
						// first match is updated. Items with no container here are ignored.
						RegionContainer cont = getFirstContainer(event.item());
						if(cont !=null)
							onUpdateItem(cont, event);
					break;
				case ITEM_DELETED :
					// The remove(IRvRegion) overload fires a DELETE event, and removeContainer
					// fires DELETE again, so listeners get volumesRemoved twice for one deletion.
					remove(event.item());
					break;
				case MATRIX_MODIFIED :
					cont = getFirstContainer(event.item());
					if(cont !=null)
						onUpdateItem(cont, event);
					break;
				case RECALCULATE_SHAPE:
					cont = getFirstContainer(event.item());
					if(cont !=null)
						onUpdateItem(cont, event);
					break;
				default : break;
				}
			}		
		});	///listen to itemDE
		
		// Each call adds new anonymous listeners to the AppState and the project manager, once
		// the pair of the previous call is taken off, so an activate() again listens once.
		// release() and reset() leave them registered.
		RvProjectManager.getCurrent().addGroupStructureListener(m_groupListener = new RvGroupStructureAdapter(){

			@Override
			public void onEventGroup(RvGroupStructureEvent event) {
				try {
				switch(event.type()) {
				case GROUPS_REMOVED :
					// A removed group only matters when this manager holds containers. Errors are
					// logged and never propagated into the group event dispatch.
					if(RvUtil.isNullOrEmpty(m_contList)) return;
					List<RvDEItem> vDEItems = event.getConcernedItems();
					if(vDEItems == null) return;
					try {
						removeAllRegions(vDEItems);
					} catch (Exception e) {
						Rvlog.logger.error("error in DEItemGroupsRemoved");
						Rvlog.logger.error(Rvlog.toString(e));
					}
					break;
				default :
					break;
				}
				} catch (Exception e) {
					Rvlog.logger.error("error in onEventGroup");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
			
		});	///listen to GroupStructure
	}


/* =========================================================================================
 * mechanics
 * =========================================================================================
 */	

	/**
	 * Allow to register listeners for volume operations like modification or adding.
	 */
    final private EventListenerList m_listeners = new EventListenerList();

    /**
     * replicates the behaviour of 
     * {@link javax.swing.event.EventListenerList}
     * @param type
     * @param listener
     */
    public <T extends EventListener> void addListener(Class<T> type, T listener){
    	m_listeners.add(type, listener);
    }
    public <T extends EventListener> void removeListener(Class<T> type, T listener){
    	m_listeners.remove(type, listener);
    }
    public <T extends EventListener> T[] getListeners(Class<T> type){
    	return m_listeners.getListeners(type);
    }

	/**
	 * Actual list of container currently managed for interactivity.
	 * @return a list of volcont that are participating in this volume manager (important!)
	 */
	public List<RegionContainer> getContList() {
		// This returns a filtered copy holding only participating containers, so changing it
		// leaves the manager untouched.
		List<RegionContainer> listParticipating = new ArrayList<RegionContainer>();
		for(RegionContainer cont : m_contList) {
			if(cont.isParticipating()) {
				listParticipating.add(cont);
			}
		}
		return listParticipating;
	}

	/**
	 * Add a container in the list
	 * @param cont
	 * @return
	 */
	public boolean add(final RegionContainer cont){
		// An existing container for the same region instance absorbs the new one's attributes and
		// is reported as MODIFY. A failed copy is only logged and still goes through as MODIFY.
		RegionContainer contExists = getFirstContainer(cont.getRegion());
		if(contExists != null) {
			if(!contExists.copyFrom(cont)) {
				Rvlog.logger.error("Failed to copy container "+cont.getRegion());
			}
			return updateList(contExists, CONTAINER_OP.MODIFY);
		}
		return updateList(cont, CONTAINER_OP.ADD);
	}

	/**
	 * Remove the container relative to this volume from the list of containers
	 * @param vol a region whose container is wanted to be removed (only the first one will be found)
	 * @return successful removal, for example we will return false if the region does not have a container in this vol container, or if this vol manager
	 * has a null list
	 */
	public boolean remove(final IRvRegion vol){
		RegionContainer cont = getFirstContainer(vol);
		if(cont == null) return false;

		fireEventVolumeOp(cont, CONTAINER_OP.DELETE);

		return updateList(cont, CONTAINER_OP.DELETE);
	}

	/**
	 * Remove the container from the list of containers
	 * @param 	cont the container to be removed from the list
	 * @return 	the object has found the corresponding container in the list (remember: only the first will be found)
	 * and the object has a proper list of containers
	 */
	public boolean remove(RegionContainer cont){
		if(cont == null) return false;

		return updateList(cont, CONTAINER_OP.DELETE);
	}
	
	/**
	 * 
	 * @param vRegions
	 * @return false if some of the volumes did not have a container for this lorranix
	 */
	public boolean removeAllRegions(final List<? extends IRvRegion> vRegions){	
		boolean bRes = true;
		List<RegionContainer> listCont = new ArrayList<RegionContainer>(); 
		for(IRvRegion region : vRegions){
			RegionContainer cont = getFirstContainer(region);
			if(cont != null) {
				listCont.add(cont);
				// Each deletion fires its own DELETE event and view update. The batched event
				// below fires again for the same containers, so listeners hear about each one
				// twice.
				updateList(cont, CONTAINER_OP.DELETE);				
			}else
				bRes = false;
		}
		fireEventVolumesOp(listCont, CONTAINER_OP.DELETE);
		return bRes;
	}

	/**
	 * Notify the listeners of the deletion of the given list of containers. It may be the same list as the
	 * list managed by this object. It is anyway possible to fill the
	 * list given as argument with containers not managed by this object as well. 
	 * @param vConts container to be removed (all of them). 
	 * @return always true
	 */
	public boolean removeAll(List<RegionContainer> vConts){
		// Only DELETE events are fired. m_contList and the containers' database flags are left
		// unchanged.
		fireEventVolumesOp(vConts, CONTAINER_OP.DELETE);		
		return true;
	}

	/**
	 * Remove all the containers.
	 */
	public void removeAll(){
		// Listeners receive the live list itself, not a copy.
		removeAll(m_contList);		
	}
	
	/**
	 * Select or deselect the given container (remember: a container might have several instances in the list)
	 * @param cont container to be deselected/selected in the list
	 * @param bFromDE true if the toggling is from the selection in the browser, false if from the screen
	 * @return false if this organizer has a null list. Does not take into account the addition or removal operation.
	 */
	public boolean toggleInList(final RegionContainer cont, boolean bFromDE){ 
		RegionContainer contInList = getFirstContainer(cont.getRegion());
		if(contInList == null) contInList = cont;
		// For a container already in the list, WEAK_ADD is rejected by removeContainer and returns
		// false. For a new one it is appended silently. TOGGLE adds a new container and removes a
		// participating one.
		return updateList(contInList, bFromDE ? CONTAINER_OP.WEAK_ADD : CONTAINER_OP.TOGGLE);
	}

	/**
	 * Adds the given DE item to this manager. To be implemented in classes extending this one.
	 */
	abstract public boolean addFromDE(RvDEItem deitem);

	/**
	 * The list of unique vols in this list
	 * @return
	 */
	public List<RvDEItem> itemListUnique() { return itemListUnique(getContList()); }
	
	public static List<RvDEItem> itemListUnique(final List<RegionContainer> contList) {

		List<RvDEItem> volList = new ArrayList<RvDEItem>(contList.size());

		for(int i=0; i<contList.size(); i++){
			RvDEItem vol = contList.get(i).getItem();
			// Duplicates are removed with equals() in quadratic time, keeping the order of first
			// appearance.
			if(volList.indexOf(vol)==-1) volList.add(vol);
		}

		return volList; 
	}

	/**
	 * Get the iterator from this container
	 * @param list
	 * @return
	 */
	public static Iterator<RegionContainer> iterator(final List<RegionContainer> list){		
		// remove() is not overridden, so it throws the default UnsupportedOperationException.
		return new Iterator<RegionContainer>() {
			Iterator<RegionContainer> m_listIt = list.listIterator();
			@Override
			public boolean hasNext() { return m_listIt.hasNext(); }
			@Override
			public RegionContainer next() { return m_listIt.next(); }
		};
	}

	/**
	 * Get the iterator from this container
	 * @param list
	 * @return
	 */
	public static ListIterator<IRvRegion> listIterator(final List<RegionContainer> list){		
		return new ListIterator<IRvRegion>() {
			ListIterator<RegionContainer> m_listIt = list.listIterator();
			@Override
			public boolean hasNext() { return m_listIt.hasNext(); }
			@Override
			public IRvRegion next() { return m_listIt.next().getRegion(); }
			@Override
			public boolean hasPrevious() { return m_listIt.hasPrevious(); }
			@Override
			public IRvRegion previous() { return m_listIt.previous().getRegion(); }
			@Override
			public int nextIndex() { return m_listIt.nextIndex(); }
			@Override
			public int previousIndex() { return m_listIt.previousIndex(); }
			// Removal goes straight to the underlying container list, with no events and no view
			// update.
			@Override
			public void remove() { m_listIt.remove(); }

			@Override
			public void set(IRvRegion e) {
				throw new UnsupportedOperationException("RvVolListManager listIterator.set");
			}
			@Override
			public void add(IRvRegion e) {
				throw new UnsupportedOperationException("RvVolListManager listIterator.add");
			}
		};
	}

	/**
	 * Flag this dirty or not dirty according to parameter
	 * @param bDirty
	 */
	public void flagAllVolsDirty(final boolean bDirty){
		flagVolsDirty(getContList(), bDirty);
	}

	/**
	 * Flag these container dirty or not dirty according to parameter
	 * @param items the containers to be handled
	 * @param bDirty the requested operation
	 */
	public void flagVolsDirty(final List<RegionContainer> items, final boolean bDirty){
		for(RegionContainer item : items) item.setDirty(bDirty);
	}
	
	
	/**
	 * The behaviour upon the reception of a change of a RvDEItem.
	 * @param aDEItemEvent the event to analyze
	 */
	abstract protected void onUpdateItem(RegionContainer cont, RvDEItemEvent aDEItemEvent);	
	
	/**
	 * Basic warning/error notification
	 * @param strMess the message to be notified
	 */
	protected void failMessage(final String strMess){
		
		// Without an AppState the message is only logged.
		if(m_appState == null) {
			Rvlog.logger.error("FAIL: "+strMess);	
			return;
		}		
		IRvNotification newNotification = m_appState.getNotificationManager().createAndAddNotification(strMess);
		m_appState.getNotificationManager().makeNotificationHover(newNotification);		
	}
	
	/**
	 * Release the activation: the status goes back to UNACTIVATED
	 */
	public void release(){
		m_status = STATUS.UNACTIVATED;
	}
	
	/**
	 * Clear entirely the list
	 */
	public void clearList(){
		m_contList.clear();	
	}
	
	/**
	 * Release the activation, forget the AppState and clear the list as well.
	 */
	public void reset(){
		// Granularity ranges and registered listeners survive a reset.
		release();		
		m_appState = null;
		clearList();		
	}
	
	/**
	 * Change the granularity for the given project. If the octree does not exists anymore, a default
	 * depth level range is used.
	 * @param fGranularityMin the minimal granularity corresponds to the maximal depth
	 * @param fGranularityMax the maximal granularity corresponds to the minimal depth
	 * @param bUpdate better update with true after all the other changes
	 */
	public void setGranularity(final RvProject projOctree, final Float fGranularityMin, final Float fGranularityMax, final boolean bUpdate){
		// A null project is allowed and becomes a null map key.
		final RvPointCloudOctree octree = projOctree != null ? projOctree.getMainCampaignOctree() : null;
		RvDepthLevelRange depthLevelRange = m_depthLevelRanges.get(projOctree);
		if(octree == null){
			Rvlog.logger.debug("No octree present to compute granularity.");
			// Without an octree, a default range replaces any range stored for the project, and
			// the requested bounds are dropped.
			depthLevelRange = new RvDepthLevelRange();
		}
		else if(depthLevelRange == null){
			// A new range is derived from the root node granularity. An existing range is updated
			// in place instead.
			float fRootGranularity = (float)octree.getRoot().getNodeGranularity();
			depthLevelRange = new RvDepthLevelRange(new DoubleRange(fGranularityMin, fGranularityMax), fRootGranularity);	
		}
		else{
			depthLevelRange.setRange(fGranularityMin, fGranularityMax);
		}
		m_depthLevelRanges.put(projOctree, depthLevelRange);
        
		Rvlog.logger.debug(String.format("Granularity of %.3em-%.3em uses depth levels: %d-%d.",
							depthLevelRange.getFRange().min(), depthLevelRange.getFRange().max(), 
							depthLevelRange.getIRange().min(), depthLevelRange.getIRange().max()));
		
		if(bUpdate){
			flagAllVolsDirty(true);		
			updateAllItemsNow();
		}
	}
	
	/**
	 * Change the granularity globally. If updating with all the octree, the actual depth levels of the octrees can be computed.
	 * @param fGranularityMin the minimal granularity corresponds to the maximal depth
	 * @param fGranularityMax the maximal granularity corresponds to the minimal depth
	 * @param bUpdate better update with true after all the other changes
	 */
	public void setGranularity(final Float fGranularityMin, final Float fGranularityMax, final boolean bUpdate){
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		final List<RvProject> projects = projectManager.getProjects(RvProject.class);

		if(!RvUtil.isNullOrEmpty(projects)){
			for(RvProject proj : projects){
				// Dirty-flagging and redrawing are left to the single pass below, not repeated for
				// every project.
				setGranularity(proj, fGranularityMin, fGranularityMax, false);	///the update is done once below
			}
		}

		if(bUpdate){
			flagAllVolsDirty(true);		
			updateAllItemsNow();
		}
	}	

	/**
	 * Is this a registered container?
	 * @param cont
	 * @return
	 */
	public boolean isInList(final RegionContainer cont){
		// This checks only participating containers and uses equals(). isInList(IRvRegion)
		// searches every container by region reference.
		if(getContList().indexOf(cont) != -1) return true;
		return false;
	}
	
	/**
	 * Is there a container in the list for the given region?
	 * @param item
	 * @return 
	 * - true when there is a contained region, even if the channel is set to "none"
	 */
	public boolean isInList(final IRvRegion item){
		RegionContainer cont = getFirstContainer(item);
		if(cont != null) return true;
		return false;
	}

	/**
	 * Is there a container in the list for the given region and participating?
	 * @param item
	 * @return 
	 * - if no container in the list: false, 
	 * - if a container not participating: false, 
	 * - if a participating container: true
	 */
	public boolean isParticipating(final IRvRegion item){
		RegionContainer cont = getFirstContainer(item);
		if(cont !=null && cont.isParticipating()) return true;
		return false;
	}
	
	/**
	 * Get the first container participating with the given volume
	 * @param vol
	 * @return
	 */
	public RegionContainer getFirstContainer(final IRvRegion vol){

		if(vol == null) return null;

		for(RegionContainer c : m_contList){
			// The match is by reference, not equals(). Null entries are skipped, and a
			// non-participating container can be returned.
			if(vol == (c != null ? c.getRegion() : null)) return c;
		}
		return null;
	}
	
	/**
	 * Updates the volume draw, i.e. it rebuild the Octree if necessary and/or the scene.
	 * it rebuild the actual octree used for intersections
	 * @return successful update
	 */
	public boolean updateAllItemsNow(){
		return updateItemsNow(getContList());
	}
	
	/**
	 * Updates the volume draw, i.e. it rebuild the Octree if necessary and/or the scene.
	 * it rebuild the actual octree used for intersections
	 * @param itemList is the list of containers to be updated (dirty or not)
	 * @return successful update
	 */
	abstract public boolean updateItemsNow(List<RegionContainer> itemList);

	/**
	 * Add or remove one container with the corresponding operation and update the canvasses / panels
	 * @param cont the container in case a container already exists there we take the attributes into account
	 * @param iOperation the operation to be done
	 * @return success, that is the container modified or the operation on it needed a modification
	 */
	protected boolean updateList(RegionContainer cont, CONTAINER_OP iOperation){
		if(cont == null || m_contList == null) return false;

		boolean bRes;

		// Finding the index uses equals(), while getFirstContainer matches regions by reference.
		int index = m_contList.indexOf(cont);

		// This snapshot is taken before the change. On removal the views are refreshed with a list
		// that still holds the removed container.
		List<RegionContainer> listToUpdate = new ArrayList<RegionContainer>(m_contList);
		if(index == -1) {
			// This returns early, so the itemUpdated call at the end is skipped. addContainer
			// updates the views itself, except for WEAK_ADD.
			return addContainer(cont, iOperation, listToUpdate);
		} else { ///the volume has a container here already
			if(!cont.isParticipating() && iOperation == CONTAINER_OP.TOGGLE) {	///a non participating container is only modified when toggled
				iOperation = CONTAINER_OP.MODIFY;
			}
			// WEAK_ADD, TOGGLE, REMOVE, DELETE and NONE all go to removeContainer on an existing
			// container. It rejects WEAK_ADD and NONE and returns false, but the views below are
			// still refreshed.
			if(iOperation != CONTAINER_OP.MODIFY && iOperation != CONTAINER_OP.ADD) {	
				bRes = removeContainer(cont, iOperation, index, listToUpdate);
			} else {
				fireEventVolumeOp(cont, iOperation);
				bRes = true;
			}
		}
		// After a removal this is the second refresh, because removeContainer has already called
		// itemUpdated.
		itemUpdated(cont, listToUpdate);
		
		return bRes;
	}
	
	/**
	 * Add in a fool proof way a container in the list
	 * @param cont the container to add
	 * @param iOperation the operation to be done (this method requires ADD or TOGGLE or WEAK_ADD, the other operations
	 * 										  should have been done, this method will reject the operation request)
	 * @param listToUpdate 
	 * @return success if the container has been added successfully
	 */
	private boolean addContainer(RegionContainer cont, CONTAINER_OP iOperation, List<RegionContainer> listToUpdate) {
		if(iOperation != CONTAINER_OP.WEAK_ADD && iOperation != CONTAINER_OP.TOGGLE && iOperation != CONTAINER_OP.ADD) return false;
		
		// WEAK_ADD appends the container silently. It is not flagged in database, no ADD event is
		// fired, no views are refreshed, and the result is false.
		m_contList.add(cont);

		if(iOperation == CONTAINER_OP.WEAK_ADD) return false;
		
		listToUpdate.add(cont);
		///The container is new to our list
		cont.setInDatabase(true, true);
		
		fireEventVolumeOp(cont, CONTAINER_OP.ADD);
		return itemUpdated(cont, listToUpdate);
	}
	
	public void setContainers(List<RegionContainer> list){
		m_contList.clear();
		if(list != null)
			m_contList.addAll(list);
		
		// Listeners receive the live list as a MODIFY event. No container is flagged in or out of
		// the database.
		fireEventVolumesOp(m_contList, CONTAINER_OP.MODIFY);	///cannot be operative
	}
	
	/**
	 * Remove in a fool proof way a container from the list
	 * @param cont the container to remove
	 * @param iOperation the operation to be done (this method requires REMOVE, DELETE or TOGGLE)
	 * @param index the index of the container in the list
	 * @param listToUpdate 
	 * @return success if the container has been removed successfully
	 */
	private boolean removeContainer(RegionContainer cont, CONTAINER_OP iOperation, int index, List<RegionContainer> listToUpdate) {
		if(iOperation != CONTAINER_OP.REMOVE && iOperation != CONTAINER_OP.DELETE && iOperation != CONTAINER_OP.TOGGLE) return false;
		m_contList.remove(index);
		cont.setInDatabase(false, true);
		if(iOperation == CONTAINER_OP.TOGGLE) {	///from the viewpoint of other managers this is a removal (of the participation)
			iOperation = CONTAINER_OP.REMOVE;
		}
		fireEventVolumeOp(cont, iOperation);
		
		itemUpdated(cont, listToUpdate);
		return true;
	}

	protected void fireEventVolumeOp(RegionContainer region, CONTAINER_OP iOperation){
		fireEventVolumesOp(RvUtil.listOf(region), iOperation); 
	}

	/**
	 * Fire a volume add, remove, modified, etc. event.
	 * @param list the containers added or removed or modified
	 * @param iOperation the operation done. 
	 */
	public void fireEventVolumesOp(final List<? extends RegionContainer> list, CONTAINER_OP iOperation){
		// EventListenerList.getListeners(Class) creates an array of the requested type, so this
		// cast holds. Listeners must be registered under IRvLorraNixListener.class to be found.
		IRvLorraNixListener[] lorraNixListeners = getListeners(IRvLorraNixListener.class);
		if(RvUtil.isNullOrEmpty(lorraNixListeners)) return;
		RvGenericEvent event = new RvGenericEvent();

		RvConfigurationManager dataMgr = event.dataManager();
		// Listeners read the containers back under the key "LIST".
		dataMgr.setConfigurationItem("LIST", list);

		for(IRvLorraNixListener listener : lorraNixListeners){
			switch(iOperation){
			case MODIFY :
				listener.volumesModified(event);
				break;
			case ADD :
				listener.volumesAdded(event);
				break;
			case REMOVE:
				listener.volumesRemoved(event);
				break;
			case DELETE :
				// REMOVE and DELETE both reach listeners as volumesRemoved. WEAK_ADD, TOGGLE and
				// NONE notify nobody.
				listener.volumesRemoved(event);
				break;
			default: break;	///do not do anything for the other operations
			}
		}
	}
	
	/**
	 * Does the item carry metadata under the meta key of this manager?
	 * @param item the item to check
	 * @return in the database
	 */
	public boolean isInDatabase(final RvDEItem item){
		// Membership means only that metadata exists under this manager's meta key. The container
		// list is not consulted.
		if(item.getMetadata(getMetaKey()) != null) 
			return true;
		return false;
	}
	
	/**
	 * Returns a new list containing the canvasses of all 3D panels
	 */
	public List<RvCanvas3D> getCanvasses() {
		List<RvCanvas3D> canvasses = new LinkedList<RvCanvas3D>();
		if(m_appState == null) return canvasses;
		
		for(RvPanel p : m_appState.panels()){
			if(p instanceof RvPanel3D)
				canvasses.add(p.canvas());
		}
		
		return canvasses;
	}
	
	/**
	 * Update the canvasses for the given containers.
	 * @param items the list of containers concerned
	 * @return success or not of the operation
	 */
	protected boolean updateAllCanvasses(final List<RegionContainer> items){

		Iterable<RvCanvas3D> canvasses = getCanvasses();
		
		return onUpdateCanvasses(canvasses, items); 	
	}
	
	protected boolean onUpdateCanvasses(final Iterable<RvCanvas3D> canvasses, List<RegionContainer> items){
		
		// Both arguments are ignored. Every displayed octree node of the current project manager
		// is rebuilt.
		return RvProjectManager.getCurrent().updateAllOctreeDisplayedNodesBranchGroups();	
	}
	
	/**
	 * Get the panels and update them
	 * @param items
	 * 	@return success
	 */
	public boolean updateAllPanels(List<RegionContainer> items){		
		
		if(m_appState == null) return false;
		List<RvPanel> panels = m_appState.getPanelsForType(RvAppState.FrameType.POV);
		List<RvPanelPointOfView> povs = new ArrayList<RvPanelPointOfView>();
		for(RvPanel panel : panels){
			if(panel instanceof RvPanelPointOfView && panel.isValid())
				povs.add((RvPanelPointOfView)panel);
		}

		return onUpdatePanels(povs,items);
	}
	
	/**
	 * Update the panels, or only the restricted one if set.
	 * @param items the containers to be displayed in the canvas at the end of this method 
	 * @param allPanels
	 * 	@return success
	 */
	protected boolean onUpdatePanels(Iterable<RvPanelPointOfView> allPanels, List<RegionContainer> items){
		boolean bSuccess = true;
		Iterable<RvPanelPointOfView> povs = allPanels;
		// A restricted panel replaces the whole candidate set, even if it is not among the panels
		// passed in.
		if(m_povToUpdate != null) {
			List<RvPanelPointOfView> list = new ArrayList<RvPanelPointOfView>();
			list.add(m_povToUpdate);
			povs = list;
		}
		for(RvPanelPointOfView pov : povs){
			// &= keeps updating the remaining panels after one fails.
			bSuccess &= onUpdatePanel(pov, false); ///do not retrieve the view
		}
		return bSuccess;
	}
	
	protected abstract boolean onUpdatePanel(RvPanelPointOfView pov, boolean bUpdate);
	
	public boolean updateAllViews(List<RegionContainer> conts){
		boolean bSuccess = updateAllCanvasses(conts);
		// The panels are listed first so they are updated even when the canvas update failed.
		bSuccess = updateAllPanels(conts) && bSuccess;
		
		return bSuccess;
	}
	
	public boolean updateAllViews(){
		return updateAllViews(getContList());
	}
	
	public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate) {
		return updateAllViews(listToUpdate);
	}

	public boolean touchesAnyVols(RvBoundingBox box, IRvProject projReference, List<RegionContainer> conts) {
		// A null list touches nothing.
		if (conts != null && conts.stream().anyMatch(v -> v.intersectsPossibly(box, projReference))) 
				return true;
		return false;
	}
	
	public String getBrowserType(){
		return "UNDEFINED";
	}
	public String getBrowserName(){
		return "UNDEFINED";
	}
	public String getBrowserTip(){
		return "UNDEFINED";
	}
	
	/**
	 * Get the DEI params encapsulated in the DEI Item
	 * @param item
	 * @return
	 */
	public static RvConfigurationManager getDEParams(RvDEItem item, String key){
		// A missing entry is parsed as an empty parameter string. A non-String value throws
		// ClassCastException.
		String metaData = (String)item.getMetadata(key);
		if(metaData == null) metaData = "";
		return RvDEItemHelper.parseItemParameters(metaData);
	}
	public abstract String getMetaKey();
	
	/**
	 * How much should the region extends to its surroundings in order to be added to a locator?
	 * @return
	 */
	public float getTouchRadius() { return 250; }
	/**
	 * Returns the locators that have the volume owned by this lorranix manager in 
	 * their extended radius determined with getTouchRadius().
	 * @return
	 */
	public Set<RvLocator> getLocatorsTouching(List<RegionContainer> conts) { return getLocatorsTouching(conts, getTouchRadius()); }
	public Set<RvLocator> getLocatorsTouching(List<RegionContainer> conts, float fRadius) {
		Set<RvLocator> allTheLocators = RvProjectManager.getCurrent().getAllLocatorsFlatList(false);		
		Set<RvLocator> vLocsTouching = new HashSet<RvLocator>();
		
		// A null list means all participating containers.
		if(conts == null) conts = getContList();
		for(RegionContainer cont: conts) {
			Set<RvLocator> vLocsTouchingTemp = getLocsTouchingItem(cont.getItem(), allTheLocators, fRadius);
			vLocsTouching.addAll(vLocsTouchingTemp);	///we add to the previously collected locators
			// Locators already collected are dropped from the candidate set, so later containers
			// only test the ones not yet found.
			allTheLocators.removeAll(vLocsTouchingTemp);	///we remove the ones already collected
		}
		return vLocsTouching;
	}
	
	public void restrictTo(RvPanelPointOfView pov) {	m_povToUpdate = pov;	}
	
	public RvPanelPointOfView restricted() {	return m_povToUpdate;	}
	
	public Set<RvLocator> getAffectedLocators() { return getLocatorsTouching(null, getTouchRadius()); }
	
	private Set<RvLocator> getLocsTouchingItem(RvDEItem item, Set<RvLocator> allTheLocators, float fRadius) {
		Set<RvLocator> vLocsTouchingTemp = new HashSet<RvLocator>();
		
		for(RvLocator loc: allTheLocators) {
			if(loc.isTouching(item, fRadius)) {
				vLocsTouchingTemp.add(loc);
			}
		}
		return vLocsTouchingTemp;
	}
	
	public List<IRvRegion> getRegionList() {
		List<IRvRegion> regions = new ArrayList<IRvRegion>(getContList().size());
		for(RegionContainer cont: getContList()) {
			regions.add(cont.getRegion());
		}
		return regions;
	}
	
	public static abstract class VolumeContainer extends RegionContainer {
		/**
		 * The constructor accepts only an IRvVolume as the region.
		 */
		public IRvVolume getVolume() {	return (IRvVolume)getRegion();	}
		
		public VolumeContainer(final IRvVolume volume, final IRvProject associatedWith){
			super(volume, associatedWith);
		}
	}
	
	/**
	 * Only ADD, MODIFY, REMOVE and DELETE reach listeners. WEAK_ADD and TOGGLE steer updateList,
	 * and NONE is rejected by both add and remove.
	 */
	public static enum CONTAINER_OP 	{WEAK_ADD, TOGGLE, MODIFY, ADD, NONE, REMOVE, DELETE};

}
