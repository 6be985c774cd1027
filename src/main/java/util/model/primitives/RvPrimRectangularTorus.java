/*
 * Creates a rectangular torus item from an inside and outside radius, a height and an angle. The
 * inside radius is raised to a small floor, the other values are passed as they are, and the item
 * is finished only on complete creation.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvRectangularTorusItem;

import util.orga.RvMessageManager;

/**
 * Un volume primitif en forme de tore rectangulaire,
 * et ses fonctions de creation d'item dans le modele
 */
public class RvPrimRectangularTorus extends RvPrimitive {
	public double insideRadius;
	public double outsideRadius;
	public double height;
	public double angle;

	public RvPrimRectangularTorus(RvMessageManager mgr) {
		super("RECTANGULAR TORUS", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvRectangularTorusItem item = new RvRectangularTorusItem(appState, project);
		// Only the first section flag is set, as for the generic cone.
		item.setWithSections(true, false, false);
		// The inside radius never goes below 0.001: 0 or a negative value becomes 0.001, while 0.5
		// stays 0.5.
		item.setInsideRadius_DUM(Math.max(insideRadius, 0.001));
		item.setOutsideRadius_DUM(outsideRadius);
		item.setHeight_DUM(height);
		item.setAngle_DUM(angle);
		item.setTransformationMatrix_DUM(transformMatrix);
		// Without complete creation, the item is returned unfinished.
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}
}
