package view.gen;

import app.deitem.RvDEItem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.TransformGroup;

/** Small builders for the nodes of the canvases' scene graphs. */
public final class RvScenegraphHelper {

	private RvScenegraphHelper() {
	}

	/**
	 * A named transform group whose children may be changed while it is live; with bWritable its
	 * transform may be changed and read too.
	 */
	public static TransformGroup createTG(String name, boolean bWritable) {
		TransformGroup tg = new TransformGroup();
		tg.setName(name);
		tg.setCapability(Group.ALLOW_CHILDREN_READ);
		tg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		tg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		if (bWritable) {
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		}
		return tg;
	}

	/** A named branch group that can be detached and whose children may be changed while live. */
	public static BranchGroup createBG(String name) {
		BranchGroup bg = new BranchGroup();
		bg.setName(name);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(Group.ALLOW_CHILDREN_READ);
		bg.setCapability(Group.ALLOW_CHILDREN_WRITE);
		bg.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		return bg;
	}

	/** The shapes of the item for this canvas, built by the item itself. */
	public static RvDEItemShapeManager createItemShapeManager(RvDEItem item, RvCanvas3D canvas) {
		if (item == null)
			return null;
		return item.createAndFillShapeManager(canvas, item);
	}
}
