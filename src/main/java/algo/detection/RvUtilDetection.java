package algo.detection;

import java.util.ArrayList;
import java.util.List;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import object.obj3d.volumes.RvMeshItem;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Helpers of the detections.
 */
public class RvUtilDetection {

	private RvUtilDetection() {
	}

	/**
	 * Shows the progress of a detection as a mesh item: the new part is appended to the mesh
	 * gathered so far, and the item showing it is made again in the group (the previous one is
	 * deleted).
	 * @param tag metadata key set on the item, so that it is known as a working mesh
	 * @return the item now showing the gathered mesh (the previous one when nothing is added)
	 */
	public static RvMeshItem addPrimitiveToMeshItem(RvPrimIndexedMesh primToAdd, RvPrimIndexedMesh primGathered,
			RvMeshItem meshItem, RvGroupStructureNode parentGsNode, String itemName, String tag) {
		if (primToAdd == null || primGathered == null || parentGsNode == null)
			return meshItem;
		primGathered.append(primToAdd, true);
		primGathered.compile();
		RvMeshItem item = new RvMeshItem(RvAppState.getCurrent(), parentGsNode.getRelatedProject());
		item.compileWithThisPrimitive(primGathered, true);
		item.name(itemName, false);
		item.addMetadata(tag, "1", false);
		item.introduceToDE(parentGsNode.getItemGroup(), null, true, true, false, true);
		if (meshItem != null && RvAppState.getCurrent() != null) {
			List<RvDEItem> old = new ArrayList<>();
			old.add(meshItem);
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, old);
		}
		return item;
	}
}
