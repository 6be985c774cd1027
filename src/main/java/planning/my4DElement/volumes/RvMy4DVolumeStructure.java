/*
 * Keeps a two-level tree of volume nodes for a planning and relays the planning's change
 * notifications to its own listeners as structure events. The tree has a root node with no volume
 * and one child per volume. It is built from a volume list at construction and rebuilt whenever 4D
 * data is imported. Volume creation and deletion also add or remove a root child before listeners
 * are told. Every relayed event carries the structure itself under "STRUCTURE" and the planning
 * under "PLANNING", plus whatever activity or volume data the incoming event held. Listener
 * dispatch uses a snapshot array taken after any tree update.
 */
package planning.my4DElement.volumes;

import app.appstate.RvAppState;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvMy4DVolumeStructure implements RvMy4DPlanningListener
{
    /////////////////////////////////////////////////////////////////////////////////////   
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    public RvMetadataSet getMetadataSet ()
    {
        return m_metadataSet;
    }
    
    /**
     * Holds only structure listeners, keyed by their interface class; dispatch methods read a
     * snapshot array from it, so listeners added or removed during a dispatch do not affect the
     * loop in progress.
     */
    private final EventListenerList m_listeners = new EventListenerList ();
    /**
     * Replaced, not edited, by each full update, so callers holding an old root keep a detached
     * tree after a data import.
     */
    protected RvMy4DVolumeStructureNode root = null;
    protected RvAppState appState = null;  
    public RvMy4DVolumeStructureNode getRoot ()
    {
        return root;
    }
    public RvAppState appState ()
    {
        return appState;
    }    
    
    protected RvMy4DPlanning m_planning = null;    
    public RvMy4DPlanning getMy4DPlanning ()
    {
        return m_planning;
    }  
    
    /**
     * The planning and app state are stored before the tree is built, so they are already set when
     * nodes are constructed with a reference to this structure.
     */
    public RvMy4DVolumeStructure (
        RvMy4DPlanning planning,
        RvAppState appState,
        ArrayList<RvMy4DVolume> volumes)
    {
        m_planning = planning;
        this.appState = appState;
        this.updateStructureFully (volumes);
    }    
    
    public void addListener (RvMy4DVolumeStructureListener listener)
    {
        // Compares by identity, so registering the same listener object twice is a no-op, while
        // two equal but distinct objects are both kept.
        RvMy4DVolumeStructureListener[] listeners = m_listeners.getListeners (RvMy4DVolumeStructureListener.class);
        for (int i = 0; i < listeners.length; i++)
            if (listeners [i] == listener)
                return;
        m_listeners.add (RvMy4DVolumeStructureListener.class, listener);
    }
    
    public void removeListener (RvMy4DVolumeStructureListener listener)
    {
        m_listeners.remove (RvMy4DVolumeStructureListener.class, listener);
    }
    
    public RvMy4DVolumeStructureListener [] getListeners ()
    {
        return m_listeners.getListeners (RvMy4DVolumeStructureListener.class);
    }
    
    //conversion to a tree table structure
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure ()
    {
        // The root is non-null once the constructor has run, because every full update assigns a
        // fresh root.
        RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure (true);
        return myDataTree;
    }
    
    // The structure: a root without volume, with one child node per volume
    public void updateStructureFully (ArrayList<RvMy4DVolume> volumes)
    {
        // Drops any previous tree. A null list leaves a root with no children, and three volumes
        // give a root with three children in list order. Null or repeated entries each still get
        // their own node.
        root = new RvMy4DVolumeStructureNode (this);
        root.setVolume(null);
        if (volumes != null)
        {
            for (RvMy4DVolume volume : volumes)
            {
                RvMy4DVolumeStructureNode vNode = new RvMy4DVolumeStructureNode (this);
                vNode.setVolume(volume);
                root.addChild(vNode);
            }            
        }
    }
    
    /*********************************
    * From RvMy4DPlanningListener =>
    *********************************/
    @Override
    public void planningImported (RvMy4DPlanningEvent e)
    {
        // The structure is not rebuilt on a planning import. Listeners are only told that the
        // structure changed.
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        // With no registered listener, no event object is built.
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //forward the planning import as a structure modification
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.structureModified (event);
    }
    
    @Override
    public void activityModified (RvMy4DPlanningEvent e)
    {
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //forward the activity modification as a structure modification
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        // The activity payload is copied through unchanged under the same key, so listeners read
        // it as "ACTIVITY".
        event.setEventData ("ACTIVITY", e.getEventData ("ACTIVITY"));
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.structureModified (event);
    }
    
    @Override
    public void activitiesModified (RvMy4DPlanningEvent e)
    {
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //forward the activities modification as a structure modification
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        // The activities payload is passed on under "ACTIVITIES" exactly as received, with no cast
        // or check.
        event.setEventData ("ACTIVITIES", e.getEventData ("ACTIVITIES"));
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.structureModified (event);
    }
    
    @Override
    public void volumeCreated (RvMy4DPlanningEvent e)
    {
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        RvMy4DVolume concernedVolume = (RvMy4DVolume) e.getEventData ("VOLUME");
        // An event without a volume is ignored entirely: the tree is not touched and no listener
        // is notified.
        if (concernedVolume == null)
            return;
        // The tree is updated before the listener check, so the root gains the child even when
        // nobody is listening.
        root.addChild (concernedVolume);
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //send the event of volume created
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        event.setEventData ("VOLUME", e.getEventData ("VOLUME"));
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.volumeCreated (event);
    }
    
    @Override
    public void volumeModified (RvMy4DPlanningEvent e)
    {
        // A modified volume keeps its place in the tree, so only listeners are notified and the
        // nodes stay as they are.
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //send the event of volume modified
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        event.setEventData ("VOLUME", e.getEventData ("VOLUME"));
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.volumeModified (event);
    }
    
    @Override
    public void volumeDeleted (RvMy4DPlanningEvent e)
    {
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        RvMy4DVolume concernedVolume = (RvMy4DVolume) e.getEventData ("VOLUME");
        if (concernedVolume == null)
            return;
        // The child is removed before listeners run, so their handlers already see the tree
        // without the volume.
        root.removeChild (concernedVolume);
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //send the event of volume deleted
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        event.setEventData ("VOLUME", e.getEventData ("VOLUME"));
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.volumeDeleted (event);
    }
    
    @Override
    public void structureModified (RvMy4DPlanningEvent e)
    {
        // Both structure notifications, full and light, carry only the structure and the planning;
        // which listener method is called is the only difference between them.
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        //send the event of structure modified
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.structureModified (event);
    }
    
    @Override
    public void structureModifiedLight (RvMy4DPlanningEvent e)
    {
        // Maps the light variant onto the listeners' light method rather than onto
        // structureModified.
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        //send the event of light structure modification
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.structureModifiedLight (event);
    }
    
    @Override
    public void my4DDataImported (RvMy4DPlanningEvent e)
    {
        RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData ("PLANNING");
        //fully update the structure
        ArrayList<RvMy4DVolume> volumes = (ArrayList<RvMy4DVolume>) e.getEventData ("VOLUMES");
        // The rebuild must come before dispatch so that listeners reading getRoot() get the
        // imported volumes rather than the old tree.
        this.updateStructureFully (volumes);
        if ((this.getListeners ()) == null || (this.getListeners ()).length <= 0)
            return;
        //send the event of structure modified
        RvMy4DVolumeStructureEvent event = new RvMy4DVolumeStructureEvent ();
        event.setEventData ("STRUCTURE", this);
        event.setEventData ("PLANNING", planning);
        RvMy4DVolumeStructureListener[] listeners = this.getListeners ();
        for (RvMy4DVolumeStructureListener listener : listeners)
            listener.structureModified (event);        
    }
    //////////////////////////////
    //Other listener methods, not used here
    @Override
    public void scenarioCreated (RvMy4DPlanningEvent e)
    {
        
    }
    /**
     * Scenario, kinematic, item, animated-object and remote-control events change neither the tree
     * nor the listeners; these bodies exist only to satisfy the planning listener interface.
     */
    @Override
    public void scenarioModified (RvMy4DPlanningEvent e)
    {
        
    }
    @Override
    public void scenarioDeleted (RvMy4DPlanningEvent e)
    {
        
    }
    
    /**
     * Kinematic events are ignored like the scenario events above.
     */
    @Override
    public void kinematicCreated (RvMy4DPlanningEvent e)
    {
        
    }
    @Override
    public void kinematicModified (RvMy4DPlanningEvent e)
    {
        
    }
    @Override
    public void kinematicDeleted (RvMy4DPlanningEvent e)
    {
        
    }
    
    @Override
    public void scenariosModified (RvMy4DPlanningEvent e)
    {
        
    }
    @Override
    public void itemModified (RvMy4DPlanningEvent e)
    {
        
    }
    
    /**
     * Animated-object creation, modification and deletion are ignored.
     */
    @Override
    public void animatedObjectCreated (RvMy4DPlanningEvent e)
    {
    
    }
    
    @Override
    public void animatedObjectModified (RvMy4DPlanningEvent e)
    {
        
    }
    
    @Override
    public void animatedObjectDeleted (RvMy4DPlanningEvent e)
    {
        
    }
    
    /**
     * Remote-control object events are ignored, so nothing in the volume tree depends on them.
     */
    @Override
    public void remoteControlObjectCreated (RvMy4DPlanningEvent e)
    {
        
    }
    
    @Override
    public void remoteControlObjectModified (RvMy4DPlanningEvent e)
    {
        
    }
    
    @Override
    public void remoteControlObjectDeleted (RvMy4DPlanningEvent e)
    {
        
    }
    
}
