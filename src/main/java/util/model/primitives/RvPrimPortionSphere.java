package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvPortionSphereItem;

import util.orga.RvMessageManager;

/**
 * Un volume primitif en forme de portion de sphere,
 * et ses fonctions de creation d'item dans le modele e
 */
public class RvPrimPortionSphere extends RvPrimitive {
	public double diameter;
	public double height;
	public double knuckleRadius;

	public RvPrimPortionSphere(RvMessageManager mgr) {
		super("PORTION SPHERE", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvPortionSphereItem item = new RvPortionSphereItem(appState, project);
		// Sections are disabled through a single-flag setter, unlike the three-flag
		// setWithSections used by the other volumes.
		item.setWithSections_DUM(false);
		item.setDiameterCap_DUM(diameter);
		item.setHeigth_DUM(height);
		item.setTransformationMatrix_DUM(transformMatrix);
		// The item is completed only when bCompleteCreation is true.
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}
}
