package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

/** A point of the model (an anchor, a measured point...). */
public class RvPointItem extends RvPointBaseItem {

	public static final int classId = 3201;

	public RvPointItem() {
	}

	public RvPointItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Point"; }
}
