package planning.my4DElement.remoteControlObject;

import app.appstate.RvAppState;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.my4DElement.scenario.My4DynScenarioElement;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

/**
 * Structure hierarchique de donnees, permet de fournir une structure globale d'arbre de maniere a creer des structures
 * de treeTable.
 * C'est une structure a 1 seul niveau constituee par l'abs tree des scenarios a remotes controles.
 */


public class RvMy4DRemoteControlObjectStructure implements RvMy4DPlanningListener {

	/**
	 * Metadata support
	 */
	//metadata
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	/**
	 * Metadata attached to the structure itself, not to its nodes.
	 */
	public RvMetadataSet getMetadataSet() { return m_metadataSet; }	

	//  la liste des listeners de la structure
	private final EventListenerList  m_listeners                 = new EventListenerList();
	/**
	 * Racine de l'arbre.
	 */
	protected RvMy4DRemoteControlObjectStructureNode root  = null;
	protected             RvAppState                 appState                       = null;
	public                RvAppState                 appState()                     { return appState; }

	protected RvMy4DPlanning							m_planning						 = null;
	/**
	 * Repond une reference sur le planning de la structure.
	 * @return RvMy4DPlanning	Le planning dont la structure est construite
	 */
	public RvMy4DPlanning getMy4DPlanning() { return m_planning; }

	/**
	 * Construit la structure a partir des remote control objects donnes.
	 *
	 */
	public RvMy4DRemoteControlObjectStructure (RvMy4DPlanning planning, RvAppState appState, ArrayList<My4DynScenarioElement> remotecontrolObjects) 
	{
		// Planning and app state are set before the first build, which hands this structure to
		// every node.
		m_planning        	 		= planning;
		this.appState            	 = appState;
		updateStructureFully(remotecontrolObjects);
	}

