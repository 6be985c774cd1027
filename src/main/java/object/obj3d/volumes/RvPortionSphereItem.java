package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.project.RvProject;

/**
 * A portion of sphere: the spherical cap of base diameter m_diameterCap in the local plane
 * z = 0 and height m_height, closed by its base when it has sections.
 */
public class RvPortionSphereItem extends RvDishItem {

	public static final int classId = 3405;

	public RvPortionSphereItem() {
	}

	public RvPortionSphereItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Portion of sphere"; }

	public void setWithSections_DUM(boolean val) {
		m_bWithSections = val;
	}
}
