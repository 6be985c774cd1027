/*
 * Declares the callbacks a listener receives for the scenario structure; each one gets an event
 * whose named values read as null when absent.
 */
package planning.my4DElement.scenario;

import java.util.EventListener;

/** Listener of the RvMy4DynScenarioStructure events. */
public interface RvMy4DynScenarioStructureListener extends EventListener {
	void scenarioCreated(RvMy4DynScenarioStructureEvent e);
	void scenarioDeleted(RvMy4DynScenarioStructureEvent e);
	void scenarioModified(RvMy4DynScenarioStructureEvent e);
	void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e);
	void structureModified(RvMy4DynScenarioStructureEvent e);
	void structureModifiedLight(RvMy4DynScenarioStructureEvent e);
}
