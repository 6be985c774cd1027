/*
 * Builds a dish volume item in the model from the diameter and height held in the public fields.
 * The primitive's transform matrix is handed to the item as is, and the item is finished only when
 * full creation is requested.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvDishItem;

import util.orga.RvMessageManager;

public class RvPrimDish extends RvPrimitive {
	public double diameter;
	public double height;
	public double knuckleRadius;

	public RvPrimDish(RvMessageManager mgr) {
		super("DISH", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvDishItem item = new RvDishItem(appState, project);
		// All three section flags are passed as false for the dish.
		item.setWithSections(false, false, false);
		item.setDiameterCap_DUM(diameter);
		item.setHeigth_DUM(height);
		item.setTransformationMatrix_DUM(transformMatrix);
		// When bCompleteCreation is false, the item is returned without doneCreating_DUM having
		// been called.
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}

}
