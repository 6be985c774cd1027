/*
 * Registers a 4D element as a remote control object of the module's planning. It returns early
 * when there is no module or planning, or when the element already carries the
 * KEY_REMOTE_CONTROL_OBJECT metadata. Otherwise it tags the element, wraps it in a new scenario
 * element parented to the planning's remoted root, and adds that to the remoted list and root.
 * Finally the planning is told of the creation.
 */
package planning.my4DElement.remoteControlObject;

import algo.IRvElement4D;

import java.util.ArrayList;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

public class RvMy4DRemoteControlObjectHelper {

	
	public static void addRemoteControlObject (RvMy4DModule module, IRvElement4D remoteControlObject) {
		
		if (module == null) return;
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		if (my4dPlanning == null) return;
		
		module.getAppState();
		ArrayList<My4DynScenarioElement> 		remotedObjects       = my4dPlanning.getRemotedObjects();
		My4DynScenario 					remotedControlObjectRoot   = my4dPlanning.getRemotedControlObjectRoot();
		String 					remotedObjectIds       = "";

		remotedObjectIds = (String) remoteControlObject.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
		// Existing metadata means the element was registered before, so it is not wrapped a second
		// time.
		if (remotedObjectIds != null) return;
		remotedObjectIds    = "";
		remotedObjectIds   += (remotedObjectIds.equals("")) ? "" : "#";
		// The id is the list size followed by "1", so a list of 2 gives "21".
		remotedObjectIds   += remotedObjects.size() + "1";
		remoteControlObject.addMetadata("KEY_REMOTE_CONTROL_OBJECT", remotedObjectIds, false);


		My4DynScenarioElement scenarioElt = new My4DynScenarioElement(new My4DynScenario(my4dPlanning), my4dPlanning);
		scenarioElt.setTransformableItem(remoteControlObject);
		scenarioElt.setName(remoteControlObject.name());
		scenarioElt.setParent(remotedControlObjectRoot);
		if (remoteControlObject == null) return;

		if (!remotedObjects.contains(scenarioElt)) {
			remotedObjects.add(scenarioElt);
			remotedControlObjectRoot.addScenarioElement(scenarioElt);
		}		

		my4dPlanning.acknowledgeRemoteControlObjectCreated(scenarioElt);
		
	}
}