	/**
	 * Ajoute un Listener sur RvMy4DRemoteControlObjectStructure.
	 *
	 * @param listener Listener a ajouter
	 */
	public void addListener (final RvMy4DRemoteControlObjectStructureListener listener) {

		// The same listener instance is registered only once, so it gets one call per event.
		RvMy4DRemoteControlObjectStructureListener listeners[] = this.m_listeners.getListeners(RvMy4DRemoteControlObjectStructureListener.class);
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) return;
		}
		this.m_listeners.add (RvMy4DRemoteControlObjectStructureListener.class, listener);
	}

	/**
	 * Supprime un Listener de RvMy4DRemoteControlObjectStructure.
	 *
	 * @param listener Listener a supprimer
	 */
	public void removeListener (final RvMy4DRemoteControlObjectStructureListener listener) {

		// Removing a listener that was never added does nothing.
		this.m_listeners.remove (RvMy4DRemoteControlObjectStructureListener.class, listener);
	}

	/**
	 * Retourne la liste des Listeners de RvMy4DRemoteControlObjectStructure.
	 *
	 * @return Liste des Listeners
	 */
	public RvMy4DRemoteControlObjectStructureListener[] getListeners() {

		// Builds a new array on each call. The array is empty when no listener is registered.
		return this.m_listeners.getListeners (RvMy4DRemoteControlObjectStructureListener.class);
	}

	/**
	 * Methode de creation d'une structure de donnees de type treeTable.
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {


		// La methode du vtree qui doit actualiser la structure de donnees de la treeTable
		RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);

		return myDataTree;
	}

	/**
	 * structure de scenarios a remote control object
	 * @param remotecontrolObjects
	 */
	public void updateStructureFully(ArrayList<My4DynScenarioElement> remotecontrolObjects) {


		// The old tree is dropped. The root holds no remote control object itself.
		root               = new RvMy4DRemoteControlObjectStructureNode (this);
		root.setRemoteControlObject(null);
		// A null list leaves the structure as an empty root.
		if (remotecontrolObjects == null) return;		
		// One child per element, in list order, with no duplicate check.
		for (My4DynScenarioElement remotecontrolObject : remotecontrolObjects) {

			RvMy4DRemoteControlObjectStructureNode vNode = new RvMy4DRemoteControlObjectStructureNode (this);
			vNode.setRemoteControlObject(remotecontrolObject);
			root.addChild        (vNode);
		}
		

	}



	/************************************************************************************************
	 * Implementation de RvMy4DPlanningListener
	 ***********************************************************************************************/
	/**
	 * Reconstruit la structure associe au planning. En general, se produit en notification d'importation de planning.
	 *
	 * @param event Objet passe en parametre par le planning.
	 */
	public void planningImported (final RvMy4DPlanningEvent event) {
		
		RvMy4DPlanning planning   	 						 = (RvMy4DPlanning) event.getEventData("PLANNING");
		ArrayList<My4DynScenarioElement> remotecontrolObjects = (ArrayList<My4DynScenarioElement>) event.getEventData("REMOTE_CONTROL_OBJECTS");
		// Without an object list, nothing is rebuilt and no listener is told.
		if (remotecontrolObjects == null) {            
			return;
		}
		
		// met a jour la structure
		updateStructureFully(remotecontrolObjects);

		// notifie les listeners
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent e = new RvMy4DRemoteControlObjectStructureEvent ();
			e.setEventData ("STRUCTURE", this);
			e.setEventData ("PLANNING",  planning);
			// Listeners receive a full structure change and rebuild from the new root.
			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.structureModified (e);
		}
	}
	/**
	 * Activity changes do not affect this structure.
	 */
	public void activityModified         (final RvMy4DPlanningEvent event) {		
	}

	public void activitiesModified (final RvMy4DPlanningEvent event) {		
	}

	/**
	 * Informe les listeners de la modification de la structure.
	 * @param event
	 */
	public void structureModified     (final RvMy4DPlanningEvent event) {

		// Nothing is rebuilt here. Listeners rebuild from the current root.
		RvMy4DPlanning planning  = (RvMy4DPlanning) event.getEventData("PLANNING");
		// notifie les listeners
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent e = new RvMy4DRemoteControlObjectStructureEvent ();
			e.setEventData ("STRUCTURE", this);
			e.setEventData ("PLANNING",  planning);

			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.structureModified (e);
		}
	}
	/**
	 * Informe les listeners d'une modification legere de la structure.
	 * @param event
	 */
	public void structureModifiedLight(final RvMy4DPlanningEvent event) {

		RvMy4DPlanning planning  = (RvMy4DPlanning) event.getEventData("PLANNING");
		// notifie les listeners
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent e = new RvMy4DRemoteControlObjectStructureEvent ();
			e.setEventData ("STRUCTURE", this);
			e.setEventData ("PLANNING",  planning);

			// Relayed as a light change, so listeners only repaint.
			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.structureModifiedLight (e);
		}
	}

	/**
	 * Same rebuild-then-notify flow as planningImported.
	 */
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		RvMy4DPlanning planning   	 = (RvMy4DPlanning) e.getEventData("PLANNING");

		ArrayList<My4DynScenarioElement> remotecontrolObjects = (ArrayList<My4DynScenarioElement>) e.getEventData("REMOTE_CONTROL_OBJECTS");
		if (remotecontrolObjects == null) {            
			return;
		}

		// met a jour la structure
		updateStructureFully(remotecontrolObjects);

		// notifie les listeners
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent event = new RvMy4DRemoteControlObjectStructureEvent ();
			event.setEventData ("STRUCTURE", this);
			event.setEventData ("PLANNING",  planning);
			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.structureModified (event);
		}	
	}

	// RvMy4DPlanningListener non implemente
	public void scenarioCreated 			  (final RvMy4DPlanningEvent event) {}
	public void scenarioModified 			  (final RvMy4DPlanningEvent event) {}
	public void scenarioDeleted					    (final RvMy4DPlanningEvent event) {}
	public void volumeCreated 			  (final RvMy4DPlanningEvent event) {}
	public void volumeModified 				  (final RvMy4DPlanningEvent event) {}
	public void volumeDeleted 				  	(final RvMy4DPlanningEvent event) {}
	public void kinematicCreated 			  (final RvMy4DPlanningEvent event) {}
	public void kinematicModified 			  (final RvMy4DPlanningEvent event) {}
	public void kinematicDeleted 			  	(final RvMy4DPlanningEvent event) {}
	public void scenariosModified (final RvMy4DPlanningEvent event) {}
	public void itemModified(final RvMy4DPlanningEvent event) {}
	public void animatedObjectCreated       (final RvMy4DPlanningEvent event) {}
	public void animatedObjectModified 	 	(final RvMy4DPlanningEvent event) {}
	public void animatedObjectDeleted 		(final RvMy4DPlanningEvent event) {}
	
	public void remoteControlObjectCreated       (final RvMy4DPlanningEvent event) {

		
		RvMy4DPlanning planning = (RvMy4DPlanning) event.getEventData("PLANNING");
		My4DynScenarioElement concernedRemoteControlObject = (My4DynScenarioElement) event.getEventData("REMOTE_CONTROL_OBJECT");
		// Events without an object are ignored: the tree is unchanged and no listener is told.
		if (concernedRemoteControlObject == null) return;

		// ajoute l'element au noeud
		root.addChild        (concernedRemoteControlObject);

		// informe les listeners de la creation
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent e = new RvMy4DRemoteControlObjectStructureEvent ();
			e.setEventData ("STRUCTURE", this);
			e.setEventData ("PLANNING",  planning);
			// The element is forwarded exactly as the planning event gave it.
			e.setEventData ("REMOTE_CONTROL_OBJECT",  event.getEventData("REMOTE_CONTROL_OBJECT"));			
			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.remoteControlObjectCreated (e);
		}
	}
	/**
	 * The tree is not changed here. Listeners rebuild from the current root.
	 */
	public void remoteControlObjectModified(final RvMy4DPlanningEvent event) {		
		RvMy4DPlanning planning = (RvMy4DPlanning) event.getEventData("PLANNING");


		// informe les listeners de la modification
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent e = new RvMy4DRemoteControlObjectStructureEvent ();
			e.setEventData ("STRUCTURE", this);
			e.setEventData ("PLANNING",  planning);
			e.setEventData ("REMOTE_CONTROL_OBJECT",  event.getEventData("REMOTE_CONTROL_OBJECT"));			
			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.remoteControlObjectModified (e);
		}
	}
	public void remoteControlObjectDeleted (final RvMy4DPlanningEvent event) {		
		
		RvMy4DPlanning planning = (RvMy4DPlanning) event.getEventData("PLANNING");
		My4DynScenarioElement concernedRemoteControlObject = (My4DynScenarioElement) event.getEventData("REMOTE_CONTROL_OBJECT");
		// Events without an object are ignored: the tree is unchanged and no listener is told.
		if (concernedRemoteControlObject == null) return;

		// supprime l'element au noeud
		root.removeChild(concernedRemoteControlObject);
		
		// notifie les listeners
		if (getListeners() != null && getListeners().length > 0) {
			RvMy4DRemoteControlObjectStructureEvent e = new RvMy4DRemoteControlObjectStructureEvent ();
			e.setEventData ("STRUCTURE", this);
			e.setEventData ("PLANNING",  planning);
			e.setEventData ("REMOTE_CONTROL_OBJECT",  event.getEventData("REMOTE_CONTROL_OBJECT"));			
			for (RvMy4DRemoteControlObjectStructureListener listener : getListeners ()) listener.remoteControlObjectDeleted (e);
		}
	}
}
