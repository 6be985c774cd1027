/*
 * Holds the scenario tree behind the scenarios browser: a root node with no scenario and one child
 * node per scenario, plus a metadata set, the planning and the app state. As a planning listener,
 * it turns planning events into RvMy4DynScenarioStructureEvent objects, each tagged with STRUCTURE
 * and PLANNING, and forwards them to its registered listeners. Scenario creation and deletion
 * change the root's children before notifying, and a data import rebuilds the root entirely.
 * Listeners then call toTreeTableUserObjectStructure to get a fresh tree of user objects for
 * display. Volume, animated object, remote control, kinematic and item events are accepted and
 * ignored.
 */
package planning.my4DElement.scenario;

import app.appstate.RvAppState;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

//-----------------------------------------------------------------------------------------------------------------------
//
//	Description: Structure principale de l'eléments dynamiques
//
//-----------------------------------------------------------------------------------------------------------------------

public class RvMy4DynScenarioStructure implements RvMy4DPlanningListener {

	/**
	 * Created with the structure and never replaced in this class, so holders of the returned set
	 * see later changes to it.
	 */
	private RvMetadataSet	m_metadataSet	= new RvMetadataSet();


	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}


	/**
	 * Holds listeners under the RvMy4DynScenarioStructureListener class key; it is final, so the
	 * same list survives every rebuild of root.
	 */
	private final EventListenerList m_listeners = new EventListenerList();
	/**
	 * Replaced on each updateStructureFully call, so node references taken from it earlier then
	 * point to a detached tree.
	 */
	protected RvMy4DynScenarioStructureNode root = null;

	protected RvAppState appState;


	public RvAppState appState() { return appState; }

	protected RvMy4DPlanning m_planning = null;


	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}


	/**
	 * @param planning
	 * @param appState
	 * @param scenario
	 */

	public RvMy4DynScenarioStructure(RvMy4DPlanning planning, RvAppState appState, ArrayList<My4DynScenario> scenario) {
		m_planning = planning;
		this.appState = appState;

		// Builds root at once, so it is non-null once construction ends; a null list gives a root
		// with no children.
		updateStructureFully(scenario);
	}


	/**
	 * Ajout d'un listener
	 */
	public void addListener(RvMy4DynScenarioStructureListener l) {

		// A listener already present by reference is not added again, so it is notified only once
		// per event.
		RvMy4DynScenarioStructureListener[] listeners = m_listeners.getListeners(RvMy4DynScenarioStructureListener.class);

		for(int i = 0 ; i < listeners.length ; i++) {

			if(listeners[i] == l) {
				return;
			}
		}
		
		m_listeners.add(RvMy4DynScenarioStructureListener.class, l);
	}


	/**
	 * Suppression d'un listener
	 */
	public void removeListener(RvMy4DynScenarioStructureListener l) {

		// Removing a listener that is not registered leaves the list unchanged.
		m_listeners.remove(RvMy4DynScenarioStructureListener.class, l);
	}


	public RvMy4DynScenarioStructureListener[] getListeners() {

		// Returns a new array on each call, so notification loops iterate a snapshot, and
		// listeners added during dispatch are first called on the next event.
		return m_listeners.getListeners(RvMy4DynScenarioStructureListener.class);
	}


	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {

		//Initialisation

		RvTreeTableUserObjectStructure myDataTree = new RvTreeTableUserObjectStructure();
		// The top user object wraps no component; the scenario nodes are added beneath it.
		RvTreeTableUserObject rootUserObj = new RvTreeTableUserObject(null);
		myDataTree.setMe(rootUserObj);

		//Racine

		if(root != null) {
			// Each call builds a new structure, so callers can replace their whole displayed model
			// from it.
			root.addChildrenToTreeTableUserObjectStructure(myDataTree);
		}

		return myDataTree;
	}


	/**
	 * @param scenarios
	 */
	public void updateStructureFully(ArrayList<My4DynScenario> scenarios) {

		// Discards the previous tree; the new root carries a null scenario and gets one child node
		// per list entry, in list order, with duplicates kept.
		root = new RvMy4DynScenarioStructureNode(this);
		root.setScenario(null);

		if(scenarios != null) {
			for(My4DynScenario scenario : scenarios) {
				RvMy4DynScenarioStructureNode vNode = new RvMy4DynScenarioStructureNode(this);
				vNode.setScenario(scenario);
				root.addChild(vNode);

			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------
	//	Interface Planning Listener
	//----------------------------------------------------------------------------------------------------------------------

	@Override
	public void planningImported(RvMy4DPlanningEvent e) {

		// Only re-broadcasts the import as a structure modification; the tree itself is not
		// rebuilt for this event.
		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}


	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		ArrayList<My4DynScenario> scenarios = (ArrayList<My4DynScenario>) e.getEventData("SCENARIOS");

		// The rebuild happens before listeners are notified, so a listener calling
		// toTreeTableUserObjectStructure sees the imported scenarios.
		updateStructureFully(scenarios);

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}


	@Override
	public void activityModified(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			// The ACTIVITY value is passed through unread and untyped, so listeners must read it
			// with the same key.
			event.setEventData("ACTIVITY", e.getEventData("ACTIVITY"));

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}


	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			// The ACTIVITIES value is passed through unread, under the same key.
			event.setEventData("ACTIVITIES", e.getEventData("ACTIVITIES"));

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.structureModified(event);
			}
		}
	}


	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
		// not implemented yet
	}


	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		// not implemented yet

	}


	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
		// not implemented yet
	}


	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		My4DynScenario concernedScenario = (My4DynScenario) e.getEventData("SCENARIO");
		// A missing SCENARIO entry ends the handler with no tree change and no notification.
		if(concernedScenario == null) {
			return;
		}

		// Adds the scenario to the root before listeners run, so their rebuild includes it.
		root.addChild(concernedScenario);

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("SCENARIO", e.getEventData("SCENARIO"));

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.scenarioCreated(event);
			}
		}

	}


	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("SCENARIO", e.getEventData("SCENARIO"));

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.scenarioModified(event);
			}
		}

	}


	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		// The single SCENARIO value is forwarded under the key SCENARIOS, and listeners receive it
		// through scenarioModified rather than a separate method.
		My4DynScenario scenarios = (My4DynScenario) e.getEventData("SCENARIO");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("SCENARIOS", scenarios);

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.scenarioModified(event);
			}
		}

	}


	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");
		My4DynScenario concernedScenario = (My4DynScenario) e.getEventData("SCENARIO");
		if(concernedScenario == null) {
			return;
		}

		// Removal comes before notification, so listeners rebuild without the deleted scenario.
		root.removeChild(concernedScenario);

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);
			event.setEventData("SCENARIO", e.getEventData("SCENARIO"));

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				listener.scenarioDeleted(event);
			}
		}

	}


	@Override
	public void structureModified(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				// Forwarded unchanged; unlike my4DDataImported, root is kept as it is.
				listener.structureModified(event);
			}
		}

	}


	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {

		RvMy4DPlanning planning = (RvMy4DPlanning) e.getEventData("PLANNING");

		if(getListeners() != null && getListeners().length > 0) {

			//Crée l'event

			RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
			event.setEventData("STRUCTURE", this);
			event.setEventData("PLANNING", planning);

			//Notifie les listeners

			for(RvMy4DynScenarioStructureListener listener : getListeners()) {
				// Routed to the light variant, which in the browser only repaints.
				listener.structureModifiedLight(event);
			}
		}

	}

}
