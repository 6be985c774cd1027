package components.pathPanel;

import java.util.EventObject;

/** Sent by a SystemFolderPanel when the chosen path changed. */
public class FolderPanelEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public FolderPanelEvent(SystemFolderPanel source) {
		super(source);
	}
}
