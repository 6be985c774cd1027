/*
 * Keeps a one-level tree of the planning's animated objects, made of a root with a null object and
 * one child node per object, and relays planning events to its own
 * RvMy4DAnimatedObjectStructureListener set. Import events rebuild the whole tree from the
 * ANIMATED_OBJECTS list, creation and deletion add or remove one child, and modification events
 * leave the tree as it is. In each case the tree is updated before listeners are called, so a
 * listener reading toTreeTableUserObjectStructure sees the new state. Each forwarded event carries
 * this structure as STRUCTURE and the planning as PLANNING, plus ANIMATED_OBJECT for per-object
 * events.
 */
package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.appstate.RvAppState;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvMy4DAnimatedObjectStructure implements
RvMy4DPlanningListener {


	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}


	private final EventListenerList m_listeners = new EventListenerList();

	/**
	 * Replaced rather than cleared by each full update; it is never null after construction.
	 */
	protected RvMy4DAnimatedObjectStructureNode root = null;
	protected RvAppState appState;

	public RvAppState appState() {
		return appState;
	}

	protected RvMy4DPlanning m_planning = null;
	public RvMy4DPlanning getMy4DPlanning() {
		return this.m_planning;
	}
	
	public RvMy4DAnimatedObjectStructure(RvMy4DPlanning planning, RvAppState appState, ArrayList<IRvElement4D> animatedObjects) {
		this.m_planning = planning;
		this.appState = appState;

		// Builds the initial tree before any listener can be registered; a null list yields a root
		// without children.
		updateStructureFully(animatedObjects);

	}

	public void addListener(RvMy4DAnimatedObjectStructureListener listener) {
		// EventListenerList accepts the same listener twice, so a reference check keeps each
		// listener registered once and notified once per event.
		RvMy4DAnimatedObjectStructureListener[] listeners = m_listeners.getListeners(RvMy4DAnimatedObjectStructureListener.class);
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) {
				return;
			}
		}
		m_listeners.add(RvMy4DAnimatedObjectStructureListener.class, listener);
	}

	public void removeListener(RvMy4DAnimatedObjectStructureListener listener) {
		m_listeners.remove(RvMy4DAnimatedObjectStructureListener.class, listener);
	}

	public RvMy4DAnimatedObjectStructureListener[] getListeners() {
		return m_listeners.getListeners(RvMy4DAnimatedObjectStructureListener.class);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure	() {
		// Converts the current root; the browser calls this when notified, so it sees whatever the
		// last update left.
		RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);
		return myDataTree;
	}
	
	public void updateStructureFully(ArrayList<IRvElement4D> animatedObjects) {
		// A new root is created on each call, so nodes from the previous tree are dropped rather
		// than reused, and the list order becomes the child order.
		root = new RvMy4DAnimatedObjectStructureNode(this);
		root.setAnimatedObject(null);
		if (animatedObjects != null) {
			for (IRvElement4D animatedObject : animatedObjects) {
				RvMy4DAnimatedObjectStructureNode vNode = new RvMy4DAnimatedObjectStructureNode(this);
				vNode.setAnimatedObject(animatedObject);
				root.addChild(vNode);
			}
		}
	}

	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		ArrayList<IRvElement4D> animatedObjects = (ArrayList<IRvElement4D>) e.getEventData("ANIMATED_OBJECTS");
		// An event without the ANIMATED_OBJECTS list leaves the tree and listeners untouched; an
		// empty list still rebuilds to a childless root and notifies.
		if (animatedObjects == null) {
			return;
		}
		updateStructureFully(animatedObjects);

		// An import is reported to listeners as a structure modification, which makes the browser
		// rebuild its rows.
		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.structureModified(event);
			}
		}		
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// The planning's structure change is forwarded without touching this tree.
		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.structureModified(event);
			}
		}		
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// Forwarded as the light variant, which the browser answers with a repaint only.
		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.structureModifiedLight(event);
			}
		}		
	}
	
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		ArrayList<IRvElement4D> animatedObjects = (ArrayList<IRvElement4D>) e.getEventData("ANIMATED_OBJECTS");
		if (animatedObjects == null) {
			return;
		}
		// Same handling as planningImported: the tree is rebuilt from the event's list, then a
		// structure-modified notification follows.
		updateStructureFully(animatedObjects);

		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.structureModified(event);
			}
		}		
	}
	
	/**
	 * These planning events, like the remote-control ones below, neither change the tree nor reach
	 * the listeners.
	 */
	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
	}
	
	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
	}
	
	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		IRvElement4D concernedAnimatedObject = (IRvElement4D) e.getEventData("ANIMATED_OBJECT");
		if (concernedAnimatedObject == null) {
			return;
		}
		// The object goes under the root before notification, so a listener rebuilding from this
		// structure already finds it.
		root.addChild(concernedAnimatedObject);

		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("ANIMATED_OBJECT", e.getEventData("ANIMATED_OBJECT"));
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.animatedObjectCreated(event);
			}
		}

	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		// A modification changes no node; only the event is forwarded, with the same
		// ANIMATED_OBJECT value.
		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("ANIMATED_OBJECT", e.getEventData("ANIMATED_OBJECT"));
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.animatedObjectModified(event);
			}
		}		
	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		IRvElement4D concernedAnimatedObject = (IRvElement4D) e.getEventData("ANIMATED_OBJECT");
		if (concernedAnimatedObject == null) {
			return;
		}
		// Removed before notification, for the same reason creation adds first; a null object ends
		// the handler with no event.
		root.removeChild(concernedAnimatedObject);

		if (this.getListeners() != null && this.getListeners().length > 0) {
			RvMy4DAnimatedObjectStructureEvent event = new RvMy4DAnimatedObjectStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("ANIMATED_OBJECT", e.getEventData("ANIMATED_OBJECT"));
			for (RvMy4DAnimatedObjectStructureListener listener : this.getListeners()) {
				listener.animatedObjectDeleted(event);
			}
		}
	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
		
	}
	
}
