package ui.edition;

/** Edition by translation: its gizmo marks, in the 3D views, where the edited element is moved. */
public class RvTranslateEditMode extends RvEditMode {

	public RvTranslateEditMode() {
		m_gizmos.add(new RvTranslateGizmo(this));
	}
}
