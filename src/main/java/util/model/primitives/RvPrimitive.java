package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import tuples.Matrices.Mat4d;

import util.gen.RvUtil;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * A primitive shape of an imported or computed model (cylinder, sphere, polygon, mesh...), placed
 * by its transformation matrix, and the creation of the matching item of the data model.
 */
public abstract class RvPrimitive {

	/** The kind of primitive, such as "CYLINDER" or "MESH". */
	protected final String type;
	protected String name = "";
	protected RvMessageManager messageMgr;

	/** Local system of the primitive in the project system. */
	public Mat4d transformMatrix = new Mat4d();
	public RvMetadataSet metadataset = new RvMetadataSet();

	protected RvPrimitive(String type) {
		this(type, null);
	}

	protected RvPrimitive(String type, RvMessageManager mgr) {
		this.type = type;
		this.messageMgr = mgr;
		transformMatrix.setIdentity();
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public Mat4d getTransformMatrix() {
		return transformMatrix;
	}

	public void setTransformationMatrix(Mat4d mtx) {
		transformMatrix.set(mtx);
	}

	/**
	 * Creates the item of this primitive in the project; the item gets the primitive's name
	 * unless its creation named it.
	 */
	public RvDEItem createDEItem(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvDEItem item = createDEItem_(appState, project, bCompleteCreation, bTryToOptimize);
		if (item != null && !RvUtil.isNullOrEmpty(name) && RvUtil.isNullOrEmpty(item.name())) {
			item.name(name, false);
		}
		return item;
	}

	protected abstract RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize);
}
