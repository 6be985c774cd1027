/*
 * Keeps a two-level tree of a planning's kinematics in step with planning events and relays those
 * events to its own listeners. The constructor builds the tree from the given list; creation and
 * deletion events add or remove one child before listeners are told, an import rebuilds the whole
 * tree and then reports a structure change, and the other kinematic events pass straight through.
 * Every relayed event carries this structure plus the incoming planning and kinematic values.
 */
package planning.my4DElement.kinematics;

import app.appstate.RvAppState;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * Mirrors the kinematics of a planning as a two-level tree (a root with one child per kinematic)
 * and forwards the planning's kinematic events to its own listeners as structure events.
 */
public class RvMy4DKinematicStructure implements RvMy4DPlanningListener {
	private final EventListenerList m_listeners = new EventListenerList();
	protected RvMy4DKinematicStructureNode root = null;
	protected RvAppState appState = null;
	protected RvMy4DPlanning m_planning = null;

	public RvMy4DKinematicStructure(RvMy4DPlanning planning, RvAppState appState, ArrayList<My4DynKinematic> kinematics) {
		m_planning = planning;
		this.appState = appState;
		// Builds the tree at once, so root is set before any event arrives; a null list gives a
		// bare root.
		updateStructureFully(kinematics);
	}

	public RvMy4DKinematicStructureNode getRoot() {
		return root;
	}

	public RvAppState appState() {
		return appState;
	}

	public RvMy4DPlanning getMy4DPlanning() {
		return m_planning;
	}

	public void addListener(RvMy4DKinematicStructureListener listener) {
		// Listeners are compared by reference, so registering the same listener twice leaves one
		// entry and it is notified once.
		for (RvMy4DKinematicStructureListener l : getListeners()) {
			if (l == listener) {
				return;
			}
		}
		m_listeners.add(RvMy4DKinematicStructureListener.class, listener);
	}

	public void removeListener(RvMy4DKinematicStructureListener listener) {
		m_listeners.remove(RvMy4DKinematicStructureListener.class, listener);
	}

	public RvMy4DKinematicStructureListener[] getListeners() {
		return m_listeners.getListeners(RvMy4DKinematicStructureListener.class);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		// Sizes are always calculated; root is never null here, as every rebuild assigns a new
		// one.
		return root.toTreeTableUserObjectStructure(true);
	}

	/** A root without kinematic, with one child node per kinematic. */
	public void updateStructureFully(ArrayList<My4DynKinematic> kinematics) {
		// Replaces the whole tree and drops the old nodes; no listener is notified here, which
		// callers such as my4DDataImported do themselves.
		root = new RvMy4DKinematicStructureNode(this);
		if (kinematics != null) {
			for (My4DynKinematic kinematic : kinematics) {
				root.addChild(kinematic);
			}
		}
	}

	/**
	 * Called once per listener inside each loop, so every listener gets its own event object.
	 */
	private RvMy4DKinematicStructureEvent event(RvMy4DPlanningEvent e) {
		RvMy4DKinematicStructureEvent event = new RvMy4DKinematicStructureEvent();
		event.setEventData("STRUCTURE", this);
		event.setEventData("PLANNING", e.getEventData("PLANNING"));
		event.setEventData("KINEMATIC", e.getEventData("KINEMATIC"));
		return event;
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		// The KINEMATIC value must be a My4DynKinematic or null; any other type throws
		// ClassCastException before the tree changes.
		My4DynKinematic kinematic = (My4DynKinematic) e.getEventData("KINEMATIC");
		// Without a kinematic, the tree does not change and no listener is told.
		if (kinematic == null) {
			return;
		}
		root.addChild(kinematic);
		for (RvMy4DKinematicStructureListener listener : getListeners()) {
			listener.kinematicCreated(event(e));
		}
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
		for (RvMy4DKinematicStructureListener listener : getListeners()) {
			listener.kinematicModified(event(e));
		}
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		My4DynKinematic kinematic = (My4DynKinematic) e.getEventData("KINEMATIC");
		if (kinematic == null) {
			return;
		}
		// Matched by reference anywhere in the tree; an unknown kinematic leaves the tree
		// unchanged, but listeners are still notified.
		root.removeChild(kinematic);
		for (RvMy4DKinematicStructureListener listener : getListeners()) {
			listener.kinematicDeleted(event(e));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		// A missing KINEMATICS value yields a root with no children; listeners then get
		// structureModified, not a creation event per kinematic.
		updateStructureFully((ArrayList<My4DynKinematic>) e.getEventData("KINEMATICS"));
		structureModified(e);
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		for (RvMy4DKinematicStructureListener listener : getListeners()) {
			listener.structureModified(event(e));
		}
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		for (RvMy4DKinematicStructureListener listener : getListeners()) {
			listener.structureModifiedLight(event(e));
		}
	}

	// Other planning events do not concern the kinematics.
	@Override public void planningImported(RvMy4DPlanningEvent e) {}
	@Override public void activityModified(RvMy4DPlanningEvent e) {}
	@Override public void activitiesModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeCreated(RvMy4DPlanningEvent e) {}
	@Override public void volumeModified(RvMy4DPlanningEvent e) {}
	@Override public void volumeDeleted(RvMy4DPlanningEvent e) {}
	@Override public void scenarioCreated(RvMy4DPlanningEvent e) {}
	@Override public void scenarioModified(RvMy4DPlanningEvent e) {}
	@Override public void scenarioDeleted(RvMy4DPlanningEvent e) {}
	@Override public void scenariosModified(RvMy4DPlanningEvent e) {}
	@Override public void itemModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectDeleted(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {}
}
