/*
 * Static operations that register scene content as animated objects of a module's 4D planning, and
 * that create a planning camera from a 3D panel's current view. addAnimatedObject copies a DE item
 * or group into the planning's animated-object group, while a panel is added as is. It tags the
 * result with KEY_ANIMATED_OBJECT metadata, appends it to the planning's transformable item list
 * and tells the planning, whose listeners then learn of the new object.
 */
package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.Date;

import main.MySurveyAppState;

import org.jogamp.java3d.Transform3D;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

import tuples.Matrices;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class RvMy4DAnimatedObjectHelper {

	public RvMy4DAnimatedObjectHelper() {
		super();
	}
	
	public static void addAnimatedObject (RvMy4DModule module, IRvElement4D animatedObject) {

		if (module == null || animatedObject == null) {
			return;
		}
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		if (my4dPlanning == null) {
			return;
		}
		module.getAppState();
		
		ArrayList<IRvElement4D> animatedObjects = my4dPlanning.getTransformableItemList();
		
		String animatedObjectIds = "";
		 
		// Objects that already carry the animated-object key are left alone, so the same element
		// is not registered again.
		animatedObjectIds = (String) animatedObject.getMetadata("KEY_ANIMATED_OBJECT");
		if (animatedObjectIds != null) {
			return;
		}
		
		IRvElement4D animatedObjectToAdd = null; 
		
		if (animatedObject instanceof RvDEItem) {
			RvDEItem animatedObjectDEItem = (RvDEItem) animatedObject;
			IRvElement4D copyItem = RvDE.copyItem(
					animatedObjectDEItem, 
					module.getMy4DPlanning().getAnimatedObjetMy4DGroup().getGroupStructureNode(), 
					null);
			animatedObjectToAdd = copyItem; 
		} else if (animatedObject instanceof RvDEItemGroup) {
			RvDEItemGroup group = (RvDEItemGroup) animatedObject;
			IRvElement4D copyGroup = RvDE.copyGroup(
					group.getGroupStructureNode(), 
					module.getMy4DPlanning().getAnimatedObjetMy4DGroup().getGroupStructureNode(), 
					true, 
					null, 
					true);
			animatedObjectToAdd = copyGroup; 
		} else if (animatedObject instanceof RvPanel) {
			animatedObjectToAdd = animatedObject; 
		}
		
		// The id is built as a string. After the reset the separator branch adds nothing; then the
		// list size and the digit 1 are appended, so with 4 objects already listed the id becomes
		// "41".
		animatedObjectIds = "";
		animatedObjectIds += (animatedObjectIds.equals("") ? "" : "#");
		animatedObjectIds += animatedObjects.size();
		animatedObjectIds += 1;

		// Any other element type leaves animatedObjectToAdd null, and nothing is added or
		// announced.
		if (animatedObjectToAdd == null) {
			return;
		}
		animatedObjectToAdd.addMetadata("KEY_ANIMATED_OBJECT", animatedObjectIds, false);
		if (!animatedObjects.contains(animatedObjectToAdd)) {
			animatedObjects.add(animatedObjectToAdd);
		}
		my4dPlanning.acknowledgeAnimatedObjectCreated(animatedObjectToAdd);
		
		// A copied item is moved into the planning's animated-object group by id, and both its
		// former group and the item are stamped with the current date.
		if (animatedObjectToAdd instanceof RvDEItem) {
			RvDEItem item = (RvDEItem) animatedObjectToAdd;	
			
			RvDEItemGroup departureGrp = item.getGroup();
			departureGrp.setDateModified(new Date(), true);
			
			RvDEItemGroup destinationGrp = my4dPlanning.getAnimatedObjetMy4DGroup();
			
			item.setItemGroupId_insideCurrentProject(destinationGrp.id(), true);
			item.setDateModified(new Date(), true);
			
		} else if (animatedObjectToAdd instanceof RvDEItemGroup) {
			
		}
	}
	
	public static void createNewCamera(RvMy4DModule module, RvPanel panel, RvProject project) {
		if (module == null || panel == null) {
			return;
		}
		MySurveyAppState appState = module.getAppState();
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		if (my4dPlanning == null || appState == null) {
			return;
		}
		
		RvCanvas3D canvas = panel.canvas();
		// The camera is built from the canvas's current view transform, copied into a 4x4 float
		// matrix, together with its field of view narrowed to float.
		Transform3D lookAt = canvas.getLookAt();
		Matrices.Mat4f matrix = new Matrices.Mat4f();
		lookAt.get(matrix);

		double fieldOfView = canvas.fieldOfView();		
		
		RvMy4DPlanning.createNewCamera(matrix, (float)fieldOfView, project);
	}
	
	
}
