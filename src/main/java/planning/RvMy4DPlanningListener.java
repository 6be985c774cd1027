/*
 * Declares the callbacks that a listener of the 4D planning receives, one for each kind of change:
 * creation, deletion, modification or import of activities, animated objects, kinematics,
 * remote-controlled objects, scenarios, volumes, items and the structure. Each callback takes a
 * RvMy4DPlanningEvent whose values are stored under string keys and read as null when absent. The
 * interface gives no default methods, so an implementer must supply all of them.
 */
package planning;

import java.util.EventListener;

/** Listener of the RvMy4DPlanning events. */
public interface RvMy4DPlanningListener extends EventListener {
	void activitiesModified(RvMy4DPlanningEvent e);
	void activityModified(RvMy4DPlanningEvent e);
	void animatedObjectCreated(RvMy4DPlanningEvent e);
	void animatedObjectDeleted(RvMy4DPlanningEvent e);
	void animatedObjectModified(RvMy4DPlanningEvent e);
	void itemModified(RvMy4DPlanningEvent e);
	void kinematicCreated(RvMy4DPlanningEvent e);
	void kinematicDeleted(RvMy4DPlanningEvent e);
	void kinematicModified(RvMy4DPlanningEvent e);
	void my4DDataImported(RvMy4DPlanningEvent e);
	void planningImported(RvMy4DPlanningEvent e);
	void remoteControlObjectCreated(RvMy4DPlanningEvent e);
	void remoteControlObjectDeleted(RvMy4DPlanningEvent e);
	void remoteControlObjectModified(RvMy4DPlanningEvent e);
	void scenarioCreated(RvMy4DPlanningEvent e);
	void scenarioDeleted(RvMy4DPlanningEvent e);
	void scenarioModified(RvMy4DPlanningEvent e);
	void scenariosModified(RvMy4DPlanningEvent e);
	void structureModified(RvMy4DPlanningEvent e);
	void structureModifiedLight(RvMy4DPlanningEvent e);
	void volumeCreated(RvMy4DPlanningEvent e);
	void volumeDeleted(RvMy4DPlanningEvent e);
	void volumeModified(RvMy4DPlanningEvent e);
}
