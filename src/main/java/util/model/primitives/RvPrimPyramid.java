/*
 * Copies the sizes of a pyramid onto a new pyramid item in the model: the top and bottom extents
 * along x and y, the x and y offset, and the height. It also passes the transform matrix and
 * finishes the item only when full creation is requested.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvPyramidItem;

import util.orga.RvMessageManager;

/**
 *	Un volume primitif en forme de pyramide, et les fonctions 
 * correspondantes de creation d'item dans le modele 
 */
public class RvPrimPyramid extends RvPrimitive {

	/**
	 * Each of these values is handed to the item as it stands, with no range check.
	 */
	public double xTop, yTop, xBottom, yBottom, xOffset, yOffset;
	public double height;

	public RvPrimPyramid(RvMessageManager mgr) {
		super("PYRAMID", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvPyramidItem item = new RvPyramidItem(appState, project);
		// Sections are off; all three flags are false.
		item.setWithSections(false, false, false);
		item.setXBottom_DUM(xBottom);
		item.setYBottom_DUM(yBottom);
		item.setXTop_DUM(xTop);
		item.setYTop_DUM(yTop);
		item.setHeight_DUM(height);
		item.setXOffset_DUM(xOffset);
		item.setYOffset_DUM(yOffset);
		item.setTransformationMatrix_DUM(transformMatrix);
		// The item is finished only on complete creation.
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}
}
