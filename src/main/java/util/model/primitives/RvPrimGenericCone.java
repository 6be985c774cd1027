/*
 * Holds the sizes of a cone whose top and bottom diameters can differ, with an x and y offset and
 * a separate x and y shear for each end. createDEItem_ copies every field one to one onto a new
 * generic cone item, together with the primitive's transform matrix. The item is finished only
 * when bCompleteCreation is true.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericConeItem;

import util.orga.RvMessageManager;

public class RvPrimGenericCone extends RvPrimitive {

	/**
	 * Every size starts at zero, so any field the caller leaves unset reaches the item as 0.
	 */
	public double topDiameter = 0;
	public double bottomDiameter = 0;
	public double height = 0;
	public double xOffset = 0;
	public double yOffset = 0;
	public double xTopShear = 0;
	public double yTopShear = 0;
	public double xBottomShear = 0;
	public double yBottomShear = 0;

	public RvPrimGenericCone(RvMessageManager mgr) {
		super("GENERIC CONE", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvGenericConeItem item = new RvGenericConeItem(appState, project);
		// Only the first section flag is true here, while the dish and the pyramid pass all three
		// as false.
		item.setWithSections(true, false, false);
		item.setDiamBottom_DUM(this.bottomDiameter);
		item.setDiamTop_DUM(this.topDiameter);
		item.setHeigth_DUM(this.height);
		item.setXOffset_DUM(this.xOffset);
		item.setYOffset_DUM(this.yOffset);
		item.setXTopShear_DUM(this.xTopShear);
		item.setXBottomShear_DUM(this.xBottomShear);
		item.setYTopShear_DUM(this.yTopShear);
		item.setYBottomShear_DUM(this.yBottomShear);
		item.setTransformationMatrix_DUM(transformMatrix);
		// Without complete creation, the item comes back unfinished.
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}

}
